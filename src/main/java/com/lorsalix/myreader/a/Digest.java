/*
 * Wraps an MD5 MessageDigest with a cached 16-byte result, so an instance can be fed data, read as
 * bytes or text, copied and ordered. update only marks the object dirty. Each reader (getDigest,
 * toString, toReversedString) first finishes the hash into the byte array and clears the flag.
 * Ordering compares those finished bytes through the shared static comparator.
 */
package com.lorsalix.myreader.a;

import com.lorsalix.myreader.Algo.AlgoCompare;
import com.lorsalix.myreader.Algo.AlgoConv;
import com.lorsalix.myreader.Algo.AlgoCopy;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;

public class Digest implements Cloneable, Comparable
{
    /**
     * Holds the last finished or hex-loaded value, 0x10 bytes as MD5 needs; getDigest hands out
     * this array itself, so callers see later changes to it.
     */
    private byte[]      digest;
    /**
     * True after a successful update until the next read; while true the byte array is stale.
     */
    boolean             dirty;
    MessageDigest       messageDigest;
    public static class DigestComparator implements Comparator
    {
        public int compare(Object key1, Object key2)
        {
            return compareDigests((Digest)key1, (Digest)key2);
        }

        /**
         * Both operands go through getDigest, so pending updates on either side are finished
         * before the bytes are compared.
         */
        public int compareDigests(Digest d1, Digest d2)
        {
            return AlgoCompare.compareBytes(d1.getDigest(), d2.getDigest());
        }
    }


    public static DigestComparator      comparator = new DigestComparator();

    public Digest()
    {
        digest = new byte[0x10];
        try
        {
            messageDigest = MessageDigest.getInstance("MD5");
        }
        catch(NoSuchAlgorithmException e) { }
        dirty = false;
    }

    public byte[] getDigest()
    {
        // Finishing calls MessageDigest.digest(), which also resets the engine, so later updates
        // start a new hash instead of extending the old one.
        if(dirty)
        {
            finishDigest();
            dirty = false;
        }
        return digest;
    }

    public boolean update(byte src[], int offset, int count)
    {
        boolean ret = false;

        // Rejects null, a negative offset, an empty count and ranges past the end; for example,
        // length 10 with offset 8 and count 3 returns false and leaves the state as it was.
        if(src != null && offset >= 0 && count > 0 && offset + count <= src.length)
        {
            messageDigest.update(src, offset, count);
            dirty = true;
            ret = true;
        }

        return ret;
    }

    public boolean setFromHex(String hex)
    {
        // Clearing dirty stops bytes already fed to the engine from overwriting the loaded value
        // at the next read; the result is whatever AlgoConv.string2bytes reports.
        dirty = false;
        return AlgoConv.string2bytes(hex, digest);
    }

    public String toString()
    {
        if(dirty)
        {
            finishDigest();
            dirty = false;
        }
        return AlgoConv.bytes2string(digest, 0, digest.length);
    }

    public String toReversedString()
    {
        if(dirty)
        {
            finishDigest();
            dirty = false;
        }
        String rts = AlgoConv.bytes2string(digest, 0, digest.length);

        char rtsc[] = rts.toCharArray();
        // Reverses the whole string character by character, so a text "ab12" becomes "21ba".
        for(int i = 0; i < rtsc.length / 2; i++)
        {
            char c = rtsc[i];
            rtsc[i] = rtsc[rtsc.length - i - 1];
            rtsc[rtsc.length - i - 1] = c;
        }

        return new String(rtsc);
    }

    public Object clone() {
        return this.duplicate();
    }

    public Digest duplicate()
    {
        Digest rtDigest = null;
        try
        {
            rtDigest = new Digest();
            // The array and the engine are both cloned so the copy can be updated and finished on
            // its own; copying dirty makes a pending hash finish in each instance.
            rtDigest.digest = digest.clone();
            rtDigest.messageDigest = (MessageDigest) messageDigest.clone();
            rtDigest.dirty = dirty;
        }
        catch(Exception e)
        {
        }
        return rtDigest;
    }

    public int compareTo(Object o) {
        return compareDigest((Digest) o);
    }

    public int compareDigest(Digest d2)
    {
        return comparator.compareDigests(this, d2);
    }

    private boolean finishDigest()
    {
        byte finishedDigest[] = messageDigest.digest();
        // Copies digest.length (16) bytes of the finished hash into the existing array, so the
        // array reference stays the same.
        return AlgoCopy.copyBytes(digest, finishedDigest, digest.length);
    }

}
