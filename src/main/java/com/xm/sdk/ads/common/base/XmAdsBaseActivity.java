/*
 * Abstract activity base that builds each screen in a fixed order and manages a shared title bar.
 * onCreate sets the layout from getLayoutId, then runs initTitleBar, initViews, initData and
 * initListeners, so subclass setup always sees the title views already looked up. initTitleBar
 * finds the title views by fixed ids, hides the optional parts and routes clicks to overridable
 * hooks; the public setters later reveal and fill those parts. Each title view is null-checked
 * before use, so layouts that lack some or all of these ids still work. getResources is overridden
 * so resource lookups go through the Taiwan locale.
 */
package com.xm.sdk.ads.common.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.sxg.core_framework.utils.ActivityUtil;
import com.my.sxg.core_framework.utils.ObjectUtil;
import com.my.sxg.core_framework.utils.text.TextUtil;
import com.xm.ads.R;

import java.util.Locale;

public abstract class XmAdsBaseActivity extends FragmentActivity {

    public static final String TAG = "XmAdsBaseActivity";

    /**
     * Set to this activity in onCreate and null before that.
     */
    protected Context context;

    /**
     * Set true in onDestroy and reset to false in onCreate and onResume; isInvalid combines it
     * with ActivityUtil's own destroyed check.
     */
    private boolean destroyed = false;

    /**
     * The title views below are filled by initTitleBar and stay null when the layout has no view
     * with the matching id.
     */
    protected View titleBar;
    protected View titleBackLayout;
    protected View titleOptionsFrame;
    protected View titleOptionsPromLayout;

    protected ImageView titleBackImage;
    protected ImageView titleCenterImage;
    protected ImageView titleOptionsImage;

    protected TextView titleContent;
    protected TextView titleOptions;
    protected TextView titleBackContent;
    protected TextView titlePromText;

    /**
     * Back press goes through finishActivity, so it has no effect once the activity is already
     * finishing.
     */
    @Override
    public void onBackPressed() {
        finishActivity(true);
    }

    /**
     * Must run after setContentView, because findView searches the current content; onCreate calls
     * it right after setting the layout. All views are looked up first, then the optional parts
     * are hidden and the click listeners are attached.
     */
    public void initTitleBar() {
        titleBar = findView(R.id.xm_ads_title_bar);

        titleBackLayout = findView(R.id.xm_ads_ll_title_back);
        titleBackImage = findView(R.id.xm_ads_iv_title_back);

        titleContent = findView(R.id.xm_ads_tv_title_content);
        titleCenterImage = findView(R.id.xm_ads_iv_title_center);

        titleBackContent = findView(R.id.xm_ads_tv_title_back_content);
        titleOptionsFrame = findView(R.id.xm_ads_fl_title_options);
        titleOptionsPromLayout = findView(R.id.xm_ads_rl_title_options_prom);
        titleOptionsImage = findView(R.id.xm_ads_iv_title_options);
        titleOptions = findView(R.id.xm_ads_tv_title_options);

        titlePromText = findView(R.id.xm_ads_tv_title_prom);

        // Title text, options text, options image, center image and options frame start GONE, and
        // the matching setters make them VISIBLE again. The back views and the prom layout keep
        // the visibility the layout gives them.
        if (!ObjectUtil.isNull(titleContent))
            titleContent.setVisibility(View.GONE);

        if (!ObjectUtil.isNull(titleOptions))
            titleOptions.setVisibility(View.GONE);

        if (!ObjectUtil.isNull(titleOptionsImage))
            titleOptionsImage.setVisibility(View.GONE);

        if (!ObjectUtil.isNull(titleCenterImage))
            titleCenterImage.setVisibility(View.GONE);

        if (!ObjectUtil.isNull(titleOptionsFrame))
            titleOptionsFrame.setVisibility(View.GONE);

        // A tap on the back image finishes the activity only while that image is VISIBLE; see
        // finishIfBackVisible.
        if (!ObjectUtil.isNull(titleBackImage)) {
            titleBackImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishIfBackVisible();
                }
            });
        }

        // A tap on the back text finishes nothing by itself and only calls the onTitleBackClick
        // hook, which is empty by default.
        if (!ObjectUtil.isNull(titleBackContent)) {
            titleBackContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTitleBackClick();
                }
            });
        }

        if (!ObjectUtil.isNull(titleOptionsImage)) {
            titleOptionsImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTitleOptionsImageClick();
                }
            });
        }

        if (!ObjectUtil.isNull(titleOptions)) {
            titleOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTitleOptionsTextClick();
                }
            });
        }

        // The prom text reuses the options-text hook, so a tap on it behaves the same as a tap on
        // the options text.
        if (!ObjectUtil.isNull(titlePromText)) {
            titlePromText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTitleOptionsTextClick();
                }
            });
        }

        // Called last, so a subclass override sees every title view looked up and its listeners
        // already set.
        onTitleInitialized();
    }

    /**
     * The empty hooks below are for subclasses to override; they are called only from the click
     * listeners and from the last step of initTitleBar.
     */
    protected void onTitleBackClick() {

    }

    protected void onTitleOptionsTextClick() {

    }

    protected void onTitleOptionsImageClick() {

    }

    protected void onTitleInitialized() {

    }

    /**
     * Each call overwrites the shared Resources configuration with a fresh Configuration whose
     * locale is Taiwan, and returns that same Resources object. The configuration starts from
     * setToDefaults, not from the current one. If anything throws, the stack trace is printed and
     * the plain super result is returned without the locale change.
     */
    @Override
    public Resources getResources() {
        try {
            Resources resources = super.getResources();
            Configuration configuration = new Configuration();
            configuration.setToDefaults();
            configuration.locale = Locale.TAIWAN;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            return resources;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.getResources();
    }

    /**
     * Calls finish only when finishFlag is true and the activity is not already finishing; a false
     * flag does nothing.
     */
    public void finishActivity(boolean finishFlag) {
        if (!isFinishing()) {
            if (finishFlag) {
                finish();
            }
        }
    }

    /**
     * Passes true only when the back image exists and is VISIBLE; a back image that is gone,
     * invisible or absent leaves the activity open.
     */
    protected void finishIfBackVisible() {
        finishActivity(!ObjectUtil.isNull(titleBackImage) && titleBackImage.getVisibility() == View.VISIBLE);
    }

    /**
     * Makes the title text visible even when text is null or empty.
     */
    public void setTitleText(String text) {
        if (!ObjectUtil.isNull(titleContent)) {
            titleContent.setVisibility(View.VISIBLE);
            titleContent.setText(text);
        }
    }

    /**
     * The value goes straight to setBackgroundColor, so it is taken as a packed color, not as a
     * resource id.
     */
    public void setTitleBarColor(int res) {
        if (!ObjectUtil.isNull(titleBar))
            titleBar.setBackgroundColor(res);
    }

    @SuppressLint("NewApi")
    public void clearTitleBarBackground() {
        if (!ObjectUtil.isNull(titleBar))
            titleBar.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Resolves txtId through this class's getResources, so the string comes from the Taiwan-locale
     * resources.
     */
    public void setTitleText(int txtId) {
        if (!ObjectUtil.isNull(titleContent)) {
            titleContent.setVisibility(View.VISIBLE);
            titleContent.setText(getResources().getString(txtId));
        }
    }

    /**
     * Shows the options frame as well as the text, because initTitleBar hid both.
     */
    public void setTitleOptionsText(String text) {
        if (!ObjectUtil.isNull(titleOptionsFrame)) titleOptionsFrame.setVisibility(View.VISIBLE);

        if (!ObjectUtil.isNull(titleOptions)) {
            titleOptions.setVisibility(View.VISIBLE);
            titleOptions.setText(text);
        }
    }

    public void setTitleOptionsText(int txtId) {
        if (!ObjectUtil.isNull(titleOptionsFrame)) titleOptionsFrame.setVisibility(View.VISIBLE);
        if (!ObjectUtil.isNull(titleOptions)) {
            titleOptions.setVisibility(View.VISIBLE);
            titleOptions.setText(getResources().getString(txtId));
        }
    }

    public void setTitleTextColor(@ColorInt int colorId) {
        if (!ObjectUtil.isNull(titleContent))
            titleContent.setTextColor(colorId);
    }

    public void setTitleOptionsTextColor(int colorId) {
        if (!ObjectUtil.isNull(titleOptions)) {
            titleOptions.setTextColor(colorId);
        }
    }

    /**
     * Toggles the frame, prom layout and options image together and leaves the options text alone.
     * GONE is used rather than INVISIBLE, so hidden parts take no space.
     */
    public void setTitleOptionsVisible(boolean visible) {
        if (!ObjectUtil.isNull(titleOptionsFrame))
            titleOptionsFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!ObjectUtil.isNull(titleOptionsPromLayout))
            titleOptionsPromLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!ObjectUtil.isNull(titleOptionsImage))
            titleOptionsImage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Always makes the options parts visible; only the image's selected state follows the
     * argument.
     */
    public void setTitleOptionsSelected(boolean selected) {
        if (!ObjectUtil.isNull(titleOptionsFrame))
            titleOptionsFrame.setVisibility(View.VISIBLE);
        if (!ObjectUtil.isNull(titleOptionsPromLayout))
            titleOptionsPromLayout.setVisibility(View.VISIBLE);
        if (!ObjectUtil.isNull(titleOptionsImage)) {
            titleOptionsImage.setVisibility(View.VISIBLE);
            titleOptionsImage.setSelected(selected);
        }
    }

    public void showTitleOptionsPromImage(int resourceId) {
        if (!ObjectUtil.isNull(titleOptionsFrame)) titleOptionsFrame.setVisibility(View.VISIBLE);
        if (!ObjectUtil.isNull(titleOptionsPromLayout)) titleOptionsPromLayout.setVisibility(View.VISIBLE);
        if (!ObjectUtil.isNull(titleOptionsImage)) {
            titleOptionsImage.setVisibility(View.VISIBLE);
            titleOptionsImage.setImageResource(resourceId);
        }
    }

    public void showTitleOptionsImage(int imageResource) {
        if (!ObjectUtil.isNull(titleOptionsFrame)) titleOptionsFrame.setVisibility(View.VISIBLE);
        if (!ObjectUtil.isNull(titleOptionsPromLayout)) titleOptionsPromLayout.setVisibility(View.VISIBLE);
        if (!ObjectUtil.isNull(titleOptionsImage)) {
            titleOptionsImage.setVisibility(View.VISIBLE);
            titleOptionsImage.setImageResource(imageResource);
        }
    }

    public View getTitleOptionsFrame() {
        return titleOptionsFrame;
    }

    /**
     * Shows the frame, prom layout and options image. The prom text is hidden when text is empty
     * or equals "0" and shown otherwise: "3" shows a prom text reading 3, while "0" or "" hides
     * it.
     */
    public void setTitlePromText(String text) {
        if (!ObjectUtil.isNull(titleOptionsFrame)) titleOptionsFrame.setVisibility(View.VISIBLE);
        if (!ObjectUtil.isNull(titleOptionsPromLayout)) titleOptionsPromLayout.setVisibility(View.VISIBLE);
        if (!ObjectUtil.isNull(titleOptionsImage)) titleOptionsImage.setVisibility(View.VISIBLE);
        if (!ObjectUtil.isNull(titlePromText)) {
            if (TextUtil.isEmpty((CharSequence) text) || TextUtil.isEqual((CharSequence) text, (CharSequence) "0")) {
                titlePromText.setVisibility(View.GONE);
            } else {
                titlePromText.setVisibility(View.VISIBLE);
                titlePromText.setText(text);
            }
        }
    }

    public void setTitleBackImage(int resId) {
        if (!ObjectUtil.isNull(titleBackLayout)) titleBackLayout.setVisibility(View.VISIBLE);
        if (!ObjectUtil.isNull(titleBackImage)) {
            titleBackImage.setVisibility(View.VISIBLE);
            titleBackImage.setImageResource(resId);
        }
    }

    /**
     * Shows the back layout and sets the text but leaves the back image's visibility unchanged;
     * the int overload also shows the image.
     */
    public void setTitleBackText(String backText) {
        if (!ObjectUtil.isNull(titleBackLayout)) titleBackLayout.setVisibility(View.VISIBLE);
        if (!ObjectUtil.isNull(titleBackContent)) {
            titleBackContent.setText(backText);
        }
    }

    public void setTitleBackText(int backText) {
        if (!ObjectUtil.isNull(titleBackLayout)) titleBackLayout.setVisibility(View.VISIBLE);
        if (!ObjectUtil.isNull(titleBackImage)) titleBackImage.setVisibility(View.VISIBLE);
        if (!ObjectUtil.isNull(titleBackContent)) {
            titleBackContent.setText(getResources().getString(backText));
        }
    }

    public void setTitleBackTextColor(@ColorInt int color) {
        if (!ObjectUtil.isNull(titleBackContent))
            titleBackContent.setTextColor(color);
    }

    /**
     * GONE takes the back area out of the layout, while setTitleBackVisibleOrHidden uses INVISIBLE
     * and keeps its space.
     */
    public void setTitleBackVisible(boolean visible) {
        if (!ObjectUtil.isNull(titleBackLayout)) titleBackLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!ObjectUtil.isNull(titleBackImage)) titleBackImage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTitleBackVisibleOrHidden(boolean visible) {
        if (!ObjectUtil.isNull(titleBackLayout)) titleBackLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (!ObjectUtil.isNull(titleBackImage)) titleBackImage.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setTitleCenterImage(int resId) {
        if (!ObjectUtil.isNull(titleCenterImage)) {
            titleCenterImage.setVisibility(View.VISIBLE);
            titleCenterImage.setImageResource(resId);
        }
    }

    /**
     * Sets fake bold on the title's paint rather than switching to a bold typeface.
     */
    public void setTitleBold(boolean isBold) {
        if (!ObjectUtil.isNull(titleContent)) {
            TextPaint tp = titleContent.getPaint();
            if (!ObjectUtil.isNull(tp))
                tp.setFakeBoldText(isBold);
        }

    }

    /**
     * Order matters: the layout must be set before initTitleBar looks up views, and initViews runs
     * before initData and initListeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed = false;
        context = this;
        int layoutId = getLayoutId();
        // A layout id of 0 or -1 skips setContentView, and the remaining init steps still run.
        if (layoutId != -1 && layoutId != 0) {
            setContentView(getLayoutId());
        }
        initTitleBar();
        initViews(savedInstanceState);
        initData(savedInstanceState);
        initListeners();
    }

    /**
     * Sets the flag before super, so isInvalid already reports true during framework teardown.
     */
    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Resets the flag, so a resumed instance reports as valid again.
     */
    @Override
    protected void onResume() {
        destroyed = false;
        super.onResume();
    }

    /**
     * True when either the local flag or ActivityUtil reports this activity as destroyed.
     */
    public boolean isInvalid() {
        return destroyed || ActivityUtil.isDestroyed(this);
    }

    /**
     * All four finders only return findViewById's result typed to the caller's choice. They add no
     * checks: a view that isn't found comes back as null, which is why initTitleBar null-checks,
     * and a wrong type fails with a ClassCastException at the caller's assignment.
     */
    @NonNull
    protected final <T extends View> T findViewStrict(@IdRes int id) {
        return findViewById(id);
    }

    @NonNull
    protected final <T extends View> T findChildView(@NonNull View view, @IdRes int id) {
        return view.findViewById(id);
    }

    @NonNull
    protected final <T extends View> T findChildViewStrict(@NonNull View view, @IdRes int id) {
        return view.findViewById(id);
    }

    @NonNull
    protected final <T extends View> T findView(@IdRes int id) {
        return findViewById(id);
    }

    /**
     * For empty text the field is cleared so the hint from hintRes shows; otherwise the text is
     * set and the hint is left as it was. A null EditText is ignored.
     */
    public static void setEditTextOrHint(EditText editText, String text, @StringRes int hintRes) {
        if (ObjectUtil.isNull(editText)) return;
        if (TextUtil.isEmpty((CharSequence) text)) {
            editText.setText("");
            editText.setHint(editText.getContext().getString(hintRes));
        } else {
            editText.setText(text);
        }
    }

    /**
     * These null-guarded setters return early on a null view, or on a null text for the spanned
     * forms, and otherwise call setText directly.
     */
    protected void setTextResourceSafe(TextView textView, @StringRes int resourceId) {
        if (ObjectUtil.isNull(textView)) return;
        textView.setText(resourceId);
    }

    public static void setTextIfValid(TextView textView, String text) {
        if (ObjectUtil.isNull(textView)) return;
        textView.setText(text);
    }

    public static void setSpannedTextIfValid(TextView textView, Spanned spanned) {
        if (ObjectUtil.isNull(textView) || ObjectUtil.isNull(spanned)) return;
        textView.setText(spanned);
    }

    public static void setTextResourceIfValid(TextView textView, @StringRes int resourceId) {
        if (ObjectUtil.isNull(textView)) return;
        textView.setText(resourceId);
    }

    public void setSpannableTextIfValid(TextView textView, SpannableString spannableString) {
        if (ObjectUtil.isNull(textView) || ObjectUtil.isNull(spannableString)) return;
        textView.setText(spannableString);
    }

    /**
     * Skips 0 and -1, so the view keeps its current background; any other id is applied.
     */
    public static void setBackgroundResourceSafe(View view, @DrawableRes int bgResId) {
        if (ObjectUtil.isNull(view)) return;
        if (bgResId != 0 && bgResId != -1) {
            view.setBackgroundResource(bgResId);
        }
    }

    /**
     * Return 0 or -1 to make onCreate skip setContentView.
     */
    protected abstract int getLayoutId();

    /**
     * initViews, initData and initListeners are called by onCreate in that order, each after
     * initTitleBar.
     */
    protected abstract void initViews(Bundle savedInstanceState);

    protected abstract void initListeners();

    protected abstract void initData(Bundle savedInstanceState);
}
