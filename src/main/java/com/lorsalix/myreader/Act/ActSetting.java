/*
 * Builds the settings screen as a GridView of typed rows and acts on taps. Switches save flags
 * through SettingsStore, theme buttons store a theme index and reload the activity, navigation
 * rows open other screens, and two rows start background jobs that vacuum or wipe the chapter
 * cache. onCreate fills the items list once, SettingAdapter turns each SettingItem into a view,
 * and one shared click listener dispatches on the item's string resource id. The two job threads
 * sit in static fields so a rebuilt instance can find them: onCreate reattaches them, onDestroy
 * detaches and interrupts them, and finish, onKeyUp and several rows refuse to leave while either
 * is set.
 */
package com.lorsalix.myreader.Act;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppConfig;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.Driver.AccountManager;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.UIExt.PaletteRadioButton;
import com.lorsalix.myreader.core.PriorityThread;
import com.lorsalix.myreader.core.SelfUpdater;
import com.lorsalix.myreader.core.SettingsStore;
import com.lorsalix.myreader.core.Analytics;
import com.lorsalix.myreader.core.UpdatePrompt;
import com.lorsalix.myreader.cache.CachedHttpDispatcher;
import com.lorsalix.myreader.cache.HttpEngine;
import com.lorsalix.myreader.cache.TimeBasedCache;
import com.lorsalix.myreader.a.ByteArrays;
import com.lorsalix.myreader.b.NoticeDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 *      设置（主界面）
 */

public class ActSetting extends ActivityEx
{
    /**
     * Row kinds. getView picks a row layout from the type and then fills in only the widgets that
     * layout has. A new value therefore needs a layout branch in getView, plus a fill branch if
     * the row shows state.
     */
    private enum ItemType
    {
        LABEL,
        SWITCH,
        ITEM,
        NEXT,
        SELECTOR,
        THEME_PICKER
    };

    /**
     * One row of the list. value is a string resource id that is both the row's label and the key
     * that getView and the click listener switch on. -1 means the row has no label, as with the
     * theme picker.
     */
    class SettingItem
    {
        public SettingItem(ItemType itemType, int itemValue)
        {
            type    = itemType;
            value   = itemValue;
        }

        public ItemType type    = ItemType.LABEL;
        public int      value   = -1;
    };

    /**
     * Rows in display order, filled once in onCreate. getCount and getView read the list by grid
     * position, so a row's position is its index here.
     */
    private ArrayList<SettingItem>      items           = new ArrayList<SettingItem>();
    /**
     * Static so a running reset job outlives this instance: a new ActSetting created while it runs
     * finds it in onCreate and shows the loading overlay. Non-null means the job is running, and
     * its run method sets the field back to null as its last step.
     */
    static CacheThread                  cleanThread     = null;
    /**
     * Same role for the optimize job, but this field is cleared in the request's onBatchEnd
     * callback rather than at the end of run.
     */
    static CacheThread                  optimizeThread  = null;

    public ActSetting()
    {
        // ActivityEx receives this class's name.
        super(ActSetting.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setting);

        // A job started by an earlier instance still points its activity field at that instance.
        // Pointing it here lets the job post its hide-overlay task to the screen now in front. It
        // also keeps onDestroy of the old instance from leaving the job without a screen.
        if(cleanThread != null)
            cleanThread.activity            = this;
        if(optimizeThread != null)
            optimizeThread.activity         = this;

        // 初始化选项
        items.add(new SettingItem(ItemType.LABEL, R.string.setting_label_main));
        // The account row is always present; getView fills its second label from the sign-in state
        // at bind time.
        items.add(new SettingItem(ItemType.NEXT, R.string.setting_next_my_account));
        // The read history row exists only when signed in at creation time. Because
        // onActivityResult recreates the activity after the account screen returns, this check
        // runs again after a sign-in or sign-out.
        if(AccountManager.getInstance().isSignedIn())
        items.add(new SettingItem(ItemType.NEXT, R.string.setting_next_my_read_history));
        items.add(new SettingItem(ItemType.LABEL, R.string.setting_label_base));
        // value -1 keeps getView from looking up a labelName for the theme picker row.
        items.add(new SettingItem(ItemType.THEME_PICKER, -1));
        // The three switches share one layout. getView and the click listener tell them apart by
        // value, and each reads its own SettingsStore key with its own default.
        items.add(new SettingItem(ItemType.SWITCH, R.string.setting_switch_accnetworkonlywifi));
        items.add(new SettingItem(ItemType.SWITCH, R.string.setting_switch_autocacheunderwifi));
        items.add(new SettingItem(ItemType.SWITCH, R.string.setting_switch_show_tips));
        // Update row; getView shows a marker on it while UI.SelfUpdate.ExistNewVersion is true,
        // and tapping it clears that flag.
        items.add(new SettingItem(ItemType.ITEM, R.string.menu_update));
        items.add(new SettingItem(ItemType.ITEM, R.string.setting_item_optimizecache));
        items.add(new SettingItem(ItemType.ITEM, R.string.setting_item_resetcache));
        items.add(new SettingItem(ItemType.NEXT, R.string.setting_label_reading_habit));
        // The developer rows follow AppCommon.debugMode as it was when the activity was
        // created. Switching debug mode below changes the flag, but the rows stay until the next
        // rebuild.
        if(AppCommon.debugMode)
        {
            // Statistics sits just before the developer section, so it too appears only when debug
            // mode was on at creation.
            items.add(new SettingItem(ItemType.ITEM, R.string.setting_item_statistics));
            items.add(new SettingItem(ItemType.LABEL, R.string.setting_label_developer));
            items.add(new SettingItem(ItemType.SWITCH, R.string.setting_switch_debugmode));
            items.add(new SettingItem(ItemType.SWITCH, R.string.setting_switch_perfmode));
        }

        // 相关参数初始化
        TextView labelCaption = (TextView) findViewById(R.id.labelCaption);
        // labelCaption is null-checked, unlike the other views looked up in onCreate, which the
        // layout must contain or the calls below throw.
        if(labelCaption != null)
            labelCaption.setText(getResources().getString(R.string.act_setting_name));
        // The loading overlay and its failure tips start hidden; the overlay is shown again only
        // while a job runs.
        View viewLoading = (View)findViewById(R.id.loading);
        viewLoading.setVisibility(View.GONE);
        viewLoading.findViewById(R.id.layout_request_fail_tips).setVisibility(View.GONE);

        GridView gvItems = (GridView) findViewById(R.id.gvItems);
        // SettingAdapter reads items directly, so the list has to be complete before the adapter
        // is set.
        gvItems.setAdapter(new SettingAdapter());

        adjustStatusBarSpace((LinearLayout)findViewById(R.id.caption));

        // If a job survived from an earlier instance, show the overlay with that job's row label
        // as its text. Optimize is checked first, so when both are set its label is the one shown.
        if(optimizeThread != null || cleanThread != null)
        {
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
            TextView tvLoading = (TextView) findViewById(R.id.loading).findViewById(R.id.tvLoading);
            tvLoading.setGravity(Gravity.CENTER);
            if(optimizeThread != null)
                tvLoading.setText(R.string.setting_item_optimizecache);
            else if(cleanThread != null)
                tvLoading.setText(R.string.setting_item_resetcache);
        }
    }

    @Override
    protected void onResume()
    {
        // Asks SelfUpdater for an update check each time the screen comes to the front, before
        // ActivityEx's own onResume runs.
        SelfUpdater.getInstance().checkUpdate();
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 9 is the account screen and 10 the read history screen. Both recreate this
        // activity so onCreate rebuilds the rows, for example adding or dropping the read history
        // row. Request 11 from the reading habit row falls through with no action.
        switch(requestCode)
        {
            case 9:
            case 10:
                recreate();
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        // The static fields are not cleared here, so a job keeps counting as running for the next
        // instance. Clearing activity first stops a job from posting to this destroyed screen;
        // interrupt is then sent to the thread.
        if(cleanThread != null)
        {
            cleanThread.activity    = null;
            cleanThread.interrupt();
        }

        if(optimizeThread != null)
        {
            optimizeThread.activity = null;
            optimizeThread.interrupt();
        }

        super.onDestroy();
    }

    /**
     * While either job is running, finish() only passes a message to
     * AppCommon.showToast and the screen stays open. The back key in onKeyUp reaches
     * this method too.
     */
    @Override
    public void finish()
    {
        // The reset job is checked first; if both jobs run, only its message appears.
        if(cleanThread != null)
        {
            AppCommon.showToast(R.string.toast_cache_reset_hadbegan);
        }
        else if(optimizeThread != null)
        {
            AppCommon.showToast(R.string.toast_cache_optimize_hadbegan);
        }
        else
        {
            super.finish();
        }
    }

    /**
     * Base for both jobs: a PriorityThread that carries a reference to the screen it reports to.
     * Each job is an anonymous subclass that overrides run.
     */
    class CacheThread extends PriorityThread
    {
        public CacheThread(String name)
        {
            super(name);
        }

        /**
         * Starts as the creating instance. onCreate repoints it to a newer instance and onDestroy
         * sets it to null on the screen side, while run reads it from the worker thread.
         */
        protected ActivityEx activity  = ActSetting.this;
    };

    /**
     * Adapter over items: one view per SettingItem, with every tap routed through the shared
     * clickListener below.
     */
    class SettingAdapter extends BaseAdapter
    {
        private SettingAdapter()
        {
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns null; the click listener gets the SettingItem from the view tag instead.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // Position doubles as the id because items does not change after onCreate.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup)
        {
            SettingItem item = items.get(position);

            // The layout is picked from the row's type; a type with no branch falls back to the
            // label layout.
            if(null == convertView || convertView.getTag() != item.type)
            {
                if(item.type == ItemType.LABEL)
                    convertView = LayoutInflater.from(ActSetting.this).inflate(R.layout.item_setting_label, null);
                else if(item.type == ItemType.SWITCH)
                    convertView = LayoutInflater.from(ActSetting.this).inflate(R.layout.item_setting_switch, null);
                else if(item.type == ItemType.ITEM)
                    convertView = LayoutInflater.from(ActSetting.this).inflate(R.layout.item_setting_item, null);
                else if(item.type == ItemType.NEXT)
                    convertView = LayoutInflater.from(ActSetting.this).inflate(R.layout.item_setting_next, null);
                else if(item.type == ItemType.SELECTOR)
                    convertView = LayoutInflater.from(ActSetting.this).inflate(R.layout.item_setting_selector, null);
                else if(item.type == ItemType.THEME_PICKER)
                    convertView = LayoutInflater.from(ActSetting.this).inflate(R.layout.item_setting_theme_picker, null);
                else
                    convertView = LayoutInflater.from(ActSetting.this).inflate(R.layout.item_setting_label, null);
            }

            // Each bind sets the shared listener again and stores the row's SettingItem as the
            // tag, which onClick reads to learn which row was tapped.
            convertView.findViewById(R.id.SettingLayout).setOnClickListener(clickListener);
            convertView.setTag(item);

            // Rows with value -1, only the theme picker here, have no label text to fill.
            if(item.value != -1)
            {
                TextView labelName = (TextView)convertView.findViewById(R.id.labelName);
                labelName.setText(ActSetting.this.getResources().getString(item.value));
            }

            if(item.type == ItemType.LABEL)
            {
            }
            else if(item.type == ItemType.SWITCH)
            {
                // These defaults must match the click listener, which computes the new state as
                // the negation of the same read. A mismatch would show one state and toggle from
                // another. For CacheUnderWifi with no stored value, the box shows checked and the
                // first tap stores false.
                SettingsStore settings = SettingsStore.getInstance();
                CheckBox cbtnState = (CheckBox)convertView.findViewById(R.id.cbtnState);
                switch(item.value)
                {
                    case R.string.setting_switch_accnetworkonlywifi:
                        cbtnState.setChecked(settings.getBoolean("UI.AcceNetworkOnlyWifi", false));
                        break;
                    case R.string.setting_switch_autocacheunderwifi:
                        cbtnState.setChecked(settings.getBoolean("UI.CacheUnderWifi", true));
                        break;
                    case R.string.setting_switch_show_tips:
                        cbtnState.setChecked(settings.getBoolean("UI.ShowBookShelfTips", false));
                        break;
                    default:
                        break;
                }
            }
            else if(item.type == ItemType.ITEM)
            {
                switch(item.value)
                {
                    case R.string.menu_update:
                    {
                        // The marker follows a flag that the update row's click clears; it is read
                        // again on each bind.
                        boolean existNewVer = SettingsStore.getInstance().getBoolean("UI.SelfUpdate.ExistNewVersion", false);
                        View ivExistNotify = convertView.findViewById(R.id.ivExistNotify);
                        ivExistNotify.setVisibility(existNewVer ? View.VISIBLE : View.GONE);
                        break;
                    }
                    default:
                        break;
                }
            }
            else if(item.type == ItemType.NEXT)
            {
                switch(item.value)
                {
                    case R.string.setting_next_my_account :
                    {
                        // The second label shows the account name when signed in and the
                        // not-logged-in text otherwise.
                        AccountManager um = AccountManager.getInstance();
                        if(um.isSignedIn())
                        {
                            ((TextView) convertView.findViewById(R.id.label)).setText(um.getAccount());
                        }
                        else
                        {
                            ((TextView) convertView.findViewById(R.id.label)).setText(R.string.label_no_login);
                        }
                        break;
                    }
                    case R.string.setting_next_my_read_history :
                    {
                        // Collects every profile entry and sorts by updateTime, newest first, so
                        // index 0 is the latest read. With updateTime 100 and 250, the 250 entry
                        // comes first and its title is shown. Equal times compare as 0.
                        ArrayList<AccountManager.ProfileEntry> entrys = new ArrayList<AccountManager.ProfileEntry>();
                        AccountManager.Profile givenProfile  = AccountManager.getInstance().getProfile();
                        // With no profile the list stays empty and the row shows the not-read-yet
                        // text.
                        if(givenProfile != null) {
                            for (Map.Entry<String, AccountManager.ProfileEntry> entry:givenProfile.getProfiles().entrySet()) {
                                entrys.add(entry.getValue());
                            }
                            Collections.sort(entrys, new Comparator<AccountManager.ProfileEntry>() {
                                @Override
                                public int compare(AccountManager.ProfileEntry lhs, AccountManager.ProfileEntry rhs)
                                {
                                    if(lhs.updateTime>rhs.updateTime){
                                        return -1;
                                    }else if (lhs.updateTime<rhs.updateTime) {
                                        return 1;
                                    }else{
                                        return 0;
                                    }
                                }
                            });
                        }
                        String lastRead;
                        if(entrys.isEmpty()){
                            lastRead = getString(R.string.label_no_read_yet);
                        }else{
                            // label_last_read is a format string that takes the book title as its
                            // one argument.
                            lastRead = String.format(getString(R.string.label_last_read),entrys.get(0).title);
                        }
                        ((TextView) convertView.findViewById(R.id.label)).setText(lastRead);
                        break;
                    }
                    // The reading habit row shows a fixed more-settings text as its second label.
                    case R.string.setting_label_reading_habit :
                        ((TextView) convertView.findViewById(R.id.label)).setText(R.string.setting_label_more_setting);
                        break;
                }
            }
            else if(item.type == ItemType.THEME_PICKER)
            {
                // Eight theme buttons. Each one writes a theme index into both UI.CurrentTheme and
                // UI.LastNotNightTheme, stamps UI.SelectTheme with the current time, and then
                // calls AppHelper.reloadActivity on this screen. The default button writes 0 and
                // button N writes N+1, so 1 is never written here.
                View btnThemeDefault = convertView.findViewById(R.id.btnThemeDefault);
                btnThemeDefault.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Analytics.getInstance().record("UI.Click.ActSetting.ThemeDefault");
                        SettingsStore settings = SettingsStore.getInstance();
                        settings.setInt("UI.CurrentTheme", 0);
                        settings.setInt("UI.LastNotNightTheme", 0);
                        // The timestamp is written on every choice; this screen never reads it
                        // back.
                        settings.setLong("UI.SelectTheme", System.currentTimeMillis());

                        // 重新启动Activity
                        AppHelper.reloadActivity(ActSetting.this);
                    }
                });

                View btnTheme1 = convertView.findViewById(R.id.btnTheme1);
                btnTheme1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Analytics.getInstance().record("UI.Click.ActSetting.Theme1");
                        SettingsStore settings = SettingsStore.getInstance();
                        settings.setInt("UI.CurrentTheme", 2);
                        settings.setInt("UI.LastNotNightTheme", 2);
                        settings.setLong("UI.SelectTheme", System.currentTimeMillis());

                        // 重新启动Activity
                        AppHelper.reloadActivity(ActSetting.this);
                    }
                });

                View btnTheme2 = convertView.findViewById(R.id.btnTheme2);
                btnTheme2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Analytics.getInstance().record("UI.Click.ActSetting.Theme2");
                        SettingsStore settings = SettingsStore.getInstance();
                        settings.setInt("UI.CurrentTheme", 3);
                        settings.setInt("UI.LastNotNightTheme", 3);
                        settings.setLong("UI.SelectTheme", System.currentTimeMillis());

                        // 重新启动Activity
                        AppHelper.reloadActivity(ActSetting.this);
                    }
                });

                View btnTheme3 = convertView.findViewById(R.id.btnTheme3);
                btnTheme3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Analytics.getInstance().record("UI.Click.ActSetting.Theme3");
                        SettingsStore settings = SettingsStore.getInstance();
                        settings.setInt("UI.CurrentTheme", 4);
                        settings.setInt("UI.LastNotNightTheme", 4);
                        settings.setLong("UI.SelectTheme", System.currentTimeMillis());

                        // 重新启动Activity
                        AppHelper.reloadActivity(ActSetting.this);
                    }
                });

                View btnTheme4 = convertView.findViewById(R.id.btnTheme4);
                btnTheme4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Analytics.getInstance().record("UI.Click.ActSetting.Theme4");
                        SettingsStore settings = SettingsStore.getInstance();
                        settings.setInt("UI.CurrentTheme", 5);
                        settings.setInt("UI.LastNotNightTheme", 5);
                        settings.setLong("UI.SelectTheme", System.currentTimeMillis());

                        // 重新启动Activity
                        AppHelper.reloadActivity(ActSetting.this);

                    }
                });

                View btnTheme5 = convertView.findViewById(R.id.btnTheme5);
                btnTheme5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Analytics.getInstance().record("UI.Click.ActSetting.Theme5");
                        SettingsStore settings = SettingsStore.getInstance();
                        settings.setInt("UI.CurrentTheme", 6);
                        settings.setInt("UI.LastNotNightTheme", 6);
                        settings.setLong("UI.SelectTheme", System.currentTimeMillis());

                        // 重新启动Activity
                        AppHelper.reloadActivity(ActSetting.this);
                    }
                });

                View btnTheme6 = convertView.findViewById(R.id.btnTheme6);
                btnTheme6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Analytics.getInstance().record("UI.Click.ActSetting.Theme6");
                        SettingsStore settings = SettingsStore.getInstance();
                        settings.setInt("UI.CurrentTheme", 7);
                        settings.setInt("UI.LastNotNightTheme", 7);
                        settings.setLong("UI.SelectTheme", System.currentTimeMillis());

                        // 重新启动Activity
                        AppHelper.reloadActivity(ActSetting.this);
                    }
                });

                View btnTheme7 = convertView.findViewById(R.id.btnTheme7);
                btnTheme7.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Analytics.getInstance().record("UI.Click.ActSetting.Theme7");
                        SettingsStore settings = SettingsStore.getInstance();
                        settings.setInt("UI.CurrentTheme", 8);
                        settings.setInt("UI.LastNotNightTheme", 8);
                        settings.setLong("UI.SelectTheme", System.currentTimeMillis());

                        // 重新启动Activity
                        AppHelper.reloadActivity(ActSetting.this);
                    }
                });

                // 状态指示
                int nCurrentTheme = SettingsStore.getInstance().getInt("UI.CurrentTheme", 0);
                // Shows the mark under the button whose index matches the stored theme, so these
                // values must stay in step with what the buttons write. A stored value with no
                // button, such as 1, shows no mark.
                convertView.findViewById(R.id.vThemeDefault).setVisibility(nCurrentTheme == 0 ? View.VISIBLE : View.GONE);
                convertView.findViewById(R.id.vTheme1).setVisibility(nCurrentTheme == 2 ? View.VISIBLE : View.GONE);
                convertView.findViewById(R.id.vTheme2).setVisibility(nCurrentTheme == 3 ? View.VISIBLE : View.GONE);
                convertView.findViewById(R.id.vTheme3).setVisibility(nCurrentTheme == 4 ? View.VISIBLE : View.GONE);
                convertView.findViewById(R.id.vTheme4).setVisibility(nCurrentTheme == 5 ? View.VISIBLE : View.GONE);
                convertView.findViewById(R.id.vTheme5).setVisibility(nCurrentTheme == 6 ? View.VISIBLE : View.GONE);
                convertView.findViewById(R.id.vTheme6).setVisibility(nCurrentTheme == 7 ? View.VISIBLE : View.GONE);
                convertView.findViewById(R.id.vTheme7).setVisibility(nCurrentTheme == 8 ? View.VISIBLE : View.GONE);

                // 绘制风格色块
                applyPaletteTheme((PaletteRadioButton)btnThemeDefault, R.style.AppThemeDefault);
                // Every swatch, the default one above included, takes its color from the style it
                // stands for. The buttons show each theme's color without changing this activity's
                // theme.
                applyPaletteTheme((PaletteRadioButton)btnTheme1, R.style.AppTheme1);
                applyPaletteTheme((PaletteRadioButton)btnTheme2, R.style.AppTheme2);
                applyPaletteTheme((PaletteRadioButton)btnTheme3, R.style.AppTheme3);
                applyPaletteTheme((PaletteRadioButton)btnTheme4, R.style.AppTheme4);
                applyPaletteTheme((PaletteRadioButton)btnTheme5, R.style.AppTheme5);
                applyPaletteTheme((PaletteRadioButton)btnTheme6, R.style.AppTheme6);
                applyPaletteTheme((PaletteRadioButton)btnTheme7, R.style.AppTheme7);
            }

            return convertView;
        }

        /**
         * One listener for every row. It dispatches on the SettingItem's value, a string resource
         * id, so rows are told apart by label and two rows with the same label would act alike.
         */
        private View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SettingItem item = (SettingItem) view.getTag();

                // Leaving for the account screen is refused while either job runs, just as finish
                // refuses to close the screen then.
                if(item.value == R.string.setting_next_my_account)
                {
                    if(cleanThread != null)
                    {
                        AppCommon.showToast(R.string.toast_cache_reset_hadbegan);
                        return;
                    }
                    else if(optimizeThread != null)
                    {
                        AppCommon.showToast(R.string.toast_cache_optimize_hadbegan);
                        return;
                    }
                    Intent intent = new Intent(ActSetting.this,ActAccount.class);
                    // FunctionState tells ActAccount whether to show the signed-in account or open
                    // sign-in, based on the state at tap time.
                    intent.putExtra("FunctionState",AccountManager.getInstance().isSignedIn() ? ActAccount.AccountMode.SHOW.getCode() : ActAccount.AccountMode.SIGN_IN.getCode());
                    // Request code 9 makes onActivityResult recreate this screen when the account
                    // screen returns.
                    ActSetting.this.startActivityForResult(intent,9);
                }
                else if(item.value == R.string.setting_next_my_read_history)
                {
                    if(cleanThread != null)
                    {
                        AppCommon.showToast(R.string.toast_cache_reset_hadbegan);
                        return;
                    }
                    else if(optimizeThread != null)
                    {
                        AppCommon.showToast(R.string.toast_cache_optimize_hadbegan);
                        return;
                    }
                    Intent intent = new Intent(ActSetting.this,ActBookReadHistory.class);
                    // Request code 10 also leads to a recreate on return, refreshing the last-read
                    // label.
                    ActSetting.this.startActivityForResult(intent,10);
                }
                else if(item.value == R.string.setting_switch_autocacheunderwifi)
                {
                    SettingsStore settings = SettingsStore.getInstance();
                    // The new state is the negation of the stored one, read with the same default
                    // as getView, true here.
                    boolean bEnabled = !settings.getBoolean("UI.CacheUnderWifi", true);

                    if(bEnabled) Analytics.getInstance().record("UI.Click.Check.ActSetting.CacheUnderWifi");
                    else         Analytics.getInstance().record("UI.Click.Uncheck.ActSetting.CacheUnderWifi");

                    settings.setBoolean("UI.CacheUnderWifi", bEnabled);
                    ((CheckBox)view.findViewById(R.id.cbtnState)).setChecked(bEnabled);

                    // 添加书籍到需要缓存的列表中
                    if(bEnabled)
                    {
                        // Turning the switch on queues every book from getBooks for caching.
                        // Turning it off removes nothing already queued.
                        AppMain appMain = AppMain.getInstance();

                        List<AppCommon.CacheItem> books = appMain.getBooks(false, null);
                        for (AppCommon.CacheItem book : books)
                            appMain.addCachedBook(book.filePath, book.fileName);
                    }
                }
                else if(item.value == R.string.setting_switch_accnetworkonlywifi)
                {
                    SettingsStore settings = SettingsStore.getInstance();
                    // Default false, matching getView, so the first tap with no stored value turns
                    // the restriction on.
                    boolean bEnabled = !settings.getBoolean("UI.AcceNetworkOnlyWifi", false);

                    if(bEnabled) Analytics.getInstance().record("UI.Click.Check.ActSetting.AcceNetworkOnlyWifi");
                    else         Analytics.getInstance().record("UI.Click.Uncheck.ActSetting.AcceNetworkOnlyWifi");

                    settings.setBoolean("UI.AcceNetworkOnlyWifi", bEnabled);
                    ((CheckBox)view.findViewById(R.id.cbtnState)).setChecked(bEnabled);
                    // The HttpEngine flag is set at once, so the choice applies to requests from
                    // now on, not only after a restart.
                    HttpEngine.setForbiddenAccessNetwork(bEnabled);
                }
                else if(item.value == R.string.setting_switch_show_tips)
                {
                    SettingsStore settings = SettingsStore.getInstance();
                    boolean bEnabled = !settings.getBoolean("UI.ShowBookShelfTips", false);

                    // The same Check event is recorded whether the tips are being turned on or
                    // off.
                    Analytics.getInstance().record("UI.Click.Check.ActSetting.ShowBookShelfTips");

                    settings.setBoolean("UI.ShowBookShelfTips", bEnabled);
                    ((CheckBox)view.findViewById(R.id.cbtnState)).setChecked(bEnabled);
                }
                else if(item.value == R.string.menu_update)
                {
                    // Nothing here runs unless AppHelper.checkNetwork(true) passes.
                    if(AppHelper.checkNetwork(true))
                    {
                        Analytics.getInstance().record("UI.Click.ActSetting.Update");
                        AppCommon.showToast(R.string.toast_begin_update);

                        // 更新相关状态信息
                        View ivExistNotify = view.findViewById(R.id.ivExistNotify);
                        // The new-version marker and its flag are cleared as soon as the user asks
                        // to update, whatever the prompt finds afterwards.
                        ivExistNotify.setVisibility(View.GONE);
                        SettingsStore.getInstance().setBoolean("UI.SelfUpdate.ExistNewVersion", false);

                        // 显示提示界面
                        UpdatePrompt tip = new UpdatePrompt();
                        // The provider returns whichever activity AppMain reports as current at
                        // the time it is asked, not necessarily this screen.
                        tip.show(new UpdatePrompt.ActivityProvider() {
                            @Override
                            public Activity getActivity()
                            {
                                return AppMain.getInstance().getCurrentActivity();
                            }
                        }, true);
                    }
                }
                else if(item.value == R.string.setting_item_optimizecache)
                {
                    Analytics.getInstance().record("UI.Click.ActSetting.OptimizeCache");
                    // Builds a confirmation dialog. The factory inflates the content, wires OK to
                    // start the optimize job and Cancel to only dismiss, and the title and button
                    // areas are listed in excludedViewIds.
                    NoticeDialog.NoticeDialogBuilder builder = new NoticeDialog.NoticeDialogBuilder();
                    builder.context = ActSetting.this;
                    builder.themeResId = R.style.DialogThemeDefault;
                    builder.excludedViewIds.add(R.id.layoutTitle);
                    builder.excludedViewIds.add(R.id.layoutBtns);

                    builder.factory = new NoticeDialog.NoticeDialogFactory()
                    {
                        @Override
                        public View createView(final NoticeDialog dialog)
                        {
                            View view = LayoutInflater.from(ActSetting.this).inflate(R.layout.dialog_notice, null);
                            ((TextView)view.findViewById(R.id.tvNoticeText)).setText(R.string.dlg_notice_text_optimizecache);
                            Button btnOK        = (Button)view.findViewById(R.id.btnOK);
                            Button btnCancel    = (Button)view.findViewById(R.id.btnCancel);
                            btnOK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v)
                                {
                                    Analytics.getInstance().record("UI.Click.ActSetting.OptimizeCacheConfirm");
                                    // The job start is posted rather than run inline, and the
                                    // running check sits inside the posted task. After two quick
                                    // confirmations, the second task finds optimizeThread set and
                                    // only toasts.
                                    postRunnable(new AppCommon.Task()
                                    {
                                        @Override
                                        public void execute() {
                                            findViewById(R.id.loading).setVisibility(View.VISIBLE);
                                            TextView tvLoading = (TextView)findViewById(R.id.loading).findViewById(R.id.tvLoading);
                                            tvLoading.setGravity(Gravity.CENTER);
                                            // The overlay text is the row's own label, the same
                                            // text onCreate shows for a job that survived a
                                            // rebuild.
                                            tvLoading.setText(item.value);

                                            if(optimizeThread != null)
                                            {
                                                AppCommon.showToast(R.string.toast_cache_optimize_hadbegan);
                                            }
                                            else
                                            {
                                                // The field is set before start, so from here on
                                                // finish, onKeyUp and the guarded rows treat the job
                                                // as running.
                                                optimizeThread = new CacheThread("CacheOptimizeThread")
                                                {
                                                    @Override
                                                    public void run() {
                                                        final AppMain appMain = AppMain.getInstance();
                                                        // The cache file's length is read before and after
                                                        // vacuum; the difference goes into the closing
                                                        // toast.
                                                        TimeBasedCache tbc  = appMain.getChapterCache().getCacheStore();
                                                        File f              = new File(tbc.getConfig().path);
                                                        long llBefore       = f.length();
                                                        tbc.vacuum();
                                                        long llAfter        = f.length();

                                                        // 拉取远端书籍列表，与本地书籍进行对比
                                                        CachedHttpDispatcher.RequestEntry reqUrl = AppHelper.buildUrl("negnovellist?fmt=ztext", AppConfig.SERVER);
                                                        // Fetches the remote book list through the chapter
                                                        // cache at HIGH priority. The body is handled in
                                                        // onResult, and optimizeThread is cleared in
                                                        // onBatchEnd, not at the end of run.
                                                        appMain.getChapterCache().requestWithCache(reqUrl, new CachedHttpDispatcher.DispatchCallback()
                                                        {
                                                            @Override
                                                            public boolean onResult(CachedHttpDispatcher.RequestEntry[] requestEntries, int index,
                                                                                    HttpEngine.ErrorCode errorCode, int nPercentage, byte[] buffer,
                                                                                    boolean bContinue)
                                                            {
                                                                // Any error code skips the comparison, so no remote
                                                                // book is deleted on a failed fetch.
                                                                if(errorCode != HttpEngine.ErrorCode.SUCCESS)
                                                                    return false;

                                                                try
                                                                {
                                                                    // Orders books by filePath, then by fileName, using
                                                                    // ByteArrays.compare for both.
                                                                    Comparator<AppCommon.CacheItem> cmp = new Comparator<AppCommon.CacheItem>() {
                                                                        @Override
                                                                        public int compare(AppCommon.CacheItem lhs, AppCommon.CacheItem rhs)
                                                                        {

                                                                            int res = ByteArrays.compare(lhs.filePath, rhs.filePath);
                                                                            if (res == 0)
                                                                                res = ByteArrays.compare(lhs.fileName, rhs.fileName);
                                                                            return res;
                                                                        }
                                                                    };

                                                                    appMain.getChapterCache();
                                                                    AppCommon.CacheItem item        = new AppCommon.CacheItem();
                                                                    // Collections.binarySearch only gives a correct
                                                                    // answer on a list in cmp order, which is why the
                                                                    // same cmp is passed to getBooks.
                                                                    List<AppCommon.CacheItem>       books  = appMain.getBooks(false, cmp);
                                                                    // The body goes through
                                                                    // AppHelper.inflateWithSizeHeader and is then read
                                                                    // line by line: a count first, then one path line
                                                                    // and one name line per book. A count of 2 means
                                                                    // four more lines are read.
                                                                    AppCommon.LineStringReader      reader = new AppCommon.LineStringReader(AppHelper.inflateWithSizeHeader(buffer));
                                                                    // A count that is not a number makes parseInt throw.
                                                                    // The catch below absorbs it, so no book is deleted.
                                                                    int nTotalCount = Integer.parseInt(reader.readLine());
                                                                    for(int i = 0; i < nTotalCount; i++)
                                                                    {
                                                                        item.filePath = reader.readLine();
                                                                        item.fileName = reader.readLine();

                                                                        // A negative result means no local book has an equal
                                                                        // path and name; such remote entries are passed to
                                                                        // deleteRemoteBook.
                                                                        if(Collections.binarySearch(books, item, cmp) < 0)
                                                                            appMain.deleteRemoteBook(item);
                                                                    }
                                                                }
                                                                catch (Exception ex) { }

                                                                return false;
                                                            }

                                                            @Override
                                                            public void onBatchEnd(CachedHttpDispatcher.RequestEntry[] requestEntries) {
                                                                // Clearing the static here lets the screen close
                                                                // again and reopens the guarded rows.
                                                                optimizeThread = null;
                                                            }
                                                        }, false, 0L, HttpEngine.RequestPriority.HIGH);

                                                        // Search results are cleared on every optimize run,
                                                        // after the remote list request is made.
                                                        AppMain.getInstance().cleanSearchBooks();
                                                        // activity is copied to owner because onDestroy may
                                                        // clear it at any time. The posted task checks
                                                        // activity again, since the screen can be destroyed
                                                        // between the post and its execution.
                                                        final ActivityEx owner = activity;
                                                        if(owner != null)
                                                        {
                                                            owner.postRunnable(new AppCommon.Task()
                                                            {
                                                                @Override
                                                                public void execute()
                                                                {
                                                                    if(activity != null)
                                                                        activity.findViewById(R.id.loading).setVisibility(View.GONE);
                                                                }
                                                            });
                                                        }

                                                        String info = appMain.getResources().getString(R.string.toast_cache_optimize_complete);
                                                        // Free space is appended only when the file shrank.
                                                        // For 10485760 bytes before and 7340032 after,
                                                        // 3145728 is passed to formatFileSizeTrimmed.
                                                        if(llBefore > llAfter)
                                                        {
                                                            info += appMain.getResources().getString(R.string.toast_freespace);
                                                            info += AppCommon.formatFileSizeTrimmed(llBefore - llAfter, true, true);
                                                        }
                                                        AppCommon.showToast(info);
                                                    }
                                                };

                                                // The begin toast comes before start; finish and the
                                                // guarded rows report the running job from now on.
                                                AppCommon.showToast(R.string.toast_cache_optimize_begin);
                                                optimizeThread.start();
                                            }
                                        }
                                    });

                                    dialog.dismiss();
                                }
                            });

                            // Cancel only records the event and dismisses; no job starts.
                            btnCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Analytics.getInstance().record("UI.Click.ActSetting.OptimizeCacheCancel");
                                    dialog.dismiss();
                                }
                            });
                            return view;
                        }
                    };
                    NoticeDialog dlg = new NoticeDialog(builder);
                    dlg.show();
                }
                else if(item.value == R.string.setting_item_resetcache)
                {
                    Analytics.getInstance().record("UI.Click.ActSetting.ResetCache");
                    // The reset confirmation uses a plain Dialog with the dangerous-notice layout
                    // instead of NoticeDialog.
                    final Dialog dialog         = new Dialog(ActSetting.this, R.style.DialogThemeDefault);
                    final View   contentView    = LayoutInflater.from(ActSetting.this).inflate(R.layout.dialog_notice_dangerous, null);
                    ((TextView)contentView.findViewById(R.id.tvNoticeText)).setText(R.string.dlg_notice_text_resetcache);
                    Button btnOK        = (Button)contentView.findViewById(R.id.btnOK);
                    Button btnCancel    = (Button)contentView.findViewById(R.id.btnCancel);
                    btnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            Analytics.getInstance().record("UI.Click.ActSetting.ResetCacheOK");
                            // As with optimize, the running check is inside the posted task, so a
                            // second confirmation only toasts.
                            postRunnable(new AppCommon.Task()
                            {
                                @Override
                                public void execute() {
                                    findViewById(R.id.loading).setVisibility(View.VISIBLE);
                                    TextView tvLoading = (TextView)findViewById(R.id.loading).findViewById(R.id.tvLoading);
                                    tvLoading.setGravity(Gravity.CENTER);
                                    tvLoading.setText(item.value);

                                    if(cleanThread != null)
                                    {
                                        AppCommon.showToast(R.string.toast_cache_reset_hadbegan);
                                    }
                                    else
                                    {
                                        // Clears and vacuums the chapter cache store and clears
                                        // the bookshelf helper's cache. It then hides the overlay
                                        // and reports the size difference the same way as the
                                        // optimize job.
                                        cleanThread = new CacheThread("CacheCleanThread")
                                        {
                                            @Override
                                            public void run() {
                                                TimeBasedCache tbc  = AppMain.getInstance().getChapterCache().getCacheStore();
                                                File f              = new File(tbc.getConfig().path);
                                                long llBefore       = f.length();
                                                tbc.clear();
                                                tbc.vacuum();
                                                com.lorsalix.myreader.JavaEngine.help.BookshelfHelp.clearCache();
                                                long llAfter        = f.length();

                                                // Same owner and activity double check as the
                                                // optimize job, for the same reason.
                                                final ActivityEx owner = activity;
                                                if(owner != null)
                                                {
                                                    owner.postRunnable(new AppCommon.Task() {
                                                        @Override
                                                        public void execute() {
                                                            if(activity != null)
                                                                activity.findViewById(R.id.loading).setVisibility(View.GONE);
                                                        }
                                                    });
                                                }
                                                // getResources here resolves to ActSetting.this
                                                // because CacheThread is an inner class, while the
                                                // optimize job reads resources from AppMain.
                                                String info = getResources().getString(R.string.toast_cache_reset_complete);
                                                if(llBefore > llAfter)
                                                {
                                                    info += getResources().getString(R.string.toast_freespace);
                                                    info += AppCommon.formatFileSizeTrimmed(llBefore - llAfter, true, true);
                                                }
                                                AppCommon.showToast(info);
                                                // cleanThread is cleared only after the toast; until
                                                // then finish refuses to close the screen.
                                                cleanThread = null;
                                            }
                                        };

                                        AppCommon.showToast(R.string.toast_cache_reset_begin);
                                        cleanThread.start();
                                    }
                                }
                            });

                            dialog.dismiss();
                        }
                    });

                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Analytics.getInstance().record("UI.Click.ActSetting.ResetCacheCancel");
                            dialog.dismiss();
                        }
                    });

                    dialog.setContentView(contentView);
                    dialog.show();
                }
                else if(item.value == R.string.setting_label_reading_habit)
                {
                    Intent intent = new Intent(ActSetting.this, ActReadBehaviourSetting.class);
                    // Request 11 gets no handling in onActivityResult, and this row, unlike the
                    // account rows, is not blocked while a job runs.
                    ActSetting.this.startActivityForResult(intent, 11);
                }
                else if(item.value == R.string.setting_item_statistics)
                {
                    // Statistics is blocked during either job like the account rows, and it is
                    // started without asking for a result.
                    if(cleanThread != null)
                    {
                        AppCommon.showToast(R.string.toast_cache_reset_hadbegan);
                        return;
                    }
                    else if(optimizeThread != null)
                    {
                        AppCommon.showToast(R.string.toast_cache_optimize_hadbegan);
                        return;
                    }
                    Analytics.getInstance().record("UI.Click.ActSetting.Statistics");
                    Intent intent = new Intent(ActSetting.this, ActStatistics.class);
                    ActSetting.this.startActivity(intent);
                }
                else if(item.value == R.string.setting_switch_debugmode)
                {
                    Analytics.getInstance().record("UI.Click.ActSetting.DebugMode");
                    // Debug mode is kept both in AppCommon.debugMode and in an empty marker
                    // file named "debug" under appRootDir. Turning it off always deletes the file.
                    // Turning it on creates the file only when AppCommon.debugBuild is set. If
                    // creating the file fails, the error is ignored and the flag stays on for this
                    // run.
                    if(AppCommon.debugMode)
                    {
                        AppCommon.debugMode = false;
                        File f = new File(AppCommon.appRootDir + "debug");
                        if(f.exists()) f.delete();
                        AppCommon.showToast(R.string.toast_debug_mode_closed);
                    }
                    else
                    {
                        AppCommon.debugMode = true;
                        if(AppCommon.debugBuild)
                        {
                            File f = new File(AppCommon.appRootDir + "debug");
                            if (!f.exists())
                            {
                                try
                                {
                                    FileOutputStream fos = new FileOutputStream(f);
                                    fos.close();
                                }
                                catch (Exception ex) { }
                            }
                        }
                        AppCommon.showToast(R.string.toast_debug_mode_openned);
                    }
                }
                else if(item.value == R.string.setting_switch_perfmode)
                {
                    // Perf mode follows the debug mode pattern with a marker file named perf. The
                    // file is created on every turn-on, with no debugBuild check; a failed create
                    // is ignored and the flag still turns on.
                    Analytics.getInstance().record("UI.Click.ActSetting.PerfMode");
                    if(AppCommon.perfMode)
                    {
                        AppCommon.perfMode = false;
                        File f = new File(AppCommon.appRootDir + "perf");
                        if(f.exists()) f.delete();
                        AppCommon.showToast(R.string.toast_perf_mode_closed);
                    }
                    else
                    {
                        AppCommon.perfMode = true;
                        File f = new File(AppCommon.appRootDir + "perf");
                        if(!f.exists())
                        {
                            try
                            {
                                FileOutputStream fos = new FileOutputStream(f);
                                fos.close();
                            }
                            catch (Exception ex) {}
                        }
                        AppCommon.showToast(R.string.toast_perf_mode_openned);
                    }
                }
            }
        };
    }

    /**
     * 用主题的调色板颜色设置按钮
     */
    private void applyPaletteTheme(PaletteRadioButton button, int nThemeId)
    {
        // A new Theme from the app resources takes the style with force set to true. The swatch
        // reads that style's values without touching this activity's own theme.
        Resources.Theme theme = getResources().newTheme();
        theme.applyStyle(nThemeId, true);
        // Reads one color entry from the palette styleable, with the fallback color used when the
        // style does not set it. The TypedArray is recycled once the value is read.
        TypedArray a = theme.obtainStyledAttributes(R.styleable.palette);
        int paletteColor = a.getColor(15, 0xFFFF8080);
        button.setPaletteColor(paletteColor);
        a.recycle();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean bHandled = false;
        // Back goes through finish, so it closes the screen only when no job is running. It is
        // reported as handled either way, so ActivityEx's onKeyUp never sees it.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            bHandled = true;
            finish();
        }
        else
        {
            bHandled = super.onKeyUp(keyCode, event);
        }
        return bHandled;
    }
}
