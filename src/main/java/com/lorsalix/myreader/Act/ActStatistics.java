/*
 * Shows a grid of cache and network statistics that refreshes once a second. onCreate attaches
 * StatsAdapter and starts a timer whose ticks call refreshStats; onResume also calls it, and
 * onDestroy cancels the timer. refreshStats posts a task that counts books and counts rows in the
 * chapter cache database by key pattern, under that database's read lock. The task then reads the
 * HTTP counters, rebuilds the shared items list and tells the adapter to redraw. StatsAdapter lays
 * out each item as a pair of cells, key first and value second.
 */
package com.lorsalix.myreader.Act;

import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.cache.CachedHttpDispatcher;
import com.lorsalix.myreader.cache.TimeBasedCache;
import com.lorsalix.myreader.core.SelfUpdater;

import java.util.ArrayList;

public class ActStatistics extends ActivityEx
{
	/**
	 * One grid row. key is the text of a string resource, looked up when the item is built, and
	 * value is shown as is. An empty value marks a section heading.
	 */
	private class StatItem
	{
		public StatItem(int key, String value) {
			this.key = ActStatistics.this.getResources().getString(key);
			this.value = value;
		}
		public String key = "";
		public String value = "";
	}
	/**
	 * Rebuilt whole by each refreshStats task and read by StatsAdapter; its order is the order
	 * shown on screen.
	 */
	private ArrayList<StatItem>		items = new ArrayList<StatItem>();
	private CountDownTimer			timer;

	public ActStatistics()
	{
		super(ActStatistics.class.getName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.act_statistics);
		TextView tvCaption = (TextView)findViewById(R.id.labelCaption);
		if (tvCaption != null) {
			tvCaption.setText(getResources().getString(R.string.act_statistics_name));
		}

		GridView gv = (GridView) this.findViewById(R.id.gvItems);
		gv.setAdapter(new StatsAdapter());
        adjustStatusBarSpace((LinearLayout)findViewById(R.id.caption));

		// CountDownTimer takes milliseconds: a year of ticks, every 1000 ms, each calling
		// refreshStats. onDestroy cancels it.
		timer = new CountDownTimer(86400*365*1000L,1000) {
			@Override
			public void onTick(long l) {
				refreshStats();
			}

			@Override
			public void onFinish() {

			}
		};
		timer.start();
	}

    public void refreshStats() {
        // The work runs inside an AppCommon.Task handed to postRunnable, not directly in the timer
        // tick.
        postRunnable(new AppCommon.Task() {
            @Override
            public void execute() {
                CachedHttpDispatcher chd = AppMain.getInstance().getChapterCache();
                TimeBasedCache.DbHolder dbHolder = chd.getCacheStore().getDbHolder();
                int nBookCount = AppMain.getInstance().getBooks(false,null).size();
                int nChapterListCount = 0;
                int nChapterCount = 0;
                int nCoverCount = 0;
                try {
                    // The read lock is held across all three counts and released in the outer
                    // finally, even when a query throws.
                    dbHolder.dbLock.readLock().lock();
                    Cursor cursor = null;
                    try {
                        // In LIKE only % and _ are wildcards, so '?' must appear literally. A key
                        // containing 'negchapterlist?' therefore matches this pattern but not
                        // 'negchapter?' below, unless it also holds that exact text.
                        cursor = dbHolder.database.rawQuery("SELECT COUNT(*) FROM cache WHERE k LIKE '%negchapterlist?%';", null);
                        if (cursor.moveToNext())
                            nChapterListCount = cursor.getInt(0);
                    } finally {
                        // Each cursor is closed in its own finally. A count stays 0 when its query
                        // returns no row.
                        if (cursor != null)
                            cursor.close();
                    }

                    cursor = null;
                    try {
                        cursor = dbHolder.database.rawQuery("SELECT COUNT(*) FROM cache WHERE k LIKE '%negchapter?%';", null);
                        if (cursor.moveToNext())
                            nChapterCount = cursor.getInt(0);
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }

                    cursor = null;
                    try {
                        cursor = dbHolder.database.rawQuery("SELECT COUNT(*) FROM cache WHERE k LIKE '%negcover?%';", null);
                        if (cursor.moveToNext())
                            nCoverCount = cursor.getInt(0);
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                } finally {
                    dbHolder.dbLock.readLock().unlock();
                }

                // Eleven items in fixed order: a heading, four counts, a second heading, then five
                // HTTP counters from getStats.
                items.clear();
                items.add(new StatItem(R.string.stat_key_base,""));
                items.add(new StatItem(R.string.stat_key_book_count,String.valueOf(nBookCount)));
                items.add(new StatItem(R.string.stat_key_chapterlist_count, String.valueOf(nChapterListCount)));
                items.add(new StatItem(R.string.stat_key_chapter_count, String.valueOf(nChapterCount)));
                items.add(new StatItem(R.string.stat_key_cover_count, String.valueOf(nCoverCount)));
                items.add(new StatItem(R.string.stat_key_http, ""));
                items.add(new StatItem(R.string.stat_key_http_request_count, String.valueOf(chd.getStats().requestCount)));
                items.add(new StatItem(R.string.stat_key_http_request_success_count, String.valueOf(chd.getStats().requestSuccessCount)));
                items.add(new StatItem(R.string.stat_key_http_request_failed_count, String.valueOf(chd.getStats().requestFailedCount)));
                items.add(new StatItem(R.string.stat_key_http_respond_size, String.valueOf(chd.getStats().respondSize)));
                items.add(new StatItem(R.string.stat_key_http_cache_hit_count, String.valueOf(chd.getStats().cacheHitCount)));
                ((StatsAdapter)((GridView) ActStatistics.this.findViewById(R.id.gvItems)).getAdapter()).notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the ticks, so no more refreshStats tasks are posted after the activity is gone.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes at once on every return to the screen, in addition to the timer ticks.
        refreshStats();
        SelfUpdater su = SelfUpdater.getInstance();
        su.checkUpdate();
    }

    // Each item takes two grid cells: even positions show the key, odd positions the value
    private class StatsAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// Two cells per item, so eleven items give 22 positions.
			return items.size()*2;
		}

		@Override
		public Object getItem(int position)
		{
			// Cells are filled straight from items in getView, so no item object is returned.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		// Key and value cells have their own layouts, so a recycled cell is always of its own kind.
		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Even positions are type 0 (key cells) and odd positions are type 1 (value cells).
			return position%2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			
			// A new cell is inflated only when none is offered for reuse. The view type ensures
			// that a reused cell already has the right layout.
			if( convertView == null )
			{
				if( position%2 == 0 )
					view = LayoutInflater.from(ActStatistics.this).inflate(R.layout.item_key, null);
				else
					view = LayoutInflater.from(ActStatistics.this).inflate(R.layout.item_value, null);
				
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
					}
				});
			}
			else
				view = convertView;
			
			// Example: position 5 gives item 2, the chapter-list count, and because 5 is odd the
			// cell shows its value.
			int itemIndex = position / 2;
			StatItem info = items.get(itemIndex);

			if( position%2 == 0 )
			{
				TextView tvKey = (TextView)view.findViewById(R.id.tvKeyName);
				tvKey.setText(info.key);
				// An empty value marks a heading, drawn at 20sp; ordinary keys use 14sp.
				if (info.value.isEmpty()) {
					tvKey.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				} else {
					tvKey.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				}
			}
			else
			{
				TextView tvValue = (TextView)view.findViewById(R.id.tvValue);
				tvValue.setText(info.value);
			}
			return view;
		}

	}
}
