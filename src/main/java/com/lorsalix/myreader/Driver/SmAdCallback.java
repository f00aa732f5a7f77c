/*
 * Handles the SDK's answer to one ad request held in an AdManager.SmAdTask. On success it
 * downloads the image of the first ad item that has a source URL, decodes it, passes the bitmap
 * and ad data to task.imageLoader, and then reports through task.callback.onLoaded. Every outcome
 * first checks task.timedOut; once the task has timed out, results are only recorded and onLoaded
 * is not called. Otherwise each outcome records an Analytics counter and event keyed by the slot
 * id, then calls onLoaded, passing true only when a bitmap was decoded.
 */
package com.lorsalix.myreader.Driver;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.core.Analytics;
import com.jalbedor.sdk.InfoAd;
import com.jalbedor.sdk.InfoCallBack;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class SmAdCallback implements InfoCallBack
{
    /**
     * Shared by every callback path. Its timedOut flag is read again at each outcome, including
     * inside the download callbacks.
     */
    final AdManager.SmAdTask task;

    SmAdCallback(AdManager.SmAdTask task)
    {
        this.task = task;
    }

    @Override
    public void success(InfoAd.InfoItem infoItem) {
        if (task.timedOut.get()) {
            Analytics.getInstance().record("AD.Load.TimeOut.SM." + task.slot.id);
            AppHelper.writeDebugLog("INF", "success()", String.format("[%d] Get SM-Ad time out, ID: %s", task.callback.hashCode(), task.slot.id));
            Analytics.recordEvent((Activity) task.activityRef.get(), "AD_Load_TimeOut", "id", task.slot.id, "type", "SM");
        } else if (infoItem == null || infoItem.code != 0 || infoItem.ads == null || infoItem.ads.isEmpty()) {
            Analytics.getInstance().record("AD.Load.Failed.SM." + task.slot.id);
            AppHelper.writeDebugLog("INF", "success()", String.format("[%d] Get SM-Ad IllegalArgument, ID: %s, infoItem is %s, code %d", task.callback.hashCode(), task.slot.id, infoItem == null ? "null" : "not null", infoItem == null ? -1 : infoItem.code));
            Analytics.recordEvent((Activity) task.activityRef.get(), "AD_Load_Failed", "id", task.slot.id, "type", "SM");
            task.callback.onLoaded(task, false);
        } else
        {
            boolean found = false;
            // Only the first item with a non-null src is used: its download is queued and the loop
            // breaks, so one image request is made per reply.
            for (InfoAd.InfoItem.AdItem item : infoItem.ads)
            {
                if (item != null && item.src != null) {
                    // The download runs asynchronously. success() returns right after queuing it,
                    // and the outcome is reported from the callbacks below.
                    AppHelper.httpGetResponse(item.src).enqueue(new Callback()
                    {
                        @Override
                        public void onFailure(Call call, IOException e)
                        {
                            // The timeout is checked again here because it may have passed while
                            // the download was running.
                            if (task.timedOut.get()) {
                                Analytics.getInstance().record("AD.Load.TimeOut.SM." + task.slot.id);
                                AppHelper.writeDebugLog("INF", "onFailure()", String.format("[%d] Get SM-Ad time out, ID: %s", task.callback.hashCode(), task.slot.id));
                                Analytics.recordEvent((Activity) task.activityRef.get(), "AD_Load_TimeOut", "id", task.slot.id, "type", "SM");
                            } else {
                                Analytics.getInstance().record("AD.Load.Failed.SM." + task.slot.id);
                                AppHelper.writeDebugLog("INF", "onFailure()", String.format("[%d] Get SM-Ad image failed, ID: %s", task.callback.hashCode(), task.slot.id));
                                Analytics.recordEvent((Activity) task.activityRef.get(), "AD_Load_Failed", "id", task.slot.id, "type", "SM");
                                task.callback.onLoaded(task, false);
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException
                        {
                            byte[] imageData = null;
                            Bitmap bitmap = null;

                            // The body is read only for a successful status; other responses are
                            // closed without reading. Decoding catches Throwable, so any error
                            // thrown while decoding just leaves bitmap null.
                            if (response != null && response.isSuccessful()) {
                                imageData = response.body().bytes();
                            } else if (response != null) {
                                response.close();
                            }
                            if (imageData != null && imageData.length != 0) {
                                try {
                                    bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                                } catch (Throwable tr) {
                                    bitmap = null;
                                }
                            }

                            // After a timeout, the outcome is only recorded: TimeOut if an image
                            // was decoded, Failed otherwise.
                            if (task.timedOut.get()) {
                                if (bitmap != null) {
                                    Analytics.getInstance().record("AD.Load.TimeOut.SM." + task.slot.id);
                                    Analytics.recordEvent((Activity) task.activityRef.get(), "AD_Load_TimeOut", "id", task.slot.id, "type", "SM");
                                } else {
                                    Analytics.getInstance().record("AD.Load.Failed.SM." + task.slot.id);
                                    Analytics.recordEvent((Activity) task.activityRef.get(), "AD_Load_Failed", "id", task.slot.id, "type", "SM");
                                }
                            } else {
                                if (bitmap != null) {
                                    AppHelper.writeDebugLog("INF", "onResponse()", String.format("[%d] Get SM-Ad image success, ID: %s", task.callback.hashCode(), task.slot.id));
                                    task.imageLoader.onBitmap(bitmap, infoItem);
                                } else {
                                    AppHelper.writeDebugLog("INF", "onResponse()", String.format("[%d] Get SM-Ad image failed, ID: %s", task.callback.hashCode(), task.slot.id));
                                }
                                // Success is recorded whenever the download completed in time,
                                // even if decoding failed; in that case onLoaded still receives
                                // false.
                                Analytics.getInstance().record("AD.Load.Success.SM." + task.slot.id);
                                Analytics.recordEvent((Activity) task.activityRef.get(), "AD_Load_Success", "id", task.slot.id, "type", "SM");
                                task.callback.onLoaded(task, bitmap != null);
                            }
                        }
                    });
                    found = true;
                    break;
                }
            }
            // Reached when every ad item lacked a src, and reported as a load failure.
            if (!found) {
                Analytics.getInstance().record("AD.Load.Failed.SM." + task.slot.id);
                AppHelper.writeDebugLog("INF", "success()", String.format("[%d] Get SM-Ad illegal member var in ad-object, ID: %s", task.callback.hashCode(), task.slot.id));
                Analytics.recordEvent((Activity) task.activityRef.get(), "AD_Load_Failed", "id", task.slot.id, "type", "SM");
                task.callback.onLoaded(task, false);
            }
        }
    }

    /**
     * SDK-level failure. It is recorded as a timeout or as a failure, and onLoaded(false) is
     * called only in the failure case.
     */
    @Override
    public void fail()
    {
        if (task.timedOut.get()) {
            Analytics.getInstance().record("AD.Load.TimeOut.SM." + task.slot.id);
            AppHelper.writeDebugLog("INF", "fail()", String.format("[%d] Get SM-Ad time out, ID: %s", task.callback.hashCode(), task.slot.id));
            Analytics.recordEvent((Activity) task.activityRef.get(), "AD_Load_TimeOut", "id", task.slot.id, "type", "SM");
        } else {
            Analytics.getInstance().record("AD.Load.Failed.SM." + task.slot.id);
            AppHelper.writeDebugLog("INF", "fail()", String.format("[%d] Get SM-Ad image failed, ID: %s", task.callback.hashCode(), task.slot.id));
            Analytics.recordEvent((Activity) task.activityRef.get(), "AD_Load_Failed", "id", task.slot.id, "type", "SM");
            task.callback.onLoaded(task, false);
        }
    }
}
