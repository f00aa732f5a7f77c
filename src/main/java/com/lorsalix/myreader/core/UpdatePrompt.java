package com.lorsalix.myreader.core;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.b.NoticeDialog;

/**
 * The "new version" prompt of the settings' update row. The newest version is the config's
 * Logic.AppStoreVersion (refreshed from the server at start-up); when it is above the running
 * build, the prompt offers the store page (AppHelper.openMarket). When the user asked and there is
 * none, a toast says so. A declined prompt leaves UI.SelfUpdate.ExistNewVersion set, which shows
 * the red dot on the update row.
 */
public class UpdatePrompt {
    public interface ActivityProvider {
        Activity getActivity();
    }

    public void show(final ActivityProvider provider, final boolean userInitiated) {
        final SettingsStore ss = SettingsStore.getInstance();
        final int storeVersion = ss.getInt("Logic.AppStoreVersion", 0);
        if (storeVersion <= AppCommon.buildNumber) {
            if (userInitiated) {
                AppCommon.showToast(R.string.toast_no_new_version);
            }
            return;
        }
        final Activity activity = provider.getActivity();
        if (activity == null || activity.isFinishing()) {
            ss.setBoolean("UI.SelfUpdate.ExistNewVersion", true);
            return;
        }
        NoticeDialog.NoticeDialogBuilder builder = new NoticeDialog.NoticeDialogBuilder();
        builder.context = activity;
        builder.themeResId = R.style.DialogThemeDefault;
        builder.factory = new NoticeDialog.NoticeDialogFactory() {
            @Override
            public View createView(final NoticeDialog dialog) {
                View view = LayoutInflater.from(activity).inflate(R.layout.dialog_notice, null);
                ((TextView) view.findViewById(R.id.tvNoticeText)).setText(String.format(activity.getString(R.string.dlg_notice_text_new_version),
                        storeVersion / 100, storeVersion % 100));
                Button btnOK = (Button) view.findViewById(R.id.btnOK);
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.getInstance().record("UI.Click.UpdatePrompt.OK");
                        ss.setBoolean("UI.SelfUpdate.ExistNewVersion", false);
                        dialog.dismiss();
                        AppHelper.openMarket(activity);
                    }
                });
                view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.getInstance().record("UI.Click.UpdatePrompt.Cancel");
                        ss.setBoolean("UI.SelfUpdate.ExistNewVersion", true);
                        dialog.dismiss();
                    }
                });
                return view;
            }
        };
        new NoticeDialog(builder).show();
    }
}
