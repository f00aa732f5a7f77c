/*
 * Checks whether the installed APK's classes.dex matches a reference MD5 and, if not, fetches and
 * offers a replacement APK. checkUpdate runs on an RxJava I/O worker at most once per 36 hours and
 * calls checkLegitimacy. Only on a mismatch, with a stored store version at least the current
 * build, does it download the APK named by a stored URL. The file lands in a temp file, is renamed
 * and goes to verifyAndPrompt, which hashes it on the main thread and then deletes it or shows an
 * install dialog. State passes through SettingsStore keys for the check time, the store URL,
 * version and MD5, and the notice flag.
 */
package com.lorsalix.myreader.core;

import android.accounts.NetworkErrorException;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.lorsalix.myreader.Act.ActivityEx;
import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.Algo.AlgoMD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SelfUpdater
{
    /**
     * checkLegitimacy uses index 0 of this array and of appNames to build the path of the
     * reference digest.
     */
    private static final String[]           platformPrefixes        = { "android/", "android_pad/", "android_ilook/", "android_readon/" };
    private static final String[]           appNames                = { "MyReader", "MyReaderHD", "iLook", "ReadOn" };
    private static final String             updateDir               = AppCommon.appRootDir + "SelfUpdateDownload/";

    private static volatile SelfUpdater    instance                = null;

    /**
     * Lazy singleton with double-checked locking; the volatile field makes the built instance
     * visible to threads that skip the lock.
     */
    public static SelfUpdater getInstance()
    {
        if(instance == null)
        {
            synchronized (SelfUpdater.class)
            {
                if(instance == null)
                    instance = new SelfUpdater();
            }
        }
        return instance;
    }

    public void checkUpdate()
    {
        io.reactivex.schedulers.Schedulers.io().createWorker().schedule(new Runnable()
        {
            @Override
            public void run()
            {
                // Any exception, from the network, the APK read or a URL without a name, is caught
                // at the end and ignored, so a failed run ends silently.
                try
                {
                    // 三十六小时检查一次
                    if(System.currentTimeMillis()-SettingsStore.getInstance().getLong("LastLegitimacyCheckTime", 0) < 36*3600*1000)
                        return;

                    // The 36-hour window is 129,600,000 ms, well within int range. The time is
                    // stored inside checkLegitimacy only when it really checks. That check runs
                    // before the version test, so it happens even when the store version is older.
                    if(!checkLegitimacy() && (SettingsStore.getInstance().getInt("Logic.AppStoreVersion", 0)>=AppCommon.buildNumber))
                    {
                        File updateDirFile = new File(updateDir);
                        if(!updateDirFile.exists())
                            if(!updateDirFile.mkdirs())
                            {
                                Log.e("SelfUpdate", "Create self update download path failed!");
                            }

                        final String appStoreUrl = SettingsStore.getInstance().getString("Logic.AppStoreURL", "");
                        final String appStoreMd5 = SettingsStore.getInstance().getString("Logic.AppStoreMD5", "");

                        // The local name is the last path segment of the URL; a URL with no "/"
                        // leaves it null, so new File below throws and the outer catch ends the
                        // run.
                        int index = appStoreUrl.lastIndexOf('/');
                        String localFileName = null;
                        if(index != -1)
                            localFileName = updateDir+appStoreUrl.substring(index+1);

                        File saveFile = new File(localFileName);
                        // An APK left from an earlier run is verified again instead of downloaded;
                        // verifyAndPrompt deletes it on mismatch, so the next run downloads anew.
                        if(saveFile.exists())
                            verifyAndPrompt(appStoreMd5, saveFile);
                        else
                        {
                            String tmpFileName = updateDir + "AppStoreApk.temp";
                            final File              tmpFile = new File(tmpFileName);
                            // A leftover temp file is removed first; if it can't be deleted, the
                            // update is dropped for this run.
                            if(tmpFile.exists())
                            {
                                tmpFile.delete();
                                if(tmpFile.exists())
                                    return;
                            }

                            final File              finalSaveFile   = saveFile;
                            Request request = new Request.Builder()
                                .url(appStoreUrl)
                                .build();

                            // enqueue returns at once, and OkHttp runs the callbacks later on its
                            // own threads, not on this worker.
                            new OkHttpClient()
                                .newCall(request)
                                .enqueue(new okhttp3.Callback()
                                {
                                    @Override
                                    public void onFailure(okhttp3.Call call, IOException e)
                                    {
                                        AppCommon.showToast("Download file failure");
                                    }

                                    @Override
                                    public void onResponse(okhttp3.Call call, Response response)
                                    {
                                        InputStream     is          = null;
                                        byte[]          buf         = new byte[128*1024];
                                        FileOutputStream fos        = null;
                                        long            total       = 0;
                                        try
                                        {
                                            response.body().contentLength();
                                            is = response.body().byteStream();
                                            // The body goes to the temp file, which is renamed
                                            // only after it has been read in full. A partial
                                            // download therefore never appears under the final
                                            // name that the existence check above trusts.
                                            fos = new FileOutputStream(tmpFile);
                                            int len;
                                            while((len = is.read(buf)) != -1)
                                            {
                                                total += len;
                                                fos.write(buf, 0, len);
                                            }
                                            fos.flush();

                                            // If the rename fails, the temp file stays and is
                                            // removed at the start of the next run.
                                            if(tmpFile.renameTo(finalSaveFile))
                                            {
                                                verifyAndPrompt(appStoreMd5, finalSaveFile);
                                            }
                                        }
                                        catch (IOException e)
                                        {
                                            AppCommon.showToast("Download file failure");
                                        }
                                        finally
                                        {
                                            try
                                            {
                                                if(is != null)
                                                    is.close();
                                                if(fos != null)
                                                    fos.close();
                                            }
                                            catch (IOException e)
                                            {
                                                AppCommon.showToast("Download file failure");
                                            }
                                        }
                                    }
                                });
                        }
                    }
                }
                catch(Exception e)
                {

                }
            }
        });
    }

    /**
     * Returns true without checking, and without touching the check time, for variant 5 or with no
     * network. Otherwise it stores the check time and downloads the reference digest. It hashes
     * the first zip entry in the installed APK whose name ends in classes.dex and returns whether
     * the two match; exceptions go to the caller.
     */
    public boolean checkLegitimacy() throws NetworkErrorException, PackageManager.NameNotFoundException, IOException, InterruptedException
    {
        if( AppCommon.variantIndex == 5
            || !AppCommon.isNetworkConnected() )
            return true;

        SettingsStore.getInstance().setLong("LastLegitimacyCheckTime", System.currentTimeMillis());

        boolean legitimacy = false;

        Context context = AppMain.getInstance();
        PackageManager pm = context.getPackageManager();

        // For build 123 the name is "MyReader_V123.apk.md5" and the remote object
        // "android/MyReader_V123.apk.md5"; a local copy with that name is deleted first.
        String strExpectDigestMd5 = String.format(Locale.ENGLISH, "%s_V%d.apk.md5", appNames[0], AppCommon.buildNumber);
        final File  expectDigestMd5File = new File(AppCommon.appRootDir + strExpectDigestMd5);
        if(expectDigestMd5File.exists())
            expectDigestMd5File.delete();

        final ByteBuffer expectDigestWrapper = OssClient.downloadToByteBuffer(platformPrefixes[0] + strExpectDigestMd5, null);

        FileInputStream is = null;
        ZipInputStream zis = null;
        try
        {
            // 计算Apk中classes.dex的摘要
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            File apkFile = new File(appInfo.sourceDir);
            is = new FileInputStream(apkFile);
            zis = new ZipInputStream(is);
            ZipEntry zipEntry = null;
            // Directory entries are skipped, and the loop stops at the first match with the stream
            // at that entry's data. If none matches, zipEntry ends null and the result stays
            // false.
            while((zipEntry = zis.getNextEntry()) != null)
            {
                if(zipEntry.isDirectory())
                {
                    zis.closeEntry();
                    continue;
                }

                if(zipEntry.getName().endsWith("classes.dex"))
                    break;
            }

            if(zipEntry != null)
            {
                AlgoMD5 digest      = new AlgoMD5();
                int     readedSize  = 0;
                byte[]  buf         = new byte[10240];
                // ZipInputStream returns only the current entry's bytes, so only classes.dex is
                // hashed, in 10 KB reads.
                while((readedSize = zis.read(buf, 0, buf.length)) > 0)
                    digest.update(buf, 0, readedSize);
                zis.closeEntry();

                // compareTo looks only at the bytes from the buffer's position to its limit. If
                // those differ, the fallback rewinds and compares the whole backing array with the
                // digest byte by byte, so a buffer with a nonzero position can still match.
                legitimacy = (expectDigestWrapper.compareTo(ByteBuffer.wrap(digest.getResult())) == 0);
                if(!legitimacy)
                {
                    byte[] expectDigest = ((ByteBuffer) ((Buffer) expectDigestWrapper).rewind()).array();
                    byte[] actualDigest = digest.getResult();
                    if(expectDigest.length != actualDigest.length)
                        legitimacy = false;
                    else
                    {
                        legitimacy = true;
                        for(int index = 0; index < expectDigest.length; index++)
                        {
                            if(expectDigest[index] != actualDigest[index])
                            {
                                legitimacy = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        finally
        {
            if(is != null) is.close();
            if(zis != null) zis.close();
        }

        // A failed check shows the "modified app" notice on the notice scheduler's next tick.
        if(!legitimacy)
            SettingsStore.getInstance().setBoolean("UI.NeedShowLegitimacyDlg", true);

        return legitimacy;
    }

    /**
     * Runs on the Android main thread through RxAndroid, so both the hashing and the dialog happen
     * there. An empty md5, an unreadable file or a mismatch all leave valid false and delete the
     * APK.
     */
    private void verifyAndPrompt(final String md5, final File apkFile)
    {
        io.reactivex.android.schedulers.AndroidSchedulers.mainThread().createWorker().schedule(new Runnable()
        {
            @Override
            public void run()
            {
                boolean valid = false;
                if(!TextUtils.isEmpty(md5))
                {
                    AlgoMD5 expDigest = new AlgoMD5();
                    // fromString fills the expected digest from the stored MD5 text, and compareTo
                    // returning 0 counts as equal.
                    expDigest.fromString(md5);
                    try
                    {
                        int     readedSize  = 0;
                        byte[]  buf         = new byte[128*1024];
                        AlgoMD5 fileDigest  = new AlgoMD5();
                        FileInputStream is  = new FileInputStream(apkFile);
                        while((readedSize = is.read(buf)) > 0)
                            fileDigest.update(buf, 0, readedSize);
                        is.close();
                        valid = (fileDigest.compareTo(expDigest) == 0);
                    }
                    catch (Exception e) {}
                }

                // Deleting a rejected file makes the next checkUpdate download it again instead of
                // re-checking the same bytes.
                if(!valid)
                    apkFile.delete();
                else
                {
                    ActivityEx activity = AppMain.getInstance().getCurrentActivity();
                    // The dialog is built on the current activity and is not cancelable, so only
                    // the two buttons close it.
                    final Dialog dialog = new Dialog(activity, R.style.DialogThemeDefault);
                    View dlgView = LayoutInflater.from(activity).inflate(R.layout.dialog_notice_dangerous, null);

                    TextView tvText = (TextView) dlgView.findViewById(R.id.tvNoticeText);
                    tvText.setText(R.string.dlg_notice_text_spymodify);
                    Button btnOK = (Button) dlgView.findViewById(R.id.btnOK);
                    btnOK.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            dialog.dismiss();
                            Analytics.getInstance().record("UI.Click.SpyModifiedNoticeDialog.OK");
                            try
                            {
                                // Installation starts from the verified file's path; a
                                // FileNotFoundException is only logged.
                                AppHelper.installApk((Context) AppMain.getInstance().getCurrentActivity(), apkFile.getPath());
                            }
                            catch (FileNotFoundException e)
                            {
                                Log.e("ForceUpate", "Notify install apk cause exception!");
                            }
                        }
                    });
                    Button btnCancel = (Button) dlgView.findViewById(R.id.btnCancel);
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancel leaves the APK on disk, so a later run that still fails the
                            // check finds it and shows this dialog again.
                            Analytics.getInstance().record("UI.Click.SpyModifiedNoticeDialog.Cancel");
                            dialog.dismiss();
                        }
                    });

                    dialog.setContentView(dlgView);
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }
        });
    }
}
