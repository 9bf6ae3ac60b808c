/*
 * Stores time records as four parallel vectors, where index i in each vector forms one record:
 * start time, delta, UTC offset and a forgiving flag. push appends to all four together and clear
 * empties all four together, so the vectors stay the same length.
 */
package net.ixbedor.sensorrecording.stacks;

import java.util.Vector;

public class DtStack
{
    Vector<Long> startTimeUTC;
    Vector<Long> deltaTime;
    Vector<Integer> offsetUtc;
    Vector<Boolean> forgiving;

    public DtStack()
    {
        startTimeUTC = new Vector<Long>();
        deltaTime = new Vector<Long>();
        offsetUtc = new Vector<Integer>();
        forgiving = new Vector<Boolean>();
    }

    public void clear()
    {
        startTimeUTC.clear();
        deltaTime.clear();
        offsetUtc.clear();
        forgiving.clear();
    }

    public void push(long utc, long dt, int offs, boolean forgive)
    {
        startTimeUTC.add(utc);
        deltaTime.add(dt);
        offsetUtc.add(offs);
        forgiving.add(forgive);
    }
    /**
     * The size is taken from deltaTime alone, which relies on the four vectors staying equal in
     * length.
     */
    public int getSize()
    {
        int result;
        result = deltaTime.size();
        return result;
    }
    public long getDelta(int i)
    {
        long result;
        result = 0;
        // An out-of-range index returns 0 here (false in getForgiving) rather than throwing, so
        // callers cannot tell a stored zero from a miss.
        if((i >= 0) && (i < deltaTime.size()))
            result = deltaTime.get(i);
        return result;
    }
    public long getStartUTC(int i)
    {
        long result;
        result = 0L;
        if((i >= 0) && (i < startTimeUTC.size()))
            result = startTimeUTC.get(i);
        return result;
    }
    public int getOffsetUTC(int i)
    {
        int result;
        result = 0;
        if((i >= 0) && (i < offsetUtc.size()))
            result = offsetUtc.get(i);
        return result;
    }
    public boolean getForgiving(int i)
    {
        boolean result;

        result = false;
        if((i >= 0) && (i < offsetUtc.size()))
            result = forgiving.get(i);
        return result;
    }
}
