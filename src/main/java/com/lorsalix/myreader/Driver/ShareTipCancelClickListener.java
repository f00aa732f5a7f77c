/*
 * Handles the Cancel button of the share tip dialog. It records the click, closes the dialog and
 * stores a cool-down end time in the settings.
 */
package com.lorsalix.myreader.Driver;

import android.app.Dialog;
import android.view.View;

import com.lorsalix.myreader.MiddleWare.Setting;
import com.lorsalix.myreader.core.Analytics;

final class ShareTipCancelClickListener implements View.OnClickListener {
    final Dialog dlgNotify;

    ShareTipCancelClickListener(Dialog dialog) {
        dlgNotify = dialog;
    }

    @Override
    public void onClick(View v) {
        Analytics.getInstance().record("UI.Click.ShareTipDialog.Cancel");
        dlgNotify.dismiss();
        Setting cfg = Setting.getInstance();
        long lCurrentTime = System.currentTimeMillis();
        // 1000*60*60*6 is 21,600,000 ms, which is six hours. The product fits in an int and is
        // then added to the current time as a long.
        cfg.setLong("Share.CoolDownEndTime", lCurrentTime + 1000 * 60 * 60 * 6);
    }
}
