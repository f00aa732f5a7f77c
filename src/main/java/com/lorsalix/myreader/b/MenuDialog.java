/*
 * Builds a menu dialog anchored to the bottom of the screen from a MenuConfig made of groups of
 * items. onCreate inflates one rounded card per group, fills it with one row per item, and picks
 * each row's layout and corner selector from the row's position. Clickable rows are tagged with
 * their group and item indices. A single shared click listener turns a tag back into its MenuItem
 * and hands that item's text resource and string to config.listener. The config is read only in
 * onCreate and in clicks, so it must be filled before the dialog is shown.
 */
package com.lorsalix.myreader.b;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.Act.ActivityEx;
import com.lorsalix.myreader.R;

import java.util.ArrayList;
import java.util.List;

public class MenuDialog extends Dialog {

    public static class MenuConfig {
        /**
         * Used both as the dialog's context and as the inflater source.
         */
        public Activity activity;
        /**
         * Applied as the fill of every group card's background.
         */
        public int color;
        /**
         * Groups are drawn in list order, each as its own card with a 10 dp gap below it.
         */
        public List<MenuGroup> groups = new ArrayList<MenuGroup>();
        public OnMenuItemClickListener listener;
    }
    public static class MenuGroup {
        public List<MenuItem> items = new ArrayList<MenuItem>();
    }
    /**
     * Row content. A non-null text is shown instead of textRes, and -1 in textColor or iconRes
     * means keep the layout's color or add no icon.
     */
    public static class MenuItem {
        public int textRes;
        public String text = null;
        public int iconRes = -1;
        public int textColor;
        public boolean isTitle;
        public boolean showNotify;

        /**
         * Leaves iconRes at its -1 default, so this row is drawn without an icon.
         */
        public MenuItem(int textRes, boolean isTitle) {
            this.isTitle = isTitle;
            this.textRes = textRes;
            this.textColor = -1;
        }

        public MenuItem(int textRes, int iconRes, boolean isTitle, int textColor) {
            this.isTitle = isTitle;
            this.textRes = textRes;
            this.iconRes = iconRes;
            this.textColor = textColor;
        }

        public MenuItem(int textRes, boolean isTitle, int textColor, boolean showNotify) {
            this.isTitle = isTitle;
            this.showNotify = showNotify;
            this.textRes = textRes;
            this.textColor = textColor;
        }

        public MenuItem(int textRes, int iconRes, boolean isTitle, int textColor, boolean showNotify) {
            this.isTitle = isTitle;
            this.showNotify = showNotify;
            this.textRes = textRes;
            this.iconRes = iconRes;
            this.textColor = textColor;
        }

        public MenuItem(int textRes, String text, boolean isTitle, int textColor, boolean showNotify) {
            this.isTitle = isTitle;
            this.showNotify = showNotify;
            this.textRes = textRes;
            this.text = text;
            this.textColor = textColor;
        }
    }
    public static interface OnMenuItemClickListener {
        /**
         * Receives the textRes and text of the tapped item. The dialog is passed in, and this
         * class does not dismiss it.
         */
        public void onItemClick(Dialog dialog, int textRes, String text);
    }

    private MenuConfig config;

    public MenuDialog(MenuConfig config) {
        super(config.activity, R.style.shareDialogTheme);
        this.config = config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag's first value is the group index and its second the item index, as set
                // when the rows are built.
                Pair<Integer, Integer> indexInGroupAndGroup = (Pair<Integer, Integer>)v.getTag();
                // Looks the item up again in config, so the group and item lists must not change
                // while the dialog is open.
                MenuItem item = config.groups.get(indexInGroupAndGroup.first).items.get(indexInGroupAndGroup.second);
                config.listener.onItemClick(MenuDialog.this, item.textRes, item.text);
            }
        };

        View root = LayoutInflater.from(this.config.activity).inflate(R.layout.menu_ios_style_empty, null);
        LinearLayout vGroupContainer = (LinearLayout) root.findViewById(R.id.vGroupContainer);
        for (int groupId = 0; groupId < this.config.groups.size(); groupId++) {
            MenuGroup group = this.config.groups.get(groupId);

            View groupLayout = LayoutInflater.from(this.config.activity).inflate(R.layout.composite_ios_style_menu_group, null);
            LinearLayout vOutter = (LinearLayout) groupLayout.findViewById(R.id.vOutter);
            ((GradientDrawable) groupLayout.getBackground()).setColor(this.config.color);
            // Full width and content height, with the gap below the card converted from dp.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = ActivityEx.dpToPx(10.0F);
            groupLayout.setLayoutParams(lp);

            int groupItemCount = group.items.size();
            for (int itemId = 0; itemId < groupItemCount; itemId++) {
                MenuItem item = group.items.get(itemId);

                View menuItem;
                View vClick = null;
                // Being the last row wins over isTitle: a last item always gets the clickable
                // layout without a split line, rounded on all corners when it is the only row and
                // on the bottom ones otherwise.
                if (itemId == groupItemCount - 1) {
                    menuItem = LayoutInflater.from(this.config.activity).inflate(R.layout.composite_ios_style_menu_item_no_split, null);
                    vClick = menuItem.findViewById(R.id.layoutClick);
                    if (groupItemCount == 1)
                        vClick.setBackgroundResource(R.drawable.sel_custom_all);
                    else
                        vClick.setBackgroundResource(R.drawable.sel_custom_bottomright_bottomleft);
                } else if (item.isTitle) {
                    // Title rows that are not last are never looked up for layoutClick, so vClick
                    // stays null and they get no tag or listener.
                    menuItem = LayoutInflater.from(this.config.activity).inflate(R.layout.composite_ios_style_menu_title_item_with_split, null);
                } else {
                    menuItem = LayoutInflater.from(this.config.activity).inflate(R.layout.composite_ios_style_menu_item_with_split, null);
                    vClick = menuItem.findViewById(R.id.layoutClick);
                    // The first of several rows gets rounded top corners, and middle rows stay
                    // square.
                    if (itemId == 0 && groupItemCount != 1)
                        vClick.setBackgroundResource(R.drawable.sel_custom_topright_topleft);
                    else
                        vClick.setBackgroundResource(R.drawable.sel_custom_none);
                }

                View vExistNotify = menuItem.findViewById(R.id.ivExistNotify);
                // Only some row layouts contain the notify marker, so a missing view is skipped.
                if (vExistNotify != null)
                    vExistNotify.setVisibility(item.showNotify ? View.VISIBLE : View.GONE);

                // Every row layout is expected to contain tvItem, which takes the text, color and
                // icon.
                if (item.text == null)
                    ((TextView) menuItem.findViewById(R.id.tvItem)).setText(item.textRes);
                else
                    ((TextView) menuItem.findViewById(R.id.tvItem)).setText(item.text);
                if (item.textColor != -1)
                    ((TextView) menuItem.findViewById(R.id.tvItem)).setTextColor(item.textColor);
                if (item.iconRes != -1) {
                    // Drawn to the left of the text at its own intrinsic size.
                    Drawable drawable = this.getContext().getResources().getDrawable(item.iconRes);
                    ((TextView) menuItem.findViewById(R.id.tvItem)).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }

                // vClick is null here only for title rows that are not last.
                if(vClick != null) {
                    vClick.setTag(new Pair<Integer, Integer>(groupId, itemId));
                    vClick.setOnClickListener(itemClickListener);
                }

                vOutter.addView(menuItem);
            }

            vGroupContainer.addView(groupLayout);
        }

        this.setContentView(root);
        // Anchors the dialog window to the bottom of the screen.
        getWindow().setGravity(Gravity.BOTTOM);
    }

}
