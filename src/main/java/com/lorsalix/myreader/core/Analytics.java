/*
 * Accumulates counts and durations per numeric id, key and instance key, then writes them to an
 * SQLite table named stat, with one row per hour bucket. Pending nodes wait in queue under
 * queueLock. persist drains them into the sorted nodes set under nodeLock, folding equal nodes
 * together, then adds each node into its row inside one transaction before clearing the set.
 * release calls flush when either collection still holds entries, then closes both statements and
 * the database and clears started. The static recordEvent is separate and forwards key/value pairs
 * to EventAgent.
 */
package com.lorsalix.myreader.core;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.analytics.agent.EventAgent;
import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppMain;

import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Analytics
{
    /**
     * Empty base type for the object stored by setCallback.
     */
    public static abstract class StatCallback
    {

    }

    public static class BufferedCallback extends StatCallback
    {
        private LinkedList<Object> items = new LinkedList<>();
    }

    /**
     * One pending aggregate, ordered by time, then dno, then key, then instanceKey. Two nodes
     * equal in all four compare as 0, so the TreeSet keeps only one of them. key and instanceKey
     * must be non-null because compareTo calls String.compareTo on both.
     */
    private class StatNode implements Comparable
    {
        public int dno;
        public String key;
        public String instanceKey;
        /**
         * Raw milliseconds, rounded to an hour only when persist turns it into a row key. Nodes
         * from the same hour with different times stay separate in the set, yet they update the
         * same row, since each one re-reads the row before writing.
         */
        public long time;
        public long count;
        public long duration;

        /**
         * Example: times 5 and 7 give -1 whatever the other fields are; equal times with dno 2 and
         * 1 give 1.
         */
        @Override
        public int compareTo(Object o) {
            if(!(o instanceof StatNode))
            {
                // Anything other than a StatNode is rejected by exception instead of being given
                // an order.
                throw new ClassCastException("Can't convert object to Stat.Node when compareTo");
            }

            StatNode node = (StatNode)o;

            if(time < node.time)
            {
                return -1;
            }
            else if(time > node.time)
            {
                return 1;
            }
            else
            {
                if(dno < node.dno)
                {
                    return -1;
                }
                else if(dno > node.dno)
                {
                    return 1;
                }
                else
                {
                    int cmpt = key.compareTo(node.key);
                    if(cmpt < 0)
                    {
                        return -1;
                    }
                    else if(cmpt > 0)
                    {
                        return 1;
                    }
                    else
                    {
                        cmpt = instanceKey.compareTo(node.instanceKey);
                        if(cmpt < 0)
                        {
                            return -1;
                        }
                        else if(cmpt > 0)
                        {
                            return 1;
                        }
                        else
                        {
                            return 0;
                        }
                    }
                }
            }
        }
    }

    // Pending nodes are written to the database only when enabled.
    private static boolean enabled = AppCommon.verboseLogging;
    private static int maxNodes = 1000;

    /**
     * Returns the Analytics built most recently, or null before any has been constructed.
     */
    public static Analytics getInstance()
    {
        return instance;
    }
    public static Analytics instance;

    private SQLiteDatabase database;
    private boolean started;
    private StatCallback callback;
    private String name;

    // One hour per time bucket.
    private long bucketMillis = 3600000L;

    /**
     * Guards nodes, since a TreeSet has no locking of its own; persist takes the write lock and
     * release takes only the read lock.
     */
    private ReadWriteLock nodeLock = new ReentrantReadWriteLock();
    private TreeSet<StatNode> nodes = new TreeSet<>();

    /**
     * Guards queue the same way; persist holds it just long enough to copy and empty the queue.
     */
    private ReadWriteLock queueLock = new ReentrantReadWriteLock();
    private Queue<StatNode> queue = new LinkedList<>();

    /**
     * Bound as time, dno, key, instance key, count, duration; updateStatement is bound as count,
     * duration, then the same four match values.
     */
    private SQLiteStatement insertStatement;
    private SQLiteStatement updateStatement;

    private ReadWriteLock dateLock = new ReentrantReadWriteLock();
    /**
     * Reused by bucketKey for every format call rather than allocated each time.
     */
    private Date date = new Date();
    /**
     * In time zones offset from UTC by whole hours, an hour bucket formats with zero minutes,
     * seconds and milliseconds.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("yy-MM-dd_HH:mm:ss_SSS");

    /**
     * Rejects a null or empty name, keeps it in name and makes this object the one getInstance
     * returns; started stays false here.
     */
    public Analytics(String file)
    {
        if(file == null || file.isEmpty())
        {
            throw new InvalidParameterException("The file name is null or empty when Stat.constructor.");
        }

        name = file;

        instance = this;
    }

    /**
     * Always reports true.
     */
    public boolean isAvailable()
    {
        return true;
    }

    /**
     * Returns false when not started. Each close sits in its own try, so a failure is logged and
     * the remaining resources are still closed, and each field is set to null afterwards either
     * way.
     */
    public boolean release()
    {
        if(started)
        {
            boolean hasRemaining = false;

            try
            {
                queueLock.readLock().lock();
                if (!queue.isEmpty())
                {
                    hasRemaining = true;
                }
            }
            finally
            {
                queueLock.readLock().unlock();
            }

            try
            {
                nodeLock.readLock().lock();
                if (!nodes.isEmpty())
                {
                    hasRemaining = true;
                }
            }
            finally
            {
                nodeLock.readLock().unlock();
            }

            // flush is called only when the queue or the node set still holds entries.
            if(hasRemaining)
            {
                flush();
            }

            if (insertStatement != null)
            {
                try
                {
                    insertStatement.close();
                }
                catch (Exception e)
                {
                    Log.e("Stat.Exception", "Can't close insert statement when Stat.release.");
                }
                // Set to null so a later release skips it instead of closing it twice.
                insertStatement = null;
            }

            if (updateStatement != null)
            {
                try
                {
                    updateStatement.close();
                }
                catch (Exception e)
                {
                    Log.e("Stat.Exception", "Can't close update statement when Stat.release.");
                }
                updateStatement = null;
            }

            if (database != null)
            {
                try
                {
                    database.close();
                }
                catch (Exception e)
                {
                    Log.e("Stat.Exception", "Can't close the database when Stat.release.");
                }
                database = null;
            }

            // With started false, a repeated release and any persist both return false.
            started = false;

            return true;
        }

        return false;
    }

    public boolean isStarted()
    {
        return started;
    }

    public void setCallback(StatCallback cb)
    {
        callback = cb;
    }

    /**
     * Synchronized, and returns true whether or not enabled is set.
     */
    public synchronized boolean flush()
    {
        if(enabled)
        {
            return true;
        }
        else
        {
            return true;
        }
    }

    /**
     * Returns false only when not started. Returns true when disabled (the queue is left intact),
     * when nothing was queued, and after a write attempt even if that attempt threw.
     */
    public boolean persist()
    {
        if(isStarted())
        {
            if(!enabled)
            {
                return true;
            }
            else
            {
                // The queue is copied and emptied under its own lock, so that lock is held only
                // briefly and new nodes can be queued while the database work runs.
                LinkedList<StatNode> list = new LinkedList<>();

                try
                {
                    queueLock.writeLock().lock();
                    list.addAll(queue);
                    queue.clear();
                }
                finally
                {
                    queueLock.writeLock().unlock();
                }

                // Nodes left from an earlier write that did not finish are retried only on a call
                // that finds something queued.
                if(list.isEmpty())
                {
                    return true;
                }

                try
                {
                    nodeLock.writeLock().lock();

                    for (StatNode node : list)
                    {
                        // floor gives the greatest node not above this one, and it is a match only
                        // when it compares as 0. Merging is needed because TreeSet.add ignores an
                        // equal element and the new counts would be dropped. Example: a stored
                        // count 3 and duration 40 plus a queued 2 and 10 become 5 and 50.
                        StatNode nodeDest = nodes.floor(node);

                        if (nodeDest != null && nodeDest.compareTo(node) == 0)
                        {
                            nodeDest.count += node.count;
                            nodeDest.duration += node.duration;
                        }
                        else
                        {
                            nodes.add(node);
                        }
                    }

                    list.clear();
                }
                finally
                {
                    nodeLock.writeLock().unlock();
                }

                try
                {
                    nodeLock.writeLock().lock();

                    // One transaction covers every node. If any step throws,
                    // setTransactionSuccessful is never reached, endTransaction rolls back and the
                    // set is not cleared, so the same nodes are written again next time.
                    database.beginTransaction();

                    try
                    {
                        for (StatNode node : nodes)
                        {
                            Cursor cursor = null;
                            String time = bucketKey(node.time);
                            String dno = Integer.toString(node.dno);
                            String key = node.key;
                            String instanceKey = node.instanceKey;

                            // The stored count and duration are read from result columns 4 and 5,
                            // so the table's column order must put them there.
                            String querySql = "SELECT * FROM stat WHERE stat_time = ? AND stat_dno = ? AND stat_key = ? AND stat_instance_key = ?;";
                            String[] queryArgs = {time, dno, key, instanceKey};

                            try
                            {
                                cursor = database.rawQuery(querySql, queryArgs);
                                if (cursor.moveToNext())
                                {
                                    // New totals are the stored value plus the node value; a row
                                    // count of 7 and a node count of 3 are written back as 10.
                                    updateStatement.bindLong(1, node.count + cursor.getLong(4));
                                    updateStatement.bindLong(2, node.duration + cursor.getLong(5));
                                    // bindString throws on null, so any null value is bound as an
                                    // empty string.
                                    updateStatement.bindString(3, null == time ? "" : time);
                                    updateStatement.bindString(4, null == dno ? "" : dno);
                                    updateStatement.bindString(5, null == key ? "" : key);
                                    updateStatement.bindString(6, null == instanceKey ? "" : instanceKey);

                                    updateStatement.executeUpdateDelete();
                                }
                                else
                                {
                                    insertStatement.bindString(1, null == time ? "" : time);
                                    insertStatement.bindString(2, null == dno ? "" : dno);
                                    insertStatement.bindString(3, null == key ? "" : key);
                                    insertStatement.bindString(4, null == instanceKey ? "" : instanceKey);
                                    insertStatement.bindLong(5, node.count);
                                    insertStatement.bindLong(6, node.duration);
                                    insertStatement.executeInsert();
                                }
                            }
                            finally
                            {
                                if (cursor != null)
                                {
                                    cursor.close();
                                }
                            }
                        }

                        // Cleared before the transaction is marked successful, so a throw anywhere
                        // earlier leaves the nodes in place.
                        nodes.clear();

                        database.setTransactionSuccessful();
                    }
                    finally
                    {
                        // An SQLiteDiskIOException from ending the transaction is swallowed here,
                        // and the outer catch swallows any other exception, so callers see true
                        // either way.
                        if (database.inTransaction())
                        {
                            try
                            {
                                database.endTransaction();
                            }
                            catch (SQLiteDiskIOException ex)
                            {

                            }
                        }
                    }
                }
                catch (Exception ex)
                {

                }
                finally
                {
                    nodeLock.writeLock().unlock();
                }

                return true;
            }
        }

        return false;
    }

    public void record(String dom, String key, long count)
    {
    }

    /**
     * Counts one occurrence.
     */
    public void record(String dom, String key)
    {
        record(dom, key, 1);
    }

    /**
     * The single argument is passed as dom, with an empty key and a count of one.
     */
    public void record(String key)
    {
        record(key, "", 1);
    }

    public void record(String dom, String key, long count, long duration)
    {
    }

    /**
     * Counts one occurrence with the given duration and an empty key.
     */
    public void record(String dom, long duration)
    {
        record(dom, "", 1, duration);
    }

    private String bucketKey(long time)
    {
        // Subtracting the remainder rounds down to the bucket start, so 7,200,123 ms becomes
        // 7,200,000. For negative times Java's remainder is negative, so those round up toward
        // zero instead.
        long bucket = time - time%bucketMillis;
        date.setTime(bucket);
        return timeFormat.format(date);
    }

    // keyValues holds alternating keys and values.
    public static void recordEvent(Activity activity, String key, String... keyValues)
    {
        // Only a non-empty, even-length list is forwarded; an odd or empty one is dropped without
        // notice.
        if(keyValues.length != 0 && keyValues.length % 2 == 0)
        {
            if(activity == null)
            {
                // A null activity falls back to the activity AppMain reports as current.
                activity = AppMain.getInstance().getCurrentActivity();
            }

            Map<String, String> map = new HashMap<>();
            int i = 0;
            // Pairs are read two at a time, so ("a","1","b","2") becomes {a=1, b=2}; a repeated
            // key keeps its last value.
            while(i < keyValues.length)
            {
                String k = keyValues[i++];
                map.put(k, keyValues[i++]);
            }

            EventAgent.onEvent(activity, key, map);
        }
    }
}
