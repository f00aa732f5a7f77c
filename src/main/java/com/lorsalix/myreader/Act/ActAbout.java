/*
 * Builds the About screen: onCreate fills the version and distribution labels, wires the license
 * and disclaimer rows to open ActLicense with a name and URL, and turns the group ID and support
 * email into tappable spans. Five taps on the app image either turn AppCommon.debugMode off or
 * open a token dialog whose entries toggle test settings or turn debug mode on. The shared static
 * flag AppCommon.debugMode decides what updateDistributeNumber and updateDebugText show, so each
 * change to it is followed by calls to those two methods. While debug mode is on, onPageReady
 * refreshes the debug panel at most once every ten seconds.
 */
package com.lorsalix.myreader.Act;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.Driver.AccountManager;
import com.lorsalix.myreader.Driver.AdManager;
import com.lorsalix.myreader.Driver.JNIHttpDriver;
import com.lorsalix.myreader.Driver.NoticeDialogScheduler;
import com.lorsalix.myreader.Driver.ShareDriver;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.core.SettingsStore;
import com.lorsalix.myreader.core.Analytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Locale;

/**
 * About screen that shows the version, the license and disclaimer links and the contact lines, and
 * hosts the hidden debug panel driven by AppCommon.debugMode.
 */
public class ActAbout extends ActivityEx {

    public ActAbout() {
        super(ActAbout.class.getName());
    }

    @Override
    public void onPageReady() {

        super.onPageReady();

        // The debug panel is rebuilt only when debug mode is on and more than 10000 ms have passed
        // since the last rebuild; a return 4 s after a refresh does nothing, while one 12 s later
        // refreshes.
        if( AppCommon.debugMode && System.currentTimeMillis() - lastRefreshTime > 10000 )
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppMain.getInstance().reportAppUse();
                    updateDebugText();
                    // lastRefreshTime is set inside the posted runnable, so it marks when the
                    // refresh actually ran on the UI thread.
                    lastRefreshTime = System.currentTimeMillis();
                }
            });
        }
    }

    /**
     * Cached in onCreate and read by the token handlers for the Debug.* and Logic.Test.* switches;
     * the image listener that opens the dialog is attached after this assignment, so it is set
     * before any token can be handled.
     */
    private SettingsStore settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_about);

        settings = SettingsStore.getInstance();

        TextView tvTitle = (TextView) findViewById(R.id.labelCaption);
        if(tvTitle!= null){
            tvTitle.setText(getResources().getString(R.string.act_about_name));
        }

        // Tapping the app image five times toggles debug mode (enabling asks for a token)
        ImageView img = (ImageView) findViewById(R.id.imgApp);
        img.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Analytics.getInstance().record( "UI.Click.ActAbout.AppImage" );

                // clickCount counts taps across this activity instance and returns to 0 on the
                // fifth, so taps 5, 10 and 15 each trigger the toggle.
                clickCount++;
                if( clickCount == 5 ) {

                    clickCount = 0;

                    // With debug mode already on, it is turned off at once without a token, and
                    // the debug marker file is removed so it does not remain on disk.
                    if( AppCommon.debugMode )
                    {
                        AppCommon.debugMode = false;
                        File fp = new File( AppCommon.appRootDir + "debug" );
                        if( fp.exists() ) {
                            fp.delete();
                        }
                        AppCommon.showToast(R.string.toast_debug_mode_closed);
                        updateDebugText();
                    }
                    else
                    {
                        // Otherwise a non-cancelable token dialog is built; each recognized token
                        // runs its action and dismisses the dialog, while a rejected one leaves it
                        // open for another try.
                        final Dialog dialog = new Dialog( ActAbout.this, R.style.DialogThemeDefault );
                        final View dialogView = LayoutInflater.from( ActAbout.this ).inflate( R.layout.dialog_notice_security, null );
                        Button btnOK = (Button) dialogView.findViewById( R.id.btnOK );
                        btnOK.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Tokens are matched in order: exact matches via compareTo == 0,
                                // prefix matches for test_version and cmp=, and the first branch
                                // that matches wins.
                                String token = ((EditText)( dialog.findViewById( R.id.editToken ) )).getText().toString();
                                // Only this token turns debug mode on; the state change is posted
                                // through runOnUiThread and the dialog is dismissed right after
                                // posting it.
                                if( token.compareTo("qawsedrf") == 0 )
                                {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            AppCommon.debugMode = true;
                                            // The empty marker file named debug under appRootDir
                                            // is written only when AppCommon.debugBuild is set;
                                            // creation errors are swallowed, so debug mode still
                                            // turns on for the session.
                                            if( AppCommon.debugBuild ) {
                                                File fp = new File(AppCommon.appRootDir + "debug");
                                                if( !fp.exists() ) {
                                                    try {
                                                        FileOutputStream fos = new FileOutputStream(fp);
                                                        fos.close();
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }

                                            AppCommon.showToast(R.string.toast_debug_mode_openned);
                                            // Both labels are refreshed after the flag flips, so
                                            // the distribution line switches to the (DC x, RC y)
                                            // form and the panel becomes visible.
                                            updateDistributeNumber();
                                            updateDebugText();
                                        }
                                    });
                                    dialog.dismiss();
                                }
                                else if( token.compareTo("show_model") == 0 )
                                {
                                    AppCommon.showToast(Build.MODEL.toLowerCase(), true );
                                    dialog.dismiss();
                                }
                                else if( token.startsWith( "test_version" ) )
                                {
                                    // Any token beginning with test_version, such as
                                    // test_version1, flips AppCommon.debugBuild; the version label
                                    // set in onCreate is not redrawn here.
                                    AppCommon.debugBuild = !AppCommon.debugBuild;
                                    if( AppCommon.debugBuild ) AppCommon.showToast("Enable test version");
                                    else                       AppCommon.showToast("Disable test version");
                                    dialog.dismiss();
                                }
                                else if( token.compareTo( "filter_intent" ) == 0 )
                                {
                                    // Reads the stored flag with default true and stores its
                                    // inverse, so on a fresh install the first use writes false
                                    // and shows the Disable toast.
                                    boolean enable = settings.getBoolean( "Debug.EnableFilterIntent", true ) ? false : true;
                                    if( enable )    AppCommon.showToast( "Enable Filter-Intent" );
                                    else            AppCommon.showToast( "Disable Filter-Intent" );
                                    settings.setBoolean( "Debug.EnableFilterIntent", enable );
                                    dialog.dismiss();
                                }
                                else if( token.compareTo( "log_file" ) == 0 )
                                {
                                    // The toast is chosen from the value before the flip, so it
                                    // names the new state.
                                    if( !AppCommon.logFileEnabled )      AppCommon.showToast( "Enable Log-File" );
                                    else                              AppCommon.showToast( "Disable Log-File" );
                                    AppCommon.logFileEnabled = !AppCommon.logFileEnabled;
                                    dialog.dismiss();
                                }
                                else if( token.compareTo( "dump_ad_cfg" ) == 0 )
                                {
                                    try {

                                        // The log name is AdCfg plus the current time with colons
                                        // swapped for underscores, e.g. AdCfg12_30_05.log if
                                        // currentTimeString returns 12:30:05; mode rwd also writes
                                        // content updates synchronously to storage.
                                        RandomAccessFile file = new RandomAccessFile(AppCommon.appRootDir + "AdCfg" + AppHelper.currentTimeString().replaceAll(":", "_") + ".log" , "rwd");
                                        // The header records the Android release, model, API
                                        // level, default launcher, tablet flag, device UUID (or
                                        // the text null) and the build numbers, ahead of the raw
                                        // ad config JSON.
                                        file.write( String.format( Locale.ENGLISH,
                                                        "BASE_INFO" + (AppCommon.debugBuild ? "(BetaTestVer)" : "") + "\r\n" +
                                                        "\tAndroid:%s(model:%s)(API lv:%d)\r\n" +
                                                        "\tLauncherName:%s (Pad:%s)\r\n" +
                                                        "\tDeviceID:%s\r\n" +
                                                        "\tVer:%d (DC:%d, RC:%d)\r\n" +
                                                        "\tTime:%s\r\n\r\n",
                                                Build.VERSION.RELEASE,
                                                Build.MODEL,
                                                Build.VERSION.SDK_INT,
                                                AppCommon.getDefaultLauncherPackage( AppMain.getInstance()),
                                                AppHelper.isTablet()?"true":"false",
                                                (null == AppMain.getInstance().getDeviceUuid())?"null":AppMain.getInstance().getDeviceUuid().toString(),
                                                AppCommon.buildNumber,
                                                AppCommon.variantIndex,
                                                AppCommon.buildVariant,
                                                AppHelper.currentTimeString() ).getBytes() );
                                        // The completion toast shows only when every write
                                        // succeeded.
                                        file.write( AdManager.adConfigJson.getBytes() );
                                        file.close();
                                        AppCommon.showToast( "Dump ad config complete" );
                                    }
                                    catch( Exception e )
                                    {
                                        // Any exception, including one from close, lands here; the
                                        // dialog is dismissed in both outcomes.
                                        AppCommon.showToast( "Dump ad config failed" );
                                    }
                                    dialog.dismiss();
                                }
                                else if( token.startsWith("cmp=" ) )
                                {
                                    try {
                                        // Parses the text after cmp= and clamps it to 0..9: cmp=12
                                        // gives 9 and cmp=-3 gives 0; a non-number such as cmp=x
                                        // throws NumberFormatException, shows the error toast and
                                        // keeps the dialog open.
                                        AccountManager.compressionLevel = Math.min( Math.max( 0, Integer.parseInt(token.substring(4) ) ), 9 );
                                        AppCommon.showToast("Set compression level to " + AccountManager.compressionLevel );
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        AppCommon.showToast("Illegal parameter " + token.substring(4));
                                    }
                                }
                                else if( settings.getBoolean( "Logic.Test.Enable", true ) )
                                {
                                    if( token.compareTo( "set_cover" ) == 0 )
                                    {
                                        // Each of these four test switches defaults to false, so
                                        // its first use enables it; the toast names the new state
                                        // before it is stored.
                                        boolean enable = settings.getBoolean( "Logic.Test.SetCover", false ) ? false : true;
                                        if( enable )    AppCommon.showToast( R.string.toast_enable_set_cover );
                                        else            AppCommon.showToast( R.string.toast_disable_set_cover );
                                        settings.setBoolean( "Logic.Test.SetCover", enable );
                                        dialog.dismiss();
                                    }
                                    else if( token.compareTo( "set_bkg" ) == 0 )
                                    {
                                        boolean enable = settings.getBoolean( "Logic.Test.EnableCustomBkg", false ) ? false : true;
                                        if( enable )    AppCommon.showToast( R.string. toast_enable_set_bkg );
                                        else            AppCommon.showToast( R.string.toast_disable_set_bkg );
                                        settings.setBoolean( "Logic.Test.EnableCustomBkg", enable );
                                        dialog.dismiss();
                                    }
                                    else if( token.compareTo( "set_color" ) == 0 )
                                    {
                                        boolean enable = settings.getBoolean( "Logic.Test.EnableCustomColor", false ) ? false : true;
                                        if( enable )    AppCommon.showToast( R.string.toast_enable_set_color );
                                        else            AppCommon.showToast( R.string.toast_disable_set_color );
                                        settings.setBoolean( "Logic.Test.EnableCustomColor", enable );
                                        dialog.dismiss();
                                    }
                                    else if( token.compareTo( "set_speech" ) == 0 )
                                    {
                                        boolean enable = settings.getBoolean( "Logic.Test.EnableCustomSpeech", false ) ? false : true;
                                        if( enable )    AppCommon.showToast( R.string.toast_enable_set_speech );
                                        else            AppCommon.showToast( R.string.toast_disable_set_speech );
                                        settings.setBoolean( "Logic.Test.EnableCustomSpeech", enable );
                                        dialog.dismiss();
                                    }
                                }
                                else
                                {
                                    AppCommon.showToast( "Token Error" );
                                }
                            }
                        });
                        // Cancel is the only way to close the dialog without a recognized token,
                        // since setCancelable(false) ignores back presses and outside taps.
                        dialogView.findViewById( R.id.btnCancel ).setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                dialog.dismiss();
                            }
                        });

                        dialog.setCancelable( false );
                        dialog.setContentView( dialogView );
                        dialog.show();
                    }

                    // Runs right after the tap toggles or opens the dialog, so on the dialog path
                    // it shows the unchanged mode until the token runnable refreshes it again.
                    updateDistributeNumber();
                }
            }
        });

        // Sets the panel's initial visibility from the current debug flag, so a page reopened in
        // debug mode shows it immediately.
        updateDebugText();

        TextView tvVer = (TextView) findViewById(R.id.tvAppVersion);
        // buildNumber is split into a major part and a two-digit minor part: buildNumber 123 and
        // buildVariant 4 give Ver 1.23.04, shown as TestVer 1.23.04 in a test build.
        String szVer = String.format("Ver %d.%02d.%02d", AppCommon.buildNumber/100, AppCommon.buildNumber%100, AppCommon.buildVariant );
        tvVer.setText(AppCommon.debugBuild?"Test"+szVer:szVer);

        updateDistributeNumber();

        findViewById(R.id.layoutLicenseAgreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {

                Analytics.getInstance().record( "UI.Click.ActAbout.UserAgreementLicense" );

                Intent intent = new Intent( ActAbout.this, ActLicense.class  );
                intent.putExtra( "Name", getResources().getString( R.string.label_license_agreement ) );
                // Only the first entry of each path array is passed; ActLicense receives the
                // display name under Name and the address under Url.
                intent.putExtra( "Url",  AppCommon.licenseAgreementPaths[ 0 ] );
                startActivity( intent );
            }
        });

        findViewById( R.id.layoutDisclaimerDeclaration ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Analytics.getInstance().record( "UI.Click.ActAbout.DisclaimerDeclaration" );

                Intent intent = new Intent( ActAbout.this,  ActLicense.class );
                intent.putExtra( "Name", getResources().getString( R.string.label_disclaimer_declaration ) );
                intent.putExtra( "Url", AppCommon.disclaimerPaths[0] );
                startActivity( intent );
            }
        } );

        TextView qq= (TextView) findViewById(R.id.qq);
        // The group ID comes from settings with a built-in default, and the text after the prefix
        // is colored and made clickable.
        String szQQGroupID = SettingsStore.getInstance().getString("Share.QQGroupID", "123456789");
        String szQQFullText = getResources().getString(R.string.feedback_contact_qq_prefix) + " " + szQQGroupID;
        SpannableString spQQText = new SpannableString(szQQFullText);

        // The span range comes from indexOf, which picks the first occurrence, so a prefix that
        // happened to contain the ID text would style that earlier copy instead.
        spQQText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cr_blue)),
                szQQFullText.indexOf(szQQGroupID),
                szQQFullText.indexOf(szQQGroupID)+szQQGroupID.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan cpQQClick = new ClickableSpan(){

            @Override
            public void onClick(View widget) {

                ShareDriver.joinQQGroup(ActAbout.this, null);
            }
        };
        spQQText.setSpan(cpQQClick, szQQFullText.indexOf(szQQGroupID), szQQFullText.indexOf(szQQGroupID)+szQQGroupID.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        qq.setText(spQQText);
        // LinkMovementMethod routes taps to the ClickableSpan; without it the text is colored but
        // does not respond.
        qq.setMovementMethod(LinkMovementMethod.getInstance());

        TextView email = (TextView) findViewById(R.id.email);
        final String szEmail = getResources().getString(R.string.feedback_app_email);
        String szEmailFullText = getResources().getString(R.string.feedback_contact_email_prefix) + " " + szEmail;
        SpannableString spEmailText = new SpannableString(szEmailFullText);

        spEmailText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cr_blue)),
                szEmailFullText.indexOf(szEmail),
                szEmailFullText.indexOf(szEmail) + szEmail.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan cpEmailClick = new ClickableSpan() {
            @Override
            public void onClick(View v) {

                // Tapping the address copies it to the clipboard under the label contact and shows
                // a confirmation; invalidate redraws the text after the span press.
                AppCommon.showToast(R.string.feedback_contact_copied);
                v.invalidate();
                AppHelper.copyToClipboard( "contact", szEmail );
            }
        };
        spEmailText.setSpan(cpEmailClick, szEmailFullText.indexOf(szEmail), szEmailFullText.indexOf(szEmail) + szEmail.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        email.setText(spEmailText);
        email.setMovementMethod(LinkMovementMethod.getInstance());

        adjustStatusBarSpace( (LinearLayout)findViewById( R.id.caption ) );
    }

    /**
     * lastRefreshTime starts at 0, so the first onPageReady in debug mode always passes the
     * ten-second check.
     */
    private int     clickCount;
    private long    lastRefreshTime = 0;

    private void updateDistributeNumber()
    {
        TextView tvDistributeNumber = (TextView) findViewById(R.id.tvDistributeNumber);
        // In debug mode both counters show, e.g. (DC 3, RC 4) for variantIndex 3 and buildVariant
        // 4; otherwise only (d3).
        tvDistributeNumber.setText( AppCommon.debugMode ? String.format(Locale.ENGLISH,"(DC %d, RC %d)", AppCommon.variantIndex, AppCommon.buildVariant) : "(d"+String.valueOf(AppCommon.variantIndex)+")");
    }

    private void updateDebugText()
    {
        TextView tvDebugText = (TextView) findViewById( R.id.tvDebugText );

        // Visibility is set before the early return, so turning debug mode off hides the panel.
        tvDebugText.setVisibility( AppCommon.debugMode ? View.VISIBLE : View.GONE );
        if( !AppCommon.debugMode )
            return;

        long alipayCD;
        // The cooldown is the larger of timeoutMillis / intervalDivisor and AdManager's fixed
        // interval, e.g. 60000 / 4 = 15000 against 20000 gives 20000; a zero divisor reports -1
        // instead of dividing by zero.
        if( 0 != AdManager.intervalDivisor )
            alipayCD = Math.max( AppMain.timeoutMillis / AdManager.intervalDivisor, AdManager.alipayInterval );
        else
            alipayCD = -1;

        SettingsStore settings = SettingsStore.getInstance();

        // Stored active time is in milliseconds: 3725000 gives 3725 s and the text 1:02:05, with
        // hours unpadded.
        long dwActiveTimeSeconds = settings.getLong( "UI.ActiveTimeAmount", 0 ) / 1000;
        String szActiveTime = String.format("%d:%02d:%02d", dwActiveTimeSeconds / 3600, dwActiveTimeSeconds%3600/60, dwActiveTimeSeconds%60 );

        String szTip;
        // Keys missing from settings appear as Nil, -1, false or a formatted zero time, so an
        // unset key is visible in the panel.
        szTip = String.format( "LastCrashTime: %s\nNewUser: %s\nShare.ShowQQGroupDlgInfo: %s\nShare.ShowRateDlgInfo: %s\nShare.ShowShareDlgInfo: %s\nUI.ActiveTimeAmount: %s\nUI.Active: %s\nLogic.APT.CDCounter: %d\nLogic.APT.CDCounterRecordTime: %s\nAPT.Cooldown: %d\nLogic.AppUseInfo: %s\n",
                AppHelper.formatTime(settings.getLong("Logic.LastCrash", 0)),
                AppCommon.isTestBuild() ? "true" : "false",
                settings.getString("Share.ShowQQGroupDlgInfo", "Nil"),
                settings.getString( "Share.ShowRateDlgInfo", "Nil" ),
                String.format( "ReadTimeKeepRead: %d, ReadTimeReadInDay: %d, ShowDlgKeepRead %s, ShowDlgReadInDay: %s, ",
                        settings.getLong( "Share.ReadTimeKeepRead", -1 ),
                        settings.getLong( "Share.ReadTimeReadInDay", -1 ),
                        settings.getBoolean( "Share.ShowDlgKeepRead", false ),
                        settings.getBoolean( "Share.ShowDlgReadInDay", false )
                ),
                szActiveTime,
                NoticeDialogScheduler.isActive()?"true":"false",
                settings.getInt( "Logic.APT.CDCounter", -1 ),
                AppHelper.formatTime(settings.getLong("Logic.APT.CDCounterRecordTime", 0)),
                alipayCD,
                settings.getString( "Logic.AppUseInfo", "Nil" ) );

        // Each driver from GetDriverList appends its index and run info after the settings block;
        // a null list appends nothing.
        ArrayList<JNIHttpDriver> lstDriver = JNIHttpDriver.GetDriverList();
        if( null != lstDriver )
            for( int iDriver = 0; iDriver < lstDriver.size(); ++iDriver ) {
                szTip += "JNIDriver" + iDriver + ":\n" + lstDriver.get( iDriver ).getRunInfo() + "\n";

            }
        tvDebugText.setText( szTip );
    }
}
