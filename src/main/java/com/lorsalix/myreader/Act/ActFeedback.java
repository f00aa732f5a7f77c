/*
 * Shows the feedback screen and sends its text to a server as an HTTP GET whose query carries an
 * SQL INSERT statement. onCreate wires a 60-unit length counter to the edit box, two tappable
 * contact lines, and a FeedbackClickListener on the action layout. That listener calls
 * sendFeedback, which runs the request on a static background thread and reports through
 * FeedbackCallback. buildSubmitUrl assembles the statement from app, device and build values and
 * encodes it with urlEncode. Only one request thread is kept: a new send interrupts and joins the
 * previous one, and onDestroy interrupts whatever is still running.
 */
package com.lorsalix.myreader.Act;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.Driver.AccountManager;
import com.lorsalix.myreader.Driver.ShareDriver;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.core.PriorityThread;
import com.lorsalix.myreader.core.SelfUpdater;
import com.lorsalix.myreader.core.SettingsStore;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ActFeedback extends ActivityEx {

    /**
     * Shared by every instance and holds the latest request thread, so a new send or onDestroy can
     * stop it.
     */
    private static PriorityThread feedbackThread;
    public static void sendFeedback(String content, FeedbackCallback callback)
    {
        // Blocks the caller until the earlier request ends; the overridden interrupt below
        // disconnects that thread's connection so its pending network call fails rather than
        // keeping the join waiting.
        if(feedbackThread!=null) {
            feedbackThread.interrupt();
            try {
                feedbackThread.join();
                feedbackThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        feedbackThread = new PriorityThread("ActFeedback.Feedback") {
            // Kept as a field so interrupt(), called from another thread, can reach the live
            // connection.
            private HttpURLConnection conn = null;

            @Override
            public void run() {
                super.run();

                DataInputStream is = null;
                try {
                    AccountManager am = AccountManager.getInstance();
                    String url;
                    // A signed-in account is appended to the text, so "hello" becomes "hello
                    // #Account:" followed by the account.
                    if(am.isSignedIn()) {
                        url = buildSubmitUrl(String.format("%s #Account:%s", content, am.getAccount()), "Feedback");
                    }
                    else {
                        url = buildSubmitUrl(content, "Feedback");
                    }
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(20000);
                    conn.setUseCaches(false);
                    conn.connect();
                    is = new DataInputStream(conn.getInputStream());

                    BufferedReader bf = new BufferedReader(new InputStreamReader(is));
                    String line, all = "";
                    // The whole response body is joined without line breaks; only whether it is
                    // empty matters below.
                    while ((line = bf.readLine()) != null)
                        all += line;

                    // Any non-empty body counts as success; an empty body, or any exception,
                    // including the one caused by the disconnect in interrupt, leads to onFailure.
                    // Both callbacks run on this background thread.
                    if (!TextUtils.isEmpty(all)) {
                        if (callback != null)
                            callback.onSuccess();
                    } else {
                        if (callback != null)
                            callback.onFailure();
                    }
                } catch (Exception e) {
                    if (callback != null)
                        callback.onFailure();
                } finally {
                    // Runs after success, failure and interrupt alike, so the stream and
                    // connection are always released.
                    try {
                        if (is != null)
                            is.close();
                        if (conn != null)
                            conn.disconnect();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void interrupt() {
                super.interrupt();
                if (conn != null)
                    conn.disconnect();
            }
        };

        feedbackThread.start();
    }

    /**
     * Called from the request thread, not the UI thread, so implementations post any UI work
     * themselves.
     */
    public interface FeedbackCallback {
        void onSuccess();
        void onFailure();
    }

    public ActFeedback()
    {
        super(ActFeedback.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_feedback);

        TextView labelCaption = (TextView) findViewById(R.id.labelCaption);
        if(labelCaption!=null)
            labelCaption.setText(getResources().getString(R.string.act_feedback_name));

        String fmotice = getResources().getString(R.string.feedback_edit_notice);
        final TextView notice = (TextView)findViewById(R.id.notice);
        // The counter starts at the full budget of 60.
        notice.setText(String.format(fmotice, 60));
        final EditText editText = (EditText)findViewById(R.id.editText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // characters matching the pattern only count as half a character
                String text = editText.getText().toString();
                // ln8 counts the matching characters, and the remaining budget is 60 + ln8/2 -
                // length. Example: "ab" followed by two characters outside the pattern has length
                // 4 and ln8 2, so 60 + 1 - 4 = 57 is shown; ceil rounds up when ln8 is odd.
                float ln8 = text.length() - text.replaceAll("[0-9a-zA-Z,.!\\-_]","").length();
                notice.setText(String.format(fmotice, (int)Math.ceil(60.0f + ln8/2 - text.length())));

                // Falling below zero needs at least 61 characters, so substring(0, 59) always has
                // enough text. setText fires this listener again, and the 59-character result
                // leaves a budget of at least 1, so truncation does not repeat.
                if(60.0f + ln8/2 - text.length()<0) {
                    String newText = text.substring(0, 59);
                    editText.setText(newText);
                    Editable editable = editText.getText();
                    // Replacing the text moves the cursor, so it is put back at the end.
                    Selection.setSelection(editable, editable.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                // The send area is shown only while the edit box holds text.
                if(TextUtils.isEmpty(s))
                    findViewById(R.id.actionLayout).setVisibility(View.GONE);
                else
                    findViewById(R.id.actionLayout).setVisibility(View.VISIBLE);
            }
        });

        TextView qq = (TextView) findViewById(R.id.qq);
        String qqGroupIdClickFmt = getResources().getString(R.string.feedback_contact_click_to_copy);
        String qqGroupId = SettingsStore.getInstance().getString("Share.QQGroupID", "100000001");
        String qqGroupIdStr = getResources().getString(R.string.feedback_contact_qq_prefix) + " " + qqGroupId + "  " + qqGroupIdClickFmt;
        SpannableString qqGroupIdSS = new SpannableString(qqGroupIdStr);
        // The color span and the clickable span cover the same range, found by searching for the
        // click text inside the composed string.
        qqGroupIdSS.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cr_blue)),
                            qqGroupIdStr.indexOf(qqGroupIdClickFmt),
                            qqGroupIdStr.indexOf(qqGroupIdClickFmt)+qqGroupIdClickFmt.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan qqGroupFunc = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Tapping the group line calls joinQQGroup with this activity and null.
                ShareDriver.joinQQGroup(ActFeedback.this, null);
            }
        };
        qqGroupIdSS.setSpan(qqGroupFunc,
                            qqGroupIdStr.indexOf(qqGroupIdClickFmt),
                            qqGroupIdStr.indexOf(qqGroupIdClickFmt) + qqGroupIdClickFmt.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        qq.setText(qqGroupIdSS);
        // LinkMovementMethod is what lets the ClickableSpan receive taps.
        qq.setMovementMethod(LinkMovementMethod.getInstance());

        TextView email = (TextView)findViewById(R.id.email);
        String emailClickFmt = getResources().getString(R.string.feedback_contact_click_to_copy);
        final String emailAddr = getResources().getString(R.string.feedback_app_email);
        String emailStr = getResources().getString(R.string.feedback_contact_email_prefix) + " " + emailAddr + "  " + emailClickFmt;
        SpannableString emailSS = new SpannableString(emailStr);
        emailSS.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cr_blue)),
                        emailStr.indexOf(emailClickFmt),
                        emailStr.indexOf(emailClickFmt)+emailClickFmt.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan emailFunc = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Confirms with a toast and puts the address from resources on the clipboard under
                // the label "contact".
                AppCommon.showToast(R.string.feedback_contact_copied);
                widget.invalidate();
                AppHelper.copyToClipboard("contact", emailAddr);
            }
        };
        emailSS.setSpan(emailFunc,
                        emailStr.indexOf(emailClickFmt),
                        emailStr.indexOf(emailClickFmt) + emailClickFmt.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        email.setText(emailSS);
        email.setMovementMethod(LinkMovementMethod.getInstance());

        TextView action = (TextView)findViewById(R.id.action);
        LinearLayout actionLayout = (LinearLayout) findViewById(R.id.actionLayout);
        // The listener keeps this activity and both views for its progress display and result
        // handling.
        actionLayout.setOnClickListener(new FeedbackClickListener(this, actionLayout, action));
        super.adjustStatusBarSpace((LinearLayout) findViewById(R.id.caption));
    }

    @Override
    protected void onResume() {
        // Each return to this screen starts an update check.
        SelfUpdater.getInstance().checkUpdate();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting disconnects the connection, so the thread ends and reports through
        // onFailure.
        if(feedbackThread != null)
            feedbackThread.interrupt();
    }

    /**
     * Returns the dbgatequery URL with the INSERT statement as its sql parameter. Columns are
     * filled in order with the app name plus subApps[0], the app version, the current time string,
     * Build.MODEL, Build.VERSION.RELEASE, the given type, debugInfo as caption, and the quoted
     * content. The server base comes from the Logic.FeedbackServer setting, with a built-in
     * default.
     */
    public static String buildSubmitUrl(String content, String type)
    {
        String[] subApps = {"_Android/", "_Android_Pad/", "_iLook/", "_ReadOn/"};
        String appName  = AppMain.getInstance().getResources().getString(R.string.app_name) + subApps[0];
        String appVer   = AppCommon.getAppVersion(AppMain.getInstance());
        String time     = AppHelper.currentTimeString();
        String model    = Build.MODEL;
        String release  = Build.VERSION.RELEASE;
        String debugInfo= AppCommon.debugMode | !AppCommon.verboseLogging ? "develop mode" : "no special";
        // quotes are doubled so the content stays inside its SQL string literal
        String sqlContent = content == null ? null : content.replace("'", "''");

        String sql;
        sql = String.format("INSERT INTO feedback(app, ver, commit_time, machine, osver, type, caption, content) " +
                            "VALUES ('%1$s', '%2$s', '%3$s', '%4$s', '%5$s', '%6$s', '%7$s', '%8$s')",
                            appName, appVer, time, model, release, type, debugInfo, sqlContent);
        return SettingsStore.getInstance().getString("Logic.FeedbackServer", "http://203.0.113.10:48011/") + "dbgatequery?db=feedback&resultfmt=html&sql=" + urlEncode(sql, "utf-8");
    }

    /**
     * Percent-encodes content in the given charset for a URL query. URLEncoder produces form
     * encoding, so + becomes %20, * becomes %2A, and ~ and / are restored; for example "a b/c"
     * becomes a+b%2Fc and then a%20b/c. Null yields an empty string, and an unknown charset raises
     * IllegalArgumentException.
     */
    public static String urlEncode(String content, String charset)
    {
        try
        {
            if (content == null)
                return "";
            else
                return java.net.URLEncoder.encode(content, charset).replace(" ", "%20").replace("+", "%20").replace("*", "%2A").replace("%7E", "~").replace("%2F", "/");
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            throw new IllegalArgumentException("Failed to encode the URI.", e);
        }
    }

}
