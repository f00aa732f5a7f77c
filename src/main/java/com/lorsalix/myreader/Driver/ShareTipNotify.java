/*
 * When notified, it picks one of three tip strings at random and passes it, with the activity, to
 * ShareDriver.ShowDialog. The random source is ShareDriver's shared s_rand, so it is not seeded
 * here.
 */
package com.lorsalix.myreader.Driver;

import com.lorsalix.myreader.Act.ActivityEx;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.Cmn;
import com.lorsalix.myreader.R;

final class ShareTipNotify extends Cmn.Notify {

    final ActivityEx act;

    ShareTipNotify(ActivityEx activity) {
        act = activity;
    }

    @Override
    public void onNotify() {
        AppMain.getInstance();
        String strTipContent = "";

        // nextInt(3) returns 0, 1 or 2. The default branch is the case for 2, so strTipContent is
        // always replaced before the dialog is shown.
        switch (ShareDriver.s_rand.nextInt(3)) {
            case 0:
                strTipContent = act.getString(R.string.share_dialog_tips_001);
                break;
            case 1:
                strTipContent = act.getString(R.string.share_dialog_tips_002);
                break;
            default:
                strTipContent = act.getString(R.string.share_dialog_tips_003);
                break;
        }
        ShareDriver.ShowDialog(act, strTipContent);
    }
}
