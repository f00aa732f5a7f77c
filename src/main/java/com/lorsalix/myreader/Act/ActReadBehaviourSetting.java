/*
 * Shows a reading-behaviour settings screen as a grid of rows and writes each change straight into
 * the shared SettingsStore. onCreate fills a fixed list of setting items and hands it to an
 * adapter. getView inflates a layout for each item's type and shows the current stored value for
 * switch and selector rows. One click listener either flips a switch's stored value or opens a
 * MenuDialog and stores the option picked. Any change sets settingModified, which both the
 * on-screen back button and the hardware back key return to the caller as "ModifySetting" with
 * result code 103 before finishing.
 */
package com.lorsalix.myreader.Act;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.Driver.AccountManager;
import com.lorsalix.myreader.b.MenuDialog;
import com.lorsalix.myreader.core.SelfUpdater;
import com.lorsalix.myreader.core.SettingsStore;
import com.lorsalix.myreader.core.Analytics;

import java.util.ArrayList;

public class ActReadBehaviourSetting extends ActivityEx
{
    /**
     * Rows in display order. The adapter indexes this list by position, so the order of the add
     * calls in onCreate is the order on screen.
     */
    private ArrayList<SettingItem>                  items               = new ArrayList<SettingItem>();
    /**
     * Set to true by every change made through the click listener and never reset. It reports
     * whether any setting was touched during this visit, not whether the final values differ:
     * toggling the same switch twice still returns true.
     */
    private boolean                                 settingModified     = false;


    public ActReadBehaviourSetting()
    {
        // Passes this activity's own class name to the ActivityEx constructor.
        super(ActReadBehaviourSetting.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_reading_behaviour_setting);

        // 初始化常用设置区域
        items.add(new SettingItem(ItemType.LABEL, R.string.setting_label_reading_habit));
        // Each SWITCH or SELECTOR row is bound in getView and handled in clickListener by matching
        // its titleRes. A new row added here with no case in either place shows only its title,
        // and tapping it changes nothing.
        items.add(new SettingItem(ItemType.SELECTOR, R.string.setting_switch_clickarea));
        items.add(new SettingItem(ItemType.SELECTOR, R.string.setting_switch_turnpageani));
        items.add(new SettingItem(ItemType.SWITCH, R.string.setting_switch_volturnpage));
        items.add(new SettingItem(ItemType.SWITCH, R.string.setting_switch_hide_systembar));
        items.add(new SettingItem(ItemType.SWITCH, R.string.setting_switch_auto_sync_read_progress));
        items.add(new SettingItem(ItemType.SWITCH, R.string.setting_switch_horizontal_screen_read));
        items.add(new SettingItem(ItemType.SWITCH, R.string.setting_switch_show_battery_percent));

        // The caption text is set only if the layout contains labelCaption; the later views are
        // used without a null check.
        TextView labelCaption = (TextView) findViewById(R.id.labelCaption);
        if(labelCaption != null) {
            labelCaption.setText(getResources().getString(R.string.setting_label_more_setting));
        }

        // The loading overlay and its request-failure tips child are both hidden, because the list
        // is built locally in this method.
        View loading = findViewById(R.id.loading);
        loading.setVisibility(View.GONE);
        View loadingContent = loading.findViewById(R.id.layout_request_fail_tips);
        loadingContent.setVisibility(View.GONE);

        // The adapter reads the items list filled above.
        SettingAdapter adapter = new SettingAdapter();
        GridView gvItems = (GridView) findViewById(R.id.gvItems);
        gvItems.setAdapter(adapter);

        LinearLayout caption = (LinearLayout) findViewById(R.id.caption);
        adjustStatusBarSpace(caption);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The listener is attached again on every resume. It records an analytics event and then
        // returns the same result that onKeyUp returns for the back key.
        View btnBack = findViewById(R.id.btnBack);
        if( btnBack != null )
        {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.getInstance().record("UI.Click.ActReadBehaviourSetting.Back");
                    Intent intent = new Intent();
                    intent.putExtra("ModifySetting", settingModified);
                    // Result code 103 with the ModifySetting flag is the pair onKeyUp also sends,
                    // so both ways out report the same thing to the caller.
                    setResult(103, intent);
                    finish();
                }
            });
        }

        // Runs on every resume, not only after onCreate.
        SelfUpdater.getInstance().checkUpdate();  // 检查后台更新
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Back is handled on key release and consumed by returning true. This keeps Activity's
        // default back handling from running, so the result set here is the one the caller gets.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            Intent intent = new Intent();
            intent.putExtra("ModifySetting", settingModified);
            setResult(103, intent);
            finish();
            return true;
        }
        else
            return super.onKeyUp(keyCode, event);
    }

    /**
     * Only forwards to Activity.finish. Both exit paths call it after setResult.
     */
    @Override
    public void finish()
    {
        super.finish();
    }

    /**
     * Row kinds. getView picks one row layout for each kind and falls back to the label layout for
     * any kind it does not list.
     */
    private enum ItemType {
        LABEL, SWITCH, ITEM, NEXT, SELECTOR, THEME_PICKER
    }

    // 设置各设置项对象
    private class SettingItem
    {
        /**
         * Chooses both the layout inflated for the row and how getView binds its value.
         */
        public ItemType     type      = ItemType.LABEL;
        /**
         * Also serves as the row's identity: getView and clickListener both dispatch on it. The
         * value -1 means no title text is set on the row.
         */
        public int          titleRes  = -1;

        public SettingItem(ItemType type, int titleRes)
        {
            this.type       = type;
            this.titleRes   = titleRes;
        }
    }
    
    // 设置列表适配器
    private class SettingAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // One row for each entry in items.
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Rows are looked up through items and through view tags, never through getItem, so
            // returning null here breaks nothing in this class.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // The position serves as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View            view    = convertView;
            SettingItem     item    = items.get(position);

            if( view == null || view.getTag() != item.type)
            {
                // The label layout is inflated for LABEL and also for any type not matched below.
                if( item.type == ItemType.LABEL ) {
                    view = LayoutInflater.from(ActReadBehaviourSetting.this).inflate(R.layout.item_setting_label, null );
                }
                else if( item.type == ItemType.SWITCH ) {
                    view = LayoutInflater.from(ActReadBehaviourSetting.this).inflate(R.layout.item_setting_switch, null );
                }
                else if( item.type == ItemType.ITEM ) {
                    view = LayoutInflater.from(ActReadBehaviourSetting.this).inflate(R.layout.item_setting_item, null );
                }
                else if( item.type == ItemType.NEXT ) {
                    view = LayoutInflater.from(ActReadBehaviourSetting.this).inflate(R.layout.item_setting_next, null );
                }
                else if( item.type == ItemType.SELECTOR ) {
                    view = LayoutInflater.from(ActReadBehaviourSetting.this).inflate(R.layout.item_setting_selector, null );
                }
                else if( item.type == ItemType.THEME_PICKER ) {
                    view = LayoutInflater.from(ActReadBehaviourSetting.this).inflate(R.layout.item_setting_theme_picker, null );
                }
                else {
                    view = LayoutInflater.from(ActReadBehaviourSetting.this).inflate(R.layout.item_setting_label, null );
                }
            }

            // Every row layout, labels included, must contain a SettingLayout view, because the
            // listener is attached without a null check. A label row therefore also gets the
            // listener, but its titleRes matches no branch there, so tapping it does nothing.
            View settingLayout = view.findViewById(R.id.SettingLayout);
            settingLayout.setOnClickListener(clickListener);
            // The shared clickListener casts the clicked view's tag to SettingItem to learn which
            // setting was tapped.
            view.setTag(item);

            if( item.titleRes != -1 )
                ((TextView)view.findViewById(R.id.labelName)).setText(getResources().getString(item.titleRes));

            // Switch rows show the stored value, and each case uses its own key and default. For
            // example, UI.HideSystemBar defaults to true, so that box starts checked when nothing
            // has been stored yet.
            if (item.type == ItemType.SWITCH){
                SettingsStore set = SettingsStore.getInstance();
                switch (item.titleRes) {
                    case R.string.setting_switch_show_tips:
                        ((CheckBox) view.findViewById(R.id.cbtnState)).setChecked(set.getBoolean("UI.ShowBookShelfTips", false));
                        break;
                    case R.string.setting_switch_volturnpage:
                        // Volume paging is stored as an int, and only 1 counts as on. The default
                        // 0 and the value 2 written when it is turned off both show unchecked.
                        boolean volturnpage = set.getInt("UI.VolumeTurnPage", 0) == 1;
                        ((CheckBox) view.findViewById(R.id.cbtnState)).setChecked(volturnpage);
                        break;
                    case R.string.setting_switch_hide_systembar:
                        ((CheckBox) view.findViewById(R.id.cbtnState)).setChecked(set.getBoolean("UI.HideSystemBar", true));
                        break;
                    case R.string.setting_switch_auto_sync_read_progress:
                        // Auto-sync shows unchecked whenever no account is signed in, whatever is
                        // stored. The stored flag is shown only while signed in.
                        if (!AccountManager.getInstance().isSignedIn())
                            ((CheckBox) view.findViewById(R.id.cbtnState)).setChecked(false);
                        else {
                            ((CheckBox) view.findViewById(R.id.cbtnState)).setChecked(set.getBoolean("UI.AutoSyncReadProgress", false));
                        }
                        break;
                    case R.string.setting_switch_horizontal_screen_read:
                        ((CheckBox) view.findViewById(R.id.cbtnState)).setChecked(set.getBoolean("UI.HorizontalScreenRead", false));
                        break;
                    case R.string.setting_switch_show_battery_percent:
                        ((CheckBox) view.findViewById(R.id.cbtnState)).setChecked(set.getBoolean("UI.ShowBatteryPercent", false));
                        break;
                }
            } else if (item.type == ItemType.SELECTOR) {
                SettingsStore set = SettingsStore.getInstance();
                switch (item.titleRes) {
                    case R.string.setting_switch_turnpageani:
                        // The stored style string is compared with each ScrollMode name in turn.
                        // When none matches, as with the empty default, the boolean UI.TurnPageAni
                        // chooses between animated horizontal (its default) and horizontal with no
                        // animation.
                        String mode = set.getString("UI.TurnPageStyle", "");
                        if (mode.compareTo(AppCommon.ScrollMode.HORIZONTAL.toString()) == 0) {
                            ((TextView) view.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_turnpageani_h);
                        } else if (mode.compareTo(AppCommon.ScrollMode.HORIZONTAL_NO_ANI.toString()) == 0) {
                            ((TextView) view.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_turnpageani_h_noani);
                        } else if (mode.compareTo(AppCommon.ScrollMode.HORIZONTAL_SCROLL.toString()) == 0) {
                            ((TextView) view.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_turnpageani_h_scroll);
                        } else if (mode.compareTo(AppCommon.ScrollMode.VERTICAL_SCROLL.toString()) == 0) {
                            ((TextView) view.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_turnpageani_v_scroll);
                        } else if (mode.compareTo(AppCommon.ScrollMode.VERTICAL_FREE.toString()) == 0) {
                            ((TextView) view.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_turnpageani_v_free);
                        } else if (set.getBoolean("UI.TurnPageAni", true)) {
                            ((TextView) view.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_turnpageani_h);
                        } else {
                            ((TextView) view.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_turnpageani_h_noani);
                        }
                        break;
                    case R.string.setting_switch_clickarea:
                        // The stored habit is compared with the TouchZone names. An unmatched
                        // value, such as the empty default, falls back to the boolean
                        // UI.LeftHandClick, so with nothing stored the row reads right-hand.
                        String habit = set.getString("UI.ClickAreaHabit", "");
                        if (habit.compareTo(AppCommon.TouchZone.RIGHT_HAND.toString()) == 0) {
                            ((TextView)view.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_righthandclick);
                        } else if (habit.compareTo(AppCommon.TouchZone.LEFT_HAND.toString()) == 0) {
                            ((TextView)view.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_lefthandclick);
                        } else if (habit.compareTo(AppCommon.TouchZone.ALL_AREA_NEXT.toString()) == 0) {
                            ((TextView)view.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_all_area_next);
                        } else {
                            if (set.getBoolean("UI.LeftHandClick", false))
                                ((TextView)view.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_lefthandclick);
                            else
                                ((TextView)view.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_righthandclick);
                        }
                        break;
                }
            }

            return view;
        }

        /**
         * Serves every row and dispatches on the tapped item's titleRes. Selector rows open a
         * MenuDialog and store a value only when an option is picked. Switch rows flip the stored
         * value at once and mirror it on the row's cbtnState checkbox, so every switch row layout
         * must contain that view.
         */
        private View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final SettingItem item    = (SettingItem) v.getTag();

                if (item.titleRes == R.string.setting_switch_clickarea) {
                    Analytics.getInstance().record("UI.Click.Check.ActSetting.ClickArea");
                    // The dialog colour is entry 2 of the palette styleable, with a fixed fallback
                    // colour. The TypedArray is recycled right after that single read, as the
                    // Android API expects.
                    TypedArray ta   = obtainStyledAttributes(R.styleable.palette);
                    int iColor = ta.getColor(2, 0xFFFF8080);
                    ta.recycle();
                    // Captured now so the menu listener can update this row's text after the
                    // dialog closes.
                    final TextView labelSelect = (TextView)v.findViewById(R.id.labelSelect);
                    MenuDialog.MenuConfig   config  = new MenuDialog.MenuConfig();
                    config.activity = ActReadBehaviourSetting.this;
                    config.listener = new MenuDialog.OnMenuItemClickListener() {
                        @Override
                        public void onItemClick(Dialog dialog, int id, String value) {
                            // The dialog is dismissed for every choice. The id is compared with
                            // the string resources the menu items were built from. Any other id,
                            // such as Cancel's, matches no case, so only the dismiss happens and
                            // nothing is stored.
                            dialog.dismiss();
                            SettingsStore set = SettingsStore.getInstance();
                            switch( id )
                            {
                                case R.string.setting_switch_righthandclick:
                                {
                                    Analytics.getInstance().record("UI.Click.Check.ActSetting.ClickArea.RightHand");
                                    set.setString("UI.ClickAreaHabit", AppCommon.TouchZone.RIGHT_HAND.toString());
                                    // The row text is set from the picked resource id, which is
                                    // the same string getView shows for this stored value on its
                                    // next bind.
                                    labelSelect.setText(id);
                                    // Set only when an option is stored, so opening the menu and
                                    // cancelling leaves the flag unchanged.
                                    settingModified = true;
                                }
                                break;
                                case R.string.setting_switch_lefthandclick:
                                {
                                    Analytics.getInstance().record("UI.Click.Check.ActSetting.ClickArea.LeftHand");
                                    set.setString("UI.ClickAreaHabit", AppCommon.TouchZone.LEFT_HAND.toString());
                                    labelSelect.setText(id);
                                    settingModified = true;
                                }
                                break;
                                case R.string.setting_switch_all_area_next:
                                {
                                    Analytics.getInstance().record("UI.Click.Check.ActSetting.ClickArea.AllAreaNext");
                                    set.setString("UI.ClickAreaHabit", AppCommon.TouchZone.ALL_AREA_NEXT.toString());
                                    labelSelect.setText(id);
                                    settingModified = true;
                                }
                                break;
                            }
                        }
                    };
                    config.color        = iColor;
                    MenuDialog.MenuGroup    group   = new MenuDialog.MenuGroup();
                    // The first entry reuses the setting's own title and is the only one built
                    // with true. The options follow it, and Cancel sits alone in a second group.
                    group.items.add( new MenuDialog.MenuItem(R.string.setting_switch_clickarea, true) );
                    group.items.add( new MenuDialog.MenuItem(R.string.setting_switch_righthandclick, false) );
                    group.items.add( new MenuDialog.MenuItem(R.string.setting_switch_lefthandclick, false) );
                    group.items.add( new MenuDialog.MenuItem(R.string.setting_switch_all_area_next, false) );
                    config.groups.add(group);
                    MenuDialog.MenuGroup    group1  = new MenuDialog.MenuGroup();
                    group1.items.add( new MenuDialog.MenuItem(R.string.btn_cancel, false) );
                    config.groups.add(group1);
                    MenuDialog dialog = new MenuDialog(config);
                    dialog.show();
                } else if (item.titleRes == R.string.setting_switch_turnpageani) {
                    Analytics.getInstance().record("UI.Click.Check.ActSetting.TurnPageStyle");
                    TypedArray ta   = obtainStyledAttributes(R.styleable.palette);
                    int iColor = ta.getColor(2, 0xFFFF8080);
                    ta.recycle();
                    final TextView labelSelect = (TextView)v.findViewById(R.id.labelSelect);
                    MenuDialog.MenuConfig   config  = new MenuDialog.MenuConfig();
                    config.activity = ActReadBehaviourSetting.this;
                    // Follows the same pattern as the click-area menu: each option stores a
                    // ScrollMode name under UI.TurnPageStyle and copies its string onto the row.
                    config.listener = new MenuDialog.OnMenuItemClickListener() {
                        @Override
                        public void onItemClick(Dialog dialog, int id, String value) {
                            dialog.dismiss();
                            SettingsStore set = SettingsStore.getInstance();
                            switch( id )
                            {
                                case R.string.setting_switch_turnpageani_h:
                                {
                                    Analytics.getInstance().record("UI.Click.Check.ActSetting.TurnPageStyle.Horizontal");
                                    set.setString("UI.TurnPageStyle", AppCommon.ScrollMode.HORIZONTAL.toString());
                                    labelSelect.setText(id);
                                    settingModified = true;
                                }
                                break;
                                case R.string.setting_switch_turnpageani_h_noani:
                                {
                                    Analytics.getInstance().record("UI.Click.Check.ActSetting.TurnPageStyle.HorizontalNoAni");
                                    set.setString("UI.TurnPageStyle", AppCommon.ScrollMode.HORIZONTAL_NO_ANI.toString());
                                    labelSelect.setText(id);
                                    settingModified = true;
                                }
                                break;
                                case R.string.setting_switch_turnpageani_h_scroll:
                                {
                                    Analytics.getInstance().record("UI.Click.Check.ActSetting.TurnPageStyle.HorizontalScroll");
                                    set.setString("UI.TurnPageStyle", AppCommon.ScrollMode.HORIZONTAL_SCROLL.toString());
                                    labelSelect.setText(id);
                                    settingModified = true;
                                }
                                break;
                                case R.string.setting_switch_turnpageani_v_scroll:
                                {
                                    Analytics.getInstance().record("UI.Click.Check.ActSetting.TurnPageStyle.VerticalScroll");
                                    set.setString("UI.TurnPageStyle", AppCommon.ScrollMode.VERTICAL_SCROLL.toString());
                                    labelSelect.setText(id);
                                    settingModified = true;
                                }
                                break;
                                case R.string.setting_switch_turnpageani_v_free:
                                {
                                    Analytics.getInstance().record("UI.Click.Check.ActSetting.TurnPageStyle.VerticalFree");
                                    set.setString("UI.TurnPageStyle", AppCommon.ScrollMode.VERTICAL_FREE.toString());
                                    labelSelect.setText(id);
                                    settingModified = true;
                                }
                            }
                        }
                    };
                    config.color        = iColor;
                    MenuDialog.MenuGroup    group   = new MenuDialog.MenuGroup();
                    // The menu order only affects display; getView maps stored values back to
                    // labels by name, not by position.
                    group.items.add( new MenuDialog.MenuItem(R.string.setting_switch_turnpageani, true) );
                    group.items.add( new MenuDialog.MenuItem(R.string.setting_switch_turnpageani_h, false) );
                    group.items.add( new MenuDialog.MenuItem(R.string.setting_switch_turnpageani_h_scroll, false) );
                    group.items.add( new MenuDialog.MenuItem(R.string.setting_switch_turnpageani_h_noani, false) );
                    group.items.add( new MenuDialog.MenuItem(R.string.setting_switch_turnpageani_v_scroll, false) );
                    group.items.add( new MenuDialog.MenuItem(R.string.setting_switch_turnpageani_v_free, false) );
                    config.groups.add(group);
                    MenuDialog.MenuGroup    group1  = new MenuDialog.MenuGroup();
                    group1.items.add( new MenuDialog.MenuItem(R.string.btn_cancel, false) );
                    config.groups.add(group1);
                    MenuDialog dialog = new MenuDialog(config);
                    dialog.show();
                } else if (item.titleRes == R.string.setting_switch_volturnpage) {
                    SettingsStore set = SettingsStore.getInstance();
                    // Computes the new state from the int flag. Any value other than 1, such as
                    // the default 0 or the stored 2, turns it on and writes 1; a stored 1 turns it
                    // off and writes 2. Turning it off therefore stores an explicit 2 rather than
                    // clearing the key.
                    final boolean volumeTurnPage = set.getInt("UI.VolumeTurnPage", 0) != 1;
                    if (volumeTurnPage)
                        Analytics.getInstance().record("UI.Click.Check.ActSetting.VolumeTurnPage");
                    else
                        Analytics.getInstance().record("UI.Click.Uncheck.ActSetting.VolumeTurnPage");
                    set.setInt("UI.VolumeTurnPage", volumeTurnPage ? 1 : 2);
                    ((CheckBox)v.findViewById(R.id.cbtnState)).setChecked(volumeTurnPage);
                    settingModified = true;
                } else if (item.titleRes == R.string.setting_switch_hide_systembar) {
                    SettingsStore set = SettingsStore.getInstance();
                    // Uses the same default true as getView, so on a fresh install the first tap
                    // stores false and unchecks the box.
                    final boolean hideSystemBar = !set.getBoolean("UI.HideSystemBar", true);
                    if (hideSystemBar)
                        Analytics.getInstance().record("UI.Click.Check.ActSetting.HideSystemBar");
                    else
                        Analytics.getInstance().record("UI.Click.Uncheck.ActSetting.HideSystemBar");
                    set.setBoolean("UI.HideSystemBar", hideSystemBar);
                    // Only when AppHelper.isFsModel() is true is the full-screen tip string passed
                    // to AppCommon.showToast.
                    if( AppHelper.isFsModel() ) {
                        AppCommon.showToast(R.string.toast_tips_fullscreen_device);
                    }
                    ((CheckBox)v.findViewById(R.id.cbtnState)).setChecked(hideSystemBar);
                    // Set after the toast and the checkbox update, whether or not the toast was
                    // shown.
                    settingModified = true;
                } else if (item.titleRes == R.string.setting_switch_auto_sync_read_progress) {
                    AccountManager  accountManager  = AccountManager.getInstance();
                    SettingsStore set = SettingsStore.getInstance();
                    // Uses the default false from getView. Signed out with true stored, the row
                    // shows unchecked, yet a tap computes false, calls stopAutoSync and stores
                    // false, so the box stays unchecked.
                    final boolean sync = !set.getBoolean("UI.AutoSyncReadProgress", false);
                    if(sync) {
                        // 未登录时提示用户登录账户
                        if (accountManager.isSignedIn()) {
                            // Syncing starts immediately only when an account is already signed
                            // in.
                            accountManager.startAutoSync();
                        } else {
                            // Signed out, only this toast is shown. The flag below is still stored
                            // as true and the box is checked.
                            AppCommon.showToast(R.string.toast_acc_no_signin_yet);
                        }
                        Analytics.getInstance().record("UI.Click.Check.ActSetting.AutoSyncReadProgress");
                    }
                    else
                    {
                        // Turning auto-sync off always calls stopAutoSync, signed in or not.
                        accountManager.stopAutoSync();
                        Analytics.getInstance().record("UI.Click.Uncheck.ActSetting.AutoSyncReadProgress");
                    }
                    set.setBoolean("UI.AutoSyncReadProgress", sync);
                    ((CheckBox)v.findViewById(R.id.cbtnState)).setChecked(sync);
                    settingModified = true;
                } else if (item.titleRes == R.string.setting_switch_horizontal_screen_read) {
                    SettingsStore set = SettingsStore.getInstance();
                    // Flips UI.HorizontalScreenRead, whose default is false as in getView, and
                    // records whether it was checked or unchecked before storing it.
                    final boolean run = !set.getBoolean("UI.HorizontalScreenRead", false);
                    if (run)
                        Analytics.getInstance().record("UI.Click.Check.ActSetting.HorizontalScreenRead");
                    else
                        Analytics.getInstance().record("UI.Click.Uncheck.ActSetting.HorizontalScreenRead");
                    set.setBoolean("UI.HorizontalScreenRead", run);
                    ((CheckBox)v.findViewById(R.id.cbtnState)).setChecked(run);
                    settingModified = true;
                } else if (item.titleRes == R.string.setting_switch_show_battery_percent) {
                    SettingsStore set = SettingsStore.getInstance();
                    // Same toggle pattern applied to UI.ShowBatteryPercent, also defaulting to
                    // false.
                    final boolean run = !set.getBoolean("UI.ShowBatteryPercent", false);
                    if (run)
                        Analytics.getInstance().record("UI.Click.Check.ActSetting.ShowBatteryPercent");
                    else
                        Analytics.getInstance().record("UI.Click.Uncheck.ActSetting.ShowBatteryPercent");
                    set.setBoolean("UI.ShowBatteryPercent", run);
                    ((CheckBox) v.findViewById(R.id.cbtnState)).setChecked(run);
                    // Set for every switch branch, so the caller learns of the change when this
                    // screen closes.
                    settingModified = true;
                }
            }
        };
    }
}
