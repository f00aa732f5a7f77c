/*
 * Listens for package-added, package-replaced and package-removed broadcasts and logs the affected
 * package name. The name comes from the Intent's data Uri, whose scheme-specific part of
 * "package:com.example" is "com.example". Added and replaced events go on to handlePackageEvent,
 * which checks the context and name and then returns; removed events are only logged.
 */
package com.xm.sdk.ads.common.download.system.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.my.sxg.core_framework.log.LogUtil;
import com.my.sxg.core_framework.utils.ObjectUtils;
import com.my.sxg.core_framework.utils.lang.TextHelper;

/**
 * 监听安装应用广播
 */
public class InstallApkReceiver extends BroadcastReceiver {
    /**
     * Returns early on a null context or an empty package name; both cases end here without
     * further work.
     */
    private void handlePackageEvent(Context context, String packageName) {
        if (context == null) {
            // 防止空指针导致崩溃
            return;
        }
        if (TextHelper.isEmpty((CharSequence) packageName)) {
            return;
        }
        // 目前不做处理
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null Intent or an empty action would make the switch below fail, since switching on a
        // null String throws.
        if (ObjectUtils.isNull(intent)) {
            return;
        }
        String action = intent.getAction();
        if (TextHelper.isEmpty((CharSequence) action)) {
            return;
        }
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                // The same extraction runs in all three cases; only the log label and whether
                // handlePackageEvent is called differ.
                String packageNameAdd = intent.getData().getSchemeSpecificPart();
                LogUtil.debug("ACTION_PACKAGE_ADDED--packageName>>" + packageNameAdd);
                handlePackageEvent(context, packageNameAdd);
                break;
            case Intent.ACTION_PACKAGE_REPLACED:
                String packageNameReplace = intent.getData().getSchemeSpecificPart();
                LogUtil.debug("ACTION_PACKAGE_REPLACED--packageName>>" + packageNameReplace);
                handlePackageEvent(context, packageNameReplace);
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                String packageNameRemove = intent.getData().getSchemeSpecificPart();
                LogUtil.debug("ACTION_PACKAGE_REMOVED--packageName>>" + packageNameRemove);
                break;
            default:
        }
    }
}
