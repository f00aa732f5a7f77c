/*
 * Reports install completion for pending ad kinds whenever the system announces a newly added
 * package. For that action, the receiver starts a thread that holds the class lock and checks
 * splash, info, pop and banner in turn. Each kind whose static tag matches and whose install flag
 * is still set has the flag cleared, and each URL of its list is sent as a report. The installed
 * package name is read and logged but never compared, so any added package triggers the pending
 * reports.
 */
package com.dordavan.down;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dordavan.sdk.SplashADInfo;
import com.jalbedor.sdk.LogUtils;
import com.jalbedor.sdk.PopAdObject;

/*
应用安装完成后，上报各类广告的安装完成地址。
 */

public class DataInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {


        System.out.println("安装" + "-------------->");
        // Broadcasts with any other action fall through and do no work.
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            try {
                System.out.println("准备安装" + "--->" + intent.getData().getSchemeSpecificPart());
                String pack = intent.getData().getSchemeSpecificPart();

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // The class lock serializes runs from back-to-back install broadcasts, so
                        // only one run at a time tests and clears each flag.
                        synchronized (DataInstallReceiver.class) {
                        try {
                            if (AdConfig.splashTag.equals("splash") && AdConfig.splashInstallPending) {
                                // Clearing the flag first means a kind is reported once per time
                                // the flag is set, and a failing report is not retried.
                                AdConfig.splashInstallPending = false;
                                // Splitting on the full-width tilde turns "a～b～c" into three
                                // report calls, one per element.
                                String[] installcomplete = (SplashADInfo.installcomplete).split("～");
                                for (int i = 0; i < installcomplete.length; i++) {
                                    LogUtils.sendReportHttpRequest(context, installcomplete[i]);
                                    System.out.println("++++++" + "安装完成" + "InfoadDown.installcomplete" + "++++++" + installcomplete[i]);
                                }
                            }
                            if (AdConfig.infoTag.equals("info") && AdConfig.infoInstallPending) {
                                AdConfig.infoInstallPending = false;
                                String[] installcomplete = (AdConfig.infoInstallCompleteUrls).split("～");
                                for (int i = 0; i < installcomplete.length; i++) {
                                    LogUtils.sendReportHttpRequest(context, installcomplete[i]);
                                    System.out.println("++++++" + "安装完成" + "InfoadDown.installcomplete" + "++++++" + installcomplete[i]);
                                }
                            }
                            if (AdConfig.popTag.equals("popad") && AdConfig.popInstallPending) {
                                AdConfig.popInstallPending = false;
                                String[] installcomplete = (PopAdObject.installcomplete1).split("～");
                                for (int i = 0; i < installcomplete.length; i++) {
                                    LogUtils.sendReportHttpRequest(context, installcomplete[i]);
                                    System.out.println("++++++" + "安装完成" + "PopAdObject.installcomplete" + "++++++" + installcomplete[i]);
                                }
                            }

                            // Banner is checked last, so an exception in any earlier kind leaves
                            // banner unreported with its flag still set.
                            if (AdConfig.bannerTag.equals("banner") && AdConfig.bannerInstallPending) {
                                AdConfig.bannerInstallPending = false;
                                String[] installcomplete = (AdConfig.bannerInstallCompleteUrls).split("～");
                                for (int i = 0; i < installcomplete.length; i++) {
                                    LogUtils.sendReportHttpRequest(context, installcomplete[i]);
                                    System.out.println("++++++" + "安装完成" + "AdResponse.installcomplete" + "++++++" + installcomplete[i]);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        }

                    }
                }).start();
            } catch (Exception ex) {
                // A failure reading the package name from the intent data lands here, and the
                // reporting thread is never started.
                ex.printStackTrace();
            }
        }
    }
}
