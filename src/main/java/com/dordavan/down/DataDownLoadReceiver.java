/*
 * Reports download completion for pending ad kinds, and records the finished download's stored
 * data under a pending package name. On each broadcast, a background thread holds the class lock
 * and walks four ad kinds in a fixed order. For each kind whose static tag matches and whose
 * pending flag is set, it clears the flag and sends one report per URL in that kind's list.
 * Meanwhile, the receiver thread reads the data saved for the download id, copies it to
 * preferences under the package name, then drops that name.
 */
package com.dordavan.down;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dordavan.sdk.SplashADInfo;
import com.jalbedor.sdk.LogUtils;
import com.jalbedor.sdk.PopAdObject;

/**
 * 下载成功
 */
public class DataDownLoadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                // Locking on the class stops two overlapping broadcasts from both seeing a flag
                // still set and reporting the same kind twice.
                synchronized (DataDownLoadReceiver.class) {
                try {
                    if (AdConfig.splashTag.equals("splash") && AdConfig.splashDownloadPending) {
                        // The flag is cleared before any report is sent, so a later broadcast
                        // skips this kind even if a report below throws.
                        AdConfig.splashDownloadPending = false;
                        // The list is split on the full-width tilde, so "a～b" yields two report
                        // calls and a string without that character yields one.
                        String[] downloadcomplete = (SplashADInfo.downloadcomplete).split("～");
                        for (int i = 0; i < downloadcomplete.length; i++) {
                            LogUtils.sendReportHttpRequest(context, downloadcomplete[i]);
                            System.out.println("++++++" + "下载完成" + "SplashADInfo.downloadcomplete" + "++++++" + downloadcomplete[i]);
                        }
                    }
                    if (AdConfig.infoTag.equals("info") && AdConfig.infoDownloadPending) {
                        AdConfig.infoDownloadPending = false;
                        String[] downloadcomplete = (AdConfig.infoDownloadCompleteUrls).split("～");
                        for (int i = 0; i < downloadcomplete.length; i++) {
                            LogUtils.sendReportHttpRequest(context, downloadcomplete[i]);
                            System.out.println("++++++" + "下载完成" + "InfoadDown.downloadcomplete" + "++++++" + downloadcomplete[i]);
                        }
                    }
                    if (AdConfig.popTag.equals("popad") && AdConfig.popDownloadPending) {
                        AdConfig.popDownloadPending = false;
                        String[] downloadcomplete = (PopAdObject.downloadcomplete1).split("～");
                        for (int i = 0; i < downloadcomplete.length; i++) {
                            LogUtils.sendReportHttpRequest(context, downloadcomplete[i]);
                            System.out.println("++++++" + "下载完成" + "PopAdObject.downloadcomplete" + "++++++" + downloadcomplete[i]);
                        }
                    }
                    if (AdConfig.bannerTag.equals("banner") && AdConfig.bannerDownloadPending) {
                        AdConfig.bannerDownloadPending = false;
                        String[] downloadcomplete = (AdConfig.bannerDownloadCompleteUrls).split("～");
                        for (int i = 0; i < downloadcomplete.length; i++) {
                            LogUtils.sendReportHttpRequest(context, downloadcomplete[i]);
                            System.out.println("++++++" + "下载完成" + "AdResponse.downloadcomplete" + "++++++" + downloadcomplete[i]);
                        }
                    }
                } catch (Exception e) {
                    // One exception ends this run at that point, so the kinds after it are not
                    // reported this time and their flags stay set.
                    e.printStackTrace();
                }
                }


            }
        }).start();

        try {
            // A broadcast without a download id gives -1, which then becomes the lookup key "-1".
            long DownID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            // The data is read using the download id as text together with the key "data", with an
            // empty string when nothing is stored.
            String data = PrefsHelper.getString(context,
                    DownID + "", "data", "");

            TextUtils.isEmpty(data);
            try {
                String start = data;
                System.out.println("++++++" + "下载完成" + "onReceive" + "++++++");


                String downpack = PrefsHelper.getValue(context, PrefKeys.downPackKey);
                // The package name is written under its own name, and the download's data is then
                // stored beside it under "data".
                PrefsHelper.putString(context, downpack, downpack, downpack);
                PrefsHelper.putString(context, downpack, "data", start);
                // The pending package name is removed only after both writes succeed; if either
                // throws, the name is kept for the next broadcast.
                PrefsHelper.remove(context, PrefKeys.downPackKey);
            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
