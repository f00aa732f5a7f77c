/*
 * An Android test screen that drives a book-search engine from four buttons, all routed through
 * onclick. The search button runs a multi-source search for a fixed key, and a listener merges
 * each batch of results into mBookList, which a ListView adapter reads directly. The detail button
 * turns a fixed search result into a shelf book, fetches its info and then its chapter list off
 * the main thread, and stores the result in mBookShelf. The content button reads mBookShelf, so it
 * depends on a detail fetch having finished first.
 */
package com.lorsalix.myreader.JavaEngine;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Scheduler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorsalix.myreader.JavaEngine.help.BookshelfHelp;
import com.lorsalix.myreader.JavaEngine.model.SearchBookModel;
import com.lorsalix.myreader.JavaEngine.model.WebBookModel;
import com.lorsalix.myreader.JavaEngine.model.bean.BookContentBean;
import com.lorsalix.myreader.JavaEngine.model.bean.BookShelfBean;
import com.lorsalix.myreader.JavaEngine.model.bean.SearchBookBean;
import com.lorsalix.myreader.JavaEngine.observer.SimpleObserver;
import com.lorsalix.myreader.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TestActivity extends Activity {
	/**
	 * Rows shown by the adapter; its contents are replaced as a whole by the search listener, and
	 * the list view is refreshed only when a page of results finishes.
	 */
	private List<SearchBookBean> mBookList = new ArrayList<>();
	private Adapter mAdapter;
	private ListView mListView;
	// The book that the detail button fetched last; the content button reads its first chapter
	private BookShelfBean mBookShelf;

	/**
	 * Pairs a content string with a script expression that reads a page's full HTML.
	 */
	private class Web {
		private String js = "document.documentElement.outerHTML";
		private String content;

		Web(String content) {
			this.content = content;
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_test);
		mListView = findViewById(R.id.listview);
		mAdapter = new Adapter();
		mListView.setAdapter(mAdapter);
	}


	/**
	 * Dispatches taps by view id; ids other than the four button ids are ignored.
	 */
	public void onclick(View view) {
		switch (view.getId()) {
			case R.id.btn_search:
				searchBooks();
				break;

			case R.id.btn_book_info:
				getBookDetail();
				break;

			case R.id.btn_book_content:
				getBookContent(mBookShelf);
				break;

			case R.id.btn_book_change_source:
				changeSource();
				break;
		}
	}


	/**
	 * Builds a listener for this one search, then sets up the model (page 0, search time) and
	 * calls searchReNew before search itself.
	 */
	private void searchBooks() {
		long startThisSearchTime = System.currentTimeMillis();
		SearchBookModel.OnSearchListener searchListener = new SearchBookModel.OnSearchListener() {
			// The lock belongs to this listener, so it serializes batch merges of one search only,
			// not across separate searches.
			private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

			@Override
			public int getItemCount() {
				return 0;
			}

			@Override
			public void refreshSearchBook() {

			}

			@Override
			public void refreshFinish(Boolean isAllInvalid) {
				Log.d("SearchBookBean", "所有源第一页解析完成");
			}

			@Override
			public void loadMoreSearchBook(List<SearchBookBean> items) {
				lock.writeLock().lock();
				// Merging works on a copy, so the shown list changes only once, at the end, when
				// the whole batch has been merged.
				List<SearchBookBean> newDataS = new ArrayList<>(mBookList);
				List<SearchBookBean> temp = new ArrayList<>();
				// On the first batch the first copy of each book goes in and is sorted here. The
				// loop below then finds each of them in newDataS, so none of them is added a second time.
				if (newDataS.size() == 0) {
					for (SearchBookBean item : items) {
						boolean dup = false;
						for (SearchBookBean added : newDataS) {
							if (TextUtils.equals(item.getName(), added.getName()) && TextUtils.equals(item.getAuthor(), added.getAuthor())) {
								dup = true;
								break;
							}
						}
						if (!dup) {
							newDataS.add(item);
						}
					}
					// Runs only for the first batch, so entries from later batches are placed by
					// the insertion loop below, not by sorting.
					sortSearchBooks(newDataS, "斗破苍穹");
				}
				// merge a book found again (same name and author) into the existing entry
				for (SearchBookBean searchBookBean : items) {
					Log.d("SearchBookBean", searchBookBean.toString());
					boolean find = false;
					for (SearchBookBean temBean : newDataS) {
						if (TextUtils.equals(searchBookBean.getName(), temBean.getName()) && TextUtils.equals(searchBookBean.getAuthor(), temBean.getAuthor())) {
							find = true;
							// Each match, including a book matching its own first-batch copy, adds
							// the result's tag to the existing entry, so one entry collects every
							// source that returned it.
							temBean.addOriginUrl(searchBookBean.getTag());
							if (!TextUtils.isEmpty(searchBookBean.getCoverUrl()) && TextUtils.isEmpty(temBean.getCoverUrl())) {
								temBean.setCoverUrl(searchBookBean.getCoverUrl());
							}
							if (!TextUtils.isEmpty(searchBookBean.getIntroduce()) && TextUtils.isEmpty(temBean.getIntroduce())) {
								temBean.setIntroduce(searchBookBean.getIntroduce());
							}
							break;
						}
					}
					if (!find) {
						temp.add(searchBookBean);
					}
				}
				// insert new books ahead of the entries that match the key less closely
				for (SearchBookBean temBean : temp) {
					// The size is recorded so a book that found no insertion point is still added:
					// if every existing entry already matches the key by name, an exact-name match
					// finds no slot and is appended at the end.
					int size = newDataS.size();
					if (TextUtils.equals("斗破苍穹", temBean.getName())) {
						for (int i = 0; i < newDataS.size(); i++) {
							if (!TextUtils.equals("斗破苍穹", newDataS.get(i).getName())) {
								newDataS.add(i, temBean);
								break;
							}
						}
					} else if (TextUtils.equals("斗破苍穹", temBean.getAuthor())) {
						for (int i = 0; i < newDataS.size(); i++) {
							if (!TextUtils.equals("斗破苍穹", newDataS.get(i).getName()) && !TextUtils.equals("斗破苍穹", newDataS.get(i).getAuthor())) {
								newDataS.add(i, temBean);
								break;
							}
						}
					} else if (temBean.getName().contains("斗破苍穹") || temBean.getAuthor().contains("斗破苍穹")) {
						for (int i = 0; i < newDataS.size(); i++) {
							if (!TextUtils.equals("斗破苍穹", newDataS.get(i).getName()) && !TextUtils.equals("斗破苍穹", newDataS.get(i).getAuthor())) {
								newDataS.add(i, temBean);
								break;
							}
						}
					} else {
						// Books unrelated to the key go to the end, which grows the list, so the
						// fallback check below does not add them twice.
						newDataS.add(temBean);
					}
					if (newDataS.size() == size) {
						newDataS.add(temBean);
					}
				}
				// Filled in place because the adapter holds no copy and reads mBookList on every
				// call.
				mBookList.clear();
				mBookList.addAll(newDataS);
				lock.writeLock().unlock();

			}


			@Override
			public void loadMoreFinish(Boolean isAllInvalid) {

				// Elapsed time is in whole seconds by integer division: 2500 ms logs as 2.
				Log.d("SearchBookBean", String.format("当前页数据解析完成 共搜索%d本书 搜索用时: %d", mBookList.size(), (System.currentTimeMillis() - startThisSearchTime) / 1000));

				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void searchBookError(Throwable error) {

			}


		};

		// An empty shelf list is passed to the search.
		ArrayList<BookShelfBean> temp_books = new ArrayList<>();
		SearchBookModel sbm = new SearchBookModel(searchListener);
		sbm.setPage(0);
		final String key = "斗破苍穹";
		sbm.setSearchTime(startThisSearchTime);
		sbm.searchReNew();
		sbm.search(key, startThisSearchTime, temp_books, false);


	}

	/**
	 * Uses a fixed search result, converts it with BookshelfHelp, then chains an info fetch and a
	 * chapter-list fetch; only the final bean is kept.
	 */
	private void getBookDetail() {
		SearchBookBean searchBookBean = new SearchBookBean();
		searchBookBean.setAuthor("示例作者");
		searchBookBean.setIsCurrentSource(false);
		searchBookBean.setName("斗破苍穹之魂玉");
		searchBookBean.setNoteUrl("https://book.qidian.com/info/1013020489");
		searchBookBean.setOrigin("起点中文");
		// The int cast keeps only the low 32 bits of the millisecond clock.
		searchBookBean.setSearchTime((int) System.currentTimeMillis());
		searchBookBean.setTag("https://www.qidian.com");

		final BookShelfBean bookShelfBean = BookshelfHelp.getBookFromSearchBook(searchBookBean);
		Observable.create(new ObservableOnSubscribe<BookShelfBean>() {
			@Override
			public void subscribe(ObservableEmitter<BookShelfBean> e) {
				e.onNext(bookShelfBean);
				e.onComplete();
			}
		}).flatMap(new Function<BookShelfBean, ObservableSource<BookShelfBean>>() {
			@Override
			public ObservableSource<BookShelfBean> apply(BookShelfBean bookShelfBean) {
				return WebBookModel.getInstance().getBookInfo(bookShelfBean);
			}
		}).flatMap(new Function<BookShelfBean, ObservableSource<BookShelfBean>>() {
			@Override
			public ObservableSource<BookShelfBean> apply(BookShelfBean bookShelfBean) {
				return WebBookModel.getInstance().getChapterList(bookShelfBean);
			}
		}).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SimpleObserver<BookShelfBean>() {
			@Override
			public void onNext(BookShelfBean bookShelfBean) {
				mBookShelf = bookShelfBean;
				Log.d("bookDetail", bookShelfBean.toString());
			}

			@Override
			public void onError(Throwable e) {
				e.printStackTrace();
			}
		});

	}

	/**
	 * Precondition: bookShelfBean is non-null and has its chapter list and book info loaded. Only
	 * chapter 0 is fetched, whatever index the source emits.
	 */
	private void getBookContent(final BookShelfBean bookShelfBean) {
		final io.reactivex.disposables.CompositeDisposable compositeDisposable = new io.reactivex.disposables.CompositeDisposable();
		// A fresh 20-thread pool is made per call and shut down in both onError and onComplete, so
		// its threads end whichever way the stream finishes.
		final ExecutorService executor = Executors.newFixedThreadPool(20);
		Scheduler searchBookScheduler = io.reactivex.schedulers.Schedulers.from(executor);
		Observable.create(new ObservableOnSubscribe<Integer>() {
			@Override
			public void subscribe(ObservableEmitter<Integer> e) {
				e.onNext(0);
				e.onComplete();
			}
		}).flatMap(new Function<Integer, ObservableSource<BookContentBean>>() {
			@Override
			public ObservableSource<BookContentBean> apply(Integer index) {
				return WebBookModel.getInstance().getBookContent(bookShelfBean.getChapter(0), bookShelfBean.getBookInfoBean().getName());
			}

		}).subscribeOn(searchBookScheduler).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BookContentBean>() {
			@Override
			public void onSubscribe(Disposable d) {
				// The subscription goes into a composite that exists only for this call.
				compositeDisposable.add(d);
			}

			@SuppressLint("DefaultLocale")
			@Override
			public void onNext(BookContentBean bookContentBean) {
				Log.d("BookContentBean", bookContentBean.getDurChapterContent());
			}

			@Override
			public void onError(Throwable e) {
				e.printStackTrace();
				executor.shutdown();
			}

			@Override
			public void onComplete() {
				executor.shutdown();
			}
		});
	}

	/**
	 * Has no body, so the change-source button does nothing.
	 */
	private void changeSource() {
	}

	// exact name/author matches of the key first, then partial matches
	private void sortSearchBooks(List<SearchBookBean> data, final String key) {
		try {
			Collections.sort(data, new Comparator<SearchBookBean>() {
				@Override
				public int compare(SearchBookBean o1, SearchBookBean o2) {
					int order1;
					if (TextUtils.equals(key, o1.getName()) || TextUtils.equals(key, o1.getAuthor())) {
						order1 = (TextUtils.equals(key, o2.getName()) || TextUtils.equals(key, o2.getAuthor())) ? 0 : -1;
					} else if (TextUtils.equals(key, o2.getName()) || TextUtils.equals(key, o2.getAuthor())) {
						order1 = 1;
					} else if (o1.getName().contains(key) || o1.getAuthor().contains(key)) {
						order1 = (o2.getName().contains(key) || o2.getAuthor().contains(key)) ? 0 : -1;
					} else if (o2.getName().contains(key) || o2.getAuthor().contains(key)) {
						order1 = 1;
					} else {
						order1 = 0;
					}
					return order1;
				}
			});
		} catch (Exception ignore) {
		}
	}

	/**
	 * Draws one row per entry of mBookList, read live on each call.
	 */
	private class Adapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mBookList.size();
		}

		@Override
		public Object getItem(int i) {
			// Returns null for every position; rows are bound from mBookList in getView instead.
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			SearchBookBean item = mBookList.get(position);
			if (convertView == null) {
				// Inflates with no parent, so the row is not attached to the list here.
				convertView = LayoutInflater.from(TestActivity.this).inflate(R.layout.test_item, null);
				holder = new ViewHolder();
				holder.tvBookName = convertView.findViewById(R.id.labelBookName);
				holder.tvBookAuthor = convertView.findViewById(R.id.labelBookAuthor);
				holder.imgCover = convertView.findViewById(R.id.imgBookCover);
				holder.tvIntro = convertView.findViewById(R.id.labelBookBrief);

				// Every inflated row shares a single listener whose onClick is empty.
				convertView.setOnClickListener(m_cb);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvBookName.setText(item.getName());
			holder.tvBookAuthor.setText(item.getAuthor());
			holder.tvIntro.setText(item.getIntroduce());
			// Glide shows the placeholder until the cover loads, and into replaces any image a
			// reused row still holds.
			Glide.with(TestActivity.this).load(item.getCoverUrl()).placeholder(R.drawable.img_cover_default).into(holder.imgCover);
			return convertView;
		}

		public void updateBooks(List<SearchBookBean> addBooks) {

		}

		private View.OnClickListener m_cb = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		};

		/**
		 * Cached in the row's tag, so findViewById runs only when a row is first inflated, not
		 * when it is reused.
		 */
		class ViewHolder {
			TextView tvBookName;
			TextView tvBookAuthor;
			ImageView imgCover;
			TextView tvIntro;
		}
	}
}
