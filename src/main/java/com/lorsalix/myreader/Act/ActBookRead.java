/*
 * Splits one book chapter at a time into screen-sized pages and turns them by tap, drag, fling or
 * volume key, with caption and tool panels for chapter jumps, caching, error reports, brightness,
 * text size, spacing and theme. The chapter name list arrives once through RequestChapterList.
 * From then on SetCurrentChapterIndex keeps only the previous, current and next chapters in
 * m_listChapterInfo, fetches the missing ones through GetChapter, and SplitPageContent lays each
 * one out in a hidden formatter TextView to cut it into pages. A page turn uses two stacked
 * panels, main and shadow: a Prepare action fills them, the gesture listener or PageMoveAsyncTask
 * slides the shadow, and PageMoveAsyncTask.Stop commits the result into m_nChapterIndex and
 * m_nCurPage. Books of engine type 1 get their chapter list and text through WebBookModel,
 * repacked into the shape the dispatcher's handlers already parse, and worker threads hand view
 * changes back through sendNotify.
 */
package com.lorsalix.myreader.Act;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Layout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.Driver.ShareDriver;
import com.lorsalix.myreader.Helper;
import com.lorsalix.myreader.HttpDispatcher.CachedHttpDispatcher;
import com.lorsalix.myreader.HttpDispatcher.HttpDispatcher;
import com.lorsalix.myreader.JavaEngine.help.BookshelfHelp;
import com.lorsalix.myreader.JavaEngine.model.WebBookModel;
import com.lorsalix.myreader.JavaEngine.model.bean.BookContentBean;
import com.lorsalix.myreader.JavaEngine.model.bean.BookInfoBean;
import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;
import com.lorsalix.myreader.JavaEngine.model.bean.ChapterListBean;
import com.lorsalix.myreader.JavaEngine.model.bean.SearchBookBean;
import com.lorsalix.myreader.JavaEngine.observer.SimpleObserver;
import com.lorsalix.myreader.JavaEngine.utils.BitIntentDataManager;
import com.lorsalix.myreader.core.SettingsStore;
import com.lorsalix.myreader.core.Analytics;
import com.lorsalix.myreader.core.PriorityThread;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.Service.CommonService;
import com.lorsalix.myreader.UIExt.PaletteRadioButton;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.schedulers.Schedulers;

public class ActBookRead extends ActShareable
{
    /**
     * Extra line spacing in pixels passed as the add argument of setLineSpacing, picked by
     * m_nLineSpaceSettingIndex; the stored default step 4 adds 3 px and the first four steps add
     * nothing. The increase button stops at the array length, so the index stays in 0..29.
     */
    private final   float           LINE_SPACE[]                = {0.f, 0.f, 0.f, 0.f, 3.f,  7, 10, 12, 14, 17,
                                                                  20  , 22, 25, 26.5f, 28, 30, 31.5f, 33, 35,36.5f,
                                                                  38  , 40, 41.5f, 43, 45, 46.5f, 48, 50, 51.5f, 53,};
    /**
     * Text sizes in sp for setTextSize, picked by m_nFontSizeSettingIndex; the default step 3
     * gives 20. The same index also picks LETTER_SPACE and decides the paragraph indent width in
     * SplitPageContent, so all three arrays must keep the same length.
     */
    private final   float           FONT_SIZE[]                 = {15, 16.5f, 18, 20, 21.5f, 24, 25, 26.5f, 28, 30,
                                                                  31.5f, 33.5f, 35  , 36.5f, 38.5f, 40, 41.5f, 43.5f, 45, 46.5f,
                                                                  48.5f, 50, 51.5f, 53.5f, 55, 56.5f, 58.5f, 60 , 61.5f, 63.5f, };
    /**
     * Letter spacing in ems, indexed by the font size step rather than a separate setting, so
     * larger text is also spaced wider; it is applied only on Lollipop and later.
     */
    private final   float           LETTER_SPACE[]              = {0.07f,   0.08f,   0.1f,   0.11f,   0.12f , 0.14f, 0.15f, 0.16f, 0.17f, 0.18f,
                                                                   0.19f,   0.2f,   0.21f,  0.22f,   0.23f,  0.24f,  0.25f, 0.26f, 0.27f, 0.28f,
                                                                   0.29f,   0.3f,   0.31f,  0.32f,   0.33f,  0.34f,  0.35f, 0.36f, 0.37f, 0.38f, };
    /**
     * Marker placed at the start of every paragraph when a chapter is parsed; SplitPageContent
     * replaces each one with indent spaces whose count depends on the font size step, so the text
     * never shows the marker itself.
     */
    private static final String     PARAGRAPH_HEAD_TAG          = "#ParHdTg";
    /**
     * Idle time after which onExecute releases the screen wake lock and pauses reading time
     * recording: ten minutes, in milliseconds.
     */
    private static final long       NO_OPERATE_MAX_TIME         = 10 * 60 * 1000L;
    /**
     * Upper end of the chapter prefetch in SetCurrentChapterIndex, whose loop runs from this value
     * minus 3 up to it, so it warms chapters two to five ahead; the next chapter itself is fetched
     * as part of the three-chapter window.
     */
    private static final int        PRE_LOAD_CHAPTER_COUNT      = 5;
    private static final float      SCROLL_KEY_VALUE            = 0.01f;
    /**
     * Toast offset in dp; every use goes through DpToPx first, so on a density of 2.75 it becomes
     * 132 pixels.
     */
    private final        float      TOAST_Y_OFFSET              = 48;

    /**
     * Screen-bright wake lock, acquired in onStart and onResume and released in onPause, onStop,
     * finish and by onExecute after ten idle minutes.
     */
    private PowerManager.WakeLock                       m_wakeLock;
    /**
     * Time of the last page turn; TurnPage records the interval since it as the time spent on one
     * page and then restarts it.
     */
    private long                                        m_lReadTime;

    /**
     * True only from onCreate until the first onResume, which uses it to skip the toolbar toggle
     * that every later resume performs.
     */
    private boolean                                     m_bActCreate;
    /**
     * These two flags guard RequestChapterList: once the list has arrived, or while a request is
     * still in flight, a further call does nothing.
     */
    private boolean                                     m_bGettedChapterList;
    private boolean                                     m_bGettingChapterList;
    private int                                         m_nScreenWidth;
    private String                                      m_strBookName;
    private String                                      m_strBookAuthor;
    private String                                      m_strSource;
    /**
     * Index of the current chapter in m_listChapterNameInfo; SetCurrentChapterIndex, the cancel
     * branch of PageMoveAsyncTask.Stop and the drag paths change it.
     */
    private int                                         m_nChapterIndex;
    /**
     * Chapter count, first taken from the shelf cache item and replaced by the size of the loaded
     * name list; zero leaves the chapter seek bar reset and without a listener.
     */
    private int                                         m_nChapterCount;
    /**
     * Volume key prompt, built on the first volume key press while the choice is unset and dropped
     * again when either of its buttons answers it.
     */
    private Dialog                                      m_dlgVolumeTurnPage;
    /**
     * Lines that fit on one page, measured on the formatter view by ApplyContentSetting; -1 until
     * that first measurement, so pages can only be cut after it.
     */
    private int                                         m_nPageLines;
    /**
     * Page index into the current chapter's listPageContent.
     */
    private int                                         m_nCurPage;
    private boolean                                     m_bBaseParamInit             = false;
    /**
     * Line spacing multiplier read back from the formatter view and reused in every setLineSpacing
     * call, so the setting steps change only the added spacing and keep the view's own multiplier.
     */
    private float                                       m_fLineSpaceOriginalMulti    = 1.f;
    private int                                         m_nLineSpaceSettingIndex     = 0;
    private int                                         m_nFontSizeSettingIndex      = 0;
    private float                                       m_fDensity;

    private ArrayList<Pair<String, String>>             m_listChapterNameInfo        = new ArrayList<Pair<String, String>>();     // Save raw chapter name info
    /**
     * The same pairs sorted by CMPChapterInfo, so that equal name-and-source pairs sit next to
     * each other for the binary search in isChapterNameRepeat; null until the chapter list
     * arrives.
     */
    private ArrayList<Pair<String, String>>             m_listSortedChapterNameInfo;
    private CMPChapterInfo                              m_cmpChapterName             = new CMPChapterInfo();
    private int                                         m_nEngineType;               // 1: a book of the Java engine (JavaEngine.*)
    private BookShelfBean                               m_bookShelfBean;             // the Java engine's book with its chapter list

    private View                                        m_vMainReadInfo;
    private View                                        m_vShadowReadInfo;
    private View                                        m_vPageShadow;
    private TextView                                    m_tvMainChapterContent;
    private TextView                                    m_tvShadowChapterContent;
    private TextView                                    m_tvFormatterChapterContent;
    private View                                        m_vCaption;
    private View                                        m_vToolBar;
    private View                                        m_vToolBarDisplay;
    private View                                        m_vLoading;
    /**
     * Idle time summed by onExecute from the gaps between its calls and reset to zero by Operate
     * on every user action.
     */
    private AtomicLong                                  m_alNoOperateAmountTime      = new AtomicLong();
    private long                                        m_lLastOperateTime           = System.currentTimeMillis();
    /**
     * Time of the last recorded page view; SetPageContent logs reading statistics for the main
     * panel at most once per second.
     */
    private long                                        m_lTurnPageTime              = 0;
    /**
     * Chapters with their text and pages; after SetCurrentChapterIndex trims it only the previous,
     * current and next chapters remain. GetChapterInfo searches it linearly by chapter index.
     */
    private ArrayList<ChapterInfo>                      m_listChapterInfo;
    /**
     * One entry per chapter request made by the latest SetCurrentChapterIndex call; the loading
     * panel is settled only after none of them is still INVALID.
     */
    private ArrayList<GetChapterReqContext>             m_listGetChapterReqContext;
    /**
     * Which chapter and page the main and shadow panels show while a turn is prepared or running;
     * Stop reads them to decide which position to keep.
     */
    private ScrollPageContext                           m_ctxMainReadInfo;
    private ScrollPageContext                           m_ctxShadowReadInfo;
    /**
     * Slide animation in progress, non-null until its Stop runs; the drag, fling and Prepare paths
     * check it so that a running slide is settled before a new turn starts.
     */
    private PageMoveAsyncTask                           m_aniPageMove;
    private GestureDetector                             m_GestureDetector;
    private ThreadUpdateTime                            m_thdUpdateTime;
    private ThreadUpdateCacheProgress                   m_thdUpdateCacheProgress;

    /**
     * Whether system brightness was in automatic mode when the activity was created;
     * InitUIByFixSystemBright switches the system back to automatic only in that case.
     */
    private boolean                                     m_bAutoBrightness             = false;
    /**
     * User setting; when false the status and navigation bars stay visible, HideSystemUI and
     * ShowSystemUI do nothing and the panels hide their own clock and battery.
     */
    private boolean                                     m_bHideSystemBar              = true;

    /**
     * Turn state of the shadow panel: FADE_OUT slides the current page off to the left and reveals
     * the next one on the main panel under it, FADE_IN slides the previous page in from the left
     * over the main panel, INVALID means no turn is prepared.
     */
    private enum SHADOW_VIEW_STATE
    {
        INVALID                                         ,
        FADE_IN                                         ,
        FADE_OUT                                        ,

        COUNT                                           ,
    }
    private SHADOW_VIEW_STATE                           m_eShadowState               = SHADOW_VIEW_STATE.INVALID;

    /**
     * Outcome of one chapter request in m_listGetChapterReqContext; INVALID means no reply has
     * been handled yet.
     */
    private enum GET_CHAPTER_REQ_RESULT
    {
        INVALID                                         ,
        SUCCESS                                         ,
        FAIL                                            ,

        COUNT                                           ,
    }

    /**
     * Orders pairs by chapter name and then by source info, so two pairs compare equal only when
     * both parts match; the same comparator must sort the list and search it.
     */
    private class CMPChapterInfo implements Comparator<Pair<String, String>>
    {
        @Override
        public int compare(Pair<String,String> lhs, Pair<String,String> rhs)
        {
            int nRet = lhs.first.compareTo(rhs.first);
            if (nRet==0)
            {
                nRet = lhs.second.compareTo(rhs.second);
            }
            return nRet;
        }
    }

    /**
     * One loaded chapter: the raw text with paragraph markers, the pages cut from it by
     * SplitPageContent and the line count of its last layout, which the settings buttons use to
     * keep the reading position.
     */
    private class ChapterInfo
    {
        public ArrayList<String>                        listPageContent;
        public Pair<String, String>                     strChapterNameInfo;     // First: chapter name    Second: src page info
        public int                                      nChapterIndex;
        public String                                   strChapterContent;
        public int                                      nTotalLinesCount;
        public ChapterInfo(){listPageContent = new ArrayList<String>();}
    };

    private class GetChapterReqContext
    {
        public int                                      nChapterIndex;
        public GET_CHAPTER_REQ_RESULT                   eResult = GET_CHAPTER_REQ_RESULT.INVALID;

        public GetChapterReqContext(int nChapterIndex)
        {
            this.nChapterIndex = nChapterIndex;
        }
    }

    /**
     * Chapter and page placed on one of the two panels during a turn; a new object is made
     * whenever the panel gets new content.
     */
    private class ScrollPageContext
    {
        public int                                      nCurPageIndex;
        public int                                      nCurChapterIndex;
    }

    /**
     * Shows the caching progress of this book on the toolbar cache label, moving the shown count
     * toward the latest reported one every 100 ms, until caching of this book ends or the thread
     * is interrupted.
     */
    private class ThreadUpdateCacheProgress extends PriorityThread
    {
        /**
         * Weak, so that the cache notifier still registered with AppMain does not keep a finished
         * activity reachable; a cleared reference ends the listener.
         */
        private WeakReference<ActBookRead>                  weakAct;
        private int                                         nCurrent;
        private AtomicInteger                               anTarget        = new AtomicInteger();
        private AtomicInteger                               anMax           = new AtomicInteger();
        /** Set before the end is shown, so that a percent posted late does not cover it. */
        private volatile boolean                            bEnded;
        /**
         * Registered with AppMain for the cache events of every book; both callbacks ignore events
         * whose author and name differ from the book being read.
         */
        private AppMain.BookCacheNotify                     ntf             = new AppMain.BookCacheNotify()
                                                                              {
                                                                                  @Override
                                                                                  public void onEnd(AppMain.BookCacheInfo ci)
                                                                                  {
                                                                                      boolean bEnd = false;
                                                                                      ActBookRead act = weakAct.get();
                                                                                      if(act != null)
                                                                                      {
                                                                                          // A match on author and name means caching of this
                                                                                          // book has finished: the label is reset through
                                                                                          // sendNotify, and bEnded stops any percent update
                                                                                          // still queued from covering it.
                                                                                          if(ci.strBookAuthor.compareTo(act.m_strBookAuthor)==0 &&
                                                                                             ci.strBookName.compareTo(act.m_strBookName)==0    )
                                                                                          {
                                                                                              bEnd = true;
                                                                                              bEnded = true;

                                                                                              act.sendNotify(
                                                                                                  new AppCommon.Task()
                                                                                                  {
                                                                                                      @Override
                                                                                                      public void execute()
                                                                                                      {
                                                                                                          ((TextView)act.m_vToolBar.findViewById(R.id.tvCache))
                                                                                                              .setText(R.string.btn_cache);
                                                                                                      }
                                                                                                  }
                                                                                              );
                                                                                          }
                                                                                      }
                                                                                      else
                                                                                      {
                                                                                          // With the activity gone there is no label to
                                                                                          // update, so the listener ends as well.
                                                                                          bEnd = true;
                                                                                      }

                                                                                      // Unregisters and interrupts the thread, whose next
                                                                                      // sleep then throws and leaves the loop.
                                                                                      if(bEnd == true)
                                                                                      {
                                                                                          AppMain.getInstance().unregistCacheNotify(this);
                                                                                          ThreadUpdateCacheProgress.this.interrupt();
                                                                                      }
                                                                                  }

                                                                                  @Override
                                                                                  public void onProgress(AppMain.BookCacheInfo ci)
                                                                                  {
                                                                                      // Events with a zero maximum would give no percent
                                                                                      // and are ignored.
                                                                                      if(ci.nProgressMax!=0)
                                                                                      {
                                                                                          ActBookRead act = weakAct.get();
                                                                                          if(act!=null)
                                                                                          {
                                                                                              if(ci.strBookAuthor.compareTo(act.m_strBookAuthor)==0 &&
                                                                                                 ci.strBookName.compareTo(act.m_strBookName)==0)
                                                                                              {
                                                                                                  // Only the latest count and maximum are kept; run
                                                                                                  // picks them up on its next tick.
                                                                                                  anTarget.set(ci.anProgressCurrent.get());
                                                                                                  anMax.set(ci.nProgressMax);
                                                                                              }
                                                                                          }
                                                                                      }
                                                                                  }
                                                                              };

        /**
         * Runs on the creating thread and sets the toolbar label to 0 percent, so it has to be
         * built where views may be touched; the notifier is registered here, before the thread
         * starts.
         */
        public ThreadUpdateCacheProgress()
        {
            super("ThreadUpdateCacheProgress");
            weakAct = new WeakReference<>(ActBookRead.this);

            ((TextView) m_vToolBar.findViewById(R.id.tvCache)).setText(String.format(ActBookRead.this.getString(R.string.btn_cache_pgr), 0.f));
            AppMain.getInstance().registCacheNotify(ntf);
        }

        @Override
        public void run()
        {
            try
            {
                // Asks AppMain for the current state through ntf, so a cache run already in
                // progress shows its progress without waiting for the next event.
                AppMain.getInstance().getCacheInfo(ntf);

                while (true)
                {
                    ActBookRead act = weakAct.get();
                    if(act!=null)
                    {
                        int nPrev = nCurrent;
                        // Closes 30 percent of the remaining gap per tick, rounded up so it never
                        // stalls short of the target: toward a target of 100 the shown count goes
                        // 0, 30, 51, 66, 77 and so on.
                        nCurrent = (int)Math.ceil(Math.abs(anTarget.get()-nCurrent)*0.3f) + nCurrent;
                        if(nCurrent!=nPrev)
                        {
                            act.sendNotify(
                                new  AppCommon.Task()
                                {
                                    @Override
                                    public void execute()
                                    {
                                        if(bEnded) return;
                                        ((TextView) act.m_vToolBar.findViewById(R.id.tvCache)).setText(
                                                String.format(ActBookRead.this.getString(R.string.btn_cache_pgr),
                                                anMax.get()==0 ? 0: nCurrent/(float)anMax.get()*100.f)
                                        );
                                    }
                                }
                            );
                        }
                    }

                    try
                    {
                        // An interrupt from onEnd, onDestroy or a new cache request lands here and
                        // ends the loop.
                        sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        break;
                    }
                }
            }
            finally
            {
                // Unregisters on every way out of run, including after onEnd has already done so.
                AppMain.getInstance().unregistCacheNotify(ntf);
            }
        }
    }

    /**
     * Updates the clock text on both reading panels once at start and then at each new minute.
     */
    private class ThreadUpdateTime extends PriorityThread
    {
        /**
         * Assigned by onCreate right after construction and before start; every posted task reads
         * it and does nothing once the activity is gone.
         */
        WeakReference<ActBookRead>   wkAct;

        public ThreadUpdateTime()
        {
            super("ThreadUpdateTime");
        }

        @Override
        public void run()
        {
            while(true)
            {
                // The first update is posted at once, the following ones after the sleep below.
                ActBookRead.this.sendNotify(
                    new AppCommon.Task()
                    {
                        @Override
                        public void execute()
                        {
                            final ActBookRead act = wkAct.get();
                            if (act!=null)
                            {
                                Calendar c = Calendar.getInstance();
                                String strTime = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));

                                ((TextView) m_vShadowReadInfo.findViewById(R.id.tvTime)).setText(strTime);
                                ((TextView) m_vMainReadInfo.findViewById(R.id.tvTime)).setText(strTime);
                            }
                        }
                    }
                );

                try
                {
                    // Example: at 42 seconds past a minute this sleeps 18 seconds, so the
                    // following updates land on the minute change.
                    sleep((60-(System.currentTimeMillis()/1000)%60)*1000); // Align the moment of exec with system clock
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }
        }
    }

    /**
     * Turns touches on the main page into reading actions: taps go to clickAction, drags move the
     * shadow panel with the finger, and a fast fling completes the prepared turn at once.
     */
    private class InternalGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            // The touch listener returns this true for the down event, which keeps the rest of the
            // gesture coming to the page view.
            return true;
        }

        @Override
        public boolean onContextClick(MotionEvent e)
        {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e)
        {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            clickAction(e);

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // While the loading panel is shown there is no page to drag.
            if(m_vLoading.getVisibility() != View.GONE)
            {
                return true;
            }

             // Prevent Accidental Touch
            if(m_vCaption.getVisibility()!=View.GONE || m_vToolBarDisplay.getVisibility()!=View.GONE)
            {
                // A drag first closes the caption and the tool panels and hides the bars, so the
                // page never moves under an open panel.
                HideSystemUI(getWindow().getDecorView());

                m_vCaption.setVisibility(View.GONE);
                m_vToolBar.setVisibility(View.GONE);
                m_vToolBarDisplay.setVisibility(View.GONE);
            }

            // Drag distance as a share of screen width, negative when moving left toward the next
            // page.
            float offset = e2.getX() - e1.getX();
            float fOffsetPercent = offset / m_nScreenWidth;

            boolean bMatchFadeInCondition  = false;
            boolean bMatchFadeOutCondition = false;
            boolean bShadowReadInfoIsInvisible = ( m_vShadowReadInfo.getVisibility() == View.GONE );

            // A new direction is chosen only when no shadow is showing or a slide is still
            // running; more than 1 percent of the width left prepares the next page, right the
            // previous one.
            if(bShadowReadInfoIsInvisible || m_aniPageMove!=null)
            {
                if(fOffsetPercent < -0.01f)
                {
                    bMatchFadeOutCondition = true;
                }
                else if(fOffsetPercent > 0.01f)
                {
                    bMatchFadeInCondition = true;
                }
            }

            // During a turn, dragging back past the starting point re-prepares the opposite
            // direction, so one drag can change from next page to previous page.
            if(m_eShadowState == SHADOW_VIEW_STATE.FADE_OUT)
            {
                if(fOffsetPercent > 0.01f) // Re-Match the fade in condition
                {
                    bMatchFadeInCondition = true;
                }
            }
            else if(m_eShadowState == SHADOW_VIEW_STATE.FADE_IN)
            {
                if(fOffsetPercent < -0.01f) // Re-Match for the fade out condition
                {
                    bMatchFadeOutCondition = true;
                }
            }

            // When a Prepare action has nothing to show, at the first or last page or after it
            // started loading another chapter, the drag is ignored.
            if(bMatchFadeInCondition && !PrevPagePrepareAction())
            {
                return true;
            }
            if(bMatchFadeOutCondition && !NextPagePrepareAction())
            {
                return true;
            }

            AbsoluteLayout.LayoutParams lp = null;
            // The shadow holds the page being left and moves with the finger from x=0: on a 1080
            // px screen a 270 px drag left gives -0.25 and x=-270.
            if(m_eShadowState == SHADOW_VIEW_STATE.FADE_OUT)
            {
                lp = (AbsoluteLayout.LayoutParams) m_vShadowReadInfo.getLayoutParams();
                lp.x = (int) (m_nScreenWidth*fOffsetPercent);
                lp.y = 0;
            }
            else if(m_eShadowState == SHADOW_VIEW_STATE.FADE_IN)
            {
                // The shadow holds the previous page, parked one screen width to the left: a 270
                // px drag right on 1080 px gives x=1080*(-1+0.25)=-810.
                lp = (AbsoluteLayout.LayoutParams) m_vShadowReadInfo.getLayoutParams();
                lp.x = (int) (m_nScreenWidth*(-1+fOffsetPercent));
                lp.y = 0;
            }
            // Still INVALID here means neither direction was prepared.
            if(lp == null)
            {
                return true;
            }
            m_vShadowReadInfo.setLayoutParams(lp);

            int nContentX = lp.x;
            // The narrow page shadow sits on the right edge of the moving panel and fades as that
            // edge moves right: at x=-810 the edge is at 270 px, a quarter of the width, giving
            // alpha 1-0.25*0.85+0.15=0.9375.
            AbsoluteLayout.LayoutParams lpPageShadow = (AbsoluteLayout.LayoutParams) m_vPageShadow.getLayoutParams();
            lpPageShadow.x = m_nScreenWidth + nContentX;
            lpPageShadow.y = 0;
            m_vPageShadow.setLayoutParams(lpPageShadow);
            m_vPageShadow.setAlpha((1.f-Math.min(1.f, Math.max(0.f, (float)lpPageShadow.x/m_nScreenWidth))*0.85f+0.15f));

            // The panels become visible only after being placed, so they do not first appear at an
            // old position.
            if (bShadowReadInfoIsInvisible)
            {
                m_vShadowReadInfo.setVisibility(View.VISIBLE);
                m_vPageShadow.setVisibility(View.VISIBLE);
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // A fling during a running slide, or with no turn prepared, changes nothing.
            if(m_aniPageMove!=null)
            {
                return true;
            }

            if(m_eShadowState == SHADOW_VIEW_STATE.INVALID)
            {
                return true;
            }

            // Only a horizontal fling faster than 2000 px per second either way completes the
            // turn, in the direction already prepared, however short the drag was.
            if(velocityX<-2000 || velocityX>2000)
            {
                if(m_eShadowState == SHADOW_VIEW_STATE.FADE_OUT)
                {
                    Analytics.getInstance().record("UI.Click.ActBookRead.DragSwitchToNextPage");
                }
                else
                {
                    Analytics.getInstance().record("UI.Click.ActBookRead.DragSwitchToPrevPage");
                }
                TurnPage();

                // true forces completion and skips the position test that a released drag goes
                // through.
                m_aniPageMove = new PageMoveAsyncTask(true, m_eShadowState);
                m_aniPageMove.execute(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e)
        {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            return true;
        }
    }

    /**
     * Completes or rolls back a page turn: an ObjectAnimator slides the shadow panel to its end
     * position while doInBackground waits out the same duration, and Stop then commits the new
     * page or restores the old one and hides the shadow.
     */
    private class PageMoveAsyncTask extends AsyncTask
    {
        private boolean                     bFadeIn;
        /**
         * Slide length in milliseconds; doInBackground counts it down in 10 ms steps.
         */
        private long                        lDuration         = 230;
        private SHADOW_VIEW_STATE           eOriginalState;
        /**
         * True when a released drag went too short a way, so Stop restores the page shown before
         * the drag.
         */
        private boolean                     bCancelAction     = false;
        private ObjectAnimator              oa;
        /**
         * Set by Stop; later animator updates and onPostExecute then do nothing.
         */
        private boolean                     m_bStop;

        /**
         * bForceState true completes the turn in eState's direction; false decides from where the
         * released drag left the shadow panel.
         */
        public PageMoveAsyncTask(boolean bForceState, SHADOW_VIEW_STATE eState)
        {
            eOriginalState = eState;

            if(bForceState==false)
            {
                AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)m_vShadowReadInfo.getLayoutParams();

                switch(m_eShadowState)
                {
                case FADE_IN:
                {
                    // A previous-page drag completes once more than 20 percent of the previous
                    // page is on screen: width 1080 and x=-900 give 180/1080=0.17, so the page
                    // slides back out and the turn is cancelled.
                    bFadeIn = ((float)(lp.x + m_nScreenWidth))/m_nScreenWidth>0.2f;
                    if(bFadeIn == false)
                    {
                        bCancelAction = true;
                    }
                }
                break;
                case FADE_OUT:
                {
                    // A next-page drag completes once the current page has moved more than 20
                    // percent left: x=-100 on 1080 px gives 980/1080=0.91, above 0.8, so the page
                    // slides back and the turn is cancelled.
                    bFadeIn = ((float)(lp.x + m_nScreenWidth))/m_nScreenWidth>0.8f;
                    if(bFadeIn == true)
                    {
                        bCancelAction = true;
                    }
                }
                break;
                }
            }
            else
            {
                // A forced turn slides the previous page fully in, or the current page fully out.
                switch(m_eShadowState)
                {
                case FADE_IN:
                {
                    bFadeIn = true;
                }
                break;
                case FADE_OUT:
                {
                    bFadeIn = false;
                }
                break;
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) m_vShadowReadInfo.getLayoutParams();
            if(bFadeIn)
            {
                // Slides from the current x to 0, bringing the shadow fully on screen; the update
                // listener below, not the animator's property, moves the view.
                oa = ObjectAnimator.ofFloat(m_vShadowReadInfo, "", new float[]{lp.x, 0});
                oa.setInterpolator(new AccelerateInterpolator());
            }
            else
            {
                // Slides to one screen width left of the screen, taking the shadow fully off.
                oa = ObjectAnimator.ofFloat(m_vShadowReadInfo, "", new float[]{lp.x, -m_nScreenWidth});
                oa.setInterpolator(new DecelerateInterpolator());
            }

            oa.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation)
                    {
                        // Updates still arriving after Stop are dropped so a settled turn is not
                        // moved again.
                        if(m_bStop)
                        {
                            return ;
                        }

                        boolean bAniEnd = false;
                        float fValue = (float)animation.getAnimatedValue();

                        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) m_vShadowReadInfo.getLayoutParams();
                        lp.x = (int) fValue;
                        lp.y = 0;
                        m_vShadowReadInfo.setLayoutParams(lp);

                        // The animation ends once the shadow page is within 2px of its end position
                        if(bFadeIn)
                        {
                            if(lp.x <= -2)
                            {
                                bAniEnd = false;
                            }
                            else
                            {
                                bAniEnd = true;
                            }
                        }
                        else
                        {
                            if(lp.x+m_nScreenWidth >= 2)
                            {
                                bAniEnd = false;
                            }
                            else
                            {
                                bAniEnd = true;
                            }
                        }

                        // Same edge shadow placement and fade as in the drag path.
                        int nContentX = lp.x;
                        AbsoluteLayout.LayoutParams lpPageShadow = (AbsoluteLayout.LayoutParams) m_vPageShadow.getLayoutParams();
                        lpPageShadow.x = nContentX + m_nScreenWidth;
                        lpPageShadow.y = 0;
                        m_vPageShadow.setLayoutParams(lpPageShadow);
                        m_vPageShadow.setAlpha((1.f-Math.min(1.f, Math.max(0.f, (float)lpPageShadow.x/m_nScreenWidth))*0.85f+0.15f));

                        if(bAniEnd==true)
                        {
                            // Stop runs as soon as the end position is within 2 px, which is
                            // usually before doInBackground finishes.
                            PageMoveAsyncTask.this.Stop();
                        }
                    }
                }
            );
            oa.setDuration(lDuration);
            oa.start();
        }

        @Override
        protected void onPostExecute(Object o)
        {
            // If the animator's updates never met the end test, the turn is settled here once the
            // wait is over.
            if(!m_bStop)
            {
                Stop();
            }
        }

        @Override
        protected Message doInBackground(Object... params)
        {
            // Waits about lDuration milliseconds off the main thread in 10 ms steps, 23 steps for
            // 230 ms, leaving early after Stop.
            while (lDuration>0)
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (Exception e)
                {
                }

                lDuration -= 10;
                if(m_bStop)
                {
                    break;
                }

            }
            return null;
        }

        /**
         * Commits the result and ends the turn; the Prepare actions also call it to cut a running
         * slide short. A completed turn goes through SetCurrentChapterIndex, which moves the
         * chapter window and saves the chapter; a cancelled one only restores the page fields.
         */
        public void Stop()
        {
            switch (eOriginalState)
            {
            case FADE_IN:
            {
                // FADE_IN: the shadow holds the previous page, so completion keeps the shadow's
                // page and cancel keeps the main one.
                int nCurPage = bCancelAction ? m_ctxMainReadInfo.nCurPageIndex : m_ctxShadowReadInfo.nCurPageIndex;
                int nChapterIndex = bCancelAction ? m_ctxMainReadInfo.nCurChapterIndex : m_ctxShadowReadInfo.nCurChapterIndex;
                ChapterInfo ci = GetChapterInfo(nChapterIndex);
                if(ci!=null)
                {
                    SetPageContent(m_vMainReadInfo, ci, nCurPage, true);
                    if(bCancelAction==false)
                    {
                        SetCurrentChapterIndex(true, -1, nCurPage, nChapterIndex);
                    }
                    else
                    {
                        m_nCurPage = nCurPage;
                        m_nChapterIndex = nChapterIndex;
                    }
                }
            }
            break;
            case FADE_OUT:
            {
                // FADE_OUT: the main panel already holds the next page, so completion keeps it,
                // while cancel returns to the page the shadow carried.
                int nCurPage = bCancelAction ? m_ctxShadowReadInfo.nCurPageIndex : m_ctxMainReadInfo.nCurPageIndex;
                int nChapterIndex = bCancelAction ? m_ctxShadowReadInfo.nCurChapterIndex : m_ctxMainReadInfo.nCurChapterIndex;

                ChapterInfo ci = GetChapterInfo(nChapterIndex);
                if(ci!=null)
                {
                    SetPageContent(m_vMainReadInfo, ci, nCurPage, true);
                    if(bCancelAction==false)
                    {
                        SetCurrentChapterIndex(false, -1, nCurPage, nChapterIndex);
                    }
                    else
                    {
                        m_nCurPage = nCurPage;
                        m_nChapterIndex = nChapterIndex;
                    }
                }
            }
            break;
            }

            // After either outcome the shadow and its edge are hidden and the state cleared, so
            // the next gesture starts from INVALID.
            m_eShadowState = SHADOW_VIEW_STATE.INVALID;
            m_vShadowReadInfo.setVisibility(View.GONE);
            m_vPageShadow.setVisibility(View.GONE);
            oa.cancel();
            m_aniPageMove = null;

            m_bStop = true;
        }
    }

    /**
     * Reads the stored font size and line spacing steps before any view exists; the chapter and
     * request lists start empty.
     */
    public ActBookRead()
    {
        super(ActBookRead.class.getName());

        SettingsStore setting = SettingsStore.getInstance();

        m_nLineSpaceSettingIndex = setting.getInt("UI.LineSpaceSettingIndex", 4);
        m_nFontSizeSettingIndex = setting.getInt("UI.FontSizeSettingIndex", 3);

        m_listChapterInfo = new ArrayList<>();
        m_listGetChapterReqContext = new ArrayList<>();
    }

    /**
     * Builds the reading screen: resolves the book, creates the three text panels and the caption,
     * toolbar, display and loading panels with their handlers, stacks them in the root layout,
     * starts the clock thread and asks for the chapter list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get current setting
        SettingsStore setting = SettingsStore.getInstance();
        m_bHideSystemBar = setting.getBoolean("UI.HideSystemBar", true);
        if(m_bHideSystemBar)
        {
            HideSystemUI(getWindow().getDecorView());
        }

        // Checked before the layout is set; it decides whether the bottom panels keep a blank
        // strip as tall as the navigation bar.
        boolean bShowNavigationBar = CheckDeviceHasNavigationBar(this);
        setContentView(R.layout.act_book_read);

        m_lReadTime = System.currentTimeMillis();

        Intent itt = getIntent();
        m_strBookName           = itt.getStringExtra("BookName");
        m_strBookAuthor         = itt.getStringExtra("BookAuthor");

        // Without a book name in the intent the book saved by the last open is used; with one, the
        // name and author are saved for that purpose.
        if(m_strBookName==null || m_strBookName.isEmpty())
        {
            m_strBookName = setting.getString("UI.ReadBookName", "");
            m_strBookAuthor = setting.getString("UI.ReadBookAuthor", "");
        }
        else
        {
            setting.setString("UI.ReadBookName", m_strBookName);
            setting.setString("UI.ReadBookAuthor", m_strBookAuthor);
        }

        // The book must be on the shelf; otherwise a toast names it and the activity closes before
        // any view is built.
        AppCommon.CacheItem bookCurrent = AppMain.getInstance().getBookInfo(m_strBookName, m_strBookAuthor, true);
        if(bookCurrent==null)
        {
            AppCommon.showToast(String.format(Locale.ENGLISH, "Name:%s Auth:%s not exist in bookshelf", m_strBookName, m_strBookAuthor));
            finish();
            return ;
        }
        AppCommon.BookInfo bri  = AppMain.getInstance().getReadInfo(m_strBookName, m_strBookAuthor);
        // Source key from the read info, or "OSS" when there is none; the chapter list reply
        // replaces it later. The saved chapter index is clamped to at least 0.
        m_strSource             = bri!=null && !TextUtils.isEmpty(bri.uuidKey) ? bri.uuidKey : "OSS";
        m_nChapterIndex         = bri==null ? 0 : Math.max(0, bri.chapterIndex);
        // Chapter count from the cache item's width field until the chapter list supplies the real
        // count.
        m_nChapterCount         = bookCurrent.width;
        // Engine type from the intent, else from the cache item's sizeCode; 1 routes the chapter
        // list and chapter text through the Java engine.
        m_nEngineType           = itt.getIntExtra("EngineType", bookCurrent.sizeCode);

        DisplayMetrics dm       = getResources().getDisplayMetrics();
        m_bActCreate            = true;
        m_nPageLines            = -1;
        m_nScreenWidth          = dm.widthPixels;
        m_fDensity              = dm.density;
        m_GestureDetector       = new GestureDetector(this, new InternalGestureListener());
        m_GestureDetector.setIsLongpressEnabled(false);
        m_GestureDetector.setOnDoubleTapListener(null);
        // Screen-bright wake lock; the lifecycle methods acquire and release it.
        m_wakeLock              = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Read");


        // Configure page layer and shadow layer
        m_vPageShadow = new View(this);
        m_vPageShadow.setBackgroundResource(R.drawable.shape_shadow_page);

        // View Main Read Info
        m_vMainReadInfo = LayoutInflater.from(this).inflate(R.layout.panel_read_info, null);
        m_tvMainChapterContent = (TextView) m_vMainReadInfo.findViewById(R.id.tvChapterPart);
        // Each touch on the page resets the idle timer and feeds the gesture detector; on finger
        // up, a drag that left a turn prepared but started no slide is either completed or rolled
        // back here.
        m_tvMainChapterContent.setOnTouchListener(
            new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    Operate();

                    boolean bResult = m_GestureDetector.onTouchEvent(motionEvent);

                    if(m_aniPageMove == null && m_eShadowState != SHADOW_VIEW_STATE.INVALID)
                    {
                        if(motionEvent.getAction() == MotionEvent.ACTION_UP ||
                           motionEvent.getAction() == MotionEvent.ACTION_POINTER_UP)
                        {
                            // false lets the constructor decide completion from the drag position;
                            // only a completed turn is logged and timed.
                            m_aniPageMove = new PageMoveAsyncTask(false, m_eShadowState);
                            if(!m_aniPageMove.bCancelAction)
                            {
                                if(m_eShadowState == SHADOW_VIEW_STATE.FADE_OUT)
                                {
                                    Analytics.getInstance().record("UI.Click.ActBookRead.DragSwitchToNextPage");
                                }
                                else
                                {
                                    Analytics.getInstance().record("UI.Click.ActBookRead.DragSwitchToPrevPage");
                                }
                                TurnPage();
                            }
                            m_aniPageMove.execute(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }

                    return bResult;
                }
            }
        );

        // With the system bars shown, the panel's own battery icon and clock are hidden, as on the
        // two other panel copies below.
        if(!m_bHideSystemBar)
        {
            m_vMainReadInfo.findViewById(R.id.imgBattery).setVisibility(View.GONE);
            m_vMainReadInfo.findViewById(R.id.tvTime).setVisibility(View.GONE);
        }

        // View Shadow Read Info
        m_vShadowReadInfo = LayoutInflater.from(this).inflate(R.layout.panel_read_info, null);
        // A second copy of the same panel, stacked above the main one and slid during turns.
        m_tvShadowChapterContent = (TextView) m_vShadowReadInfo.findViewById(R.id.tvChapterPart);

        if(!m_bHideSystemBar)
        {
            m_vShadowReadInfo.findViewById(R.id.imgBattery).setVisibility(View.GONE);
            m_vShadowReadInfo.findViewById(R.id.tvTime).setVisibility(View.GONE);
        }

        // View Formatter Read Info
        View vFormatterReadInfo = LayoutInflater.from(this).inflate(R.layout.panel_read_info, null);
        // A third copy that lies under the main panel; its TextView only measures lines per page
        // and page breaks, using the same text settings as the two visible ones.
        m_tvFormatterChapterContent = (TextView) vFormatterReadInfo.findViewById(R.id.tvChapterPart);

        if(!m_bHideSystemBar)
        {
            vFormatterReadInfo.findViewById(R.id.imgBattery).setVisibility(View.GONE);
            vFormatterReadInfo.findViewById(R.id.tvTime).setVisibility(View.GONE);
        }

        // Caption Read
        m_vCaption = LayoutInflater.from(this).inflate(R.layout.caption_read, null);
        // The caption's back button closes the activity; share opens the share dialog and toggles
        // the toolbar.
        m_vCaption.findViewById(R.id.btnBack).setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Operate();

                    Analytics.getInstance().record("UI.Click.ActBookRead.Back");
                    finish();
                }
            }
        );
        m_vCaption.findViewById(R.id.btnShare).setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Operate();

                    Analytics.getInstance().record("UI.Click.ActBookRead.CaptionShareBook");
                    ShareDriver.showShareDialog(ActBookRead.this, R.string.menu_book_share, m_strBookName, null);
                    SwitchToolBar();
                }
            }
        );
        m_vCaption.findViewById(R.id.vSrcInfo).setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Analytics.getInstance().record("UI.Click.ActBookRead.OpenSrcPage.Show");

                    // Before the chapter list arrives there is no src info. The src info of the
                    // current chapter gives the page URL.
                    if(m_nChapterIndex >= m_listChapterNameInfo.size() || TextUtils.isEmpty(m_listChapterNameInfo.get(m_nChapterIndex).second))
                    {
                        AppCommon.showToast(R.string.label_get_src_page_fail, DpToPx(TOAST_Y_OFFSET));
                    }
                    else
                    {
                        SwitchToolBar();

                        final Dialog dlgNotify = new Dialog(ActBookRead.this, R.style.DialogThemeDefault);

                        View vDlgNotice = LayoutInflater.from(ActBookRead.this).inflate(R.layout.dialog_notice, null);
                        TextView tvNoticeText = (TextView) vDlgNotice.findViewById(R.id.tvNoticeText);
                        tvNoticeText.setText(
                                String.format(getString(R.string.label_open_src_page),
                                              ((TextView)m_vCaption.findViewById(R.id.tvURL)).getText().toString())
                        );
                        Button btnOK = (Button) vDlgNotice.findViewById(R.id.btnOK);
                        btnOK.getPaint().setFakeBoldText(true);
                        btnOK.setOnClickListener(
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        Analytics.getInstance().record("UI.Click.ActBookRead.OpenSrcPage.OK");

                                        String strURL = ((TextView)m_vCaption.findViewById(R.id.tvURL)).getText().toString();
                                        // The label reads the source page prefix followed by the
                                        // URL, so the prefix's length is cut off to leave the URL
                                        // alone.
                                        strURL = strURL.substring(getString(R.string.label_src_page).length());
                                        // Any failure to start a browser is swallowed; debug
                                        // builds show a toast with the URL.
                                        try
                                        {
                                            Intent intent = new Intent();
                                            intent.setAction("android.intent.action.VIEW");
                                            intent.addCategory("android.intent.category.BROWSABLE");
                                            intent.setData(Uri.parse(strURL));
                                            startActivity(intent);
                                        }
                                        catch (Exception e)
                                        {
                                            if (AppCommon.debugBuild)
                                            {
                                                AppCommon.showToast("Unexpect exception when open "+strURL);
                                            }
                                        }

                                        dlgNotify.dismiss();
                                    }
                                }
                        );
                        Button btnCancel = (Button) vDlgNotice.findViewById(R.id.btnCancel);
                        btnCancel.setOnClickListener(
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        Analytics.getInstance().record("UI.Click.ActBookRead.OpenSrcPage.Cancel");
                                        dlgNotify.dismiss();
                                    }
                                }
                        );

                        dlgNotify.setContentView(vDlgNotice);
                        dlgNotify.show();
                    }
                }
            }
        );

        TypedArray arr = obtainStyledAttributes(R.styleable.palette);
        // Palette color 10 with its alpha replaced by 0x66, about 40 percent opacity, for the URL
        // labels.
        int nCrTextNormal = (arr.getColor(10, 0xFFFF8080) & 0x00FFFFFF) | 0x66000000;
        arr.recycle();

        ((TextView)m_vCaption.findViewById(R.id.tvURL)).setTextColor(nCrTextNormal);
        ((TextView)m_vCaption.findViewById(R.id.tvShowOriPage)).setTextColor(nCrTextNormal);

        View vBlankCaption = m_vCaption.findViewById(R.id.v_black_panel);
        // With hidden bars the caption gets a blank top strip as tall as the status bar, so its
        // buttons are not placed under the bar when it reappears.
        if(m_bHideSystemBar)
        {
            ViewGroup.LayoutParams lp = vBlankCaption.getLayoutParams();
            lp.height = GetStatusBarHeight();
            ((LinearLayout) m_vCaption).updateViewLayout(vBlankCaption, lp);
        }
        else
        {
            vBlankCaption.setVisibility(View.GONE);
        }

        ((TextView)m_vCaption.findViewById(R.id.tvCurrentBookName)).setText(m_strBookName);

        // Tool Bar Read
        // panel_read_option
        m_vToolBar = LayoutInflater.from(this).inflate(R.layout.panel_read_option, null);
        // Touches on the toolbar are consumed so they do not reach the page under it, and count as
        // user activity.
        m_vToolBar.setOnTouchListener(
                new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        Operate();

                        return true;
                    }
                }
        );

        View vBlankToolBar = m_vToolBar.findViewById(R.id.v_black_panel);
        // The bottom strip for the navigation bar is kept only when the device has one and the
        // bars are hidden.
        if(bShowNavigationBar && m_bHideSystemBar)
        {
            ViewGroup.LayoutParams lpBottom = vBlankToolBar.getLayoutParams();
            lpBottom.height = GetNavigationBarHeight();
            ((LinearLayout) m_vToolBar).updateViewLayout(vBlankToolBar, lpBottom);
        }
        else
        {
            vBlankToolBar.setVisibility(View.GONE);
        }

        // Theme 1 is the night theme; the button offers the opposite mode of the current one.
        int nCurrentTheme = SettingsStore.getInstance().getInt("UI.CurrentTheme", 0);
        if (nCurrentTheme != 1)
        {
            m_vToolBar.findViewById(R.id.imgNightMode).setBackgroundResource(R.drawable.vec_icon_nightmode);
            ((TextView)m_vToolBar.findViewById(R.id.tvNightMode)).setText(R.string.btn_nightmode);
        }
        else
        {
            m_vToolBar.findViewById(R.id.imgNightMode).setBackgroundResource(R.drawable.vec_icon_daymode);
            ((TextView)m_vToolBar.findViewById(R.id.tvNightMode)).setText(R.string.btn_daymode);
        }

        Button btnPrev      = (Button)m_vToolBar.findViewById(R.id.btnPrev);
        btnPrev.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Operate();

                    Analytics.getInstance().record("UI.Click.ActBookRead.PrevChapter");
                    // SeekChapter(true, 0) opens the previous chapter at its first page; the next
                    // button opens the following chapter the same way.
                    SeekChapter(true, 0);
                }
            }
        );
        Button btnNext      = (Button)m_vToolBar.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Operate();

                    Analytics.getInstance().record("UI.Click.ActBookRead.NextChapter");
                    SeekChapter(false, 0);
                }
            }
        );
        // Set up now with the shelf's chapter count and again when the chapter list arrives.
        InitChapterSeekBar  ();
        LinearLayout layoutChapters = (LinearLayout)m_vToolBar.findViewById(R.id.layoutChapters);
        layoutChapters.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Operate();

                    Analytics.getInstance().record("UI.Click.ActBookRead.ShowChapterList");

                    Intent itt = new Intent(ActBookRead.this, ActBookChapterList.class);
                    itt.putExtra("BookName", m_strBookName);
                    itt.putExtra("BookAuthor", m_strBookAuthor);
                    itt.putExtra("ChapterIndex", m_nChapterIndex);
                    itt.putExtra("EngineType", getIntent().getIntExtra("EngineType", 0));
                    itt.putExtra("dataKey", getIntent().getStringExtra("dataKey"));
                    itt.putExtra("ChapterName", ((TextView)m_vMainReadInfo.findViewById(R.id.tvChapterName)).getText().toString());

                    // Request code 1; onActivityResult acts only on result 101 and the chosen
                    // index.
                    startActivityForResult(itt, 1);
                }
            }
        );
        LinearLayout layoutFeedback = (LinearLayout)m_vToolBar.findViewById(R.id.layoutFeedback);
        layoutFeedback.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Operate();

                        Analytics.getInstance().record("UI.Click.ActBookRead.ShowErrorReport");

                        if(!AppCommon.isNetworkConnected())
                        {
                            AppCommon.showToast(R.string.toast_network_bad, DpToPx(TOAST_Y_OFFSET));
                            return ;
                        }

                        TypedArray arr = obtainStyledAttributes(R.styleable.palette);
                        int nColor = arr.getColor(2, 0xFFFF8080);
                        arr.recycle();

                        // Menu background is palette color 2; each choice closes the menu and
                        // sends a preset feedback text, except More, which opens the feedback
                        // screen.
                        Dialog dialog = new ErrorReportMenu(
                            new MenuClick()
                            {
                                @Override
                                public void onClick(Dialog d, View v)
                                {
                                    Operate();

                                    d.dismiss();
                                    switch (v.getId())
                                    {
                                        case R.id.layoutErrorChapterContentMapping:
                                        {
                                            Analytics.getInstance().record("UI.Click.ActBookRead.ErrorChapterContentMapping");
                                            feedback(R.string.feedback_error_chapter_content_mapping);
                                        }
                                        break;
                                        case R.id.layoutErrorChapterIndexChaos:
                                        {
                                            Analytics.getInstance().record("UI.Click.ActBookRead.ErrorChapterIndexChaos");
                                            feedback(R.string.feedback_error_chapter_index_chaos);
                                        }
                                        break;
                                        case R.id.layoutErrorContentStrangeSymbol:
                                        {
                                            Analytics.getInstance().record("UI.Click.ActBookRead.ErrorContentStrangeSymbol");
                                            feedback(R.string.feedback_error_content_strange_symbol);
                                        }
                                        break;
                                        case R.id.layoutErrorContentMiss:
                                        {
                                            Analytics.getInstance().record("UI.Click.ActBookRead.ErrorContentMiss");
                                            feedback(R.string.feedback_error_content_miss);
                                        }
                                        break;
                                        case R.id.layoutErrorMore:
                                        {
                                            Analytics.getInstance().record("UI.Click.ActBookRead.ErrorMore");
                                            Intent itt = new Intent(ActBookRead.this, ActFeedback.class);
                                            itt.putExtra("from", ActBookRead.class.getName());
                                            startActivity(itt);
                                        }
                                        break;
                                    }
                                }
                            },
                            nColor
                        );
                        dialog.show();
                        // The toolbar is toggled when the menu opens and again when it is
                        // dismissed.
                        dialog.setOnDismissListener(
                            new DialogInterface.OnDismissListener()
                            {
                                @Override
                                public void onDismiss(DialogInterface dialog)
                                {
                                    SwitchToolBar();
                                }
                            }
                        );
                        SwitchToolBar();
                    }
                }
        );
        LinearLayout layoutNightMode = (LinearLayout)m_vToolBar.findViewById(R.id.layoutNightMode);
        layoutNightMode.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Operate();

                    Analytics.getInstance().record("UI.Click.ActBookRead.NightMode");

                    SettingsStore setting = SettingsStore.getInstance();

                    int nCurrentTheme = setting.getInt("UI.CurrentTheme", 0);
                    int nLastNotNightTheme = setting.getInt("UI.LastNotNightTheme", 0);
                    // Night mode switches to theme 1 and back to the last day theme; recreate
                    // rebuilds the activity, and the stored time lets onCreate show the toolbar
                    // again.
                    if (nCurrentTheme == 1)
                    {
                        setting.setInt("UI.CurrentTheme", nLastNotNightTheme);
                    }
                    else
                    {
                        setting.setInt("UI.CurrentTheme", 1);
                    }
                    ActBookRead.this.recreate();

                    setting.setLong("UI.DayNightTheme", System.currentTimeMillis());
                }
            }
        );
        LinearLayout layoutCache = (LinearLayout)m_vToolBar.findViewById(R.id.layoutCache);
        layoutCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Operate();

                Analytics.getInstance().record("UI.Click.ActBookRead.CacheBook");

                if(!AppCommon.isNetworkConnected())
                {
                    AppCommon.showToast(R.string.toast_network_bad, DpToPx(TOAST_Y_OFFSET));
                    return ;
                }

                AppMain am = AppMain.getInstance();
                // Only one cache run per book; a second request while one runs is refused with a
                // toast.
                if(am.isBookCaching(m_strBookName, m_strBookAuthor))
                {
                    AppCommon.showToast(R.string.toast_book_is_caching, DpToPx(TOAST_Y_OFFSET));
                    return ;
                }

                TypedArray arr = obtainStyledAttributes(R.styleable.palette);
                int nColor = arr.getColor(2, 0xFFFF8080);
                arr.recycle();

                Dialog dialog = new CacheMenu(
                    new MenuClick()
                    {
                        @Override
                        public void onClick(Dialog d, View v)
                        {
                            Operate();

                            int nStartIndex             = 0;
                            int nEndIndex               = 0;
                            boolean bStartCache         = false;

                            switch (v.getId())
                            {
                            case R.id.layoutNext50:
                            {
                                bStartCache = true;
                                nStartIndex = m_nChapterIndex;
                                // Next 50 chapters from the current one, capped at the chapter
                                // count: at chapter 980 of 1000 the end is 1000.
                                nEndIndex = Math.min(m_nChapterCount, m_nChapterIndex+50);

                                Analytics.getInstance().record("UI.Click.ActBookRead.CacheBookMenu.CacheNext50");
                            }break;
                            case R.id.layoutNextAll:
                            {
                                bStartCache = true;
                                nStartIndex = m_nChapterIndex;
                                nEndIndex = m_nChapterCount;
                                Analytics.getInstance().record("UI.Click.ActBookRead.CacheBookMenu.CacheNextAll");

                            }break;
                            case R.id.layoutAll:
                            {
                                bStartCache = true;
                                // -1 for both bounds asks for the whole book.
                                nStartIndex = -1;
                                nEndIndex = -1;

                                Analytics.getInstance().record("UI.Click.ActBookRead.CacheBookMenu.CacheAll");
                            }break;
                            case R.id.layoutCancel:
                            default:
                                Analytics.getInstance().record("UI.Click.ActBookRead.CacheBookMenu.Cancel");
                                break;
                            }

                            d.dismiss();

                            final int nFinalStartIndex = nStartIndex;
                            final int nFinalEndIndex = nEndIndex;
                            if(bStartCache)
                            {
                                AppCommon.showToast(R.string.toast_book_begin_cache, DpToPx(TOAST_Y_OFFSET));

                                // cacheBook runs on its own thread; a false result is reported as
                                // the book already caching.
                                new PriorityThread("CacheBookRequestThread")
                                {
                                    @Override
                                    public void run()
                                    {
                                        if(!AppMain.getInstance().cacheBook(m_strBookName, m_strBookAuthor, nFinalStartIndex, nFinalEndIndex))
                                        {
                                            AppCommon.showToast(R.string.toast_book_is_caching);
                                        }
                                    }
                                }.start();

                                // Any earlier progress thread is interrupted before a new one
                                // takes over the label.
                                if(m_thdUpdateCacheProgress!=null)
                                {
                                    m_thdUpdateCacheProgress.interrupt();
                                }
                                m_thdUpdateCacheProgress = new ThreadUpdateCacheProgress();
                                m_thdUpdateCacheProgress.start();
                            }
                        }
                    },
                    nColor
                );
                dialog.show();
                dialog.setOnDismissListener(
                    new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            SwitchToolBar();
                        }
                    }
                );
                SwitchToolBar();
            }

        });
        LinearLayout layoutDisplay = (LinearLayout)m_vToolBar.findViewById(R.id.layoutDisplay);
        layoutDisplay.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Operate();

                    Analytics.getInstance().record("UI.Click.ActBookRead.SettingDisplay");
                    m_vToolBar.setVisibility(View.GONE);
                    m_vToolBarDisplay.setVisibility(View.VISIBLE);
                }
            }
        );
        // Reopening while this book is still caching resumes the progress display.
        if(AppMain.getInstance().isBookCaching(m_strBookName, m_strBookAuthor))
        {
            if(m_thdUpdateCacheProgress!=null)
            {
                m_thdUpdateCacheProgress.interrupt();
            }
            m_thdUpdateCacheProgress = new ThreadUpdateCacheProgress();
            m_thdUpdateCacheProgress.start();
        }

        // panel_read_option_display
        m_vToolBarDisplay = LayoutInflater.from(this).inflate(R.layout.panel_read_option_display, null);
        m_vToolBarDisplay.setOnTouchListener(
                new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        Operate();

                        return true;
                    }
                }
        );

        View vBlankDisplay = m_vToolBarDisplay.findViewById(R.id.v_black_panel);
        // The display panel keeps the navigation strip whenever the device has a navigation bar,
        // independent of the bar setting.
        if(bShowNavigationBar)
        {
            ViewGroup.LayoutParams lpBottom = vBlankDisplay.getLayoutParams();
            lpBottom.height = GetNavigationBarHeight();
            ((LinearLayout) m_vToolBarDisplay).updateViewLayout(vBlankDisplay, lpBottom);
        }
        else
        {
            vBlankDisplay.setVisibility(View.GONE);
        }

        m_bAutoBrightness = false;
        try
        {
            // A missing setting leaves automatic mode off.
            m_bAutoBrightness = Settings.System.getInt(ActBookRead.this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE)==Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        }
        catch (Settings.SettingNotFoundException e)
        {
            e.printStackTrace();
        }

        boolean bFitSysBright = setting.getBoolean("UI.FitSystemBright", true);
        ((CheckBox)m_vToolBarDisplay.findViewById(R.id.cbtnState)).setChecked(bFitSysBright);

        m_vToolBarDisplay.findViewById(R.id.vFixSysBright).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Operate();

                        Analytics.getInstance().record("UI.Click.ActBookRead.FixSysBright");
                        CheckBox cb = (CheckBox)m_vToolBarDisplay.findViewById(R.id.cbtnState);
                        cb.setChecked(!cb.isChecked());

                        SettingsStore.getInstance().setBoolean("UI.FitSystemBright", cb.isChecked());

                        InitUIByFixSystemBright(cb.isChecked());
                    }
                }
        );

        SeekBar sbBright = (SeekBar)m_vToolBarDisplay.findViewById(R.id.sbBright);
        // Progress 0 to 996 maps to window brightness (p+4)/1000, so 0.004 to 1.0; the level is
        // stored only when the finger lifts.
        sbBright.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                    private Window  wnd;
                    private int     nBright;

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        nBright = progress;
                        if(wnd==null)
                        {
                            wnd = getWindow();
                        }

                        WindowManager.LayoutParams lp = wnd.getAttributes();
                        lp.screenBrightness = (progress+4)/1000.f;
                        wnd.setAttributes(lp);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // Starts from the stored level, so lifting without a change stores the
                        // same value again.
                        nBright = SettingsStore.getInstance().getInt("UI.Bright", 500);
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        SettingsStore.getInstance().setInt("UI.Bright", nBright);
                    }
                }
        );

        // Applies the saved choice, which also sets the bar's range, its position and the window
        // brightness.
        InitUIByFixSystemBright(bFitSysBright);

        Button btnFontSizeDecrease = (Button) m_vToolBarDisplay.findViewById(R.id.btnFontSizeDecrease);
        btnFontSizeDecrease.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Operate();

                    Analytics.getInstance().record("UI.Click.ActBookRead.FontSizeDecrease");
                    // Steps stop at the array ends; the position is kept as the share of lines
                    // already passed: page 4 at 9 lines per page in a 90-line chapter gives
                    // 36/90=0.4.
                    if (m_nFontSizeSettingIndex - 1 >= 0)
                    {
                        --m_nFontSizeSettingIndex;

                        ChapterInfo ci = GetChapterInfo(m_nChapterIndex);
                        if (ci != null)
                        {
                            // true stores the new steps; false re-splits the cached chapters
                            // instead of reopening the chapter.
                            ApplyContentSetting(true, false, (float) (m_nPageLines * m_nCurPage) / ci.nTotalLinesCount);
                        }
                    }
                }
            }
        );
        Button btnFontSizeIncrease = (Button) m_vToolBarDisplay.findViewById(R.id.btnFontSizeIncrease);
        btnFontSizeIncrease.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Operate();

                    Analytics.getInstance().record("UI.Click.ActBookRead.FontSizeIncrease");
                    if (m_nFontSizeSettingIndex + 1 < FONT_SIZE.length)
                    {
                        ++m_nFontSizeSettingIndex;

                        ChapterInfo ci = GetChapterInfo(m_nChapterIndex);
                        if (ci != null)
                        {
                            ApplyContentSetting(true, false, (float) (m_nPageLines * m_nCurPage) / ci.nTotalLinesCount);
                        }
                    }
                }
            }
        );

        View btnLineSpaceDecrease = m_vToolBarDisplay.findViewById(R.id.btnLineSpaceDecrease);
        btnLineSpaceDecrease.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Operate();

                    Analytics.getInstance().record("UI.Click.ActBookRead.LineSpaceDecrease");
                    if (m_nLineSpaceSettingIndex - 1 >= 0)
                    {
                        --m_nLineSpaceSettingIndex;

                        ChapterInfo ci = GetChapterInfo(m_nChapterIndex);
                        if (ci != null)
                        {
                            ApplyContentSetting(true, false, (float) (m_nPageLines * m_nCurPage) / ci.nTotalLinesCount);
                        }
                    }
                }
            }
        );
        View btnLineSpaceIncrease = m_vToolBarDisplay.findViewById(R.id.btnLineSpaceIncrease);
        btnLineSpaceIncrease.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Operate();

                    Analytics.getInstance().record("UI.Click.ActBookRead.LineSpaceIncrease");
                    if (m_nLineSpaceSettingIndex + 1 < LINE_SPACE.length)
                    {
                        ++m_nLineSpaceSettingIndex;

                        ChapterInfo ci = GetChapterInfo(m_nChapterIndex);
                        if (ci != null)
                        {
                            ApplyContentSetting(true, false, (float) (m_nPageLines * m_nCurPage) / ci.nTotalLinesCount);
                        }
                        else
                        {
                            Log.e("#DEV#", "GetChapterIndex return null, chapter index is "+m_nChapterIndex);
                        }
                    }
                }
            }
        );

        // Each theme button stores its theme number as both the current and the last day theme,
        // stamps the choice time and recreates the activity; onCreate then shows the display panel
        // again.
        View btnThemeDefault    = m_vToolBarDisplay.findViewById(R.id.btnThemeDefault);
        btnThemeDefault.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Operate();

                        Analytics.getInstance().record("UI.Click.ActBookRead.ThemeDefault");
                        SettingsStore setting = SettingsStore.getInstance();
                        setting.setInt("UI.CurrentTheme", 0);
                        setting.setInt("UI.LastNotNightTheme", 0);
                        setting.setLong("UI.SelectTheme", System.currentTimeMillis());
                        ActBookRead.this.recreate();
                    }
                }
        );

        View btnTheme1 = m_vToolBarDisplay.findViewById(R.id.btnTheme1);
        btnTheme1.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Operate();

                    Analytics.getInstance().record("UI.Click.ActBookRead.Theme1");
                    SettingsStore setting = SettingsStore.getInstance();
                    setting.setInt("UI.CurrentTheme", 2);
                    setting.setInt("UI.LastNotNightTheme", 2);
                    setting.setLong("UI.SelectTheme", System.currentTimeMillis());
                    ActBookRead.this.recreate();
                }
            }
        );
        View btnTheme2 = m_vToolBarDisplay.findViewById(R.id.btnTheme2);
        btnTheme2.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Operate();

                    Analytics.getInstance().record("UI.Click.ActBookRead.Theme2");
                    SettingsStore setting = SettingsStore.getInstance();
                    setting.setInt("UI.CurrentTheme", 3);
                    setting.setInt("UI.LastNotNightTheme", 3);
                    setting.setLong("UI.SelectTheme", System.currentTimeMillis());
                    ActBookRead.this.recreate();
                }
            }
        );
        View btnTheme3 = m_vToolBarDisplay.findViewById(R.id.btnTheme3);
        btnTheme3.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Operate();

                    Analytics.getInstance().record("UI.Click.ActBookRead.Theme3");
                    SettingsStore setting = SettingsStore.getInstance();
                    setting.setInt("UI.CurrentTheme", 4);
                    setting.setInt("UI.LastNotNightTheme", 4);
                    setting.setLong("UI.SelectTheme", System.currentTimeMillis());
                    ActBookRead.this.recreate();
                }
            }
        );
        View btnTheme4 = m_vToolBarDisplay.findViewById(R.id.btnTheme4);
        btnTheme4.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Operate();

                    Analytics.getInstance().record("UI.Click.ActBookRead.Theme4");
                    SettingsStore setting = SettingsStore.getInstance();
                    setting.setInt("UI.CurrentTheme", 5);
                    setting.setInt("UI.LastNotNightTheme", 5);
                    setting.setLong("UI.SelectTheme", System.currentTimeMillis());
                    ActBookRead.this.recreate();
                }
            }
        );
        View btnTheme5 = m_vToolBarDisplay.findViewById(R.id.btnTheme5);
        btnTheme5.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Operate();

                    Analytics.getInstance().record("UI.Click.ActBookRead.Theme5");
                    SettingsStore setting = SettingsStore.getInstance();
                    setting.setInt("UI.CurrentTheme", 6);
                    setting.setInt("UI.LastNotNightTheme", 6);
                    setting.setLong("UI.SelectTheme", System.currentTimeMillis());
                    ActBookRead.this.recreate();
                }
            }
        );

        // Marks the current theme's button: numbers 0 and 2 to 6 map to the six buttons, and the
        // night theme 1 marks none.
        int nCurTheme = SettingsStore.getInstance().getInt("UI.CurrentTheme", 0);
        m_vToolBarDisplay.findViewById(R.id.vThemeDefault).setVisibility(nCurTheme==0 ? View.VISIBLE: View.GONE);
        m_vToolBarDisplay.findViewById(R.id.vTheme1).setVisibility(nCurTheme==2 ? View.VISIBLE: View.GONE);
        m_vToolBarDisplay.findViewById(R.id.vTheme2).setVisibility(nCurTheme==3 ? View.VISIBLE: View.GONE);
        m_vToolBarDisplay.findViewById(R.id.vTheme3).setVisibility(nCurTheme==4 ? View.VISIBLE: View.GONE);
        m_vToolBarDisplay.findViewById(R.id.vTheme4).setVisibility(nCurTheme==5 ? View.VISIBLE: View.GONE);
        m_vToolBarDisplay.findViewById(R.id.vTheme5).setVisibility(nCurTheme==6 ? View.VISIBLE: View.GONE);

        // Loading View
        m_vLoading = LayoutInflater.from(this).inflate(R.layout.panel_loading, null);
        // Taps on the loading panel reach clickAction, which, with this panel visible, only
        // toggles the toolbar; touches also count as activity.
        m_vLoading.setOnTouchListener(
            new View.OnTouchListener()
            {
                private final GestureDetector gd = new GestureDetector(
                        ActBookRead.this,
                        new GestureDetector.SimpleOnGestureListener()
                        {
                            @Override
                            public boolean onDown(MotionEvent e)
                            {
                                return true;
                            }

                            @Override
                            public boolean onSingleTapUp(MotionEvent e)
                            {
                                clickAction(e);

                                return true;
                            }
                        }
                    );

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    Operate();

                    return gd.onTouchEvent(motionEvent);
                }
            }
        );

        btnThemeDefault = (PaletteRadioButton)btnThemeDefault;
        // Each theme button shows palette color 0 of its own theme.
        SetPaletteColor((PaletteRadioButton)btnThemeDefault, R.style.AppThemeDefault);
        btnTheme1 = (PaletteRadioButton)btnTheme1;
        SetPaletteColor((PaletteRadioButton)btnTheme1, R.style.AppTheme1);
        btnTheme2 = (PaletteRadioButton)btnTheme2;
        SetPaletteColor((PaletteRadioButton)btnTheme2, R.style.AppTheme2);
        btnTheme3 = (PaletteRadioButton)btnTheme3;
        SetPaletteColor((PaletteRadioButton)btnTheme3, R.style.AppTheme3);
        btnTheme4 = (PaletteRadioButton)btnTheme4;
        SetPaletteColor((PaletteRadioButton)btnTheme4, R.style.AppTheme4);
        btnTheme5 = (PaletteRadioButton)btnTheme5;
        SetPaletteColor((PaletteRadioButton)btnTheme5, R.style.AppTheme5);

        // Adding order is stacking order: formatter at the bottom, then the main panel, the shadow
        // that slides over it, and the narrow page shadow on top.
        AbsoluteLayout layoutRoot = (AbsoluteLayout)findViewById(R.id.layoutRoot);
        layoutRoot.addView(vFormatterReadInfo);
        layoutRoot.addView(m_vMainReadInfo);
        layoutRoot.addView(m_vShadowReadInfo);
        layoutRoot.addView(m_vPageShadow);
        m_vShadowReadInfo.setVisibility(View.GONE);
        m_vPageShadow.setVisibility(View.GONE);
        // The page shadow is 10 dp wide and as tall as the screen plus the navigation bar height.
        AbsoluteLayout.LayoutParams lpShadow = new AbsoluteLayout.LayoutParams(DpToPx(10), dm.heightPixels+GetNavigationBarHeight(), 0, 0);
        m_vPageShadow.setLayoutParams(lpShadow);

        // Caption, toolbars and loading panel are children of the main panel, so they stay above
        // the page text and are not part of the sliding shadow.
        RelativeLayout layoutMainContent = (RelativeLayout) m_vMainReadInfo.findViewById(R.id.layout_read_panel);
        layoutMainContent.addView(m_vCaption);
        layoutMainContent.addView(m_vToolBar);
        layoutMainContent.addView(m_vToolBarDisplay);
        layoutMainContent.addView(m_vLoading);
        m_vCaption.setVisibility(View.GONE);
        m_vToolBar.setVisibility(View.GONE);
        m_vToolBarDisplay.setVisibility(View.GONE);
        m_vLoading.setVisibility(View.GONE);

        RelativeLayout.LayoutParams lpCaption = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lpCaption.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpCaption.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        m_vCaption.setLayoutParams(lpCaption);

        RelativeLayout.LayoutParams lpToolBar = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lpToolBar.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpToolBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        m_vToolBar.setLayoutParams(lpToolBar);

        RelativeLayout.LayoutParams lpToolBarDisplay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lpToolBarDisplay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpToolBarDisplay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        m_vToolBarDisplay.setLayoutParams(lpToolBarDisplay);

        RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lpLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
        m_vLoading.setLayoutParams(lpLoading);

        // Start time update thread
        m_thdUpdateTime = new ThreadUpdateTime();
        // wkAct must be set before start, since the first posted task reads it.
        m_thdUpdateTime.wkAct = new WeakReference<>(this);
        m_thdUpdateTime.start();

        long lDayNightThemeTime     = setting.getLong("UI.DayNightTheme", 0);
        long lSelectThemeTime       = setting.getLong("UI.SelectTheme", 0);
        long lCurTime               = System.currentTimeMillis();
        // After a recreate less than a second after a theme change, the panel that made it is
        // shown again: the toolbar for the day and night switch, the display panel for a theme
        // pick.
        if(lDayNightThemeTime>lSelectThemeTime)
        {
            if((lCurTime-lDayNightThemeTime)<1000)
            {
                m_vCaption.setVisibility(View.VISIBLE);
                m_vToolBar.setVisibility(View.VISIBLE);
                ShowSystemUI(getWindow().getDecorView());
            }
        }
        else
        {
            if((lCurTime-lSelectThemeTime)<1000)
            {
                m_vCaption.setVisibility(View.VISIBLE);
                m_vToolBarDisplay.setVisibility(View.VISIBLE);
                ShowSystemUI(getWindow().getDecorView());
            }
        }

        // Loads the chapter list; the saved chapter opens when it arrives.
        RequestChapterList();
    }

    /**
     * Brightness follows the system when bFix is true and the app's stored level otherwise; the
     * seek bar is disabled while following the system.
     */
    private void InitUIByFixSystemBright(boolean bFix)
    {
        SeekBar sbBright = (SeekBar)m_vToolBarDisplay.findViewById(R.id.sbBright);
        sbBright.setEnabled(!bFix);

        Window wnd = getWindow();
        if(bFix)
        {
            int nNowBrightnessValue = 0;
            ContentResolver contentResolver = ActBookRead.this.getContentResolver();
            try
            {
                nNowBrightnessValue = Settings.System.getInt(contentResolver,Settings.System.SCREEN_BRIGHTNESS);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Following the system shows its level on a 0..255 bar and sets the window value to
            // -1, meaning no window override.
            sbBright.setMax(255);
            sbBright.setProgress(nNowBrightnessValue);

            // Automatic mode is restored only if it was automatic when the activity was created,
            // and only with the grant to write system settings.
            if(m_bAutoBrightness && Settings.System.canWrite(this))
            {
                Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            }

            WindowManager.LayoutParams lp = wnd.getAttributes();
            lp.screenBrightness = -1;
            wnd.setAttributes(lp);
        }
        else
        {
            int nNowBrightnessValue = SettingsStore.getInstance().getInt("UI.Bright", 500);

            // App mode uses the 0..996 bar; the default of 500 gives a window brightness of
            // 504/1000.
            sbBright.setMax(996);
            sbBright.setProgress(nNowBrightnessValue);

            // Without the grant to write system settings the window level below still applies.
            if(Settings.System.canWrite(this))
                Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

            WindowManager.LayoutParams lp = wnd.getAttributes();
            lp.screenBrightness = (nNowBrightnessValue+4)/1000.f;
            wnd.setAttributes(lp);
        }
    }


    @Override
    protected void onDestroy()
    {
        // Stops both helper threads and clears the saved book name; the data under dataKey is
        // dropped only when finishing, not on a recreate for a theme change.
        super.onDestroy();

        SettingsStore setting = SettingsStore.getInstance();
        setting.setString("UI.ReadBookName", "");
        setting.setString("UI.ReadBookAuthor", "");

        if(m_thdUpdateCacheProgress!=null)
        {
            m_thdUpdateCacheProgress.interrupt();
        }
        if(m_thdUpdateTime!=null)
        {
            m_thdUpdateTime.interrupt();
        }

        ShareDriver.pauseReadRecording();

        if(isFinishing())
        {
            BitIntentDataManager.getInstance().removeData(getIntent().getStringExtra("dataKey"));
        }
    }

    @Override
    public void onResume()
    {
        // Landscape is forced only when the setting is on, as in the chapter list.
        if ( SettingsStore.getInstance().getBoolean("UI.HorizontalScreenRead", false) ) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        super.onResume();

        // Guarded by isHeld, so repeated start and resume calls do not stack counts on the
        // reference-counted lock.
        if(m_wakeLock!=null && !m_wakeLock.isHeld())
        {
            m_wakeLock.acquire();
        }

        // Every resume after the first toggles the toolbar.
        if(m_bActCreate)
        {
            m_bActCreate = false;
        }
        else
        {
            SwitchToolBar();
        }

        // Called on each resume; it does nothing once the list has arrived or while a request
        // runs.
        RequestChapterList();

        ShareDriver.startReadRecording();
    }

    @Override
    public void finish()
    {
        // Released here as well, since finish can come before onPause.
        if(m_wakeLock!=null && m_wakeLock.isHeld())
        {
            m_wakeLock.release();
        }

        super.finish();

        ShareDriver.pauseReadRecording();
    }

    @Override
    protected void onStart()
    {
        if(m_wakeLock!=null && !m_wakeLock.isHeld())
        {
            m_wakeLock.acquire();
        }

        super.onStart();

        ShareDriver.startReadRecording();
    }

    @Override
    protected void onPause()
    {
        if(m_wakeLock!=null && m_wakeLock.isHeld())
        {
            m_wakeLock.release();
        }

        super.onPause();

        ShareDriver.pauseReadRecording();
    }

    @Override
    protected void onStop()
    {
        if(m_wakeLock!=null && m_wakeLock.isHeld())
        {
            m_wakeLock.release();
        }

        super.onStop();

        ShareDriver.pauseReadRecording();
    }

    /**
     * Adds the time since the previous call or the last Operate to the idle total; at ten minutes
     * the wake lock is released, reading time recording pauses and the total restarts. Example: 9
     * idle minutes plus 2 more by the next call gives 11, which triggers it.
     */
    public void onExecute()
    {
        long lCurrentTime = System.currentTimeMillis();
        long lValue = m_alNoOperateAmountTime.get() + Math.max(0, (lCurrentTime-m_lLastOperateTime));

        m_lLastOperateTime = lCurrentTime;

        if(lValue>=NO_OPERATE_MAX_TIME)
        {
            if(AppCommon.debugBuild)
            {
                AppCommon.showToast("Long time no operate, cancel screen wake lock.");
            }

            if(m_wakeLock!=null && m_wakeLock.isHeld())
            {
                m_wakeLock.release();
            }
            lValue = 0;

            ShareDriver.pauseReadRecording();
        }

       m_alNoOperateAmountTime.set(lValue);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        Operate();

        // Back steps out one level at a time: display panel to toolbar, toolbar to nothing shown,
        // and only then closes the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(m_vToolBarDisplay.getVisibility() == View.VISIBLE)
            {
                m_vToolBarDisplay.setVisibility(View.GONE);
                m_vToolBar.setVisibility(View.VISIBLE);
            }
            else if(m_vToolBar.getVisibility() == View.VISIBLE)
            {
                m_vToolBarDisplay.setVisibility(View.GONE);
                m_vToolBar.setVisibility(View.GONE);
                m_vCaption.setVisibility(View.GONE);

                HideSystemUI(getWindow().getDecorView());
            }
            else
            {
                finish();
            }
        }
        else if(keyCode == KeyEvent.KEYCODE_MENU)
        {
            SwitchToolBar();
        }
        else if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN || keyCode==KeyEvent.KEYCODE_VOLUME_UP)
        {
            // With volume page turning on, the key up is consumed too, so the volume does not
            // change; otherwise the key keeps its normal effect.
            SettingsStore setting = SettingsStore.getInstance();
            int nVolumeTurnPage = setting.getInt("UI.VolumeTurnPage", 0);
            if(nVolumeTurnPage==1)
            {
                return true;
            }
            else
            {
                return super.onKeyUp(keyCode, event);
            }
        }
        else
        {
            return super.onKeyUp(keyCode, event);
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Operate();

        // UI.VolumeTurnPage: 0 not yet asked, 1 on, 2 off, as stored by the prompt's buttons.
        // While it is 0 a volume key only opens the prompt.
        if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN || keyCode==KeyEvent.KEYCODE_VOLUME_UP)
        {
            SettingsStore setting = SettingsStore.getInstance();
            int nVolumeTurnPage = setting.getInt("UI.VolumeTurnPage", 0);
            if(nVolumeTurnPage==0)
            {
                if(m_dlgVolumeTurnPage == null)
                {
                    m_dlgVolumeTurnPage = new Dialog(this, R.style.DialogThemeDefault);

                    View vDlgNotice = LayoutInflater.from(ActBookRead.this).inflate(R.layout.dialog_notice, null);
                    TextView tvNoticeText = (TextView) vDlgNotice.findViewById(R.id.tvNoticeText);
                    tvNoticeText.setText(R.string.dlg_notice_text_volumeturnpage);
                    Button btnOK = (Button) vDlgNotice.findViewById(R.id.btnOK);
                    btnOK.setOnClickListener(
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    Operate();

                                    Analytics.getInstance().record("UI.Click.ActBookRead.VolumeTurnPageOn");
                                    SettingsStore.getInstance().setInt("UI.VolumeTurnPage", 1);
                                    m_dlgVolumeTurnPage.dismiss();
                                    m_dlgVolumeTurnPage = null;
                                }
                            }
                    );
                    Button btnCancel = (Button) vDlgNotice.findViewById(R.id.btnCancel);
                    btnCancel.setOnClickListener(
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    Operate();

                                    Analytics.getInstance().record("UI.Click.ActBookRead.VolumeTurnPageOff");
                                    SettingsStore.getInstance().setInt("UI.VolumeTurnPage", 2);
                                    m_dlgVolumeTurnPage.dismiss();
                                    m_dlgVolumeTurnPage = null;
                                }
                            }
                    );

                    m_dlgVolumeTurnPage.setContentView(vDlgNotice);
                }

                if(m_dlgVolumeTurnPage!=null && !m_dlgVolumeTurnPage.isShowing())
                {
                    m_dlgVolumeTurnPage.show();
                }

                return true;
            }
            else if(nVolumeTurnPage==1)
            {
                // Open panels are closed before a volume page turn; volume up goes back, volume
                // down forward.
                if (m_vCaption.getVisibility() != View.GONE || m_vToolBarDisplay.getVisibility() != View.GONE)
                {
                    HideSystemUI(getWindow().getDecorView());

                    m_vCaption.setVisibility(View.GONE);
                    m_vToolBar.setVisibility(View.GONE);
                    m_vToolBarDisplay.setVisibility(View.GONE);
                }

                switch (keyCode)
                {
                case KeyEvent.KEYCODE_VOLUME_UP:
                {
                    Analytics.getInstance().record("UI.Click.ActBookRead.VolumeSwitchToPrevPage");
                    TurnPrePage();
                    return true;
                }
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                {
                    Analytics.getInstance().record("UI.Click.ActBookRead.VolumeSwitchToNextPage");
                    TurnNextPage();
                    return true;
                }
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Result code 101 from the chapter list opens the selected chapter at its first page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode==1 && resultCode==101)
        {
            // Opens at page 0, since a negative percent without bPrevPage picks the first page.
            SetCurrentChapterIndex(false, -1, -1, data.getIntExtra("SelectedChapterIndex", 0));
        }
    }

    /**
     * Sends one report line naming book, author, chapter, position and the chosen error text; the
     * position is (page+0.5)/(pages-1) clamped to 0..1, so page index 2 of 11 gives 0.25.
     */
    private void feedback(int nStrResID)
    {
        ChapterInfo ci = GetChapterInfo(m_nChapterIndex);

        float fChapterProgress = -1;
        if(ci!=null)
        {
            fChapterProgress = (float)(m_nCurPage + 0.5)/(ci.listPageContent.size()-1);
            fChapterProgress = Math.min(1.f, Math.max(0.f, fChapterProgress));
        }
        final String strContent = String.format(Locale.ENGLISH,
                                                "Book=%s;Auth=%s;ChpIdx=%d;ChpName=%s;ChpPgr=%f;ErrTyp=%s;",
                                                m_strBookName, m_strBookAuthor==null? "#null":m_strBookAuthor, m_nChapterIndex, ci==null? "#null":ci.strChapterNameInfo==null? "#null":ci.strChapterNameInfo.first, fChapterProgress, getString(nStrResID));

        ActFeedback.sendFeedback(
            strContent,
            new ActFeedback.FeedbackCallback()
            {
                @Override
                public void onSuccess()
                {
                    AppCommon.showToast(R.string.toast_feedback_commit);
                }

                @Override
                public void onFailure()
                {
                    AppCommon.showToast(getString(R.string.feedback_internet_exception));
                }
            }
        );
    }

    /**
     * The left 30 percent of the screen goes back and the right 30 percent forward, swapped for
     * the left-hand habit; the middle, or any tap while loading, toggles the toolbar. Example: on
     * 1080 px a tap at x=200 gives 0.19, the left zone.
     */
    private void clickAction(MotionEvent e)
    {
        boolean bPrevPage    = false;
        boolean bNextPage    = false;
        if(m_vLoading.getVisibility() == View.GONE)
        {
            float fXRange       = e.getRawX()/m_nScreenWidth;

            boolean bLeftHandClick = AppCommon.TouchZone.fromString(SettingsStore.getInstance().getString("UI.ClickAreaHabit", "")) == AppCommon.TouchZone.LEFT_HAND;
            if(fXRange<0.3)
            {
                if(bLeftHandClick)
                {
                    bNextPage = true;
                }
                else
                {
                    bPrevPage = true;
                }
            }
            else if(fXRange > 0.7)
            {
                if(bLeftHandClick)
                {
                    bPrevPage = true;
                }
                else
                {
                    bNextPage = true;
                }
            }

            if((bPrevPage || bNextPage) && m_vCaption.getVisibility()!=View.GONE || m_vToolBarDisplay.getVisibility()!=View.GONE)
            {
                HideSystemUI(getWindow().getDecorView());

                m_vCaption.setVisibility(View.GONE);
                m_vToolBar.setVisibility(View.GONE);
                m_vToolBarDisplay.setVisibility(View.GONE);
            }
        }

        if(bPrevPage)
        {
            Analytics.getInstance().record("UI.Click.ActBookRead.HitSwitchToPrevPage");
            TurnPrePage();
        }
        else if(bNextPage)
        {
            Analytics.getInstance().record("UI.Click.ActBookRead.HitSwitchToNextPage");
            TurnNextPage();
        }
        else
        {
            SwitchToolBar();
        }
    }

    /**
     * Fills both panels for a turn to the next page and sets FADE_OUT: the shadow gets the current
     * page and the main panel the next page, or the first page of the next chapter when it is
     * cached. Returns false when no turn was prepared.
     */
    private boolean NextPagePrepareAction()
    {
        boolean bPrepare = false;

        ChapterInfo ciCurrent = GetChapterInfo(m_nChapterIndex);
        if(ciCurrent==null)
        {
            return false;
        }

        // A running slide is settled first, since its Stop may change the current page or chapter.
        if(m_nCurPage<ciCurrent.listPageContent.size()-1 || GetChapterInfo(m_nChapterIndex+1)!=null)
        {
            if(m_aniPageMove!=null)
            {
                m_aniPageMove.Stop();
                ciCurrent = GetChapterInfo(m_nChapterIndex); // need re-get the ChapterInfo, because the function 'PageMoveAsyncTask::Stop' may invoke 'SetCurrentChapterIndex' to change chapter
                if(ciCurrent==null)
                {
                    return false;
                }
            }
        }

        if(m_nCurPage<ciCurrent.listPageContent.size()-1)
        {
            m_eShadowState = SHADOW_VIEW_STATE.FADE_OUT;

            // The shadow's content is set only when it does not already show this page, which
            // saves a redraw when a drag changes direction and comes back.
            if (m_ctxShadowReadInfo==null || m_ctxShadowReadInfo.nCurPageIndex !=m_nCurPage || m_ctxShadowReadInfo.nCurChapterIndex !=m_nChapterIndex)
            {
                m_ctxShadowReadInfo = new ScrollPageContext();
                m_ctxShadowReadInfo.nCurPageIndex = m_nCurPage;
                m_ctxShadowReadInfo.nCurChapterIndex = m_nChapterIndex;
                SetPageContent(m_vShadowReadInfo, ciCurrent, m_ctxShadowReadInfo.nCurPageIndex, false);
            }

            m_ctxMainReadInfo = new ScrollPageContext();
            m_ctxMainReadInfo.nCurPageIndex = m_nCurPage + 1;
            m_ctxMainReadInfo.nCurChapterIndex = m_nChapterIndex;
            SetPageContent(m_vMainReadInfo, ciCurrent, m_ctxMainReadInfo.nCurPageIndex, false);
            bPrepare = true;
        }
        else
        {
            ChapterInfo ciNext = GetChapterInfo(m_nChapterIndex+1);
            if(ciNext!=null)
            {
                m_eShadowState = SHADOW_VIEW_STATE.FADE_OUT;

                if (m_ctxShadowReadInfo==null || m_ctxShadowReadInfo.nCurPageIndex !=m_nCurPage || m_ctxShadowReadInfo.nCurChapterIndex !=m_nChapterIndex)
                {
                    m_ctxShadowReadInfo = new ScrollPageContext();
                    m_ctxShadowReadInfo.nCurPageIndex = m_nCurPage;
                    m_ctxShadowReadInfo.nCurChapterIndex = m_nChapterIndex;
                    SetPageContent(m_vShadowReadInfo, ciCurrent, m_ctxShadowReadInfo.nCurPageIndex, false);
                }

                m_ctxMainReadInfo = new ScrollPageContext();
                m_ctxMainReadInfo.nCurPageIndex = 0;
                m_ctxMainReadInfo.nCurChapterIndex = m_nChapterIndex+1;
                SetPageContent(m_vMainReadInfo, ciNext, m_ctxMainReadInfo.nCurPageIndex, false);
                bPrepare = true;
            }
            else
            {
                // Next chapter not cached: SeekChapter opens it at its first page and no turn is
                // prepared; past the last chapter a toast says so.
                if(m_nChapterIndex + 1 < m_nChapterCount)
                {
                    SeekChapter(false, 0);
                }
                else if(m_nChapterIndex+1 >= m_nChapterCount)
                {
                    AppCommon.showToast(R.string.toast_last_page);
                }
            }
        }

        return bPrepare;
    }

    /**
     * Mirror of NextPagePrepareAction with FADE_IN: the shadow gets the previous page, or the last
     * page of the cached previous chapter, and the main panel keeps the current page.
     */
    private boolean PrevPagePrepareAction()
    {
        boolean bPrepare = false;

        ChapterInfo ciCurrent = GetChapterInfo(m_nChapterIndex);
        if(ciCurrent==null)
        {
            return false;
        }

        if(m_nCurPage>0 || GetChapterInfo(m_nChapterIndex-1)!=null)
        {
            if(m_aniPageMove!=null)
            {
                m_aniPageMove.Stop();
                ciCurrent = GetChapterInfo(m_nChapterIndex); // need re-get the ChapterInfo, because the function 'PageMoveAsyncTask::Stop' may invoke 'SetCurrentChapterIndex' to change chapter
                if(ciCurrent==null)
                {
                    return false;
                }
            }
        }

        if(m_nCurPage>0)
        {
            m_eShadowState = SHADOW_VIEW_STATE.FADE_IN;

            if (m_ctxShadowReadInfo==null || m_ctxShadowReadInfo.nCurPageIndex !=m_nCurPage-1 || m_ctxShadowReadInfo.nCurChapterIndex !=m_nChapterIndex)
            {
                m_ctxShadowReadInfo = new ScrollPageContext();
                m_ctxShadowReadInfo.nCurPageIndex = m_nCurPage - 1;
                m_ctxShadowReadInfo.nCurChapterIndex = m_nChapterIndex;
                SetPageContent(m_vShadowReadInfo, ciCurrent, m_ctxShadowReadInfo.nCurPageIndex, false);
            }

            m_ctxMainReadInfo = new ScrollPageContext();
            m_ctxMainReadInfo.nCurPageIndex = m_nCurPage;
            m_ctxMainReadInfo.nCurChapterIndex = m_nChapterIndex;
            SetPageContent(m_vMainReadInfo, ciCurrent, m_ctxMainReadInfo.nCurPageIndex, false);
            bPrepare = true;
        }
        else
        {
            ChapterInfo ciPrev = GetChapterInfo(m_nChapterIndex-1);
            if(ciPrev!=null)
            {
                m_eShadowState = SHADOW_VIEW_STATE.FADE_IN;

                if (m_ctxShadowReadInfo==null || m_ctxShadowReadInfo.nCurPageIndex !=ciPrev.listPageContent.size()-1 || m_ctxShadowReadInfo.nCurChapterIndex !=m_nChapterIndex-1)
                {
                    m_ctxShadowReadInfo = new ScrollPageContext();
                    m_ctxShadowReadInfo.nCurPageIndex = ciPrev.listPageContent.size() - 1;
                    m_ctxShadowReadInfo.nCurChapterIndex = m_nChapterIndex - 1;
                    SetPageContent(m_vShadowReadInfo, ciPrev, m_ctxShadowReadInfo.nCurPageIndex, false);
                }

                m_ctxMainReadInfo = new ScrollPageContext();
                m_ctxMainReadInfo.nCurPageIndex = m_nCurPage;
                m_ctxMainReadInfo.nCurChapterIndex = m_nChapterIndex;
                SetPageContent(m_vMainReadInfo, ciCurrent, m_ctxMainReadInfo.nCurPageIndex, false);
                bPrepare = true;
            }
            else
            {
                // Previous chapter not cached: it opens near its end. With 10 pages the last index
                // is 9, and 9*0.99 floors to 8, the ninth page.
                if(m_nChapterIndex - 1 >= 0)
                {
                    SeekChapter(true, 0.99f);
                }
                else if(m_nChapterIndex-1 <= m_nChapterCount)
                {
                    AppCommon.showToast(R.string.toast_first_page);
                }
            }
        }

        return bPrepare;
    }

    /**
     * Records the time spent on the page just left and restarts the clock.
     */
    private void TurnPage()
    {
        long lCurrent = System.currentTimeMillis();
        Analytics.getInstance().record("UI.UsageTime.Page", lCurrent-m_lReadTime);
        m_lReadTime = lCurrent;
    }

    private void TurnNextPage()
    {
        TurnPage();

        // The no-animation style changes the main page in place; at a chapter end
        // SeekChapter(false, -1) opens the next chapter at page 0.
        if(AppCommon.ScrollMode.fromString(SettingsStore.getInstance().getString("UI.TurnPageStyle", "")) == AppCommon.ScrollMode.HORIZONTAL_NO_ANI)
        {
            ChapterInfo ci = GetChapterInfo(m_nChapterIndex);
            if(ci!=null)
            {
                if (m_nCurPage < ci.listPageContent.size() - 1)
                {
                    ++m_nCurPage;
                    SetPageContent(m_vMainReadInfo, ci, m_nCurPage, true);
                }
                else
                {
                    SeekChapter(false, -1);
                }
            }
        }
        else
        {
            // Animated style: the shadow starts at x=0 covering the main panel and slides off,
            // with its edge shadow at the right screen edge.
            if(NextPagePrepareAction())
            {
                if(m_eShadowState == SHADOW_VIEW_STATE.FADE_OUT)
                {
                    AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) m_vShadowReadInfo.getLayoutParams();
                    lp.x = 0;
                    lp.y = 0;
                    m_vShadowReadInfo.setLayoutParams(lp);

                    int nContentX = lp.x;
                    AbsoluteLayout.LayoutParams lpPageShadow = (AbsoluteLayout.LayoutParams) m_vPageShadow.getLayoutParams();
                    lpPageShadow.x = m_nScreenWidth + nContentX;
                    lpPageShadow.y = 0;
                    m_vPageShadow.setLayoutParams(lpPageShadow);
                    m_vPageShadow.setAlpha((1.f-Math.min(1.f, Math.max(0.f, (float)lpPageShadow.x/m_nScreenWidth))*0.85f+0.15f));
                }

                m_vShadowReadInfo.setVisibility(View.VISIBLE);
                m_vPageShadow.setVisibility(View.VISIBLE);

                m_aniPageMove = new PageMoveAsyncTask(true, m_eShadowState);
                m_aniPageMove.execute(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private void TurnPrePage()
    {
        TurnPage();

        // At page 0, SeekChapter(true, -1) opens the previous chapter at its last page, since a
        // negative percent with bPrevPage picks the last one.
        if(AppCommon.ScrollMode.fromString(SettingsStore.getInstance().getString("UI.TurnPageStyle", "")) == AppCommon.ScrollMode.HORIZONTAL_NO_ANI)
        {
            if(m_nCurPage > 0)
            {
                ChapterInfo ci = GetChapterInfo(m_nChapterIndex);
                if(ci!=null)
                {
                    --m_nCurPage;
                    SetPageContent(m_vMainReadInfo, ci, m_nCurPage, true);
                }
            }
            else
            {
                SeekChapter(true, -1);
            }
        }
        else {
            // The previous page starts one screen width to the left, so its edge shadow starts at
            // x=0.
            if(PrevPagePrepareAction())
            {
                if(m_eShadowState ==SHADOW_VIEW_STATE.FADE_IN)
                {
                    AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) m_vShadowReadInfo.getLayoutParams();
                    lp.x = -m_nScreenWidth;
                    lp.y = 0;
                    m_vShadowReadInfo.setLayoutParams(lp);

                    int nContentX = lp.x;
                    AbsoluteLayout.LayoutParams lpPageShadow = (AbsoluteLayout.LayoutParams) m_vPageShadow.getLayoutParams();
                    lpPageShadow.x = m_nScreenWidth + nContentX;
                    lpPageShadow.y = 0;
                    m_vPageShadow.setLayoutParams(lpPageShadow);
                    m_vPageShadow.setAlpha((1.f-Math.min(1.f, Math.max(0.f, (float)lpPageShadow.x/m_nScreenWidth))*0.85f+0.15f));
                }

                m_vShadowReadInfo.setVisibility(View.VISIBLE);
                m_vPageShadow.setVisibility(View.VISIBLE);

                m_aniPageMove = new PageMoveAsyncTask(true, m_eShadowState);
                m_aniPageMove.execute(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Immersive sticky full screen; nothing happens when the user keeps the bars.
     */
    private void HideSystemUI(View view)
    {
        if(m_bHideSystemBar)
        {
            int nOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |           // 0x00000100
                          View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |  // 0x00000200
                          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |       // 0x00000400
                          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |         // 0x00000002
                          View.SYSTEM_UI_FLAG_FULLSCREEN |              // 0x00000004
                          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;         // 0x00001000
            view.setSystemUiVisibility(nOption);
        }
    }

    /**
     * Lays content out as if full screen while letting the bars show, so the page does not shift
     * when they appear.
     */
    private void ShowSystemUI(View view)
    {
        if(m_bHideSystemBar)
        {
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |             // 0x00000100
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |    // 0x00000200
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;          // 0x00000400
            view.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Toggles caption and toolbar. They are hidden only when the caption is visible and the decor
     * flags differ from the full hidden set, that is while the bars show; otherwise both appear
     * with the bars. When the bars are kept by setting, the flags do not match.
     */
    private void SwitchToolBar()
    {
        int status = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |          // 0x00000100
                     View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | // 0x00000200
                     View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |      // 0x00000400
                     View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |        // 0x00000002
                     View.SYSTEM_UI_FLAG_FULLSCREEN |             // 0x00000004
                     View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;        // 0x00001000

        View view = getWindow().getDecorView();
        if (view.getSystemUiVisibility() != status && m_vCaption.getVisibility() == View.VISIBLE)
        {
            m_vCaption.setVisibility(View.GONE);
            m_vToolBar.setVisibility(View.GONE);
            m_vToolBarDisplay.setVisibility(View.GONE);

            HideSystemUI(view);
        }
        else
        {
            m_vCaption.setVisibility(View.VISIBLE);
            m_vToolBar.setVisibility(View.VISIBLE);

            ShowSystemUI(view);
        }
    }

    /**
     * Reads the platform's internal status bar height resource by reflection, and returns a fixed
     * pixel value when that fails.
     */
    private int GetStatusBarHeight()
    {
        int dimensionPixelSize = 75;

        try
        {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int nResId = Integer.parseInt(field.get(obj).toString());
            dimensionPixelSize = getResources().getDimensionPixelSize(nResId);
        }
        catch (Exception e)
        {
            Log.d("EX", "get status bar height fail");
            e.printStackTrace();
        }

        return dimensionPixelSize;
    }

    /**
     * Starts from the framework's config_showNavigationBar and lets the qemu.hw.mainkeys system
     * property override it: "1" means no bar, "0" means a bar. Reflection failures keep the
     * resource's answer.
     */
    private boolean CheckDeviceHasNavigationBar(Context context)
    {
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0)
        {
            hasNavigationBar = rs.getBoolean(id);
        }
        try
        {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride))
            {
                hasNavigationBar = false;
            }
            else if ("0".equals(navBarOverride))
            {
                hasNavigationBar = true;
            }
        }
        catch (Exception e)
        {
        }
        return hasNavigationBar;

    }

    /**
     * Same reflection lookup as GetStatusBarHeight, for the navigation bar height.
     */
    private int GetNavigationBarHeight()
    {
        int dimensionPixelSize = 143;
        try
        {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("navigation_bar_height");
            int nResId = Integer.parseInt(field.get(obj).toString());
            dimensionPixelSize = getResources().getDimensionPixelSize(nResId);
        }
        catch (Exception e)
        {
            Log.d("EX", "get navigation bar height fail");
            e.printStackTrace();
        }
        return dimensionPixelSize;
    }

    /**
     * Binary search over line indexes of the formatter view for the last line whose bottom fits
     * within nLimit; a line past the text counts as not fitting. With 50 px lines and a 480 px
     * limit, 0..100 narrows through 50, 25, 12, 6, 9, 7 and 8 to 8..9.
     */
    private int GetShowMaxLineCount(int nLineMin, int nLineMax, Rect rc, int nLimit)
    {
        if(Math.abs(nLineMax-nLineMin)<=1)
        {
            boolean bException = false;
            int nBottomMax, nBottomMin;

            try
            {
                m_tvFormatterChapterContent.getLineBounds(nLineMax, rc);
            }
            catch(IndexOutOfBoundsException e)
            {
                bException = true;
            }
            nBottomMax = bException==false && rc.bottom <= nLimit ? rc.bottom: 0;

            bException = false;
            try
            {
                m_tvFormatterChapterContent.getLineBounds(nLineMin, rc);
            }
            catch(IndexOutOfBoundsException e)
            {
                bException = true;
            }
            nBottomMin = bException==false && rc.bottom >= nLimit ? rc.bottom: 0;

            return nBottomMax>nBottomMin ? nLineMax: nLineMin;
        }
        else
        {
            int nLineIndex = (nLineMax-nLineMin)/2+nLineMin;
            boolean bException = false;

            try
            {
                m_tvFormatterChapterContent.getLineBounds(nLineIndex, rc);
            }
            catch(IndexOutOfBoundsException e)
            {
                bException = true;
            }

            if(!bException && rc.bottom <= nLimit)
            {
                return GetShowMaxLineCount(nLineIndex, nLineMax, rc, nLimit);
            }
            else
            {
                return GetShowMaxLineCount(nLineMin, nLineIndex, rc, nLimit);
            }
        }
    }

    /**
     * Applies the font, spacing and letter steps to all three text views, then, after the next
     * layout pass, measures lines per page and either opens the current chapter at fProgress or
     * re-splits every cached chapter and restores the position.
     */
    private void ApplyContentSetting(boolean bApplySetting, final boolean bSetChapterIndex, final float fProgress)
    {
        if(bApplySetting)
        {
            SettingsStore setting = SettingsStore.getInstance();
            setting.setInt("UI.LineSpaceSettingIndex", m_nLineSpaceSettingIndex);
            setting.setInt("UI.FontSizeSettingIndex", m_nFontSizeSettingIndex);
        }

        m_tvMainChapterContent.setLineSpacing(LINE_SPACE[m_nLineSpaceSettingIndex], m_fLineSpaceOriginalMulti);
        m_tvShadowChapterContent.setLineSpacing(LINE_SPACE[m_nLineSpaceSettingIndex], m_fLineSpaceOriginalMulti);
        m_tvFormatterChapterContent.setLineSpacing(LINE_SPACE[m_nLineSpaceSettingIndex], m_fLineSpaceOriginalMulti);

        m_tvMainChapterContent.setTextSize(FONT_SIZE[m_nFontSizeSettingIndex]);
        m_tvShadowChapterContent.setTextSize(FONT_SIZE[m_nFontSizeSettingIndex]);
        m_tvFormatterChapterContent.setTextSize(FONT_SIZE[m_nFontSizeSettingIndex]);

        if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP)
        {
            m_tvMainChapterContent.setLetterSpacing(LETTER_SPACE[m_nFontSizeSettingIndex]);
            m_tvShadowChapterContent.setLetterSpacing(LETTER_SPACE[m_nFontSizeSettingIndex]);
            m_tvFormatterChapterContent.setLetterSpacing(LETTER_SPACE[m_nFontSizeSettingIndex]);
        }

        // Blank lines, more than a page can hold, so the layout has enough lines for
        // GetShowMaxLineCount to measure with the new settings.
        m_tvFormatterChapterContent.setText(" \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n");

        ViewTreeObserver vto = m_tvFormatterChapterContent.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                @SuppressWarnings("deprecation")
                public void onGlobalLayout()
                {
                    // The listener removes itself, so each call measures once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        m_tvFormatterChapterContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else
                    {
                        m_tvFormatterChapterContent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    Rect rc = new Rect();
                    m_tvFormatterChapterContent.getLocalVisibleRect(rc);

                    // +1 turns the last fitting line index into a count: index 8 gives 9 lines per
                    // page.
                    m_nPageLines = GetShowMaxLineCount(0, 100, rc, rc.bottom)+1;

                    if(m_bBaseParamInit==false)
                    {
                        m_bBaseParamInit = false;

                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        {
                            m_fLineSpaceOriginalMulti = m_tvFormatterChapterContent.getLineSpacingMultiplier();
                        }
                        else
                        {
                            m_fLineSpaceOriginalMulti = 1.f;
                        }
                    }

                    if(bSetChapterIndex)
                    {
                        // First load after the chapter list arrives: opens the saved chapter at
                        // its saved position.
                        SetCurrentChapterIndex(false, fProgress, -1, m_nChapterIndex);
                    }
                    else
                    {
                        // Settings changed: every cached chapter is re-split with the new page
                        // size before the current page is picked from the kept share.
                        for (ChapterInfo temp : m_listChapterInfo)
                        {
                            SplitPageContent(temp);
                        }

                        ChapterInfo ci = GetChapterInfo(m_nChapterIndex);
                        if (ci != null)
                        {
                            UpdateCurPage(ci, false, fProgress, -1);
                        }
                    }
                }
            }
        );
    }

    /**
     * Makes nChapterIndex current and stores it as the last read chapter. It keeps only the
     * previous, current and next chapters cached, requests the missing ones, and warms the cache
     * for the following chapters. An index outside m_listChapterNameInfo does nothing.
     */
    private void SetCurrentChapterIndex(boolean bPrevPage, float fProgress, int nPageIndex, int nChapterIndex)
    {
        // Before the chapter list arrives (or past its end) there is no chapter to open.
        if(nChapterIndex < 0 || nChapterIndex >= m_listChapterNameInfo.size())
        {
            return;
        }
        m_nChapterIndex = nChapterIndex;

        // The seek bar follows the chapter, clamped to its range.
        if(m_nChapterCount != 0)
        {
            SeekBar sb = (SeekBar) m_vToolBar.findViewById(R.id.sbChapterProgress);
            sb.setProgress(Math.min(m_nChapterIndex, sb.getMax()));
        }

        // Saves this chapter and its name as the last read one.
        AppCommon.BookInfo bri = new AppCommon.BookInfo();
        bri.name = m_strBookName;
        bri.author = m_strBookAuthor;
        bri.readTime = System.currentTimeMillis();
        bri.chapterIndex = m_nChapterIndex;
        bri.chapterName = m_listChapterNameInfo.get(nChapterIndex).first;
        bri.percent = -1;
        AppMain.getInstance().updateReadInfo(bri);

        // -1 marks a missing neighbour; with no known count the next index has no upper bound.
        int nIndexPrev = m_nChapterIndex - 1 < 0 ? -1 : m_nChapterIndex - 1;
        int nIndexNext = m_nChapterCount == 0 ? m_nChapterIndex + 1 : m_nChapterIndex + 1 >= m_nChapterCount ? -1 : m_nChapterIndex + 1;
        boolean bExistIndexPrev = false;
        boolean bExistIndexNext = false;
        boolean bExistIndexCurr = false;
        // Walks backward so removals do not shift entries still to visit, dropping everything but
        // the three wanted chapters: at chapter 10 a cache of 9, 10, 11 and 12 keeps the first
        // three.
        for (int n = m_listChapterInfo.size() - 1; n >= 0; --n)
        {
            ChapterInfo temp = m_listChapterInfo.get(n);
            if (nIndexPrev != -1 && temp.nChapterIndex == nIndexPrev)
            {
                bExistIndexPrev = true;
            }
            else if (nIndexNext != -1 && temp.nChapterIndex == nIndexNext)
            {
                bExistIndexNext = true;
            }
            else if (temp.nChapterIndex == m_nChapterIndex)
            {
                bExistIndexCurr = true;
            }
            else
            {
                m_listChapterInfo.remove(n);
            }
        }

        // Requests of an earlier call are forgotten, so their late replies no longer settle the
        // loading panel.
        m_listGetChapterReqContext.clear();
        if (!bExistIndexPrev && nIndexPrev != -1)
        {
            m_listGetChapterReqContext.add(new GetChapterReqContext(nIndexPrev));
        }
        if (!bExistIndexNext && nIndexNext != -1)
        {
            m_listGetChapterReqContext.add(new GetChapterReqContext(nIndexNext));
        }
        if (!bExistIndexCurr)
        {
            m_listGetChapterReqContext.add(new GetChapterReqContext(m_nChapterIndex));
        }

        // Neighbours show the loading panel only when the current chapter is missing too; the
        // current chapter always does.
        if (!bExistIndexPrev && nIndexPrev != -1)
        {
            GetChapterContent(!bExistIndexCurr, bPrevPage, fProgress, nPageIndex, nIndexPrev);
        }
        if (!bExistIndexNext && nIndexNext != -1)
        {
            GetChapterContent(!bExistIndexCurr, bPrevPage, fProgress, nPageIndex, nIndexNext);
        }
        if (!bExistIndexCurr)
        {
            GetChapterContent(true, bPrevPage, fProgress, nPageIndex, m_nChapterIndex);
        }
        else
        {
            // Current chapter already cached: its page shows at once.
            m_vLoading.setVisibility(View.GONE);
            UpdateCurPage(GetChapterInfo(m_nChapterIndex), bPrevPage, fProgress, nPageIndex);
        }

        // Fetches chapters +2 to +5 through the cache only, without building pages. Example: at
        // chapter 10 it fetches 12, 13, 14 and 15, stopping at the end of the list. This runs only
        // when the name list is loaded, so the sorted list it searches exists too, and only for
        // the engine's books: a Java-engine book's chapters are fetched as they are opened.
        if (m_nEngineType != 1 && m_listChapterNameInfo != null && nChapterIndex < m_listChapterNameInfo.size())
        {
            int nMax = m_listChapterNameInfo.size();
            CachedHttpDispatcher ctd = AppMain.getInstance().getCachedHttpDispatcher();
            for (int n = PRE_LOAD_CHAPTER_COUNT - 3; n <= PRE_LOAD_CHAPTER_COUNT; ++n)
            {
                int nTempIndex = n + nChapterIndex;
                if (nTempIndex >= nMax)
                {
                    break;
                }

                final Pair<String, String> temp = m_listChapterNameInfo.get(nTempIndex);

                // Records fetch timings for the prefetch and checks a local copy's header against
                // the expected book, author and chapter.
                class HandlerImp extends CachedHttpDispatcher.Handler
                {
                    private String      strSummary      = null;

                    private long        lLocalStartTime = 0;
                    private long        lNetStartTime   = 0;

                    @Override
                    public void onLocalTaskStart(CachedHttpDispatcher.Url[] urls, int nIndex)
                    {
                        lLocalStartTime = System.currentTimeMillis();
                    }

                    @Override
                    public void onNetTaskStart(CachedHttpDispatcher.Url[] urls, int nIndex)
                    {
                        lNetStartTime = System.currentTimeMillis();
                    }

                    @Override
                    public boolean onResult(CachedHttpDispatcher.Url[] urls, int nIndex, HttpDispatcher.HTTP_RESULT_TYPE eResult, byte[] data, boolean bDataFromLocal)
                    {
                        if(eResult == HttpDispatcher.HTTP_RESULT_TYPE.SUCCESS)
                        {
                            if(bDataFromLocal)
                            {
                                if(lLocalStartTime!=0)
                                {
                                    long lDisTime = Math.max(0, System.currentTimeMillis()-lLocalStartTime);
                                    Analytics.getInstance().record("Engine.GetChapterFromLocal", lDisTime);
                                }
                            }
                            else
                            {
                                if(lNetStartTime!=0)
                                {
                                    long lDisTime = Math.max(0, System.currentTimeMillis() - lNetStartTime);
                                    Analytics.getInstance().record("Engine.GetChapterFromServer", lDisTime);
                                }
                            }
                        }
                        else
                        {
                            Analytics.getInstance().record("Engine.GetChapterFailed");
                        }

                        boolean bReturn = true;
                        // Network replies, OSS hosts and a handler without summary are accepted as
                        // they are; a local copy passes only when its first three lines equal the
                        // summary, and any decoding failure returns false.
                        if(!bDataFromLocal || strSummary==null || Helper.IsOSSHost(urls[nIndex].strUrl) )
                        {
                            // Not need verify
                        }
                        else
                        {
                            // Need verify
                            bReturn = false;
                            try
                            {
                                String strResult = Helper.decompressStringForServer(data);
                                AppCommon.LineStringReader p = new AppCommon.LineStringReader(strResult.getBytes("UTF-8"));

                                String strBookName = p.readLine();
                                String strAuhtorName = p.readLine();
                                String strChapterName = p.readLine();

                                if(strSummary.compareTo(AppCommon.concatThree(strBookName, strAuhtorName, strChapterName)) == 0)
                                {
                                    bReturn = true;
                                }
                            }
                            catch (Exception e)
                            {
                            }
                        }

                        return bReturn;
                    }
                }

                HandlerImp h = new HandlerImp();
                h.strSummary = AppCommon.concatThree(m_strBookName, m_strBookAuthor, temp.first);
                CachedHttpDispatcher.Url tempUrl = Helper.BuildGetChapterURL(m_strSource, m_strBookName, m_strBookAuthor, nTempIndex, temp.first);
                // Local data is marked correct only for chapter pairs that do not repeat in the
                // list.
                ctd.get(tempUrl, h.strSummary, !isChapterNameRepeat(m_listSortedChapterNameInfo, temp, m_cmpChapterName), h, true, -1, HttpDispatcher.HTTP_PRIORITY.HIGH);
            }
        }
    }

    /**
     * Shows the loading panel when asked and fetches through GetChapter. The reply is parsed into
     * a ChapterInfo in the callback, and NotifyImp, through sendNotify, splits it, swaps it into
     * the cache, shows it when current, and settles the loading panel once every request of this
     * round has answered.
     */
    private void GetChapterContent(boolean bShowLoading, final boolean bPrevPage, final float fPagePercent, final int nPageIndex, final int nChapterIndex)
    {
        if (bShowLoading)
        {
            m_vLoading.setVisibility(View.VISIBLE);
            m_vLoading.findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
            m_vLoading.findViewById(R.id.layout_request_fail_tips).setVisibility(View.GONE);
        }

        Pair<String, String> chapterNameInfo = m_listChapterNameInfo.get(nChapterIndex);
        String strChapterName = chapterNameInfo.first;
        String strSummary = AppCommon.concatThree(m_strBookName, m_strBookAuthor, strChapterName);
        // Local data is marked correct only when the sorted list exists and this name-and-source
        // pair is unique.
        boolean z = strSummary!=null && m_listSortedChapterNameInfo!=null && !isChapterNameRepeat(m_listSortedChapterNameInfo, chapterNameInfo, m_cmpChapterName);

        CachedHttpDispatcher.Url url = Helper.BuildGetChapterURL(m_strSource, m_strBookName, m_strBookAuthor, nChapterIndex, strChapterName);

        GetChapter(
            nChapterIndex,
            url,
            strSummary,
            z,
            new CachedHttpDispatcher.Handler()
            {
                private long        lLocalStartTime = 0;
                private long        lNetStartTime   = 0;

                @Override
                public void onLocalTaskStart(CachedHttpDispatcher.Url[] urls, int nIndex)
                {
                    lLocalStartTime = System.currentTimeMillis();
                }

                @Override
                public void onNetTaskStart(CachedHttpDispatcher.Url[] urls, int nIndex)
                {
                    lNetStartTime = System.currentTimeMillis();
                }

                @Override
                public boolean onResult(CachedHttpDispatcher.Url[] urls, int nIndex, HttpDispatcher.HTTP_RESULT_TYPE eResult, byte[] data, boolean bDataFromLocal)
                {
                    class NotifyImp extends AppCommon.Task
                    {
                        private boolean bSuccess;
                        private ChapterInfo ci;

                        @Override
                        public void execute()
                        {
                            if (ci != null)
                            {
                                // Splitting needs m_nPageLines already measured; an older copy of
                                // the same chapter is removed before the new one is added.
                                SplitPageContent(ci);

                                for (ChapterInfo temp : m_listChapterInfo)
                                {
                                    if (temp.nChapterIndex == ci.nChapterIndex)
                                    {
                                        m_listChapterInfo.remove(temp);
                                        break;
                                    }
                                }

                                if (ci.nChapterIndex == m_nChapterIndex)
                                {
                                    // An explicit page is clamped into the new page list: index 15
                                    // on a 12-page chapter becomes 11.
                                    int nRealPageIndex = nPageIndex;
                                    if (nPageIndex != -1)
                                    {
                                        nRealPageIndex = Math.min(Math.max(0, nPageIndex), ci.listPageContent.size() - 1);
                                    }

                                    UpdateCurPage(ci, bPrevPage, fPagePercent, nRealPageIndex);
                                }

                                m_listChapterInfo.add(ci);
                            }

                            // Marks this chapter's request; a reply whose request list was cleared
                            // by a newer SetCurrentChapterIndex finds no entry.
                            for (int n = 0, len = m_listGetChapterReqContext.size(); n < len; ++n)
                            {
                                GetChapterReqContext temp = m_listGetChapterReqContext.get(n);
                                if (temp.nChapterIndex == nChapterIndex)
                                {
                                    temp.eResult = bSuccess ? GET_CHAPTER_REQ_RESULT.SUCCESS : GET_CHAPTER_REQ_RESULT.FAIL;
                                    break;
                                }
                            }

                            boolean bGetResult = true;
                            for (int n = 0, len = m_listGetChapterReqContext.size(); n < len; ++n)
                            {
                                GetChapterReqContext temp = m_listGetChapterReqContext.get(n);
                                if (temp.eResult == GET_CHAPTER_REQ_RESULT.INVALID)
                                {
                                    bGetResult = false;
                                    break;
                                }
                            }

                            // Runs once all requests have answered: failure tips show only for a
                            // failed current chapter, bringing up caption and toolbar, and retry
                            // reopens that chapter.
                            if (bGetResult)
                            {
                                try
                                {
                                    if (bShowLoading)
                                    {
                                        if (nChapterIndex == m_nChapterIndex && !bSuccess)
                                        {
                                            m_vLoading.setVisibility(View.VISIBLE);
                                            m_vLoading.findViewById(R.id.layout_loading).setVisibility(View.GONE);
                                            m_vLoading.findViewById(R.id.layout_request_fail_tips).setVisibility(View.VISIBLE);
                                            m_vLoading.findViewById(R.id.layout_request_fail_tips).setOnClickListener(
                                                new View.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(View view)
                                                    {
                                                        Operate();

                                                        Analytics.getInstance().record("UI.Click.ActBookRead.RetryGetContent");
                                                        SetCurrentChapterIndex(false, -1, -1, m_nChapterIndex);
                                                    }
                                                }
                                            );
                                            if (m_vCaption.getVisibility() != View.VISIBLE)
                                            {
                                                ShowSystemUI(getWindow().getDecorView());
                                                m_vCaption.setVisibility(View.VISIBLE);
                                                m_vToolBar.setVisibility(View.VISIBLE);
                                            }
                                        }
                                        else
                                        {
                                            m_vLoading.setVisibility(View.GONE);
                                        }
                                    }
                                }
                                finally
                                {
                                    // Cleared in any case, so each round settles once.
                                    m_listGetChapterReqContext.clear();
                                }
                            }
                        }
                    };

                    NotifyImp ntf = new NotifyImp();
                    boolean bReturn = true;
                    if(eResult == HttpDispatcher.HTTP_RESULT_TYPE.SUCCESS)
                    {
                        if(bDataFromLocal)
                        {
                            if(lLocalStartTime!=0)
                            {
                                long lDisTime = Math.max(0, System.currentTimeMillis()-lLocalStartTime);
                                Analytics.getInstance().record("Engine.GetChapterFromLocal", lDisTime);
                            }
                        }
                        else
                        {
                            if(lNetStartTime!=0)
                            {
                                long lDisTime = Math.max(0, System.currentTimeMillis() - lNetStartTime);
                                Analytics.getInstance().record("Engine.GetChapterFromServer", lDisTime);
                            }
                        }

                        try
                        {
                            AppCommon.LineStringReader p;
                            // OSS replies are decoded with their URL; other replies carry three
                            // header lines, book, author and chapter, which are skipped.
                            if (Helper.IsOSSHost(urls[nIndex].strUrl))
                            {
                                p = new AppCommon.LineStringReader(Helper.decompressStringForOSS(urls[nIndex].strUrl, data).getBytes("UTF-8"));
                            }
                            else
                            {
                                p = new AppCommon.LineStringReader(Helper.decompressStringForServer(data).getBytes("UTF-8"));

                                // Skip book name, author and chapter name
                                p.readLine();
                                p.readLine();
                                p.readLine();
                            }

                            ntf.ci = new ChapterInfo();
                            ntf.ci.nChapterIndex        = nChapterIndex;
                            ntf.ci.strChapterNameInfo   = m_listChapterNameInfo.get(nChapterIndex);
                            // A marker goes at the start and after each line break, and every
                            // break is doubled: "a\nb" becomes the marker, "a", a blank line, the
                            // marker and "b".
                            ntf.ci.strChapterContent    = PARAGRAPH_HEAD_TAG + p.readRest();
                            ntf.ci.strChapterContent    = ntf.ci.strChapterContent.replaceAll("\n", "\n\n"+PARAGRAPH_HEAD_TAG);
                        }
                        catch (Exception e)
                        {
                            // A reply that cannot be decoded counts as failed and returns false to
                            // the dispatcher.
                            ntf.ci      = null;
                            eResult     = HttpDispatcher.HTTP_RESULT_TYPE.FAIL_EXCEPTION;
                            bReturn     = false;
                        }
                    }
                    else
                    {
                        Analytics.getInstance().record("Engine.GetChapterFailed");
                    }

                    // Success needs both a successful transfer and a clean parse.
                    ntf.bSuccess = eResult == HttpDispatcher.HTTP_RESULT_TYPE.SUCCESS && bReturn;

                    sendNotify(ntf);

                    return bReturn;
                }
            },
            true,
            -1,
            HttpDispatcher.HTTP_PRIORITY.HIGH
        );
    }

    /**
     * Picks the page: an explicit index wins; else a negative percent gives the last page when
     * bPrevPage is set, or page 0; else the percent scales the last page index, so 0.25 on 11
     * pages gives floor(10*0.25)=2.
     */
    private void UpdateCurPage(ChapterInfo ciCurrent, boolean bPrevPage, float fPagePercent, int nPageIndex)
    {
        if(nPageIndex!=-1)
        {
            m_nCurPage = nPageIndex;
        }
        else if(fPagePercent<0)
        {
            if(bPrevPage)
            {
                m_nCurPage = Math.max(0, ciCurrent.listPageContent.size()-1);
            }
            else
            {
                m_nCurPage = 0;
            }
        }
        else
        {
            int nEndPageIndex = ciCurrent.listPageContent.size()-1;
            // A chapter with no pages keeps the old page and shows nothing new.
            if(nEndPageIndex <0)
            {
                Log.e("", "ActBookRead::UpdateCurPage(): nEndPageIndex < 0");
                return ;
            }

            m_nCurPage = Math.min(
                                  Math.max(0, (int)Math.floor(nEndPageIndex*fPagePercent)),
                                  nEndPageIndex
                                 );
        }

        SetPageContent(m_vMainReadInfo, ciCurrent, m_nCurPage, false);
    }

    /**
     * Shows page nCurPage of ci on the given panel with chapter name, page counter and the
     * caption's source URL; with bRecordChapterProgress it also saves the position as a share of
     * the chapter.
     */
    private void SetPageContent(View tvReadInfo, ChapterInfo ci, int nCurPage, boolean bRecordChapterProgress)
    {
        // Reading statistics are logged only for the main panel, at most once per second and only
        // when its text changes.
        if(tvReadInfo.hashCode()==m_vMainReadInfo.hashCode())
        {
            long lCurTime = System.currentTimeMillis();
            if(lCurTime-m_lTurnPageTime>1000)
            {
                String strContent = ((TextView)tvReadInfo.findViewById(R.id.tvChapterPart)).getText().toString();
                if(strContent.compareTo(ci.listPageContent.get(nCurPage))!=0)
                {
                    m_lTurnPageTime = lCurTime;

                    Analytics stat = Analytics.getInstance();

                    if(!strContent.isEmpty())
                    {
                        stat.record("Read.ReadCharacters", strContent.length());
                    }

                    SettingsStore setting = SettingsStore.getInstance();
                    stat.record("Read.ReadWithFontSize."+(int)(FONT_SIZE[m_nFontSizeSettingIndex]*100));
                    stat.record("Read.ReadWithLineSpace."+(int)(LINE_SPACE[m_nLineSpaceSettingIndex]*100));
                    stat.record("Read.ReadWithWordSpace."+(int)(LETTER_SPACE[m_nFontSizeSettingIndex]*100));
                    stat.record("Read.ReadWithTheme."+setting.getInt("UI.CurrentTheme", 0));

                    float fValue = getWindow().getAttributes().screenBrightness;
                    stat.record("Read.ReadWithLightness."+(fValue<0 ? -1: (int)(fValue*10)));
                }
            }
        }

        ((TextView)m_vCaption.findViewById(R.id.tvURL)).setText(
            getString(R.string.label_src_page)+
            (TextUtils.isEmpty(ci.strChapterNameInfo.second) ? getString(R.string.label_get_src_page_fail) : ci.strChapterNameInfo.second)
        );
        ((TextView)tvReadInfo.findViewById(R.id.tvChapterName)).setText(ci.strChapterNameInfo.first);
        ((TextView)tvReadInfo.findViewById(R.id.tvChapterPart)).setText(ci.listPageContent.get(nCurPage));
        ((TextView)tvReadInfo.findViewById(R.id.tvChapterProgress)).setText(String.format(Locale.ENGLISH,"%d/%d",nCurPage+1, ci.listPageContent.size()));

        if(bRecordChapterProgress)
        {
            // Position as (page+0.5)/(pages-1), clamped and stored in ten-thousandths: page index
            // 2 of 11 gives 0.25, stored as 2500, which RequestChapterList turns back into 0.25.
            float fChapterProgress = (float) (nCurPage + 0.5) / (ci.listPageContent.size() - 1);
            fChapterProgress = Math.min(1.f, Math.max(0.f, fChapterProgress));

            AppCommon.BookInfo bri = new AppCommon.BookInfo();
            bri.name = m_strBookName;
            bri.author = m_strBookAuthor;
            bri.readTime = System.currentTimeMillis();
            bri.chapterIndex = -1;
            bri.chapterName = null;
            bri.percent = (int)(fChapterProgress*10000);
            AppMain.getInstance().updateReadInfo(bri);
        }
    }

    /**
     * Opens the neighbouring chapter with a toast of its name, or shows a first or last chapter
     * toast and returns false when there is none; fProgress goes on to UpdateCurPage.
     */
    private boolean SeekChapter(boolean bPrevChapter, float fProgress)
    {
        boolean bSeek = false;
        if (!bPrevChapter && m_nChapterIndex < m_nChapterCount - 1)
        {
            bSeek = true;
        }
        else if(bPrevChapter && m_nChapterIndex > 0)
        {
            bSeek = true;
        }

        if (bSeek)
        {
            int i = bPrevChapter ? m_nChapterIndex - 1 : m_nChapterIndex + 1;
            if (i < m_listChapterNameInfo.size())
            {
                CommonService.showToast(m_listChapterNameInfo.get(i).first, DpToPx(TOAST_Y_OFFSET), false);
            }
            SetCurrentChapterIndex(bPrevChapter, fProgress, -1, i);
        }
        else
        {
            if(bPrevChapter)
            {
                AppCommon.showToast(R.string.toast_first_chapter, DpToPx(TOAST_Y_OFFSET));
            }
            else
            {
                AppCommon.showToast(R.string.toast_last_chapter, DpToPx(TOAST_Y_OFFSET));
            }
            return false;
        }

        return true;
    }

    /**
     * Cuts the chapter into pages of m_nPageLines lines by laying the full text out in the
     * formatter view and taking the character offset at the left edge of each page's first line.
     */
    private void SplitPageContent(ChapterInfo ci)
    {
        int nScrollX = m_tvFormatterChapterContent.getScrollX();
        int nCurLine = 0;
        int nPageIndex = 0;
        int nEndLineIndex;

        String strTempContent = ci.strChapterContent;
        if(m_strSource.compareTo("OSS") == 0)
        {
            // Double spaces are removed from OSS texts.
            strTempContent = strTempContent.replaceAll("  ", "");
        }

        // Indent width shrinks as the font step grows: step 14 of 30 gives rate 0.5 and seven
        // spaces, and the smallest steps get eight.
        float rate = (float)(m_nFontSizeSettingIndex+1)/FONT_SIZE.length;
        if(rate>0.85)
        {
            strTempContent = strTempContent.replaceAll(PARAGRAPH_HEAD_TAG, "    ");
        }

        if(rate>0.7)
        {
            strTempContent = strTempContent.replaceAll(PARAGRAPH_HEAD_TAG, "     ");
        }
        else if(rate>0.55)
        {
            strTempContent = strTempContent.replaceAll(PARAGRAPH_HEAD_TAG, "      ");
        }
        else if(rate>0.4)
        {
            strTempContent = strTempContent.replaceAll(PARAGRAPH_HEAD_TAG, "       ");
        }
        else
        {
            strTempContent = strTempContent.replaceAll(PARAGRAPH_HEAD_TAG, "        ");
        }

        m_tvFormatterChapterContent.setText(strTempContent);

        Layout layout = m_tvFormatterChapterContent.getLayout();

        // Line count of the full laid-out text; the settings buttons use it to keep the reading
        // position.
        ci.nTotalLinesCount = m_tvFormatterChapterContent.getLineCount();

        ci.listPageContent.clear();
        boolean bEnd = false;
        while(true)
        {
            nEndLineIndex = m_nPageLines * (nPageIndex + 1);
            int start;
            // Stays as this text when the end offset cannot be read.
            String strPageContent = "exception";
            if (nEndLineIndex >= ci.nTotalLinesCount)
            {
                bEnd = true;
            }

            start = layout.getOffsetForHorizontal(nCurLine, nScrollX-m_tvFormatterChapterContent.getTotalPaddingLeft());
            nCurLine = nEndLineIndex;

            if(bEnd)
            {
                strPageContent = strTempContent.substring(start);
            }
            else
            {
                try
                {
                    strPageContent = strTempContent.substring(
                        start,
                        layout.getOffsetForHorizontal(nEndLineIndex, nScrollX - m_tvFormatterChapterContent.getTotalPaddingLeft())
                    );
                }
                catch (IndexOutOfBoundsException e)
                {
                    // Nothing, show exception
                }
            }

            // Drop leading line breaks of the page
            int nEnterPreLine = -1;
            // Counts the run of line breaks at the start of the page: "\n\nText" loses its first
            // two characters.
            int nTempEnterPreLine = -1;
            while (true)
            {
                nTempEnterPreLine = strPageContent.indexOf('\n', nEnterPreLine+1);
                if (nTempEnterPreLine == nEnterPreLine+1)
                {
                    nEnterPreLine = nTempEnterPreLine;
                }
                else
                {
                    break;
                }
            }
            if(nEnterPreLine != -1)
            {
                strPageContent = strPageContent.substring(nEnterPreLine+1);
            }

            ci.listPageContent.add(strPageContent);
            if (bEnd)
            {
                // Blank pages are removed, except a lone one, which gets the empty-page text so
                // the chapter keeps one page.
                for(int n = ci.listPageContent.size()-1; n >= 0; --n)
                {
                    if(ci.listPageContent.get(n).trim().isEmpty())
                    {
                        if(ci.listPageContent.size()==1)
                        {
                            ci.listPageContent.set(0, getString(R.string.widget_empty_page));
                        }
                        else
                        {
                            ci.listPageContent.remove(n);
                        }

                    }
                }
                break;
            }

            ++nPageIndex;
        }
    }

    /**
     * Sorting puts equal pairs side by side, so a repeat exists only when a neighbour of the found
     * entry compares equal; only duplicates in both name and source count.
     */
    private boolean isChapterNameRepeat(ArrayList<Pair<String, String>> listSortedChapterName, Pair<String, String> fidner, CMPChapterInfo cmp)
    {
        int nIndex = Collections.binarySearch(listSortedChapterName, fidner, cmp);
        if(nIndex >= 0)
        {
            if(nIndex+1 < listSortedChapterName.size() && cmp.compare(listSortedChapterName.get(nIndex+1), fidner)==0)
            {
                return true;
            }
            if(nIndex-1 >= 0 && cmp.compare(listSortedChapterName.get(nIndex-1), fidner)==0)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null when the chapter is not cached.
     */
    private ChapterInfo GetChapterInfo(int nSpecifyChapterIndex)
    {
        for(ChapterInfo temp : m_listChapterInfo)
        {
            if(temp.nChapterIndex == nSpecifyChapterIndex)
            {
                return temp;
            }
        }

        return null;
    }

    /**
     * Rounds to the nearest pixel: 48 dp at density 2.75 gives 132.
     */
    private int DpToPx(float dp)
    {
        return (int)(m_fDensity * dp + 0.5f);
    }

    /**
     * Builds a separate theme from nStyle to read its palette color 0 without changing the
     * activity's theme.
     */
    private void SetPaletteColor(PaletteRadioButton prb, int nStyle)
    {
        Resources.Theme theme = this.getResources().newTheme();
        theme.applyStyle(nStyle, true);
        TypedArray arr = theme.obtainStyledAttributes(R.styleable.palette);
        int cr = arr.getColor(0, 0xFFFF8080);
        arr.recycle();
        prb.setPaletteColor(cr);
    }

    /**
     * Loads the chapter names once. On success it records the source and creates or completes the
     * read info, then copies and sorts the names, sets the count and seek bar and opens the saved
     * chapter at its saved share; on failure it shows a retry tip.
     */
    private void RequestChapterList()
    {
        if(!m_bGettedChapterList && !m_bGettingChapterList)
        {
            m_bGettingChapterList = true;

            m_vLoading.setVisibility(View.VISIBLE);
            m_vLoading.findViewById(R.id.layout_request_fail_tips).setVisibility(View.GONE);
            m_vLoading.findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);

            AppCommon.BookInfo bri = AppMain.getInstance().getReadInfo(m_strBookName, m_strBookAuthor);
            GetChapterList(
                    bri==null? null: bri.uuidKey,
                    m_strBookName,
                    m_strBookAuthor,
                    new Helper.OnGetChapterListCallBack()
                    {
                        @Override
                        public void onEnd()
                        {
                            m_bGettingChapterList = false;
                        }

                        @Override
                        public void onFail()
                        {
                            sendNotify(
                                    new AppCommon.Task()
                                    {
                                        @Override
                                        public void execute()
                                        {
                                            AppCommon.showToast(R.string.toast_req_chapter_list_fail);
                                            m_vLoading.findViewById(R.id.layout_request_fail_tips).setVisibility(View.VISIBLE);
                                            m_vLoading.findViewById(R.id.layout_loading).setVisibility(View.GONE);
                                            m_vLoading.findViewById(R.id.layout_request_fail_tips).setOnClickListener(
                                                    new View.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(View v)
                                                        {
                                                            Operate();

                                                            Analytics.getInstance().record("UI.Click.ActBookRead.RetryGetChapterList");
                                                            RequestChapterList();
                                                        }
                                                    }
                                            );
                                        }
                                    }
                            );
                        }

                        @Override
                        public void onSuccess(CachedHttpDispatcher.Url url, final ArrayList<Pair<String, String>> listChapterNameInfo, boolean bDataFromLocal)
                        {
                            // Set here, before onEnd clears the in-flight flag, so a resume in
                            // between starts no second request.
                            m_bGettedChapterList = true;

                            m_strSource = Helper.HostInfoTransToSource(url.strHostInfo);
                            AppMain am = AppMain.getInstance();
                            AppCommon.BookInfo bri = am.getReadInfo(m_strBookName, m_strBookAuthor);
                            if(bri==null)
                            {
                                bri = new AppCommon.BookInfo();
                                bri.name = m_strBookName;
                                bri.author = m_strBookAuthor;
                                bri.uuidKey = m_strSource;
                                am.insertReadInfo(bri);
                            }
                            else if(TextUtils.isEmpty(bri.uuidKey))
                            {
                                bri.uuidKey = m_strSource;
                                am.updateReadInfo(bri);
                            }

                            sendNotify(
                                    new AppCommon.Task()
                                    {
                                        @Override
                                        public void execute()
                                        {
                                            m_listChapterNameInfo = new ArrayList<Pair<String, String>>(listChapterNameInfo.size());
                                            m_listChapterNameInfo.addAll(listChapterNameInfo);

                                            m_listSortedChapterNameInfo = new ArrayList<Pair<String, String>>(listChapterNameInfo.size());
                                            m_listSortedChapterNameInfo.addAll(listChapterNameInfo);
                                            Collections.sort(m_listSortedChapterNameInfo, m_cmpChapterName);

                                            m_nChapterCount = m_listChapterNameInfo.size();

                                            InitChapterSeekBar();

                                            m_vLoading.setVisibility(View.GONE);

                                            float fProgress = 0;
                                            AppCommon.BookInfo bri = AppMain.getInstance().getReadInfo(m_strBookName, m_strBookAuthor);
                                            // Percent -1 means no saved position, which opens the
                                            // chapter at its start.
                                            if(bri.percent!=-1)
                                            {
                                                fProgress = bri.percent/10000.f;
                                            }
                                            ApplyContentSetting(false, true, fProgress);
                                        }
                                    }
                            );
                        }
                    },
                    true,
                    HttpDispatcher.HTTP_PRIORITY.HIGH
            );
        }
    }

    /**
     * Helper.GetChapterList, or for a Java-engine book (EngineType 1) its chapter list through
     * WebBookModel: the list handed over under "dataKey" (ActBookInfo, ActBookReadHistory) or kept
     * in the database, else the book info and then the chapter list from its source. The list is
     * kept in the database and under "dataKey" (for the chapter list menu), and reaches cb as the
     * engine's would: (chapter name, chapter URL) pairs, the source tag as host info.
     */
    private void GetChapterList(String strSource, String strBookName, String strAuthor, final Helper.OnGetChapterListCallBack cb, boolean bReadCache, HttpDispatcher.HTTP_PRIORITY priority)
    {
        if(m_nEngineType != 1)
        {
            Helper.GetChapterList(strSource, strBookName, strAuthor, cb, bReadCache, priority);
            return;
        }
        AppCommon.CacheItem item = AppMain.getInstance().getBookInfo(strBookName, strAuthor, true);
        BookInfoBean info = (BookInfoBean) BitIntentDataManager.getInstance().getData(getIntent().getStringExtra("dataKey"));
        SearchBookBean book = new SearchBookBean();
        book.setName(strBookName);
        book.setAuthor(strAuthor);
        // Without handed-over data, the cache item's title, author and publisher fields give the
        // tag, note URL and origin.
        book.setTag(info != null ? info.getTag() : item.title);
        book.setNoteUrl(info != null ? info.getNoteUrl() : item.author);
        book.setOrigin(info != null ? info.getOrigin() : item.publisher);
        BookShelfBean bean = BookshelfHelp.getBookFromSearchBook(book);
        bean.getBookInfoBean().setChapterList(info != null ? info.getChapterList() : AppMain.getInstance().getChapterList(book.getNoteUrl()));
        Observable chain = Observable.create(BookLoadSubscriber.create(bean));
        // Book info and chapter list are fetched from the source only when no chapters are known
        // yet.
        if(bean.getChapterList() == null || bean.getChapterList().isEmpty())
        {
            chain = chain.flatMap(BookReadMapperFirst.getInstance()).flatMap(BookReadMapperSecond.getInstance());
        }
        chain.subscribeOn(Schedulers.io()).subscribe(
            new SimpleObserver<BookShelfBean>()
            {
                @Override
                public void onNext(BookShelfBean bookShelfBean)
                {
                    // Set before cb.onSuccess, whose path opens the chapter and reaches
                    // getChapterContent, which reads this field.
                    m_bookShelfBean = bookShelfBean;
                    AsyncTask.execute(BookReadSaveTask.create(bookShelfBean));
                    // A missing key is created from the current time, so the chapter list screen
                    // can read the book under it.
                    if(getIntent().getStringExtra("dataKey") == null)
                    {
                        getIntent().putExtra("dataKey", String.valueOf(System.currentTimeMillis()));
                    }
                    BitIntentDataManager.getInstance().putData(getIntent().getStringExtra("dataKey"), bookShelfBean.getBookInfoBean());
                    ArrayList<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
                    for(ChapterListBean chapter : bookShelfBean.getChapterList())
                    {
                        list.add(new Pair<String, String>(chapter.getDurChapterName(), chapter.getDurChapterUrl()));
                    }
                    CachedHttpDispatcher.Url url = new CachedHttpDispatcher.Url(bookShelfBean.getNoteUrl());
                    url.strHostInfo = bookShelfBean.getTag();
                    cb.onSuccess(url, list, false);
                    cb.onEnd();
                }

                @Override
                public void onError(Throwable e)
                {
                    Log.e("MyReader.Exception", "ActBookRead.GetChapterList: " + e);
                    cb.onFail();
                    cb.onEnd();
                }
            }
        );
    }

    /**
     * The dispatcher's get, or for a Java-engine book (EngineType 1) the chapter's text from its
     * source (WebBookModel.getBookContent), handed to h as the engine's reply would be: ztext of
     * "book\nauthor\nchapter\ncontent".
     */
    private void GetChapter(final int nChapterIndex, CachedHttpDispatcher.Url url, String strSummary, boolean bLocalCorrect, final CachedHttpDispatcher.Handler h, boolean bCacheKeyContainDomain, long lCacheRecycleEscapeInMS, HttpDispatcher.HTTP_PRIORITY priority)
    {
        if(m_nEngineType != 1)
        {
            AppMain.getInstance().getCachedHttpDispatcher().get(url, strSummary, bLocalCorrect, h, bCacheKeyContainDomain, lCacheRecycleEscapeInMS, priority);
            return;
        }
        final CachedHttpDispatcher.Url[] urls = new CachedHttpDispatcher.Url[]{url};
        Observable.create(BookReadIndexSubscriber.create(nChapterIndex))
                  .flatMap(BookReadPageMapper.create(this, nChapterIndex))
                  .subscribeOn(Schedulers.io())
                  .subscribe(
            new SimpleObserver<BookContentBean>()
            {
                @Override
                public void onNext(BookContentBean content)
                {
                    // Packs the text as four bytes of little-endian uncompressed length followed
                    // by the deflated bytes; the first three lines are the header
                    // GetChapterContent skips.
                    byte[] text = (m_strBookName + "\n" + m_strBookAuthor + "\n" + m_listChapterNameInfo.get(nChapterIndex).first + "\n"
                                   + content.getDurChapterContent()).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    byte[] deflate = AppHelper.deflate(text, Deflater.DEFAULT_COMPRESSION);
                    byte[] data = new byte[4 + deflate.length];
                    java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(text.length);
                    System.arraycopy(deflate, 0, data, 4, deflate.length);
                    h.onResult(urls, 0, HttpDispatcher.HTTP_RESULT_TYPE.SUCCESS, data, false);
                    h.onEnd(urls);
                }

                @Override
                public void onError(Throwable e)
                {
                    Log.e("MyReader.Exception", "ActBookRead.GetChapter: " + e);
                    // Errors reach the handler as a failed result with no data, which leads to the
                    // loading panel's retry tip for the current chapter.
                    h.onResult(urls, 0, HttpDispatcher.HTTP_RESULT_TYPE.FAIL_EXCEPTION, null, false);
                    h.onEnd(urls);
                }
            }
        );
    }

    // lambda of BookLoadSubscriber
    static void emitBook(BookShelfBean bookShelfBean, ObservableEmitter emitter)
    {
        // Emits the one book and completes, starting the chain.
        emitter.onNext(bookShelfBean);
        emitter.onComplete();
    }

    // lambda of BookReadMapperFirst
    static ObservableSource getBookInfo(BookShelfBean bookShelfBean)
    {
        return WebBookModel.getInstance().getBookInfo(bookShelfBean);
    }

    // lambda of BookReadMapperSecond
    static ObservableSource getChapterList(BookShelfBean bookShelfBean)
    {
        return WebBookModel.getInstance().getChapterList(bookShelfBean);
    }

    // lambda of BookReadSaveTask
    static void saveChapterList(BookShelfBean bookShelfBean)
    {
        AppMain.getInstance().saveChapterList(bookShelfBean.getChapterList());
    }

    // lambda of BookReadIndexSubscriber
    static void emitChapterIndex(int nChapterIndex, ObservableEmitter emitter)
    {
        emitter.onNext(nChapterIndex);
        emitter.onComplete();
    }

    // lambda of BookReadPageMapper: the chapter of that index of the reader's book, from its source
    static ObservableSource getChapterContent(ActBookRead act, int nChapterIndex, Integer nIndex)
    {
        // Reads m_bookShelfBean, set by GetChapterList's observer; nIndex is the emitted value,
        // equal to nChapterIndex.
        return WebBookModel.getInstance().getBookContent(act.m_bookShelfBean.getChapter(nIndex), act.m_strBookName);
    }

    /**
     * Binds the chapter seek bar: dragging toasts the chapter under the thumb and lifting opens it
     * at page 0; with no chapters the bar is reset and left without a listener.
     */
    private void InitChapterSeekBar()
    {
        SeekBar sbChapterProgress = (SeekBar) m_vToolBar.findViewById(R.id.sbChapterProgress);
        if(m_nChapterCount != 0)
        {
            sbChapterProgress.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                    private int nPosition = -1;

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean bFromUser)
                    {
                        if(bFromUser)
                        {
                            nPosition = i;
                            if (nPosition < m_listChapterNameInfo.size())
                            {
                                CommonService.showToast(m_listChapterNameInfo.get(nPosition).first, DpToPx(TOAST_Y_OFFSET), false);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // -1 until the first drag.
                        if(nPosition != -1)
                        {
                            SetCurrentChapterIndex(false, -1, -1, nPosition);
                        }
                    }
                }
            );

            sbChapterProgress.setMax(m_nChapterCount-1);
            sbChapterProgress.setProgress(Math.min(m_nChapterIndex, sbChapterProgress.getMax()));
        }
        else
        {
            sbChapterProgress.setOnSeekBarChangeListener(null);
            sbChapterProgress.setMax(0);
            sbChapterProgress.setProgress(0);
        }
    }

    /**
     * Marks user activity: the idle total and the last activity time both restart.
     */
    private void Operate()
    {
        m_alNoOperateAmountTime.set(0);
        m_lLastOperateTime = System.currentTimeMillis();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private interface MenuClick
    {
        /**
         * Receives the menu and the clicked row; the row's id tells which choice was made.
         */
        void onClick(Dialog d, View v);
    }

    /**
     * Bottom sheet with the error report choices; every row forwards to m_cb, and both outer
     * panels take the given background color.
     */
    private class ErrorReportMenu extends Dialog
    {
        private MenuClick   m_cb;
        private int         m_nBackgroundColor;

        public ErrorReportMenu(MenuClick cb, int nBackgroundColor)
        {
            super(ActBookRead.this, R.style.shareDialogTheme);

            m_cb                = cb;
            m_nBackgroundColor  = nBackgroundColor;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            View v = LayoutInflater.from(ActBookRead.this).inflate(R.layout.menu_error_report, null);
            v.findViewById(R.id.layoutErrorChapterContentMapping).setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            m_cb.onClick(ErrorReportMenu.this, v);
                        }
                    }
            );

            v.findViewById(R.id.layoutErrorChapterIndexChaos).setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            m_cb.onClick(ErrorReportMenu.this, v);
                        }
                    }
            );

            v.findViewById(R.id.layoutErrorContentStrangeSymbol).setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            m_cb.onClick(ErrorReportMenu.this, v);
                        }
                    }
            );

            v.findViewById(R.id.layoutErrorContentMiss).setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            m_cb.onClick(ErrorReportMenu.this, v);
                        }
                    }
            );

            v.findViewById(R.id.layoutErrorMore).setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            m_cb.onClick(ErrorReportMenu.this, v);
                        }
                    }
            );

            ((GradientDrawable)v.findViewById(R.id.layouItemOutter).getBackground()).setColor(m_nBackgroundColor);
            ((GradientDrawable)v.findViewById(R.id.layouCancelOutter).getBackground()).setColor(m_nBackgroundColor);

            setContentView(v);
            getWindow().setGravity(Gravity.BOTTOM);
        }
    }

    /**
     * Bottom sheet with the cache choices; the next-50 and next-all rows are offered only before
     * the last chapter, otherwise they and their dividers are hidden.
     */
    private class CacheMenu extends Dialog
    {
        private MenuClick       m_cb;
        private int             m_nBackgroundColor;

        public CacheMenu(MenuClick cb, int nBackgroundColor)
        {
            super(ActBookRead.this, R.style.shareDialogTheme);

            m_cb = cb;
            m_nBackgroundColor  = nBackgroundColor;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            View v = LayoutInflater.from(ActBookRead.this).inflate(R.layout.menu_cache, null);
            if(m_nChapterIndex < m_listChapterNameInfo.size()-1)
            {
                v.findViewById(R.id.layoutNext50).setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            m_cb.onClick(CacheMenu.this, v);
                        }
                    }
                );

                v.findViewById(R.id.layoutNextAll).setOnClickListener(
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                m_cb.onClick(ActBookRead.CacheMenu.this, v);
                            }
                        }
                );
            }
            else
            {
                v.findViewById(R.id.layoutNext50).setVisibility(View.GONE);
                v.findViewById(R.id.layoutNextAll).setVisibility(View.GONE);
                v.findViewById(R.id.vSplit1).setVisibility(View.GONE);
                v.findViewById(R.id.vSplit2).setVisibility(View.GONE);
            }
            v.findViewById(R.id.layoutAll).setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            m_cb.onClick(ActBookRead.CacheMenu.this, v);
                        }
                    }
            );

            v.findViewById(R.id.layoutCancel).setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            m_cb.onClick(ActBookRead.CacheMenu.this, v);
                        }
                    }
            );

            ((GradientDrawable)v.findViewById(R.id.layouItemOutter).getBackground()).setColor(m_nBackgroundColor);
            ((GradientDrawable)v.findViewById(R.id.layouCancelOutter).getBackground()).setColor(m_nBackgroundColor);

            setContentView(v);
            getWindow().setGravity(Gravity.BOTTOM);
        }
    }
}
