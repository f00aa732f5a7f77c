/*
 * A dialog click listener that keeps a reference to an AdActivity.AdWebChromeClient but does
 * nothing when clicked.
 */
package com.braranix.hoclib.adlib;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener
{
    final AdActivity.AdWebChromeClient chromeClient;

    DismissClickListener(AdActivity.AdWebChromeClient chromeClient)
    {
        this.chromeClient = chromeClient;
    }

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt)
    {
    }
}
