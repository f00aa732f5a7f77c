/*
 * Account screen that turns one layout into a sign-in, sign-up, show-account or modify-password
 * form, chosen by the integer "FunctionState" intent extra and decoded through AccountMode.
 * onCreate reads that mode once and uses it to show or hide the field groups and button groups,
 * and to enable or disable each field. It then wires clear buttons, show/hide password toggles and
 * the action buttons. Network-bound actions run on a PriorityThread kept in the static signInTask
 * field, which lets only one run at a time. Results come back to the UI thread through
 * runOnUiThread, which hides the loading overlay and shows a toast. Switching modes restarts this
 * activity with a rewritten extra. A password change opens a child instance for a result, and the
 * parent recreates itself when that child reports success.
 */
package com.lorsalix.myreader.Act;

import static com.lorsalix.myreader.Act.ActAccount.AccountMode.INVALID;
import static com.lorsalix.myreader.Act.ActAccount.AccountMode.MODIFY_PASSWORD;
import static com.lorsalix.myreader.Act.ActAccount.AccountMode.SHOW;
import static com.lorsalix.myreader.Act.ActAccount.AccountMode.SIGN_IN;
import static com.lorsalix.myreader.Act.ActAccount.AccountMode.SIGN_UP;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.Driver.AccountManager;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.a.ByteArrays;
import com.lorsalix.myreader.core.PriorityThread;
import com.lorsalix.myreader.core.SelfUpdater;
import com.lorsalix.myreader.core.SettingsStore;

/**
 * One activity class serves all account modes. The fixed mode in the field below decides which
 * views in act_account are visible and which fields accept input.
 */
public class ActAccount extends ActivityEx
{
    /**
     * Static guard shared by every instance of this activity. It is non-null while a sign-in,
     * sign-up or password change thread runs, and each action handler returns early while it is
     * set. Each thread clears it as its last step, after posting its UI update. Because the field
     * is static, it outlives a finished or recreated instance, so a new screen also waits for a
     * running task.
     */
    private static PriorityThread signInTask = null;

    public ActAccount()
    {
        super(ActAccount.class.getName());
    }

    /**
     * Maps each mode to the integer stored in the "FunctionState" extra. The mode switches and the
     * password-change launch all write their extra through getCode(), and onCreate reads it back
     * through fromCode().
     */
    public enum AccountMode
    {
        INVALID(0),
        SIGN_IN(1),
        SIGN_UP(2),
        SHOW(3),
        MODIFY_PASSWORD(4),
        /**
         * COUNT is a code with no matching branch in fromCode, so a code of 5 decodes to INVALID
         * like any unknown value.
         */
        COUNT(5);

        AccountMode(int value)
        {
            this.code = value;

        }
        /**
         * Set once by the constructor and never changed, so each constant keeps a fixed code.
         */
        private int code;
        public int getCode(){return this.code;}
        /**
         * Decodes a stored code back into a mode. Codes 1 to 4 map to their modes, and every other
         * value falls to INVALID. For example, fromCode(4) gives MODIFY_PASSWORD, while
         * fromCode(0), fromCode(5) and fromCode(-7) all give INVALID.
         */
        public static AccountMode fromCode(int code)
        {
            AccountMode type;
            switch (code)
            {
                case 1:type=SIGN_IN;break;
                case 2:type=SIGN_UP;break;
                case 3:type=SHOW;break;
                case 4:type=MODIFY_PASSWORD;break;
                default:type=INVALID;break;
            }
            return type;
        }
    }
    /**
     * Stays INVALID until onCreate decodes the extra. In INVALID mode every group that onCreate
     * toggles is hidden and every field is disabled.
     */
    private AccountMode mode = INVALID;

    /**
     * Runs after onCreate and again each time the screen returns to the foreground. Only SHOW mode
     * reloads the saved account and password, so those fields reflect whatever the settings store
     * holds now. In the other modes the typed text is left alone.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        SettingsStore setting = SettingsStore.getInstance();
        String savedAccount = setting.getString("AccMgr.Account","");
        String savedPassword = setting.getString("AccMgr.Password","");
        EditText etAccount = (EditText)findViewById(R.id.etAccount);
        if (mode == SHOW)
        {
            etAccount.setText(savedAccount);
            EditText etPassword = (EditText)findViewById(R.id.etPassword);
            etPassword.setText(mode == SHOW ? savedPassword : "");
        }
        // An update check is requested on every resume, not only on first creation.
        SelfUpdater.getInstance().checkUpdate();
    }

    /**
     * Builds the whole screen in a fixed order. It decodes the mode, applies visibility and
     * enabled state, prefills the fields, and only then attaches listeners. Because the listeners
     * are added after the prefill, that prefill does not trigger the clear-button logic.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_account);

        // The loading overlay starts hidden. The action handlers show it only while a background
        // thread is running, and each result runnable hides it again.
        findViewById(R.id.loading).setVisibility(View.GONE);

        Intent intent = getIntent();
        // A missing extra defaults to 0, which decodes to INVALID and leaves all mode groups
        // hidden.
        int functionState = intent.getIntExtra("FunctionState", 0);
        this.mode=AccountMode.fromCode(functionState);
        // Visibility table per mode. SIGN_IN shows only the sign-in group. SIGN_UP shows the
        // password repeat field and the sign-up group. SHOW shows the sign-out group.
        // MODIFY_PASSWORD shows the new password, the repeat field and the confirm group.
        findViewById(R.id.layoutNewPassword).setVisibility(mode==MODIFY_PASSWORD?View.VISIBLE:View.GONE);
        findViewById(R.id.layoutPasswordRepeat).setVisibility(mode==SIGN_UP||mode==MODIFY_PASSWORD?View.VISIBLE:View.GONE);
        findViewById(R.id.layoutSignIn).setVisibility(mode==SIGN_IN?View.VISIBLE:View.GONE);
        findViewById(R.id.layoutSignUp).setVisibility(mode==SIGN_UP?View.VISIBLE:View.GONE);
        findViewById(R.id.layoutSignOut).setVisibility(mode==SHOW?View.VISIBLE:View.GONE);
        findViewById(R.id.layoutConfirmPassword).setVisibility(mode==MODIFY_PASSWORD?View.VISIBLE:View.GONE);


        EditText etAccount = (EditText)findViewById(R.id.etAccount);
        EditText etNewPassword = (EditText)findViewById(R.id.etNewPassword);
        EditText etPassword = (EditText)findViewById(R.id.etPassword);
        EditText etPasswordRepeat = (EditText)findViewById(R.id.etPasswordRepeat);
        // The account field is editable only in SIGN_IN and SIGN_UP. In SHOW and MODIFY_PASSWORD
        // it displays the saved account read-only. The current password field is disabled only in
        // SHOW and INVALID.
        etAccount.setEnabled(mode==SIGN_IN||mode==SIGN_UP);
        etNewPassword.setEnabled(mode==MODIFY_PASSWORD);
        etPassword.setEnabled(mode==SIGN_IN||mode==SIGN_UP||mode==MODIFY_PASSWORD);
        etPasswordRepeat.setEnabled(mode==SIGN_UP||mode==MODIFY_PASSWORD);


        SettingsStore setting = SettingsStore.getInstance();
        String savedAccount = setting.getString("AccMgr.Account","");
        String savedPassword = setting.getString("AccMgr.Password","");
        // The saved account is prefilled in every mode. The password is filled only in SHOW, so
        // modify-password mode makes the user type the current password again before the check in
        // the confirm handler.
        etAccount.setText(savedAccount);
        etPassword.setText(mode == SHOW ? savedPassword : "");
        // Each of the four text watchers shows that field's clear button only when the field has
        // focus, is enabled, and holds at least one character. The same test is repeated in the
        // focus listeners further down.
        etAccount.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String account = etAccount.getText().toString();
                // A disabled field never shows its clear button, so read-only fields such as the
                // account in SHOW mode cannot be cleared.
                boolean show = etAccount.hasFocus()&&etAccount.isEnabled()&& !TextUtils.isEmpty(account);
                findViewById(R.id.vAccountCancel).setVisibility(show? View.VISIBLE:View.GONE);
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etNewPassword.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String account = etNewPassword.getText().toString();
                boolean show = etNewPassword.hasFocus()&&etNewPassword.isEnabled()&& !TextUtils.isEmpty(account);
                findViewById(R.id.vNewPasswordCancel).setVisibility(show? View.VISIBLE:View.GONE);
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etPassword.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String account = etPassword.getText().toString();
                boolean show = etPassword.hasFocus()&&etPassword.isEnabled()&& !TextUtils.isEmpty(account);
                findViewById(R.id.vPasswordCancel).setVisibility(show? View.VISIBLE:View.GONE);
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etPasswordRepeat.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String account = etPasswordRepeat.getText().toString();
                boolean show = etPasswordRepeat.hasFocus()&&etPasswordRepeat.isEnabled()&& !TextUtils.isEmpty(account);
                findViewById(R.id.vPasswordRepeatCancel).setVisibility(show? View.VISIBLE:View.GONE);
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Focus listeners re-run the clear-button test. Without them, a button would stay visible
        // after focus leaves the field, and would not appear when focus returns to a field that
        // already has text.
        etAccount.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                String account = etAccount.getText().toString();
                boolean show = etAccount.hasFocus()&&etAccount.isEnabled()&& !TextUtils.isEmpty(account);
                findViewById(R.id.vAccountCancel).setVisibility(show? View.VISIBLE:View.GONE);
            }
        });
        etNewPassword.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                String account = etNewPassword.getText().toString();
                boolean show = etNewPassword.hasFocus()&&etNewPassword.isEnabled()&& !TextUtils.isEmpty(account);
                findViewById(R.id.vNewPasswordCancel).setVisibility(show? View.VISIBLE:View.GONE);
            }
        });
        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                String account = etPassword.getText().toString();
                boolean show = etPassword.hasFocus()&&etPassword.isEnabled()&& !TextUtils.isEmpty(account);
                findViewById(R.id.vPasswordCancel).setVisibility(show? View.VISIBLE:View.GONE);
            }
        });
        etPasswordRepeat.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                String account = etPasswordRepeat.getText().toString();
                boolean show = etPasswordRepeat.hasFocus()&&etPasswordRepeat.isEnabled()&& !TextUtils.isEmpty(account);
                findViewById(R.id.vPasswordRepeatCancel).setVisibility(show? View.VISIBLE:View.GONE);
            }
        });
        // Clearing the text fires that field's text watcher. Since the text is now empty, the
        // watcher hides the clear button that was just tapped.
        findViewById(R.id.vAccountCancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditText et = (EditText)findViewById(R.id.etAccount);
                et.setText("");
            }
        });
        findViewById(R.id.vNewPasswordCancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditText et = (EditText)findViewById(R.id.etNewPassword);
                et.setText("");
            }
        });
        findViewById(R.id.vPasswordCancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditText et = (EditText)findViewById(R.id.etPassword);
                et.setText("");
            }
        });
        findViewById(R.id.vPasswordRepeatCancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditText et = (EditText)findViewById(R.id.etPasswordRepeat);
                et.setText("");
            }
        });
        TextView labelCaption = findViewById(R.id.labelCaption);
        // The caption view is null-checked before use, so a layout without labelCaption is
        // tolerated.
        if(labelCaption!=null)      {labelCaption.setText(getResources().getString(R.string.act_account));}
        View viewPasswordShowable = findViewById(R.id.layoutPasswordShowable);
        // The show/hide toggle for the current password is wired only in the modes where that
        // field is editable. In SHOW and INVALID the toggle is hidden and the field keeps its
        // original input type.
        if(mode==SIGN_IN||mode==SIGN_UP||mode==MODIFY_PASSWORD)
        {
            viewPasswordShowable.setOnClickListener(new View.OnClickListener()
            {
                // Per-listener state. hidden tracks the current display, and oriInputType captures
                // the field's input type once, when the listener is created in onCreate, so later
                // toggles can restore it.
                boolean hidden = true;
                int oriInputType = ((EditText) findViewById(R.id.etPassword)).getInputType();

                @Override
                public void onClick(View v)
                {
                    EditText editText = (EditText) findViewById(R.id.etPassword);
                    if (hidden)
                    {
                        hidden = false;
                        // Switches the field to the visible-password variation and swaps the icon.
                        // The next tap restores the captured type and icon.
                        editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        v.findViewById(R.id.vPasswordShowable).setBackgroundResource(R.drawable.vec_icon_visibel);
                    } else
                    {
                        hidden = true;
                        editText.setInputType(oriInputType);
                        v.findViewById(R.id.vPasswordShowable).setBackgroundResource(R.drawable.vec_icon_invisibel);
                    }
                }
            });
            viewPasswordShowable.setVisibility(View.VISIBLE);
        }
        else
        {
            viewPasswordShowable.setVisibility(View.GONE);
        }
        // Unlike the current-password toggle, the new password and repeat toggles are attached in
        // every mode, each with its own hidden flag and captured input type.
        findViewById(R.id.layoutNewPasswordShowable).setOnClickListener(new View.OnClickListener()
        {
            boolean hidden=true;
            int oriInputType = ((EditText) findViewById(R.id.etNewPassword)).getInputType();;
            @Override
            public void onClick(View v)
            {
                EditText editText = (EditText)findViewById(R.id.etNewPassword);
                if(hidden)
                {
                    hidden=false;
                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    v.findViewById(R.id.vNewPasswordShowable).setBackgroundResource(R.drawable.vec_icon_visibel);
                }else
                {
                    hidden=true;
                    editText.setInputType(oriInputType);
                    v.findViewById(R.id.vNewPasswordShowable).setBackgroundResource(R.drawable.vec_icon_invisibel);
                }
            }
        });
        findViewById(R.id.layoutPasswordRepeatShowable).setOnClickListener(new View.OnClickListener()
        {
            boolean hidden=true;
            int oriInputType = ((EditText) findViewById(R.id.etPasswordRepeat)).getInputType();;
            @Override
            public void onClick(View v)
            {
                EditText editText = (EditText)findViewById(R.id.etPasswordRepeat);
                if(hidden)
                {
                    hidden=false;
                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    v.findViewById(R.id.vPasswordRepeatShowable).setBackgroundResource(R.drawable.vec_icon_visibel);
                }else
                {
                    hidden=true;
                    editText.setInputType(oriInputType);
                    v.findViewById(R.id.vPasswordRepeatShowable).setBackgroundResource(R.drawable.vec_icon_invisibel);
                }
            }
        });

        // Sign-in runs off the UI thread and reads the account and password fields inside the
        // thread body.
        Button btnSignIn = (Button)findViewById(R.id.btnSignIn);
        btnSignIn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Ignores the click while any account task, from this or another instance, is
                // still running.
                if(signInTask!=null) return;

                // The overlay label is copied from the button's own text, so it matches the action
                // that was tapped.
                View loading = findViewById(R.id.loading);
                ((TextView) loading.findViewById(R.id.tvLoading)).setText(((Button)findViewById(R.id.btnSignIn)).getText());
                loading.setVisibility(View.VISIBLE);
                signInTask=new PriorityThread("AccSignInThread")
                {
                    @Override
                    public void run()
                    {
                        EditText et = (EditText)findViewById(R.id.etAccount);
                        EditText et2 = (EditText)findViewById(R.id.etPassword);
                        String account = et.getText().toString();
                        String password = et2.getText().toString();
                        // Signs in and syncs the profile in one call. The returned AccountResult
                        // picks the toast in the runnable below.
                        final AccountManager.AccountResult result = AppHelper.signInAndSyncProfile(account, password);
                        ActAccount.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.loading).setVisibility(View.GONE);
                                switch (result) {
                                    case OK:
                                        AppCommon.showToast(R.string.toast_acc_signin_ok);
                                        // Only OK closes the screen. Every error case leaves the
                                        // form open with its contents, so the user can retry.
                                        ActAccount.this.finish();
                                        break;
                                    case ERROR_NOTEXIST:
                                        AppCommon.showToast(R.string.toast_acc_acc_not_exist);
                                        break;
                                    case ERROR_PASSWORD:
                                        AppCommon.showToast(R.string.toast_acc_psd_error);
                                        break;
                                    case ERROR_NETWORKBAD:
                                        AppCommon.showToast(R.string.toast_acc_network_bad);
                                        break;
                                    case ERROR_PARAM:
                                        AppCommon.showToast(R.string.toast_acc_acc_psd_illegal);
                                        break;
                                    case ERROR_UNKNOWN:
                                        AppCommon.showToast(R.string.toast_acc_error_unknown);
                                        break;
                                    default:
                                        // Any result not listed, such as a sign-up-only code,
                                        // reaches this assertion instead of a toast.
                                        AppMain.assertTrue("unexpected result code in sign-in");
                                }
                            }
                        });
                        // Clears the guard right after posting the UI update. The update may not
                        // have run yet, but a new task can already start.
                        signInTask = null;
                    }
                };
                signInTask.start();
            }
        });

        View vSignUp = findViewById(R.id.vSignUp);
        // Reuses this activity's own intent, changes its mode extra to SIGN_UP, then finishes and
        // restarts. The same screen comes back rebuilt in sign-up mode instead of stacking a
        // second copy.
        vSignUp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = getIntent();
                intent.putExtra("FunctionState",SIGN_UP.getCode());
                finish();
                startActivity(intent);
            }
        });

        Button btnSignUp = (Button)findViewById(R.id.btnSignUp);
        btnSignUp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditText et = (EditText)findViewById(R.id.etPassword);
                EditText et2 = (EditText)findViewById(R.id.etPasswordRepeat);
                String password = et.getText().toString();
                String passwordRepeat = et2.getText().toString();
                // The passwords are checked locally before any network call. A nonzero compare
                // result counts as a mismatch and clears both fields, and no thread starts.
                if(ByteArrays.compare(password,passwordRepeat)!=0)
                {
                    AppCommon.showToast(R.string.toast_acc_twice_password_not_match);
                    et.setText("");
                    et2.setText("");
                }
                else
                {
                    // The guard is checked only after the passwords match, so a mismatch is
                    // reported even while another task is running.
                    if(signInTask!=null) return;

                    View loading = findViewById(R.id.loading);
                    ((TextView) loading.findViewById(R.id.tvLoading)).setText(((Button)findViewById(R.id.btnSignUp)).getText());
                    loading.setVisibility(View.VISIBLE);
                    signInTask=new PriorityThread("AccSignUpThread")
                    {
                        @Override
                        public void run()
                        {
                            EditText et = (EditText)findViewById(R.id.etAccount);
                            EditText et2 = (EditText)findViewById(R.id.etPassword);
                            String account = et.getText().toString();
                            String password = et2.getText().toString();
                            // Sign-up and the follow-up sign-in run in order on the same thread.
                            // The sign-in is attempted only when sign-up returns OK.
                            final AccountManager.AccountResult result = AccountManager.getInstance().signUp(account,password);
                            if(result == AccountManager.AccountResult.OK)
                            {
                                // 注册成功
                                final AccountManager.AccountResult result1 = AppHelper.signInAndSyncProfile(account, password);
                                // Both steps succeeded, so the user is signed in and the screen
                                // closes with the auto sign-in toast.
                                if(result1 == AccountManager.AccountResult.OK)
                                {
                                    // 注册成功并且同步成功，进行自动登陆
                                    ActAccount.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            findViewById(R.id.loading).setVisibility(View.GONE);
                                            AppCommon.showToast(R.string.toast_acc_signup_ok_and_auto_signin);
                                            ActAccount.this.finish();
                                        }
                                    });
                                }
                                else
                                {
                                    // Sign-up succeeded but the automatic sign-in did not. The
                                    // switch below tests the sign-up result, which is OK on this
                                    // branch, so the user sees the sign-up OK toast and the screen
                                    // stays open. The sign-in result itself is not shown.
                                    ActAccount.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            findViewById(R.id.loading).setVisibility(View.GONE);
                                            switch (result) {
                                                case OK:
                                                    AppCommon.showToast(R.string.toast_acc_signup_ok);
                                                    break;
                                                case ERROR_ACCOUNT_ILLEGAL:
                                                    AppCommon.showToast(R.string.toast_acc_acc_only_accept_email);
                                                    break;
                                                case ERROR_PASSWORD_ILLEGAL:
                                                    AppCommon.showToast(R.string.toast_acc_illegal_password);
                                                    break;
                                                case ERROR_NETWORKBAD:
                                                    AppCommon.showToast(R.string.toast_acc_network_bad);
                                                    break;
                                                case ERROR_PARAM:
                                                    AppCommon.showToast(R.string.toast_acc_acc_psd_illegal);
                                                    break;
                                                case ERROR_EXIST:
                                                    AppCommon.showToast(R.string.toast_acc_already_exist);
                                                    break;
                                                case ERROR_UNKNOWN:
                                                    AppCommon.showToast(R.string.toast_acc_error_unknown);
                                                    break;
                                                default:
                                                    AppMain.assertTrue("unexpected result code in sign-up");
                                            }
                                        }
                                    });
                                }
                            }
                            else
                            {
                                // 注册失败了
                                ActAccount.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        findViewById(R.id.loading).setVisibility(View.GONE);
                                        switch (result) {
                                            case OK:
                                                AppCommon.showToast(R.string.toast_acc_signup_ok);
                                                break;
                                            case ERROR_ACCOUNT_ILLEGAL:
                                                AppCommon.showToast(R.string.toast_acc_acc_only_accept_email);
                                                break;
                                            case ERROR_PASSWORD_ILLEGAL:
                                                AppCommon.showToast(R.string.toast_acc_illegal_password);
                                                break;
                                            case ERROR_NETWORKBAD:
                                                AppCommon.showToast(R.string.toast_acc_network_bad);
                                                break;
                                            case ERROR_PARAM:
                                                AppCommon.showToast(R.string.toast_acc_acc_psd_illegal);
                                                break;
                                            case ERROR_EXIST:
                                                AppCommon.showToast(R.string.toast_acc_already_exist);
                                                break;
                                            case ERROR_UNKNOWN:
                                                AppCommon.showToast(R.string.toast_acc_error_unknown);
                                                break;
                                            default:
                                                AppMain.assertTrue("unexpected result code in sign-up");
                                        }
                                    }
                                });
                            }
                            // Cleared on every path through run(), since each branch above only
                            // posts work and does not return early.
                            signInTask = null;
                        }
                    };
                    signInTask.start();
                }
            }
        });

        View vSignInWithExist = findViewById(R.id.vSignInWithExist);
        // Same restart pattern as the sign-up link, but it sets SIGN_IN so the screen reopens as a
        // sign-in form.
        vSignInWithExist.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = getIntent();
                intent.putExtra("FunctionState",SIGN_IN.getCode());
                finish();
                startActivity(intent);
            }
        });

        Button btnSignOut = (Button)findViewById(R.id.btnSignOut);
        btnSignOut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Sign-out runs synchronously on the UI thread, with no signInTask guard and no
                // loading overlay.
                AccountManager.getInstance().signOut();
                // This handler already runs on the UI thread, so runOnUiThread runs the restart
                // right away. The screen is then rebuilt in SIGN_IN mode from the same intent.
                ActAccount.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = getIntent();
                        intent.putExtra("FunctionState",SIGN_IN.getCode());
                        finish();
                        startActivity(intent);
                    }
                });
            }
        });

        Button btnModifyPassword = findViewById(R.id.btnModifyPassword);
        btnModifyPassword.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens a fresh ActAccount in MODIFY_PASSWORD mode on top of this one with request
                // code 3. This screen stays underneath and waits for the result handled in
                // onActivityResult.
                Intent intent = new Intent(ActAccount.this, ActAccount.class);
                intent.putExtra("FunctionState",MODIFY_PASSWORD.getCode());
                startActivityForResult(intent, 3);
            }
        });
        Button btnConfirmPassword = findViewById(R.id.btnConfirmPassword);
        btnConfirmPassword.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // First check: the typed current password must match the one AccountManager holds.
                // On a mismatch only that field is cleared and the handler stops before checking
                // the new passwords.
                EditText arEt = (EditText)findViewById(R.id.etPassword);
                String littleOPassword = arEt.getText().toString();
                String littleOPasswordBack = AccountManager.getInstance().getPassword();
                if(ByteArrays.compare(littleOPassword,littleOPasswordBack)!=0)
                {
                    AppCommon.showToast(R.string.toast_acc_psd_error);
                    arEt.setText("");
                    return;
                }

                EditText et = (EditText)findViewById(R.id.etNewPassword);
                EditText et2 = (EditText)findViewById(R.id.etPasswordRepeat);
                String password = et.getText().toString();
                String passwordRepeat = et2.getText().toString();
                // Second check: the new password and its repeat must match. A mismatch clears both
                // and starts nothing.
                if(ByteArrays.compare(password,passwordRepeat)!=0)
                {
                    AppCommon.showToast(R.string.toast_acc_twice_password_not_match);
                    et.setText("");
                    et2.setText("");
                }
                else
                {
                    if(signInTask!=null) return;

                    View loading = findViewById(R.id.loading);
                    ((TextView) loading.findViewById(R.id.tvLoading)).setText(((Button)findViewById(R.id.btnConfirmPassword)).getText());
                    loading.setVisibility(View.VISIBLE);
                    // The new password is read on the UI thread and captured as final before the
                    // thread starts. The thread then uses only this copy.
                    final String newPwd = ((EditText) findViewById(R.id.etNewPassword)).getText().toString();
                    signInTask=new PriorityThread("AccModifyPasswordThread")
                    {
                        @Override
                        public void run()
                        {

                            // Only the new password is passed. The current password was checked
                            // locally above.
                            final AccountManager.AccountResult result = AccountManager.getInstance().changePassword(newPwd);
                            ActAccount.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.loading).setVisibility(View.GONE);
                                    switch (result)
                                    {
                                        case OK:
                                            AppCommon.showToast(R.string.toast_acc_psd_modify_ok);
                                            // Result code 100 tells the parent screen that the
                                            // change succeeded. It must be set before finish() so
                                            // the parent receives it.
                                            ActAccount.this.setResult(100);
                                            ActAccount.this.finish();
                                            break;
                                        case ERROR_HAVENOTSIGNIN:
                                            AppCommon.showToast(R.string.toast_acc_no_signin_yet);
                                            break;
                                        case ERROR_PASSWORD_ILLEGAL:
                                            AppCommon.showToast(R.string.toast_acc_illegal_password);
                                            break;
                                        case ERROR_PASSWORD:
                                            AppCommon.showToast(R.string.toast_acc_psd_error);
                                            break;
                                        case ERROR_NETWORKBAD:
                                            AppCommon.showToast(R.string.toast_acc_network_bad);
                                            break;
                                        case ERROR_UNKNOWN:
                                            AppCommon.showToast(R.string.toast_acc_error_unknown);
                                            break;
                                        default:
                                            AppMain.assertTrue("unexpected result code in modify password");
                                    }
                                }
                            });
                            signInTask=null;
                        }
                    };
                    signInTask.start();
                }
            }
        });
        // 解决标题栏沉浸
        LinearLayout layCaption = (LinearLayout) findViewById(R.id.caption);
        super.adjustStatusBarSpace(layCaption);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent results)
    {
        // Only this child's success pair, request 3 with result 100, triggers a rebuild. Any other
        // result code from the child, such as leaving it with back, changes nothing. recreate()
        // re-runs onCreate and onResume on the same SHOW-mode intent, so the password field shows
        // the value now held under "AccMgr.Password".
        if(requestCode==3&&resultCode==100)
        {
            recreate();
        }
    }

}
