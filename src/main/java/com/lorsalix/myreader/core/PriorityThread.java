/*
 * A named thread that asks for minimum priority, logging instead of failing if that request
 * throws, and orders itself against other PriorityThread objects by the difference of their hash
 * codes.
 */
package com.lorsalix.myreader.core;

import android.util.Log;

public class PriorityThread extends Thread implements  Comparable
{
    public PriorityThread(String name)
    {
        super(name);

        try
        {
            setPriority(MIN_PRIORITY);
        }
        catch (Exception ex)
        {
            Log.e("ThreadException", "Can't set thread priority");
        }
    }

    @Override
    public int compareTo(Object src)
    {
        if(src == null || !(src instanceof PriorityThread))
        {
            throw new ClassCastException("ThreadEx clone can't convert parameter src to current class");
        }

        return hashCode() - ((PriorityThread)src).hashCode();
    }
}
