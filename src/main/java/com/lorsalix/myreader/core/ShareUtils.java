/*
 * Builds and starts a share Intent for text or one image file. A non-empty packageName must match
 * an installed package, ignoring case, or the method returns false before anything is sent. The
 * intent's shape is then picked by exact className match. Three special class names each get their
 * own layout, and any other name gets a plain ACTION_SEND aimed at the component or, with no
 * package, at a chooser. Errors from startActivity are swallowed, so the result is true whenever
 * the package check passes.
 */
package com.lorsalix.myreader.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils
{
    /**
     * packageName and className must be non-null, since isEmpty and compareTo are called on them
     * directly; an empty packageName skips the installed check.
     */
    public static boolean shareViaIntent(Context context, String packageName, String className, String filePath, String text, String subject)
    {
        if(!packageName.isEmpty())
        {
            boolean packageExist = false;
            List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
            for(int i = 0; i < packages.size(); i++)
            {
                if(packages.get(i).packageName.equalsIgnoreCase(packageName))
                {
                    packageExist = true;
                    break;
                }
            }

            if(!packageExist)
            {
                return false;
            }
        }

        if (className.compareTo("com.tencent.mm.ui.tools.ShareToTimeLineUI") == 0)
        {
            Intent openUrl = new Intent();
            // FLAG_ACTIVITY_NEW_TASK lets context be any Context, not only an Activity.
            openUrl.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openUrl.setComponent(new ComponentName(packageName, className));

            // This branch decides on filePath. With no file it only sets text/plain, leaving the
            // action unset and adding no text extra. With a file it sends that one file as a
            // multi-item image stream and puts text under the extra key as written.
            if(TextUtils.isEmpty(filePath))
            {
                openUrl.setType("text/plain");
            }
            else
            {
                openUrl.setAction(Intent.ACTION_SEND_MULTIPLE);
                openUrl.setType("image/*");

                ArrayList<Uri> imageUris = new ArrayList<>();
                imageUris.add(Uri.fromFile(new File(filePath)));
                openUrl.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                openUrl.putExtra("Kdescription",text);
            }

            try
            {
                context.startActivity(openUrl);
            }
            catch (Exception e)
            {

            }
        }
        else if (className.compareTo("com.tencent.mm.ui.tools.ShareImgUI") == 0)
        {
            Intent tiMovWallet = new Intent(Intent.ACTION_SEND);
            tiMovWallet.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            tiMovWallet.setComponent(new ComponentName(packageName, className));
            // This branch decides on text, not filePath. Non-empty text goes as text/plain, while
            // empty text sends the file at filePath as an image, so filePath must then be
            // non-null. Subject and text extras are added in both cases.
            if(!TextUtils.isEmpty(text))
            {
                tiMovWallet.setType("text/plain");
            }
            else
            {
                tiMovWallet.setAction(Intent.ACTION_SEND_MULTIPLE);
                tiMovWallet.setType("image/*");
                ArrayList<Uri> imageUris = new ArrayList<>();
                imageUris.add(Uri.fromFile(new File(filePath)));
                tiMovWallet.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            }
            tiMovWallet.putExtra(Intent.EXTRA_SUBJECT, subject);
            tiMovWallet.putExtra(Intent.EXTRA_TEXT, text);

            try
            {
                context.startActivity(tiMovWallet);
            }
            catch (Exception e)
            {

            }
        }
        else if (className.compareTo("com.tencent.mobileqq.activity.JumpActivity") == 0)
        {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            share.setComponent(new ComponentName(packageName, className));

            // Same choice as the branch above: text wins over the file.
            if(!TextUtils.isEmpty(text))
            {
                share.setType("text/plain");
            }
            else
            {
                share.setAction(Intent.ACTION_SEND_MULTIPLE);
                share.setType("image/*");
                ArrayList<Uri> imageUris = new ArrayList<>();
                imageUris.add(Uri.fromFile(new File(filePath)));
                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            }

            share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.putExtra(Intent.EXTRA_TEXT, text);

            try
            {
                context.startActivity(share);
            }
            catch (Exception e)
            {

            }
        }
        else
        {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            // A file is attached as image/jpg only when the path names an existing regular file; a
            // path that fails that check leaves the type unset.
            if(filePath!=null && !filePath.equals(""))
            {
                File file = new File(filePath);
                if (file.exists() && file.isFile())
                {
                    shareIntent.setType("image/jpg");
                    shareIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(file));
                }
            }
            else
            {
                shareIntent.setType("text/plain");
            }

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            try
            {
                if(!packageName.isEmpty())
                {
                    shareIntent.setComponent(new ComponentName(packageName, className));
                }
                else
                {
                    // With no package, the intent is wrapped in a chooser titled with subject. The
                    // flag is set afterwards so it lands on whichever intent is started.
                    shareIntent = Intent.createChooser(shareIntent, subject);
                }
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(shareIntent);
            }
            catch (Exception e)
            {

            }
        }
        return true;
    }
}
