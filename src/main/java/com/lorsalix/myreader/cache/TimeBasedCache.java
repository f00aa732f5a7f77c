/*
 * Keeps string-keyed byte arrays with expiry times in two layers: an in-memory index, and a SQLite
 * table named cache whose values are deflated and then RC4-encrypted. get checks memory first,
 * then falls back to the table and copies live rows it finds there into memory. update writes to
 * both layers; put writes only the table and takes no database lock of its own, so batches run as
 * beginBatch, put calls, commitBatch, endBatch while one write lock is held. Rows whose summary no
 * longer matches are renamed to random UUID keys, and vacuum later deletes every 36-character key.
 * Every public operation except the batch calls and accessors first needs a successful open.
 */
package com.lorsalix.myreader.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.core.SettingsStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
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

/**
 * 数据库和内存组合缓存
 */

public class TimeBasedCache {
    /**
     * Keeps two views of the same Entry objects: a map by key, and a set sorted by
     * Entry.compareTo, which means by expiry first. Both views must always change together.
     */
    static public class MemoryIndex {
        public TreeMap<String, Entry>   entries = new TreeMap<>();
        /**
         * The TreeSet finds an entry through compareTo, so removing an Entry only works while its
         * recycleTime, key and summary still match their values at insertion time.
         */
        public TreeSet<Entry>           byRecycleTime = new TreeSet<>();
        /**
         * Its write lock is taken even for lookups, because get may change or drop entries while
         * it reads.
         */
        public ReadWriteLock            lock = new ReentrantReadWriteLock();
    }

    /**
     * Holds the database handle and the precompiled statements that open sets up and close
     * releases.
     */
    static public class DbHolder {
        public SQLiteDatabase       database;
        public SQLiteStatement      insertStmt;
        public SQLiteStatement      updateStmt;
        public SQLiteStatement      deleteStmt;
        public SQLiteStatement      deleteByKeyStmt;
        public SQLiteStatement      renameStmt;
        /**
         * The write lock of dbLock serialises all database work in this class, including the whole
         * span from beginBatch to endBatch.
         */
        public ReadWriteLock        dbLock = new ReentrantReadWriteLock();
        /**
         * These finer locks guard the bind-execute-clear sequence on the shared compiled
         * statements.
         */
        public Lock                 insertLock = new ReentrantLock();
        public Lock                 updateLock = new ReentrantLock();
        public Lock                 deleteLock = new ReentrantLock();
        public Lock                 renameLock = new ReentrantLock();
    }

    /**
     * Atomic counters, so callers can bump them without holding any other lock.
     */
    static public class Counters {
        public AtomicLong           openCount = new AtomicLong(0);
        public AtomicLong           closeCount = new AtomicLong(0);
        public AtomicLong           queryCount = new AtomicLong(0);
        public AtomicLong           batchCount = new AtomicLong(0);
        public AtomicLong           getCount = new AtomicLong(0);
        public AtomicLong           putCount = new AtomicLong(0);
        public AtomicLong           removeCount = new AtomicLong(0);
        public AtomicLong           trimCount = new AtomicLong(0);
        public AtomicLong           clearCount = new AtomicLong(0);
        public AtomicLong           vacuumCount = new AtomicLong(0);

        public AtomicLong           errorCount = new AtomicLong(0);
    }

    static public class CacheConfig {
        /**
         * File path of the SQLite database; open uses it both to detect an existing file and to
         * delete a broken one.
         */
        public String               path;

        /**
         * 默认值: 10240
         */
        public long                 maxMemoryEntries;

        /**
         * 默认值: 104857600
         */
        public long                 maxDbEntries;

        public CacheConfig() {
            this.path = "";
            this.maxMemoryEntries = 10240;
            this.maxDbEntries = 104857600;
        }
    }

    /**
     * A cached record; recycleTime is an absolute expiry time in milliseconds, compared against
     * System.currentTimeMillis().
     */
    static public class Entry implements Comparable {
        public String key;
        public String summary;
        public long recycleTime;
        public byte[] value;

        /**
         * Orders by expiry time first, then by key, then by summary with null first, so the
         * TreeSet can hold many entries that share one expiry time. For example, recycleTime 5
         * against 7 gives -1, and two entries with time 5 and keys "a" and "b" give a negative
         * result.
         */
        @Override
        public int compareTo(Object o) {
            Entry rhs = (Entry) o;
            int res = -1;

            if (recycleTime < rhs.recycleTime) {
                res = -1;
            } else if (recycleTime > rhs.recycleTime) {
                res = 1;
            } else {
                res = key.compareTo(rhs.key);
                if (res != 0) res = res;
                else if (summary != null && rhs.summary == null) res = 1;
                else if (summary == null && rhs.summary != null) res = -1;
                else if (summary == null && rhs.summary == null) res = 0;
                else res = summary.compareTo(rhs.summary);
            }

            return res;
        }
    }

    private CacheConfig             config;
    private DbHolder                db = new DbHolder();
    private MemoryIndex             memory = new MemoryIndex();
    private Counters                stats = new Counters();

    public static String            tag = "TimeBasedCache";
    public static String            exceptionTag = "TimeBasedCache.Exception";

    /**
     * Takes the database write lock, opens or creates the file, and throws away any existing file
     * whose schema version is below 3. It then creates the table if needed and compiles the
     * statements. config is stored only after everything succeeds, so isOpen stays false after a
     * failure.
     */
    public void open(CacheConfig config) {
        SettingsStore   preferences = SettingsStore.getInstance();

        // This check runs before any lock is taken, so two threads calling open at the same moment
        // are not kept apart by it.
        if (isOpen())
            throw new IllegalStateException("TimeBasedCache had been initialized");

        try {
            db.dbLock.writeLock().lock();

            // Records whether the file existed before the open call, because openOrCreateDatabase
            // creates it.
            boolean oldDB = new File(config.path).exists();
            boolean needCreateTable = !oldDB;
            db.database = SQLiteDatabase.openOrCreateDatabase(config.path, null);
            // A fresh file reports version 0, so only a file that already existed is checked
            // against the version here. If deleting it fails, needCreateTable stays false and the
            // old file is used as it is.
            int dbVersion = db.database.getVersion();

            // 如果打开了旧版本的Cache则删除重建
            if (!needCreateTable && dbVersion == 0) {
                db.database.close();
                if (new File(config.path).delete()) {
                    db.database = SQLiteDatabase.openOrCreateDatabase(config.path, null);
                    needCreateTable = true;
                }
            }
            // 版本小于3不保存，直接删除
            if (!needCreateTable && dbVersion < 3) {
                // This test also covers version 0, so an old file can be closed and deleted by
                // either block.
                db.database.close();
                if (new File(config.path).delete()) {
                    db.database = SQLiteDatabase.openOrCreateDatabase(config.path, null);
                    needCreateTable = true;
                }
            }

            AppHelper.setTempDirectory(db.database);

            try {
                if (needCreateTable) {
                    db.database.execSQL(
                            "CREATE TABLE IF NOT EXISTS cache(" +
                                    "k VARCHAR(1024) PRIMARY KEY NOT NULL," +
                                    "summary VARCHAR(1024)," +
                                    "recycle_time INT64 NOT NULL," +
                                    "v BLOB);");

                    db.database.execSQL(
                            "CREATE INDEX IF NOT EXISTS idx_cache_k ON cache(k);");
                    db.database.execSQL(
                            "CREATE INDEX IF NOT EXISTS idx_cache_summary ON cache(summary);");
                    db.database.execSQL(
                            "CREATE INDEX IF NOT EXISTS idx_cache_recycletime ON cache(recycle_time);");
                    // Marks the schema as version 3, so the next open keeps the file instead of
                    // rebuilding it.
                    db.database.setVersion(3);
                }

                db.insertStmt = db.database.compileStatement(
                        "INSERT INTO cache(k, summary, recycle_time, v) VALUES(?, ?, ?, ?);");
                // COALESCE keeps the stored summary when parameter 1 is left unbound, which means
                // NULL after clearBindings. update relies on this when its summary is null.
                db.updateStmt = db.database.compileStatement(
                        "UPDATE cache SET summary = COALESCE(?, summary), recycle_time = ?, v = ? WHERE k = ?;");
                db.deleteByKeyStmt = db.database.compileStatement(
                        "DELETE FROM cache WHERE k = ?;");
                db.deleteStmt = db.database.compileStatement(
                        "DELETE FROM cache WHERE k LIKE ?;");
                // Renaming a row to a random UUID key hides it from lookups by key; vacuum later
                // deletes such rows.
                db.renameStmt = db.database.compileStatement(
                        "UPDATE cache SET k = ? WHERE k = ?");
            } catch (Exception e) {

                // 防止程序载入失败，缓存文件irrecoverable，多次尝试重建
                int counter = preferences.getInt("CacheDBInitExCounter", 0);
                // Counts failed opens across restarts in preferences. The counter goes 0 to 1 on
                // the first failure and 1 to 2 on the second; the third failure sees 2, resets it
                // to 0 and deletes the file, so the next open starts with a fresh database.
                if (counter >= 2) {
                    preferences.setInt("CacheDBInitExCounter", 0);
                    new File(config.path).delete();
                }
                else {
                    preferences.setInt("CacheDBInitExCounter", ++counter);
                }
                // The exception is rethrown, so the caller still sees the failure even after the
                // file has been deleted.
                throw e;
            }
        } finally {
            db.dbLock.writeLock().unlock();
        }

        this.config = config;
    }

    /**
     * The statements are closed before the lock is taken; then the database is closed and memory
     * is cleared. Setting config to null makes isOpen false, so later calls throw until open runs
     * again.
     */
    public void close() {
        if (db.insertStmt != null) db.insertStmt.close();
        if (db.updateStmt != null) db.updateStmt.close();
        if (db.deleteByKeyStmt != null) db.deleteByKeyStmt.close();
        if (db.deleteStmt != null) db.deleteStmt.close();
        if (db.renameStmt != null) db.renameStmt.close();

        try {
            db.dbLock.writeLock().lock();
            db.database.close();
        } finally {
            db.dbLock.writeLock().unlock();
        }

        try {
            memory.lock.writeLock().lock();
            memory.entries.clear();
            memory.byRecycleTime.clear();
        } finally {
            memory.lock.writeLock().unlock();
        }

        config = null;
    }

    public boolean isOpen() {
        return config != null;
    }

    public CacheConfig getConfig() {
        return config;
    }

    /**
     * Returns the stored bytes for the key, or null when nothing is found or the entry has
     * expired. A non-null summary works as a validity check: a mismatch drops the memory entry and
     * hides the database row. unique is passed on to queryBySummary, which uses it to look for
     * another row carrying that summary.
     */
    public byte[] get(String strKey, String summary, boolean unique) {
        byte[] result = null;

        if (strKey == null || strKey.isEmpty())
            throw new InvalidParameterException("TimeBasedCache request parameter strKey is null or empty");

        // The key is URL-decoded before the length check, so the limit of 1024 applies to the
        // decoded form, as it does in put, update and remove.
        strKey = AppHelper.urlDecode(strKey);

        // key最大长度为1024
        if (strKey.length() > 1024)
            throw new InvalidParameterException("TimeBasedCache request parameter strKey is too long");

        if (!isOpen())
            throw new IllegalStateException("TimeBasedCache not initialized");

        // 统计查询次数
        stats.getCount.incrementAndGet();

        // 首先在内存中查找
        try {
            memory.lock.writeLock().lock();
            Entry entry = memory.entries.get(strKey);
            if (entry != null) {
                // An expired entry returns null but stays in memory until trim removes it. For
                // example, recycleTime 1000 read at time 2000 gives null.
                if (entry.recycleTime < System.currentTimeMillis()) {
                    Log.e("#DEBUG#", "Get OOT data in mmcache, " + entry.key);
                    return result;
                }
                // summary为空则不验证值的合法性
                else if (summary == null) {
                    result = entry.value;
                    return result;
                }
                // 已经存在的entry.summary为空则不验证值的合法性
                else if (entry.summary == null) {
                    entry.summary = summary;
                    result = entry.value;
                    return result;
                }
                // 内存中的entry.summary和传值的summary值相等
                else if (summary.compareTo(entry.summary) == 0) {
                    result = entry.value;
                    return result;
                }
                // 如果值不相等，则将该entry删掉
                else {
                    // The entry is removed from the set before the map while its fields are
                    // unchanged, so compareTo can still find it.
                    memory.byRecycleTime.remove(entry);
                    memory.entries.remove(strKey);
                }
            }
        } finally {
            memory.lock.writeLock().unlock();
        }

        // 内存中不存在，查找数据库
        Cursor cursor = null;
        Entry entry = null;
        try {
            // The write lock and one transaction cover the read and every rename or delete that
            // get or queryBySummary makes.
            db.dbLock.writeLock().lock();
            db.database.beginTransaction();

            String[] args = { strKey };
            cursor = db.database.rawQuery(
                    "SELECT summary, recycle_time, v FROM cache WHERE k = ?;",
                    args);


            if (cursor.moveToNext()) {

                String dbSummary;
                long recycleTime;
                byte[] value;

                // A row whose columns cannot be read is deleted and the transaction committed, so
                // the next get for this key misses cleanly.
                try {
                    dbSummary = cursor.getString(0);
                    recycleTime = cursor.getLong(1);
                    value = cursor.getBlob(2);
                } catch (IllegalStateException e) {
                    db.deleteByKeyStmt.bindString(1, strKey);
                    db.deleteByKeyStmt.executeUpdateDelete();
                    db.deleteByKeyStmt.clearBindings();
                    db.database.setTransactionSuccessful();
                    return result;
                }

                // summary为空则不验证值的合法性
                if (summary == null) {
                    // 数据库查询成功
                    entry = new Entry();
                    entry.key = strKey;
                    entry.summary = dbSummary;
                    entry.recycleTime = recycleTime;
                    entry.value = decompress(value);
                } else if (dbSummary == null || dbSummary.compareTo(summary) != 0) {

                    // The stale row is moved to a UUID key before the summary lookup, so the real
                    // key is free if a matching row is renamed onto it.
                    try {
                        db.renameLock.lock();
                        db.renameStmt.bindString(1, UUID.randomUUID().toString());
                        db.renameStmt.bindString(2, strKey);
                        db.renameStmt.executeUpdateDelete();
                        db.renameStmt.clearBindings();
                    } finally {
                        db.renameLock.unlock();
                    }

                    entry = queryBySummary(strKey, summary, unique);
                } else {
                    // 数据库查询成功
                    entry = new Entry();
                    entry.key = strKey;
                    entry.summary = summary;
                    entry.recycleTime = recycleTime;
                    entry.value = decompress(value);
                }
            } else if (summary != null) {
                // When no row has this key, a row stored under another key with the same summary
                // can still be found and moved onto this key.
                entry = queryBySummary(strKey, summary, unique);
            }

            if (entry != null) {
                // An expired row is not put into memory and gives null. The early return skips
                // setTransactionSuccessful, so any renames made here are rolled back.
                if (entry.recycleTime < System.currentTimeMillis()) {
                    Log.e("#DEBUG#", "Get OOT data in dbcache, " + entry.key);
                    return result;
                }

                // 更新缓存
                try {
                    memory.lock.writeLock().lock();
                    // The entry is added to both views under one lock, to keep them in step.
                    memory.entries.put(entry.key, entry);
                    memory.byRecycleTime.add(entry);
                } finally {
                    memory.lock.writeLock().unlock();
                }
            }

            // Any exception in this block is swallowed by the empty catch below, so get then
            // returns null instead of throwing.
            db.database.setTransactionSuccessful();
            result = entry == null ? null : entry.value;
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
            }

            // The transaction is ended whether or not it was marked successful, before the write
            // lock is released.
            if (db.database.inTransaction()) {
                db.database.endTransaction();
            }
            db.dbLock.writeLock().unlock();
        }
        return result;
    }

    /**
     * Looks up rows by summary inside the caller's transaction and lock. If exactly one row
     * matches and unique is true, it deletes any row at strKey, renames the matching row to strKey
     * and returns its data. In every other case it hides the matching rows and returns null.
     */
    private Entry queryBySummary(String strKey, String summary, boolean unique) {
        Entry entry;
        Cursor cursor = null;

        try {

            String args[] = {
                    summary
            };
            cursor = db.database.rawQuery(
                    "SELECT k, recycle_time, v FROM cache WHERE summary = ?;", args);

            ArrayList<String> keys = new ArrayList<>();
            while (cursor.moveToNext()) {
                keys.add(cursor.getString(0));
            }

            // Zero rows, several rows, or unique being false all lead here. For keys [a, b, c], c
            // and b are deleted, and then a is renamed; renaming the already-deleted b and c
            // changes no rows.
            if (keys.size() != 1 || !unique) {
                for (int i = keys.size() - 1; i >= 0; --i) {
                    if (i > 0) {
                        try {
                            db.deleteLock.lock();
                            db.deleteByKeyStmt.bindString(1, keys.get(i));
                            db.deleteByKeyStmt.executeUpdateDelete();
                            db.deleteByKeyStmt.clearBindings();
                        } finally {
                            db.deleteLock.unlock();
                        }
                    } else {
                        try {
                            db.renameLock.lock();
                            for (String k : keys) {
                                db.renameStmt.bindString(1, UUID.randomUUID().toString());
                                db.renameStmt.bindString(2, k);
                                db.renameStmt.executeUpdateDelete();
                                db.renameStmt.clearBindings();
                            }
                        } finally {
                            db.renameLock.unlock();
                        }
                    }
                }
                // With zero matches the loop does nothing, so this returns null without touching
                // the table.
                return null;
            }

            try {

                db.renameLock.lock();
                // Removes any row already at strKey, because k is the primary key and the
                // following rename would otherwise collide.
                db.deleteByKeyStmt.bindString(1, strKey);
                db.deleteByKeyStmt.executeUpdateDelete();
                db.deleteByKeyStmt.clearBindings();

                db.renameStmt.bindString(1, strKey);
                db.renameStmt.bindString(2, keys.get(0));
                db.renameStmt.executeUpdateDelete();
                db.renameStmt.clearBindings();
            } finally {
                db.renameLock.unlock();
            }

            // The cursor's column 1 is recycle_time and column 2 is v, matching the SELECT above.
            if (!cursor.moveToFirst()) {
                return null;
            }

            entry = new Entry();
            entry.key = strKey;
            entry.summary = summary;
            entry.recycleTime = cursor.getLong(1);
            entry.value = decompress(cursor.getBlob(2));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return entry;
    }

    /**
     * Leaves the write lock held and a transaction open. Each beginBatch must be paired with
     * endBatch on the same thread, because the reentrant lock is owned by that thread.
     */
    public void beginBatch() {
        db.dbLock.writeLock().lock();
        db.database.beginTransaction();
    }

    /**
     * Replaces a row by deleting it and then inserting it, and evicts the key from memory so the
     * next get reloads it from the table. Because it takes no database lock or transaction, it is
     * meant to run between beginBatch and endBatch.
     */
    public void put(String strKey, String summary, byte[] value, long recycle) {
        strKey = AppHelper.urlDecode(strKey);

        // key最大长度为1024
        if (strKey.length() > 1024)
            throw new InvalidParameterException("TimeBasedCache update parameter strKey is too long");

        if (!isOpen())
            throw new IllegalStateException("TimeBasedCache not initialized");

        stats.putCount.incrementAndGet();
        // A recycle of zero or less is replaced by a default span, in milliseconds, that is added
        // to the current time. For example, time 1000 gives recycle_time 1000 + 3153600000.
        if (recycle <= 0) recycle = 3153600000L;

        long time = System.currentTimeMillis();

        removeFromMemory(strKey);

        // 写入数据库

        db.deleteByKeyStmt.bindString(1, strKey);
        db.deleteByKeyStmt.executeUpdateDelete();
        db.deleteByKeyStmt.clearBindings();

        db.insertStmt.bindString(1, strKey);
        // When summary is null, parameter 2 stays unbound, and the column is stored as NULL.
        if (summary != null) db.insertStmt.bindString(2, summary);
        db.insertStmt.bindLong(3, time + recycle);
        db.insertStmt.bindBlob(4, compress(value));
        db.insertStmt.executeInsert();
        db.insertStmt.clearBindings();

    }

    /**
     * Only marks the batch transaction successful; the commit happens in endBatch. Without this
     * call, endBatch rolls the batch back.
     */
    public void commitBatch() {
        db.database.setTransactionSuccessful();
    }

    public void endBatch() {
        if (db.database.inTransaction()) {
            try {
                db.database.endTransaction();
            } catch (SQLiteDiskIOException e) {
                Log.e("#REPORT#", "TimeBaseCache::batchEndTrans() occur SQLiteDiskIOException");
            }
        }
        // The lock is released even if endTransaction fails with a disk error, which is only
        // logged.
        db.dbLock.writeLock().unlock();
    }

    /**
     * Writes to memory and to the table. A null summary keeps the existing summary in both layers.
     * Values up to 0xC800 bytes (51200) get their own copy in memory, while larger values are
     * evicted from memory so that get reads them back from the table.
     */
    public void update(String strKey, String summary, byte[] value, long recycle) {
        if (strKey == null || strKey.isEmpty())
            throw new InvalidParameterException("TimeBasedCache update parameter strKey is null or empty");

        strKey = AppHelper.urlDecode(strKey);
        // key最大长度为1024
        if (strKey.length() > 1024)
            throw new InvalidParameterException("TimeBasedCache update parameter strKey is too long");

        if (!isOpen())
            throw new IllegalStateException("TimeBasedCache not initialized");

        stats.putCount.incrementAndGet();
        if (recycle <= 0) recycle = 3153600000L;

        long time = System.currentTimeMillis();

        // 如果value长度<=50k，写入缓存
        if (value.length <= 0xC800) {
            // An existing entry is updated in place. It leaves the set before recycleTime changes
            // and is added back afterwards, so the set stays sorted.
            try {
                memory.lock.writeLock().lock();
                Entry entry = memory.entries.get(strKey);

                if (entry != null) {
                    if (summary != null)
                        entry.summary = summary;
                    // The bytes are copied, so later changes to the caller's array do not reach
                    // the cache.
                    entry.value = new byte[value.length];
                    System.arraycopy(value, 0, entry.value, 0, value.length);
                    memory.byRecycleTime.remove(entry);
                    entry.recycleTime = time + recycle;
                    memory.byRecycleTime.add(entry);
                } else {
                    entry = new Entry();
                    entry.key = strKey;
                    entry.summary = summary;
                    entry.recycleTime = time + recycle;
                    entry.value = new byte[value.length];
                    System.arraycopy(value, 0, entry.value, 0, value.length);
                    memory.entries.put(entry.key, entry);
                    memory.byRecycleTime.add(entry);
                }
            } finally {
                memory.lock.writeLock().unlock();
            }
        } else {
            removeFromMemory(strKey);
        }

        // 写入数据库

        try {
            db.dbLock.writeLock().lock();
            db.database.beginTransaction();


            Cursor cursor = null;
            try {
                String[] args = {
                        strKey
                };
                cursor = db.database.rawQuery(
                        "SELECT k, recycle_time, v FROM cache WHERE k = ?;",
                        args);

                // The update-or-insert choice depends on whether a row with this key exists, and
                // both paths run inside the same transaction.
                if (cursor.moveToNext()) {
                    try {
                        db.updateLock.lock();
                        if (summary != null) db.updateStmt.bindString(1, summary);
                        db.updateStmt.bindLong(2, time + recycle);
                        db.updateStmt.bindBlob(3, compress(value));
                        db.updateStmt.bindString(4, strKey);
                        db.updateStmt.executeUpdateDelete();
                        db.updateStmt.clearBindings();
                    } finally {
                        db.updateLock.unlock();
                    }
                } else {
                    try {
                        db.insertLock.lock();
                        db.insertStmt.bindString(1, strKey);
                        if (summary != null) db.insertStmt.bindString(2, summary);
                        db.insertStmt.bindLong(3, time + recycle);
                        db.insertStmt.bindBlob(4, compress(value));
                        db.insertStmt.executeInsert();
                        db.insertStmt.clearBindings();
                    } finally {
                        db.insertLock.unlock();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Without this call, endTransaction in the finally block rolls the write back.
            db.database.setTransactionSuccessful();
        } finally {
           if (db.database.inTransaction()) {
                try {
                    db.database.endTransaction();
               } catch(SQLiteDiskIOException e) {
                   Log.e("#REPORT#", "TimeBaseCache::update() occur SQLiteDiskIOException");
                }
            }
            db.dbLock.writeLock().unlock();
        }
    }

    /**
     * Removes the key from both memory views under the write lock; a missing key does nothing.
     */
    private void removeFromMemory(String strKey) {
        try {
            memory.lock.writeLock().lock();
            Entry entry = memory.entries.remove(strKey);
            if (entry != null) {
                memory.byRecycleTime.remove(entry);
            }
        } finally {
            memory.lock.writeLock().unlock();
        }
    }

    /**
     * Drops the key from memory and renames its row to a random UUID instead of deleting it. The
     * row then disappears from lookups and is physically removed by vacuum.
     */
    public void remove(String strKey) {
        if (strKey == null || strKey.isEmpty())
            throw new InvalidParameterException("TimeBasedCache drop parameter strKey is null or empty");

        strKey = AppHelper.urlDecode(strKey);
        // key最大长度为1024
        if (strKey.length() > 1024)
            throw new InvalidParameterException("TimeBasedCache drop parameter strKey is too long");

        if (!isOpen())
            throw new IllegalStateException("TimeBasedCache not initialized");

        // 从内存中删除
        removeFromMemory(strKey);

        try {
            db.dbLock.writeLock().lock();
            try {
                db.renameLock.lock();
                db.renameStmt.bindString(1, UUID.randomUUID().toString());
                db.renameStmt.bindString(2, strKey);
                db.renameStmt.executeUpdateDelete();
                db.renameStmt.clearBindings();
            } finally {
                db.renameLock.unlock();
            }
        } finally {
            db.dbLock.writeLock().unlock();
        }
    }

    /**
     * Removes expired entries from memory and from the table, and cuts both layers down toward
     * their configured limits. Errors in the memory pass are swallowed so that the database pass
     * still runs; disk I/O errors in the database pass are swallowed as well.
     */
    public void trim() {
        Cursor cursor = null;

        if (!isOpen())
            throw new IllegalStateException("TimeBasedCache not initialized");

        stats.trimCount.incrementAndGet();

        long time = System.currentTimeMillis();

        try {
            memory.lock.writeLock().lock();
            int            i = 0;
            // When memory holds more than maxMemoryEntries, every entry at an even position is
            // removed as well as every expired one. For example, 5 live entries with a limit of 3
            // lose positions 0, 2 and 4, leaving 2.
            boolean        randomRemove = memory.byRecycleTime.size() > config.maxMemoryEntries;

            Iterator<Entry> it = memory.byRecycleTime.iterator();
            while (it.hasNext()) {
                Entry entry = it.next();

                // The set is sorted by expiry, so without randomRemove the first live entry ends
                // the loop, because every later entry expires later.
                if (entry.recycleTime < time ||                 //超过缓存期限的一定要删除
                        (randomRemove && i % 2 == 0)) {         //大于最大数量时隔行删除
                        memory.entries.remove(entry.key);
                    it.remove();                                //注意Set是引用的对象而不是复制的对象，所以要用it.remove()而不是直接remove
                } else if (!randomRemove) {                     //如果不需要删除并且不是要随机删除，说明当前以及后续的项不用处理了，可以退出了
                    break;
                }
                ++i;
            }
        } catch (Throwable e) {
            // 内存清理出错时继续清理数据库
        } finally {
            memory.lock.writeLock().unlock();
        }

        try {
            // Expired rows are deleted first, so the count below includes only live rows.
            db.dbLock.writeLock().lock();
            // 删除过期的数据
            db.database.execSQL("DELETE FROM cache WHERE recycle_time < " + time + ";");

            // 统计缓存数
            cursor = db.database.rawQuery(
                    "SELECT COUNT(*) FROM cache;", null);
            if (cursor.moveToNext()) {
                long countLong = cursor.getLong(0);

                if (countLong > config.maxDbEntries) {
                    // Deletes the rows with the earliest recycle_time until the count reaches
                    // maxDbEntries. For example, 105 rows with a limit of 100 lose the 5 earliest.
                    long del = countLong - config.maxDbEntries;
                    db.database.execSQL("DELETE FROM cache ORDER BY recycle_time ASC LIMIT " + (del) + ";");
                }
            }
        } catch(SQLiteDiskIOException e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.dbLock.writeLock().unlock();
        }
    }

    /**
     * Empties memory, deletes every row, and then runs vacuum, which takes the write lock again on
     * its own.
     */
    public void clear() {
        if (!isOpen())
            throw new IllegalStateException("TimeBasedCache not initialized");

        stats.clearCount.incrementAndGet();

        try {
            memory.lock.writeLock().lock();
            memory.entries.clear();
            memory.byRecycleTime.clear();
        } finally {
            memory.lock.writeLock().unlock();
        }

        try {
            db.dbLock.writeLock().lock();
            db.database.execSQL("DELETE FROM cache;");
        } finally {
            db.dbLock.writeLock().unlock();
        }

        vacuum();
    }

    /**
     * Runs VACUUM, then deletes every row whose key is 36 characters long, the length of
     * UUID.toString(). This includes rows hidden by remove and by the summary checks.
     */
    public void vacuum() {
        Cursor cursor = null;

        if (!isOpen())
            throw new IllegalStateException("TimeBasedCache not initialized");

        try {
            // The loops return early if the thread is interrupted. The finally block still
            // releases the lock, but vacuumCount is not incremented.
            Thread thread = Thread.currentThread();
            db.dbLock.writeLock().lock();

            db.database.execSQL("VACUUM;");

            try {
                ArrayList<String> key2del = new ArrayList<>();
                // The keys are collected first and deleted afterwards, so the cursor does not have
                // to walk the table while rows are being deleted.
                cursor = db.database.rawQuery("SELECT k FROM cache;", null);

                while (cursor.moveToNext()) {
                    String key = cursor.getString(0);
                    if (key.length() == 36) {
                        key2del.add(key);
                    }

                    if (thread.isInterrupted()) return;
                }

                for (String key : key2del) {
                    db.database.execSQL("DELETE FROM cache WHERE k = ?;", new Object[] { key });

                    if (thread.isInterrupted()) return;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            db.dbLock.writeLock().unlock();
        }

        stats.vacuumCount.incrementAndGet();
    }

    public DbHolder getDbHolder() {
        return db;
    }

    public MemoryIndex getMemoryIndex() {
        return memory;
    }

    /**
     * Deflates the value at the highest compression level, then encrypts the result in place with
     * a fixed key. Any exception makes it return null, which is then stored as a NULL blob.
     */
    static public byte[] compress(byte[] value) {
        byte[] result = null;
        try {
            final Rc4Cipher CIPHER = new Rc4Cipher();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
            DeflaterOutputStream dos = new DeflaterOutputStream(baos, deflater);

            dos.write(value);
            dos.flush();
            // The stream is closed before the buffer is read, so the deflate data is finished. end
            // then frees the Deflater's native memory.
            dos.close();
            deflater.end();

            result = baos.toByteArray();

            // A new cipher is keyed on every call, so each value starts from the same keystream.
            // decompress depends on this to reverse the encryption.
            CIPHER.setKey("CACHE_CIPHER_KEY_PLACEHOLDER".getBytes());
            CIPHER.process(result, result, result.length);

            baos.close();
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    /**
     * Reverses compress: it decrypts a copy with the same key, then inflates it. Any exception,
     * including a null input, makes it return null.
     */
    private byte[] decompress(byte[] value) {
        byte[] result = null;
        try {
            final Rc4Cipher CIPHER = new Rc4Cipher();
            // The input is copied because process works in place, and the array passed in comes
            // from the cursor.
            byte[] defValue = new byte[value.length];
            System.arraycopy(value, 0, defValue, 0, value.length);

            CIPHER.setKey("CACHE_CIPHER_KEY_PLACEHOLDER".getBytes());
            CIPHER.process(defValue, defValue, defValue.length);

            ByteArrayInputStream bais = new ByteArrayInputStream(defValue);
            Inflater inflater = new Inflater();
            InflaterInputStream iis = new InflaterInputStream(bais, inflater);
            ByteArrayOutputStream ois = new ByteArrayOutputStream();

            // Reads the inflated bytes in 64 KiB chunks until read returns -1 at end of stream.
            byte[] buf = new byte[0x10000];
            while (true) {
                int len = iis.read(buf);
                if (len <= 0) break;
                ois.write(buf, 0, len);
            }

            ois.flush();
            iis.close();
            inflater.end();
            bais.close();

            result = ois.toByteArray();
            ois.close();
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    /**
     * RC4 stream cipher. Encrypting and decrypting are the same XOR with the keystream, so process
     * serves both directions.
     */
    static public class Rc4Cipher {
        private final int   size = 256;
        private int         sBox[] = new int[size];
        private int         sBoxCopy[] = new int[size];
        private boolean     ready = false;

        public Rc4Cipher() {

        }

        /**
         * RC4 key scheduling: it fills the box with 0 to 255 and swaps entries driven by the key
         * bytes, which repeat cyclically. It returns false, and leaves the cipher unready, for a
         * null or empty key.
         */
        public boolean setKey(byte key[]) {
            boolean result = true;

            if (key == null || key.length == 0) {
                return false;
            }

            for (int i = 0 ; i < size ; ++i) {
                sBox[i] = i;
            }

            int poxBox = 0;
            int poxKey = 0;

            for (int i = 0 ; i < size ; ++i) {
                // The & 0xFF turns a signed byte into the range 0 to 255 before the addition. The
                // % size keeps the index below 256.
                poxBox = (poxBox + ((key[poxKey] & 0xFF) + sBox[i])) % size;

                int temp = sBox[i];
                sBox[i] = sBox[poxBox];
                sBox[poxBox] = temp;

                ++poxKey;
                poxKey %= key.length;
            }

            ready = true;
            // Allow the implement to create a copy of this initial state so one call to this method will allow a multi-time encryption
            // at the cost of memory copy
            snapshot();

            return result;
        }

        /**
         * Copies the keyed state into sBoxCopy; process works on that copy and leaves sBox
         * untouched.
         */
        public boolean snapshot() {
            boolean result = false;

            if (ready) {
                System.arraycopy(sBox, 0, sBoxCopy, 0, size);
                result = true;
            }

            return result;
        }

        /**
         * Generates the keystream from sBoxCopy and XORs the first length bytes of data into
         * encrypted; the two arrays may be the same. It returns false, and writes nothing, until
         * setKey has succeeded.
         */
        public boolean process(byte data[], byte encrypted[], int length) {
            int     key;
            boolean result = false;

            if (ready) {
                int x = 0;
                int y = 0;
                for (int i = 0 ; i < length ; ++i) {
                    x++;
                    x %= size;
                    // sBoxCopy is changed as the keystream runs, so a second call without a new
                    // snapshot continues from the changed state instead of restarting.
                    y = (y + sBoxCopy[x]) % size;

                    int temp = sBoxCopy[x];
                    sBoxCopy[x] = sBoxCopy[y];
                    sBoxCopy[y] = temp;

                    key = sBoxCopy[(sBoxCopy[x] + sBoxCopy[y]) % size];
                    // The int keystream value, from 0 to 255, is XORed with the signed data byte,
                    // and the cast keeps the low 8 bits.
                    encrypted[i] = (byte)(key ^ data[i]);
                }
                result = true;
            }

            return result;
        }
    };
}
