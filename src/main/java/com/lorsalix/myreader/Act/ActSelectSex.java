/*
 * Lets the user choose male, female or skip, once only, and hands the recommended books back to
 * the calling activity. Each of the three click handlers checks and sets actionTaken first,
 * records an analytics event and stores "UI.ShowSelectSexAct" plus the build number as true. The
 * male and female paths also store Logic.UserSex and call loadBooksForSex, which fills bookList
 * and puts the books on the shelf. They then pack bookList into the result Intent and finish. The
 * skip path stores no sex and sets no result, so the caller gets Android's default
 * RESULT_CANCELED.
 */
package com.lorsalix.myreader.Act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppConfig;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.core.SelfUpdater;
import com.lorsalix.myreader.core.SettingsStore;
import com.lorsalix.myreader.core.Analytics;

import java.util.ArrayList;

public class ActSelectSex extends ActivityEx
{
    /**
     * Filled by loadBooksForSex; each entry is read as name at index 0, author at 1 and URL at 2.
     * It stays null until a sex is chosen, and also when AppMain returns no recommendations.
     */
    private ArrayList<String[]>	bookList;

	public ActSelectSex()
	{
		super(ActSelectSex.class.getName());
	}

	/**
	 * Set by whichever handler runs first. Later taps on any of the three views return at once, so
	 * settings and the result are written only one time.
	 */
	private boolean actionTaken = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_select_sex);
        adjustStatusBarSpace((LinearLayout)findViewById(R.id.caption));

		findViewById(R.id.imMale).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (actionTaken) return;
				actionTaken = true;

				Analytics.getInstance().record("UI.SelectSex.Male");
				SettingsStore ss = SettingsStore.getInstance();
				ss.setString("Logic.UserSex", "Male");
				ss.setBoolean("UI.ShowSelectSexAct" + AppCommon.buildNumber, true);
				// Must run before the Intent is built below, because this call is what fills
				// bookList.
				loadBooksForSex(true);

				// Playing animation
				View tv = findViewById(R.id.tvMale);
				// Hides the chosen label, the other icon and the skip label, and starts the same
				// fade-out animation on each.
				tv.setVisibility(View.INVISIBLE);
				Animation alpha = AnimationUtils.loadAnimation(ActSelectSex.this, R.anim.alpha_fade_out_zoomin);
				tv.startAnimation(alpha);

				View iv = findViewById(R.id.iconFemale);
				iv.setVisibility(View.INVISIBLE);
				alpha = AnimationUtils.loadAnimation(ActSelectSex.this, R.anim.alpha_fade_out_zoomin);
				iv.startAnimation(alpha);

				tv = findViewById(R.id.tvSkip);
				tv.setVisibility(View.INVISIBLE);
				alpha = AnimationUtils.loadAnimation(ActSelectSex.this, R.anim.alpha_fade_out_zoomin);
				tv.startAnimation(alpha);

				Intent data = new Intent();
				// Result layout: "length" holds the count, and entry i is spread over name#i,
				// author#i and url#i. For two books the extras are length=2 plus name#0, author#0,
				// url#0, name#1, author#1, url#1. With no list, only length=0 is sent.
				int length = bookList==null?0:bookList.size();
				data.putExtra("length", length);
				if (bookList != null) {
					for (int i = 0; i < length; i++) {
						String[] tmp = bookList.get(i);
						data.putExtra("name#"+i, tmp[0]);
						data.putExtra("author#"+i, tmp[1]);
						data.putExtra("url#"+i,tmp[2]);
					}
				}
				setResult(RESULT_OK, data);
				finish();
			}
		});
		findViewById(R.id.imFemale).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (actionTaken) return;
				actionTaken = true;

				Analytics.getInstance().record("UI.SelectSex.Female");
				SettingsStore ss = SettingsStore.getInstance();
				ss.setString("Logic.UserSex","Female");
				ss.setBoolean("UI.ShowSelectSexAct" + AppCommon.buildNumber, true);
				loadBooksForSex(false);

				// Playing animation
				View tv = findViewById(R.id.tvFemale);
				tv.setVisibility(View.INVISIBLE);
				Animation alpha = AnimationUtils.loadAnimation(ActSelectSex.this, R.anim.alpha_fade_out_zoomin);
				tv.startAnimation(alpha);

				View iv = findViewById(R.id.iconMale);
				iv.setVisibility(View.INVISIBLE);
				alpha = AnimationUtils.loadAnimation(ActSelectSex.this, R.anim.alpha_fade_out_zoomin);
				iv.startAnimation(alpha);

				tv = findViewById(R.id.tvSkip);
				tv.setVisibility(View.INVISIBLE);
				alpha = AnimationUtils.loadAnimation(ActSelectSex.this, R.anim.alpha_fade_out_zoomin);
				tv.startAnimation(alpha);

				Intent data = new Intent();
				int length = bookList==null?0:bookList.size();
				data.putExtra("length", length);
				if (bookList != null) {
					for (int i = 0; i < length; i++) {
						String[] tmp = bookList.get(i);
						data.putExtra("name#" + i, tmp[0]);
						data.putExtra("author#" + i, tmp[1]);
						data.putExtra("url#" + i, tmp[2]);
					}
				}
				setResult(RESULT_OK, data);
				finish();
			}
		});
        findViewById(R.id.tvSkip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionTaken) return;
                actionTaken = true;
                Analytics.getInstance().record("UI.SelectSex.Skip");
                SettingsStore ss = SettingsStore.getInstance();
                // Skip writes the per-build flag but leaves Logic.UserSex unchanged and loads no
                // books.
                ss.setBoolean("UI.ShowSelectSexAct" + AppCommon.buildNumber, true);

                // Playing animation
                View iv = findViewById(R.id.iconMale);
                iv.setVisibility(View.INVISIBLE);
                Animation alpha = AnimationUtils.loadAnimation(ActSelectSex.this, R.anim.alpha_fade_out_zoomin);
                iv.startAnimation(alpha);

                iv = findViewById(R.id.iconFemale);
                iv.setVisibility(View.INVISIBLE);
                alpha = AnimationUtils.loadAnimation(ActSelectSex.this, R.anim.alpha_fade_out_zoomin);
                alpha.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                iv.startAnimation(alpha);

                // There is no setResult call on this path, so the caller receives RESULT_CANCELED
                // and no extras.
                finish();
            }
        });
	}

	/**
	 * The first loop builds a CacheItem per book: uuidKey is AppConfig.SERVER, name and filePath
	 * come from index 0, author and fileName from index 1, and language holds the
	 * click-to-get-chapters label. It keeps whether addBookShelfItem returned true. The second
	 * loop starts only after every book has been offered, and calls updateBook just for the
	 * flagged ones. For example, with three books where the second returned false, updateBook runs
	 * for books 0 and 2.
	 */
	public void loadBooksForSex(boolean isMale) {
        AppMain gApp = AppMain.getInstance();
	    bookList = gApp.getRecommendedBooks(isMale);
	    // A null list leaves bookList null, which the click handlers send as length 0.
	    if (bookList == null) return;

        String strLinkToClick = getString(R.string.label_click_to_get_chapters);
        boolean[] bToAdd = new boolean[bookList.size()];
        for (int i=0; i<bToAdd.length; i++) {
            String bi[] = bookList.get(i);
            AppCommon.CacheItem ci = new AppCommon.CacheItem();
            ci.info = new AppCommon.BookInfo();
            ci.info.uuidKey = AppConfig.SERVER;
            ci.info.name = ci.filePath = bi[0];
            ci.info.author = ci.fileName = bi[1];
            ci.language = strLinkToClick;

            bToAdd[i] = gApp.addBookShelfItem(ci);
        }
        for (int i=0; i<bToAdd.length; i++) {
            if (!bToAdd[i])
                continue;

            String bi[] = bookList.get(i);
            gApp.updateBook(bi[0], bi[1], -1, 0, true);
        }
	}

    @Override
    protected void onResume() {
        // Asks SelfUpdater for an update check each time the activity comes to the front, before
        // the base class resumes.
        SelfUpdater su = SelfUpdater.getInstance();
        su.checkUpdate();
        super.onResume();
    }
}
