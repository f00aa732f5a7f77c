/*
 * Handles the OK button of the share tip dialog. It records the click, closes the dialog, then
 * starts sharing through ShareDriver.Share with the menu_share_software string and a null third
 * argument.
 */
package com.lorsalix.myreader.Driver;

import android.app.Dialog;
import android.view.View;

import com.lorsalix.myreader.Act.ActivityEx;
import com.lorsalix.myreader.core.Analytics;
import com.lorsalix.myreader.R;

final class ShareTipOkClickListener implements View.OnClickListener
{
    final Dialog dlgNotify;
    final ActivityEx act;

    ShareTipOkClickListener(Dialog dialog, ActivityEx activity)
    {
        dlgNotify = dialog;
        act = activity;
    }

    @Override
    public void onClick(View v)
    {
        Analytics.getInstance().record("UI.Click.ShareTipDialog.OK");
        dlgNotify.dismiss();
        ShareDriver.Share(act, R.string.menu_share_software, null);
    }
}
