/*
 * A footer for load-more lists: a LinearLayout holding an inflated refresh_footer view whose
 * height the caller drives and whose icons and text follow a state. setFooterState shows one arrow
 * when hidden, tip text with a spinning icon while loading, and the opposite arrow for state 3
 * (which has no named constant). For no-more it shows a toast and hides everything. arrowsInverted
 * swaps which arrow the hidden state and state 3 show.
 */
package com.lorsalix.myreader.UIExt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.R;

public class LoadMoreFooter extends LinearLayout {

    public static final int     FOOTER_HIDDEN   = 0;
    public static final int     FOOTER_LOADING  = 1;
    public static final int     FOOTER_NO_MORE  = 2;

    private View            footerView;
    private TextView        tipsText;

    private ImageView       loadingIcon;
    private ImageView       arrowUpIcon;
    private ImageView       arrowDownIcon;
    private RotateAnimation loadingAnimation;

    private int             footerState     = FOOTER_HIDDEN;
    /**
     * True until the first setFooterState, so that call applies even when it asks for the initial
     * FOOTER_HIDDEN.
     */
    private boolean         needsRefresh    = true;

    private boolean         arrowsInverted  = false;        // 为true时，箭头方向反转

    public LoadMoreFooter( Context context, boolean arrowsInverted ) {
        super(context);
        initView(context, arrowsInverted);
    }

    private void initView( Context context, boolean arrowsInverted )
    {
        this.arrowsInverted = arrowsInverted;

        footerView = LayoutInflater.from(context).inflate(R.layout.refresh_footer, null);
        // Starts at height 0, so the footer stays collapsed until setFooterHeight grows it.
        footerView.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0) );
        addView(footerView);

        // 初始化提示文字与图标
        tipsText = (TextView) footerView.findViewById( R.id.pull_tips );
        tipsText.setVisibility(View.GONE);
        // These lookups on the LinearLayout find footerView's children only because addView ran
        // first.
        loadingIcon = (ImageView) findViewById( R.id.loading_dynamic );
        loadingIcon.setVisibility(View.GONE);
        arrowUpIcon = (ImageView) findViewById( R.id.arrow_up );
        arrowUpIcon.setVisibility(View.GONE);
        arrowDownIcon = (ImageView) findViewById( R.id.arrow_down );
        arrowDownIcon.setVisibility(View.GONE);

        // One full turn around the icon's centre every 500 ms, repeating without end (-1), at
        // constant speed.
        loadingAnimation=new RotateAnimation( 0,360.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f );
        loadingAnimation.setDuration(500);
        loadingAnimation.setRepeatCount(-1);
        loadingAnimation.setInterpolator(new LinearInterpolator());
    }

    public void setFooterState(int state)
    {
        // Repeating the current state is a no-op, so the loading animation is not restarted and
        // the no-more toast is not shown twice.
        if( footerState == state && needsRefresh == false )
            return ;

        needsRefresh = false;
        switch( state ) {
            case FOOTER_HIDDEN : {
                loadingIcon.clearAnimation();
                tipsText.setVisibility( View.GONE );
                loadingIcon.setVisibility( View.GONE );
                arrowUpIcon.setVisibility( arrowsInverted ? View.GONE : View.VISIBLE );
                arrowDownIcon.setVisibility( arrowsInverted ? View.VISIBLE : View.GONE );
                break;
            }
            case FOOTER_LOADING : {
                tipsText.setText( "正在加载" );
                loadingIcon.startAnimation( loadingAnimation );
                tipsText.setVisibility( View.VISIBLE );
                loadingIcon.setVisibility( View.VISIBLE );
                arrowUpIcon.setVisibility( View.GONE );
                arrowDownIcon.setVisibility( View.GONE );
                break;
            }
            case 3 : {
                // 箭头方向与 FOOTER_HIDDEN 相反
                loadingIcon.clearAnimation();
                tipsText.setVisibility( View.GONE );
                loadingIcon.setVisibility( View.GONE );
                arrowUpIcon.setVisibility( arrowsInverted ? View.VISIBLE : View.GONE );
                arrowDownIcon.setVisibility( arrowsInverted ? View.GONE : View.VISIBLE );
                break;
            }
            // Falls through into default, so the toast shows once on entering this state and then
            // everything is hidden.
            case FOOTER_NO_MORE : {
                AppCommon.showToast("没有更多数据");
                // 继续执行 default，隐藏全部
            }
            // Any other value also hides everything and is still stored as footerState.
            default : {
                loadingIcon.clearAnimation();
                tipsText.setVisibility( View.GONE );
                loadingIcon.setVisibility( View.GONE );
                arrowUpIcon.setVisibility( View.GONE );
                arrowDownIcon.setVisibility( View.GONE );
                break;
            }
        }

        footerState = state;
    }

    /**
     * Returns the laid-out height, which lags a setFooterHeight call until the next layout pass.
     */
    public int getFooterHeight()
    {
        return footerView.getHeight();
    }

    /**
     * Negative heights are clamped to 0. The cast works because LinearLayout's addView converted
     * the plain ViewGroup params to LinearLayout.LayoutParams.
     */
    public void setFooterHeight( int height )
    {
        if( height<0 )
            height = 0;

        LinearLayout.LayoutParams p = (LayoutParams)footerView.getLayoutParams();
        p.height = height;
        footerView.setLayoutParams(p);
    }
}
