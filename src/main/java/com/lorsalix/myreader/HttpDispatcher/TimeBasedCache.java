/*
 * Two-level cache of byte arrays keyed by URL-decoded keys. Memory holds a map plus a set sorted
 * by expiry time; behind it is an SQLite table whose blobs are deflated and then RC4-encrypted.
 * request checks memory, then the table by key, then rows with the same summary, and copies any
 * hit into memory. update writes memory first, then inserts or updates the row in one transaction.
 * Stale rows are renamed to a random UUID key and later purged by optimize, which deletes every
 * 36-character key; recycle drops expired entries and trims both levels to their caps. initialize
 * must run before every other operation.
 */
package com.lorsalix.myreader.HttpDispatcher;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.lorsalix.myreader.HostMgr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class TimeBasedCache {
	
	/**
	 * Limits for one cache instance: lMaxRAMCacheCount caps the node count in memory, and
	 * lMaxDBCacheCount caps the row count that recycle compares with COUNT(*) (104857600 rows by
	 * default).
	 */
	public static class Desc {
		public String strCacheDBName = "";
		public long lMaxRAMCacheCount = 10240;
		public long lMaxDBCacheCount = (long) 100 * 1024 * 1024;
	}
	private Desc m_desc;
	
	/**
	 * One cached entry. compareTo orders by lRecycleTime, then by key, then by summary with null
	 * first, so cachebyrecycletime iterates from the entry that expires soonest.
	 */
	public static class Node implements Comparable {
		public String strDecodeKey;
		public String strSummary;
		public long lRecycleTime;
		public byte[] data;

		@Override
		public int compareTo(Object arg0) {
			Node n2 = (Node) arg0;
			int cf1 = this.lRecycleTime<n2.lRecycleTime?-1:(this.lRecycleTime>n2.lRecycleTime?1:0);
			if(cf1 != 0) return cf1;
			cf1 = this.strDecodeKey.compareTo(n2.strDecodeKey);
			if(cf1 != 0) return cf1;
			// Keys are unique in cachebykey, so the summary tie-break only matters for two nodes
			// with the same time and key.
			if(strSummary != null && n2.strSummary == null)
				return 1;
			if(strSummary == null && n2.strSummary != null)
				return -1;
			if(strSummary == null && n2.strSummary == null)
				return 0;
			return this.strSummary.compareTo(n2.strSummary);
		}
		
	}
	
	/**
	 * The SQLite handle and its lock; every write below takes the write lock.
	 */
	public static class CacheDBContext {
		public SQLiteDatabase db;
		public ReadWriteLock rwlock = new ReentrantReadWriteLock();
	}
	private CacheDBContext m_cachedbctx = new CacheDBContext();
	
	/**
	 * Both collections must always hold the same nodes, and are changed together under rwlock.
	 */
	public static class CacheMemoryContext {
		public TreeMap<String, Node> cachebykey = new TreeMap<String, Node>();
		public TreeSet<Node> cachebyrecycletime = new TreeSet<Node>();
		public ReadWriteLock rwlock = new ReentrantReadWriteLock();
	}
	private CacheMemoryContext m_cachemmctx = new CacheMemoryContext();
	
	/**
	 * Compiled statements are shared, and their bindings are per-statement state, so each lock
	 * guards the whole bind, execute and clearBindings sequence.
	 */
	private SQLiteStatement m_stmtInsert;
	private Lock m_lrStmtInsert = new ReentrantLock();
	private SQLiteStatement m_stmtUpdate;
	private Lock m_lrStmtUpdate = new ReentrantLock();
	private SQLiteStatement m_stmtDelete;
	private Lock m_lrStmtDelete = new ReentrantLock();
	private SQLiteStatement m_stmtResetKeyByKey;
	private Lock m_lrStmtResetKeyByKey = new ReentrantLock();
	
	public static class Stat {
		public AtomicLong lRAMHitTimes = new AtomicLong(0);
		public AtomicLong lDBHitTimes  = new AtomicLong(0);
		
		public AtomicLong lRAMCacheCount = new AtomicLong(0);
		public AtomicLong lDBCacheCount = new AtomicLong(0);
		
		public AtomicLong lRequestTimes = new AtomicLong(0);
		public AtomicLong lUpdateTimes = new AtomicLong(0);
		public AtomicLong lDropTimes = new AtomicLong(0);
		public AtomicLong lRecycleTimes = new AtomicLong(0);
		public AtomicLong lResetTimes = new AtomicLong(0);
		public AtomicLong lOptimizeTimes = new AtomicLong(0);
		
		public AtomicLong lZipTakeEffectSize = new AtomicLong(0);
	}
	private Stat m_stat = new Stat();
	
	public static String TAG = "TimeBasedCache";
	public static String TAG_EXCEPTION = "TimeBasedCache.Exception";

	/**
	 * A file that existed with stored version 0, or below DB_VERSION_ZTEXT_CHAPTER, is closed,
	 * deleted and recreated empty. For example, a file at version 1 is dropped and a fresh version
	 * 2 table is built. The Desc is stored last, so isInitialized stays false if opening throws.
	 */
	public void initialize(Desc desc) {
		if(isInitialized())
			throw new IllegalStateException("TimeBasedCache had been initialized");
		
		try {
			m_cachedbctx.rwlock.writeLock().lock();
			
			boolean bCreateTable = false;
			File f = new File(desc.strCacheDBName);
			// A missing file means openOrCreateDatabase will create an empty database that still
			// needs the table.
			if(!f.exists()) bCreateTable = true;
			
			m_cachedbctx.db = SQLiteDatabase.openOrCreateDatabase(desc.strCacheDBName, null);
			
			int nDefVersion = m_cachedbctx.db.getVersion();
			if(bCreateTable == false && nDefVersion == 0 ){
				m_cachedbctx.db.close();
				f = new File(desc.strCacheDBName);
				boolean bSuccess = f.delete();
				// The database is reopened and marked for table creation only when the delete
				// succeeds.
				if(bSuccess == true){
					m_cachedbctx.db = SQLiteDatabase.openOrCreateDatabase(desc.strCacheDBName, null);
					bCreateTable = true;
				}
			}
			if(bCreateTable == false && nDefVersion < DB_VERSION_ZTEXT_CHAPTER ){
				m_cachedbctx.db.close();
				f = new File(desc.strCacheDBName);
				boolean bSuccess = f.delete();
				if(bSuccess == true){
					m_cachedbctx.db = SQLiteDatabase.openOrCreateDatabase(desc.strCacheDBName, null);
					bCreateTable = true;
				}
			}
			
			
			if(bCreateTable) {
				m_cachedbctx.db.setVersion(DB_VERSION);
				// The k column is limited to 1024 characters, matching the key length checks in
				// request, update and delete.
				m_cachedbctx.db.execSQL("CREATE TABLE IF NOT EXISTS cache(k VARCHAR(1024) PRIMARY KEY NOT NULL,summary VARCHAR(1024),recycle_time INT64 NOT NULL,v BLOB);");
				m_cachedbctx.db.execSQL("CREATE INDEX IF NOT EXISTS idx_cache_k ON cache(k);");
				m_cachedbctx.db.execSQL("CREATE INDEX IF NOT EXISTS idx_cache_summary ON cache(summary);");
				m_cachedbctx.db.execSQL("CREATE INDEX IF NOT EXISTS idx_cache_recycletime ON cache(recycle_time);");
			}
			
			m_stmtInsert = m_cachedbctx.db.compileStatement("INSERT INTO cache(k, summary, recycle_time, v) VALUES(?, ?, ?, ?);");
			m_stmtUpdate = m_cachedbctx.db.compileStatement("UPDATE cache SET summary = COALESCE(?, summary), recycle_time = ?, v = ? WHERE k = ?;");
			m_stmtDelete = m_cachedbctx.db.compileStatement("DELETE FROM cache WHERE k = ?;");
			m_stmtResetKeyByKey = m_cachedbctx.db.compileStatement("UPDATE cache SET k = ? WHERE k = ?");
		} finally {
			m_cachedbctx.rwlock.writeLock().unlock();
		}
		
		m_desc = desc;
		return;
	}
	
	/**
	 * Statements are closed before the database, then memory is cleared; m_desc is set to null
	 * last so isInitialized becomes false.
	 */
	public void  release() {
		if(m_stmtInsert != null)
			m_stmtInsert.close();
		if(m_stmtUpdate != null)
			m_stmtUpdate.close();
		if(m_stmtDelete != null)
			m_stmtDelete.close();
		if(m_stmtResetKeyByKey != null)
			m_stmtResetKeyByKey.close();
		
		try {
			m_cachedbctx.rwlock.writeLock().lock();
			m_cachedbctx.db.close();
		} finally {
			m_cachedbctx.rwlock.writeLock().unlock();
		}
		
		try {
			m_cachemmctx.rwlock.writeLock().lock();
			m_cachemmctx.cachebykey.clear();
			m_cachemmctx.cachebyrecycletime.clear();
		} finally {
			m_cachemmctx.rwlock.writeLock().unlock();
		}
		
		m_desc = null;
	}
	
	public boolean isInitialized() {
		return m_desc != null;
	}
	
	public Desc getDesc() {
		return m_desc;
	}

	/**
	 * Returns cached data or null. A stored summary acts as a version tag. A null strSummary
	 * accepts any entry, while a different summary rejects the entry and falls back to
	 * findLocalData; bLocalCorrect is passed on to it.
	 */
	public byte[] request(String strKey, String strSummary, boolean bLocalCorrect) {
		if(strKey == null || strKey.isEmpty())
			throw new InvalidParameterException("TimeBasedCache request parameter strKey is null or empty");
		
		String strDecodeKey = HostMgr.DecodeURL(strKey);
		
		if(strDecodeKey.length() > 1024)
			throw new InvalidParameterException("TimeBasedCache request parameter strKey is too long");
		
		if(!isInitialized())
			throw new IllegalStateException("TimeBasedCache not initialized");
		
		m_stat.lRequestTimes.incrementAndGet();
		
		try {
			// The write lock is needed even for a lookup, because a hit can store a summary into
			// the node.
			m_cachemmctx.rwlock.writeLock().lock();
			Node n = m_cachemmctx.cachebykey.get( strDecodeKey );
			if(n != null) {
				if(strSummary == null)
					return n.data;
				else if(n.strSummary == null) {
					n.strSummary = strSummary;
					return n.data;
				}
				if( 0 == strSummary.compareTo(n.strSummary) )
					return n.data;
				// Removed from the set first, while its fields still match the position compareTo
				// gave it.
				m_cachemmctx.cachebyrecycletime.remove(n);
				m_cachemmctx.cachebykey.remove(strDecodeKey);
			}
		} finally {
			m_cachemmctx.rwlock.writeLock().unlock();
		}
		
		Node nResult = null;
				
		Cursor cur  = null;
		try {
			try {
				 m_cachedbctx.rwlock.readLock().lock();
				
				String[] values = new String[] {strDecodeKey};
				cur = m_cachedbctx.db.rawQuery("SELECT summary, recycle_time, v FROM cache WHERE k = ?;", values);
			} finally {
				m_cachedbctx.rwlock.readLock().unlock();
			}
			
			if( cur.moveToNext() ) {
				String strDBSummary = cur.getString(0);
				// A row with a null summary matches only when the request also has a null summary.
				if(strSummary == null || (strDBSummary != null && strDBSummary.compareTo(strSummary) == 0))
				{
					nResult = new Node();
					nResult.strDecodeKey = strDecodeKey;
					nResult.strSummary = strDBSummary;
					nResult.lRecycleTime = cur.getLong(1);
					nResult.data = uncrypt_and_unzip( cur.getBlob(2) );

				}
				else
				{
					try {
						m_cachedbctx.rwlock.writeLock().lock();
						
						try{
							m_lrStmtResetKeyByKey.lock();
							// The mismatched row gets a random UUID key, so it no longer answers
							// this key and optimize will delete it later.
							m_stmtResetKeyByKey.bindString(1, UUID.randomUUID().toString());
							m_stmtResetKeyByKey.bindString(2, strDecodeKey);
							m_stmtResetKeyByKey.executeUpdateDelete();
							m_stmtResetKeyByKey.clearBindings();
						} finally {
							m_lrStmtResetKeyByKey.unlock();
						}
					} finally {
						m_cachedbctx.rwlock.writeLock().unlock();
					}
					nResult = findLocalData(strDecodeKey, strSummary, bLocalCorrect );
				}
			}
			else if(strSummary != null) {
				nResult = findLocalData(strDecodeKey, strSummary, bLocalCorrect );
			}
			
			// A database hit is copied into memory, so the next request for this key is answered
			// without SQL.
			if(nResult != null) {
				try {
					m_cachemmctx.rwlock.writeLock().lock();
					m_cachemmctx.cachebykey.put(nResult.strDecodeKey, nResult);
					m_cachemmctx.cachebyrecycletime.add(nResult);
				} finally {
					m_cachemmctx.rwlock.writeLock().unlock();
				}
			}
			return nResult == null?null:nResult.data;
		} finally {
			if(cur != null) {
				try {cur.close();} catch (Exception e){Log.e(TAG_EXCEPTION, "Close cursor cause exception");}
			}
		}
	}
	
	/**
	 * Looks up rows whose summary equals strSummary. With exactly one match and bLocalCorrect,
	 * that row is renamed to strDecodeKey and its data is returned. Otherwise (no rows, several
	 * rows, or correction disabled) it returns null: every extra row is deleted and the remaining
	 * one is renamed to a random UUID.
	 */
	private Node findLocalData(String strDecodeKey, String strSummary, boolean bLocalCorrect ) {
		Node nResult = null;
		
		Cursor curSimilar  = null;
		try {
			try {
				m_cachedbctx.rwlock.readLock().lock();
				
				String[] values = new String[] {strSummary};
				curSimilar = m_cachedbctx.db.rawQuery("SELECT k, recycle_time, v FROM cache WHERE summary = ?;", values);
			} finally {
				m_cachedbctx.rwlock.readLock().unlock();
			}
			
			/***************************************************************
			 * 数据库中用summary做key的数据读取，更新
			 ***************************************************************/
			ArrayList<String> listUrl = new ArrayList<String>();
			while( curSimilar.moveToNext() ) {

				listUrl.add( curSimilar.getString(0) );
									
			}
			/***************************************************************
			 * key查不到，就用summary查
			 * (1)如果只有一项且允许本地校正，把该项的key改为新请求的key，并返回该项数据；
			 * (2)否则删除多余的项，剩下一项的key改为随机UUID，返回null。
			 ***************************************************************/
			if(listUrl.size()==1 && bLocalCorrect) {
				try {
					m_cachedbctx.rwlock.writeLock().lock();
					try {
						m_lrStmtResetKeyByKey.lock();
						m_stmtResetKeyByKey.bindString(1, strDecodeKey);
						m_stmtResetKeyByKey.bindString(2, listUrl.get(0));
						m_stmtResetKeyByKey.executeUpdateDelete();
						
						m_stmtResetKeyByKey.clearBindings();
					} finally {
						m_lrStmtResetKeyByKey.unlock();
					}
				} finally {
					m_cachedbctx.rwlock.writeLock().unlock();
				}
				// The row is read from the cursor opened before the rename, with the new key and
				// the requested summary put into the returned node.
				if(curSimilar.moveToFirst() ) {
					nResult = new Node();
					nResult.strDecodeKey = strDecodeKey;
					nResult.strSummary = strSummary;
					nResult.lRecycleTime = curSimilar.getLong(1);
					nResult.data = uncrypt_and_unzip( curSimilar.getBlob(2) );
				}
			}
			else {
				try {
					m_cachedbctx.rwlock.writeLock().lock();
					// Walks from the last index down: indexes above 0 are deleted, and index 0
					// renames keys to UUIDs and then breaks. With three rows a, b, c: c and b are
					// deleted, and a gets a UUID. The rename loop also visits b and c, which now
					// match no row. With zero rows the loop body never runs.
					for( int nDisultIndex = listUrl.size() - 1; nDisultIndex >= 0; --nDisultIndex) {
						
						if(nDisultIndex > 0) {
							try {
								m_lrStmtDelete.lock();
								m_stmtDelete.bindString(1, listUrl.get(nDisultIndex));
								m_stmtDelete.executeUpdateDelete();
								m_stmtDelete.clearBindings();
							} finally {
								m_lrStmtDelete.unlock();
							}
						}
						else
						{
							try{
								m_lrStmtResetKeyByKey.lock();
							
								for(String strKeyInDB : listUrl) {
									m_stmtResetKeyByKey.bindString(1, UUID.randomUUID().toString());
									m_stmtResetKeyByKey.bindString(2, strKeyInDB);
									m_stmtResetKeyByKey.executeUpdateDelete();
									m_stmtResetKeyByKey.clearBindings();
								}
							} finally {
								m_lrStmtResetKeyByKey.unlock();
							}
							break;
						}
					}
				} finally {
					m_cachedbctx.rwlock.writeLock().unlock();
				}
			}
			
		} finally {
			if(curSimilar != null) 
				curSimilar.close();
		}
		return nResult;
	}
	
	/**
	 * Stores data under strKey and expires it lRecycleEscapeInMS milliseconds from now. data must
	 * be non-null, since its length is read. A null strSummary keeps the summary already stored,
	 * in memory and in the table.
	 */
	public void update(String strKey, String strSummary,  byte[] data, long lRecycleEscapeInMS ) {
		if(strKey == null || strKey.isEmpty())
			throw new InvalidParameterException("TimeBasedCache update parameter strKey is null or empty");
		
		String strDecodeKey = HostMgr.DecodeURL(strKey);
		
		if(strDecodeKey.length() > 1024)
			throw new InvalidParameterException("TimeBasedCache update parameter strKey is too long");
		
		if(!isInitialized())
			throw new IllegalStateException("TimeBasedCache not initialized");
		
		m_stat.lUpdateTimes.incrementAndGet();
		
		// A non-positive lifetime becomes 3153600000 ms, which is 3153600 s, or 36.5 days.
		if(lRecycleEscapeInMS <= 0)
			lRecycleEscapeInMS = 3153600000L;
		long lCurrentTime = System.currentTimeMillis();
		
		try {
			m_cachemmctx.rwlock.writeLock().lock();
			
			Node n = m_cachemmctx.cachebykey.get(strDecodeKey);
			if(n != null) {
				if(strSummary != null)
					n.strSummary = strSummary;
				// The caller's array is copied, so changing it later does not change the cached
				// bytes.
				n.data = new byte[data.length];
				System.arraycopy(data, 0, n.data, 0, data.length);
				
				// The node is removed before lRecycleTime changes, because the TreeSet finds it by
				// compareTo; changing the time while it is inside would leave it impossible to
				// find.
				m_cachemmctx.cachebyrecycletime.remove(n);
				n.lRecycleTime = lCurrentTime + lRecycleEscapeInMS;			
				m_cachemmctx.cachebyrecycletime.add(n);				
			}
			else {
				n = new Node();
				n.strDecodeKey = strDecodeKey;
				n.strSummary = strSummary;
				n.lRecycleTime = lCurrentTime + lRecycleEscapeInMS;
				n.data = new byte[data.length];
				System.arraycopy(data, 0, n.data, 0, data.length);
				
				m_cachemmctx.cachebykey.put( n.strDecodeKey,  n);
				m_cachemmctx.cachebyrecycletime.add(n);
			}
			
		} finally {
			m_cachemmctx.rwlock.writeLock().unlock();
		}
		Cursor cur  = null;
		try {
			m_cachedbctx.rwlock.writeLock().lock();
			// The existence check and the insert or update run in one transaction under the write
			// lock, so no other writer can add the same key in between.
			m_cachedbctx.db.beginTransaction();

			try {
				String[] args = new String[] {strDecodeKey};
				cur = m_cachedbctx.db.rawQuery("SELECT k, recycle_time, v FROM cache WHERE k = ?;", args);
				
				if(cur.moveToNext()) {
					try{
						m_lrStmtUpdate.lock();
						
						// When strSummary is null, parameter 1 stays unbound after the last
						// clearBindings, so COALESCE keeps the stored summary, just as the
						// in-memory node keeps its previous summary.
						if(strSummary != null)
							m_stmtUpdate.bindString(1, strSummary);
						m_stmtUpdate.bindLong(2, lCurrentTime + lRecycleEscapeInMS);
						m_stmtUpdate.bindBlob(3, zip_and_crypt(data));
						m_stmtUpdate.bindString(4, strDecodeKey);
						m_stmtUpdate.executeUpdateDelete();
						m_stmtUpdate.clearBindings();
						
					} finally {
						m_lrStmtUpdate.unlock();
					}
				}
				else {
					try {
						m_lrStmtInsert.lock();
						
						m_stmtInsert.bindString(1, strDecodeKey);
						// Left unbound, parameter 2 is stored as NULL, because bindings were
						// cleared after the previous insert.
						if(strSummary != null)
							m_stmtInsert.bindString(2, strSummary);
						m_stmtInsert.bindLong(3, lCurrentTime + lRecycleEscapeInMS);
						m_stmtInsert.bindBlob(4, zip_and_crypt(data));
						m_stmtInsert.executeInsert();
						m_stmtInsert.clearBindings();
						
					} finally {
						m_lrStmtInsert.unlock();
					}
				}

			} finally {
				if(cur != null)
					cur.close();
			}
			// Reached only when no exception was thrown, so endTransaction commits; otherwise it
			// rolls back.
			m_cachedbctx.db.setTransactionSuccessful();
		} finally {
			m_cachedbctx.db.endTransaction();
			
			m_cachedbctx.rwlock.writeLock().unlock();
		}
	}
	
	/**
	 * Does not delete the row; it renames its key to a random UUID, so optimize removes it later.
	 * The memory node is dropped at once. The memory lock is taken inside the database lock here,
	 * the only place both are held together.
	 */
	public void delete(String strKey ) {
		if(strKey == null || strKey.isEmpty())
			throw new InvalidParameterException("TimeBasedCache drop parameter strKey is null or empty");
		
		String strDecodeKey = HostMgr.DecodeURL(strKey);
			
		if(strDecodeKey.length() > 1024)
			throw new InvalidParameterException("TimeBasedCache drop parameter strKey is too long");
		
		if(!isInitialized())
			throw new IllegalStateException("TimeBasedCache not initialized");
		
		try {
			m_cachedbctx.rwlock.writeLock().lock();
			
			try {
				m_lrStmtResetKeyByKey.lock();
				
				m_stmtResetKeyByKey.bindString(1, UUID.randomUUID().toString());
				m_stmtResetKeyByKey.bindString(2, strDecodeKey);
				m_stmtResetKeyByKey.executeUpdateDelete();
				m_stmtResetKeyByKey.clearBindings();
			} finally {
				m_lrStmtResetKeyByKey.unlock();
			}
			
			try {
				m_cachemmctx.rwlock.writeLock().lock();
				Node n = m_cachemmctx.cachebykey.remove(strDecodeKey);
				if(n != null) {
					m_cachemmctx.cachebyrecycletime.remove(n);
				}
			} finally {
				m_cachemmctx.rwlock.writeLock().unlock();
			}
		} finally {
			m_cachedbctx.rwlock.writeLock().unlock();
		}
		return;
	}
	
	/**
	 * Evicts expired entries from memory and from the table, then trims each level toward its cap.
	 */
	public void recycle() {
		if(!isInitialized())
			throw new IllegalStateException("TimeBasedCache not initialized");
		
		m_stat.lRecycleTimes.incrementAndGet();
		
		long lCurrentTime = System.currentTimeMillis();
		try {
			m_cachemmctx.rwlock.writeLock().lock();
			boolean bMaxCache = false;
			// bMaxCache is decided once, from the size before any eviction.
			if( m_cachemmctx.cachebyrecycletime.size() > m_desc.lMaxRAMCacheCount)
				bMaxCache = true;
			Iterator< Node > it = m_cachemmctx.cachebyrecycletime.iterator();
			int nIndex = 0;
			while(it.hasNext()) {
				Node n =  it.next();
				// Nodes come in expiry order. Under the cap, expired nodes are removed and the
				// loop stops at the first live one. Over the cap, the loop visits every node and
				// also removes each one whose visit index is a multiple of 4. For example, five
				// live nodes at indexes 0 to 4 lose those at 0 and 4.
				if(n.lRecycleTime >= lCurrentTime && ( bMaxCache == false || nIndex % 4 != 0)) {
					if(bMaxCache == false)
						break;
				}
				else {
					m_cachemmctx.cachebykey.remove( n.strDecodeKey );
					it.remove();
				}
				++nIndex;
			}
			
		} finally {
			m_cachemmctx.rwlock.writeLock().unlock();
		}
		
		Cursor cur = null;
		try {
			m_cachedbctx.rwlock.writeLock().lock();
			// lCurrentTime is a long built into the SQL text, so no user input reaches this
			// statement.
			m_cachedbctx.db.execSQL("DELETE FROM cache WHERE recycle_time < " + lCurrentTime +";");
			
			cur = m_cachedbctx.db.rawQuery("SELECT COUNT(*) FROM cache;", null);
			if(cur.moveToNext()) {
				long lCount = cur.getLong(0);
				// Rows above the cap are deleted, soonest-expiring first. With 120 rows and a cap
				// of 100, the 20 rows with the smallest recycle_time go.
				if(lCount > (long) m_desc.lMaxDBCacheCount ) {
					m_cachedbctx.db.execSQL("DELETE FROM cache ORDER BY recycle_time ASC LIMIT " + (lCount - (long) m_desc.lMaxDBCacheCount) + ";");
				}
			}
			
		} finally {
			if(cur!= null)
				cur.close();
			m_cachedbctx.rwlock.writeLock().unlock();
		}
	}

	/**
	 * Empties memory and the table, then runs optimize to compact the file. Each level is locked
	 * separately, so a concurrent update can land between the two clears.
	 */
	public void reset() {
		if(!isInitialized())
			throw new IllegalStateException("TimeBasedCache not initialized");
		
		m_stat.lResetTimes.incrementAndGet();
		
		try {
			m_cachemmctx.rwlock.writeLock().lock();
			m_cachemmctx.cachebykey.clear();
			m_cachemmctx.cachebyrecycletime.clear();
		} finally {
			m_cachemmctx.rwlock.writeLock().unlock();
		}
			
		try {
			m_cachedbctx.rwlock.writeLock().lock();
			m_cachedbctx.db.execSQL("DELETE FROM cache;");
		} finally {
			m_cachedbctx.rwlock.writeLock().unlock();
		}
		
		optimize();
	}
	
	/**
	 * VACUUM compacts the file first; then every row whose key is exactly 36 characters is
	 * deleted. That is the length of UUID.randomUUID().toString(), which request, findLocalData
	 * and delete use for stale rows. Any other key of that length is deleted too.
	 */
	public void optimize() {
		if(!isInitialized())
			throw new IllegalStateException("TimeBasedCache not initialized");
		
		try {
			m_cachedbctx.rwlock.writeLock().lock();
			m_cachedbctx.db.execSQL("VACUUM;");
			
			Cursor cursor = null;
			try {
				// Keys are collected first and deleted after the scan, so no row is deleted while
				// the cursor is still reading the table.
				ArrayList<String> listUUID = new ArrayList<String>();
				cursor = m_cachedbctx.db.rawQuery("SELECT k FROM cache;", null);
				while(cursor.moveToNext()) {
					String k = cursor.getString(0);
					if(k.length() == 36)
						listUUID.add(k);
				}
				
				for(String uuid : listUUID) 
					m_cachedbctx.db.execSQL("DELETE FROM cache WHERE k = ?;", new Object[] {uuid});
						
			} finally {
				if(cursor != null) cursor.close();
			}
			
		} finally {
			m_cachedbctx.rwlock.writeLock().unlock();
		}
		
		m_stat.lOptimizeTimes.incrementAndGet();
	}
	
	public Stat getStat() {
		return m_stat;
	}
	
	public CacheDBContext getCacheDBCtx() {
		return m_cachedbctx;
	}
	
	public CacheMemoryContext getCacheMMCtx() {
		return m_cachemmctx;
	}
		
	/**
	 * RC4 stream cipher. SetKey builds the key schedule in m_arrXorKeyBox, and Reset copies it
	 * into m_arrXorKeyBoxDuplicate, the working state that CryptBytes changes. Encrypting and
	 * decrypting are the same operation.
	 */
	public class RC4Crypter {
		private final int MAGIC_LENGTH = 256;
		private int[] m_arrXorKeyBox = new int[MAGIC_LENGTH];
		private int[] m_arrXorKeyBoxDuplicate = new int[MAGIC_LENGTH];
		private boolean m_bHaveSetKey = false;
		
		public RC4Crypter() {
		}
		
		/**
		 * Returns false and leaves the cipher unkeyed for a null or empty key. Otherwise it runs
		 * the key schedule, cycling through key bytes with x, and resets the working state.
		 */
		public boolean SetKey(byte[] btKey) {
			if(btKey == null || btKey.length == 0) {
				return false;
			}
			
			for(int i = 0; i < MAGIC_LENGTH; ++i) {
				this.m_arrXorKeyBox[i] = i;
			}
			
			int x = 0;
			int y = 0;
			for(int i = 0; i < MAGIC_LENGTH; ++i) {
				// The & 0xff makes each signed key byte unsigned, so values 0 to 255 are added
				// rather than negatives.
				y += (btKey[x] & 0xff) + this.m_arrXorKeyBox[i];
				y %= MAGIC_LENGTH;
				
				int tmp = this.m_arrXorKeyBox[i];
				this.m_arrXorKeyBox[i] = this.m_arrXorKeyBox[y];
				this.m_arrXorKeyBox[y] = tmp;
				
				x += 1;
				x %= btKey.length;
			}
			
			this.m_bHaveSetKey = true;
			this.Reset();
			return true;
		}
		
		public boolean IsSetKey() {
			return this.m_bHaveSetKey;
		}
		
		/**
		 * Returns false when no key has been set; after a reset, the next CryptBytes starts from
		 * the start of the keystream again.
		 */
		public boolean Reset() {
			boolean bResult = false;
			if(this.m_bHaveSetKey) {
				System.arraycopy(this.m_arrXorKeyBox, 0, this.m_arrXorKeyBoxDuplicate, 0, MAGIC_LENGTH);
				bResult = true;
			}
			return bResult;
		}
		
		/**
		 * Encrypts nLength bytes, which must fit in both arrays. inputData and outputData may be
		 * the same array, since each output byte depends only on the input byte at the same index.
		 * x and y restart at 0 on every call, while the working box keeps the changes from earlier
		 * calls unless Reset is called.
		 */
		public boolean CryptBytes(byte[] inputData, byte[] outputData, int nLength) {
			if(!this.m_bHaveSetKey) {
				return false;
			}
			
			int x = 0;
			int y = 0;
			
			for(int i = 0; i < nLength; ++i) {
				x += 1;
				x %= MAGIC_LENGTH;
				y += this.m_arrXorKeyBoxDuplicate[x];
				y %= MAGIC_LENGTH;
				
				int tmp = this.m_arrXorKeyBoxDuplicate[x];
				this.m_arrXorKeyBoxDuplicate[x] = this.m_arrXorKeyBoxDuplicate[y];
				this.m_arrXorKeyBoxDuplicate[y] = tmp;
				
				int nXorIndex = this.m_arrXorKeyBoxDuplicate[x] + this.m_arrXorKeyBoxDuplicate[y];
				nXorIndex %= MAGIC_LENGTH;
				outputData[i] = (byte) (inputData[i] ^ this.m_arrXorKeyBoxDuplicate[nXorIndex]);
			}
			
			return true;
		}		
	}
	
	/**
	 * Files whose stored version is below DB_VERSION_ZTEXT_CHAPTER are recreated by initialize;
	 * new tables get DB_VERSION.
	 */
	private static final int DB_VERSION = 2;
	private static final int DB_VERSION_BASE = 1;
	private static final int DB_VERSION_ZTEXT_CHAPTER = 2;
	
	/**
	 * Deflates at best compression, then encrypts the result in place with a freshly keyed cipher,
	 * so every blob starts at the same keystream position that uncrypt_and_unzip uses. Returns
	 * null if any step throws.
	 */
	private byte[] zip_and_crypt(byte[] src) {
		try {
			//ZIP
			ByteArrayOutputStream ostm = new ByteArrayOutputStream();
			Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
			OutputStream zip_ostm = new DeflaterOutputStream(ostm, deflater);
			
			zip_ostm.write(src);
			zip_ostm.flush();
			zip_ostm.close();
			deflater.end();
			
			byte[] ret = ostm.toByteArray();
			
			// Adds the bytes saved by compression; this can be negative when deflate output is
			// larger than a small input.
			m_stat.lZipTakeEffectSize.addAndGet(src.length - ret.length);
			
			//Crypt
			RC4Crypter rc4 = new RC4Crypter();
			rc4.SetKey("RC4_KEY_PLACEHOLDER".getBytes());
			rc4.CryptBytes(ret, ret, ret.length);
			
			ostm.close();
			
			return ret;
		} catch (Exception e) {
			return null;
		} 
	}
	
	/**
	 * Reverses zip_and_crypt: decrypts a copy, so the caller's array is not changed, then inflates
	 * it. Returns null on any failure, such as corrupt data.
	 */
	private byte[] uncrypt_and_unzip(byte[] src) {
		try {
			byte [] srctemp = new byte[src.length];
			System.arraycopy(src, 0, srctemp, 0, src.length);
			
			//UnCrypt
			RC4Crypter rc4 = new RC4Crypter();
			rc4.SetKey("RC4_KEY_PLACEHOLDER".getBytes());
			rc4.CryptBytes(srctemp, srctemp, srctemp.length);
			
			//UnZip
			ByteArrayInputStream istm = new ByteArrayInputStream(srctemp);
			Inflater inflater = new Inflater();
			InputStream zip_istm = new InflaterInputStream(istm, inflater);
			
			
			ByteArrayOutputStream ostm = new ByteArrayOutputStream();
			byte temp[] = new byte[65536];
			
			while(true) {
				// Reads in 64 KiB chunks until read returns -1 at the end of the stream; the test
				// also stops on a read of 0.
				int nReaded = zip_istm.read(temp);
				
				if(nReaded <= 0)
					break;
				
				ostm.write(temp, 0, nReaded);
			}
			
			ostm.flush();
			zip_istm.close();
			inflater.end();
			istm.close();
			
			byte[] ret = ostm.toByteArray();
			
			ostm.close();
			
			return ret;
		} catch (Exception e) {
			return null;
		}
		
		
	}
}
