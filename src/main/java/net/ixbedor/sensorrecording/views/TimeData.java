package net.ixbedor.sensorrecording.views;

import net.ixbedor.sensorrecording.functions.FiveValues;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.stacks.TimeStack;

/**
 * Keeps sensor entries in a TimeStack; with maxSize greater than zero it acts as a ring buffer of
 * maxSize entries, with zero it grows without limit.
 */
public class TimeData {
    public int         maxSize = 0;
    private int         writeIndex = 0;
    private int         last1Index = 0;
    private int         last2Index = 0;
    private int         writeCount = 0;
    private int         totalCount = 0;
    private boolean     isRingBuffer = false;
    private final TimeStack timeStack = new TimeStack();
    /**
     * Set by getFirstValues to the oldest slot so a loop over the ring can start there.
     */
    public int         currentIndex; // index currently in use during a loop over all items

    public TimeData()
    {
        clearValues();
    }

    public void clearValues()
    {
        timeStack.clear();
        writeIndex = 0;
        last1Index = 0;
        last2Index = 0;
        writeCount = 0;
        totalCount = 0;
        currentIndex = 0;
        isRingBuffer=false;
    }

    private boolean checkForTimeout(long timeStamp)
    {
        boolean timeout=false;
        // Needs two stored entries so that the previous interval can be compared with the new one.
        if (getCount()>1)
        {
            FiveValues tVal=getLast2Values();
            long t0=(tVal!=null?tVal.timeStamp:timeStamp);
            tVal=getLast1Values();
            long t1=(tVal!=null?tVal.timeStamp:timeStamp);
            // check for timeout
            long deltaSlow=t1-t0;
            long deltaFast=timeStamp-t1;
            // Equal or backward timestamps skip the check, so a stalled or reordered clock never
            // marks a timeout.
            if (deltaSlow>0 && deltaFast>0) // check for 10 times slower than previous
                if (deltaFast > deltaSlow * 10)
                    timeout = true;
        }
        return timeout;
    }
    /**
     * method to store the sensor measured values with respective timestamp
     *
     * @param sensorType: which sensor was active
     * @param SensorOrientation: how it is oriented in 3D space
     * @param timeChange: time stamp of the measurement
     * @param accuracy: accuracy which is sent by the sensor
     * @param xChange: first value of measurement
     * @param yChange: second
     * @param zChange: third
     * @param theta1: fourth
     * @param theta2: fifth
     * @param flag1: first flag stored with the values
     * @param flag2: second flag
     * @param flag3: third flag
     * @param flag4: fourth flag
     * @param isWakeUpSensor: SensorEvent is triggered by a wake up sensor
     * @param timeOut: marks the entry as timeout, also set when a timeout is detected here
     * @param notes: additional data added manually to allow later easier reconstruction of just observed effects
     */
    public void setSensorValues5(int sensorType, int SensorOrientation, long timeChange, int accuracy,
                                        float xChange, float yChange, float zChange, float theta1,
                                        float theta2,
                                        boolean flag1, boolean flag2, boolean flag3, boolean flag4,
                                        boolean isWakeUpSensor,
                                        boolean timeOut, String notes) {
        // temperature sensors get their value converted
        if (sensorType ==7 || sensorType ==13) xChange = FileHandler.temp_converted(xChange);
        // calculations in general only for sensor types when 3D calculation makes sense
        // sum up the differences to one value if 3 values are provided
        float sChange =(sensorType !=0 && sensorType !=-1 && sensorType !=6 && SensorOrientation !=1?
                        (float) Math.sqrt( xChange * xChange + yChange * yChange + zChange * zChange ) :xChange);
        // check for timeout - if gap grows 10 times then it should be suspicious
        // no check in replay mode or when the -2 marker appears
        boolean reallyTimeout=(sensorType !=-2 &&
                                !FileHandler.replayActive &&
                                checkForTimeout(timeChange));
        // A detected timeout only sets the flag; a caller's true value is never cleared here.
        if (reallyTimeout) timeOut = true;
        FiveValues rValues=new FiveValues(timeChange, accuracy,
                xChange,yChange,zChange,theta1,theta2,sChange,
                flag1,flag2,flag3,flag4, isWakeUpSensor,timeOut,notes);
        // thisIndex is important to find the previous and next entry
        rValues.thisIndex=writeIndex;
        // with a limited size the existing entries are overwritten (ring buffer)
        if (maxSize!=0 && writeIndex < timeStack.getSize() ) {
            // Reached only once writeIndex has wrapped onto a slot that is already filled; from
            // then on the stack keeps maxSize entries.
            isRingBuffer=true;
            timeStack.replace(writeIndex, rValues);
        } else
            timeStack.push(rValues);
        // Both indexes are the slots just written, which checkForTimeout reads as the previous and
        // latest entries.
        last2Index=last1Index; last1Index=writeIndex;
        // totalCount keeps counting past maxSize, unlike writeCount, so it reports every value
        // ever stored.
        totalCount++;
        writeIndex++; writeCount++;
        if (maxSize>0)
        {
            // needed if maxSize is used
            writeIndex = writeIndex % maxSize;
            // writeCount stops at maxSize because older entries have been overwritten.
            writeCount = Math.min(writeCount, maxSize);
        }
    }

    public int getCount()
    {
        return timeStack.getSize();
    }

    public int getTotalCount()
    {
        return totalCount;
    }

    /**
     * Compares slot 0 with the oldest ring slot; after a wrap, slot 0 may hold a newer value than
     * the oldest one.
     */
    public FiveValues getEarliestValues()
    {
        if (timeStack.getSize()>0) {
            FiveValues returnValues=getValues(0);
            FiveValues runValues=getFirstValues();
            if (returnValues!=null && runValues!=null) {
                if (returnValues.timeStamp < runValues.timeStamp)
                    return returnValues;
                return runValues;
            }
        }
        return null;
    }

    public FiveValues getFirstValues()
    {
        if (timeStack.getSize()>0)
        {
            // Oldest slot is writeIndex minus the stored count; adding maxSize keeps it
            // non-negative before the modulo. With maxSize 10, writeIndex 3 and writeCount 10,
            // this gives 3.
            int smallestIndex = writeIndex - writeCount + maxSize;
            // Without a size limit writeIndex equals writeCount, so the result is 0.
            if (maxSize>0)
            {
                smallestIndex = smallestIndex % maxSize;
            }
            currentIndex=smallestIndex; // this index is a good starting point for searchs
            return timeStack.getEntry(smallestIndex);
        }
        else
            return null;
    }

    private FiveValues getLast2Values()
    {
        if (timeStack.getSize()>0)
        {
            return timeStack.getEntry(last2Index);
        }
        else
            return null;
    }

    public FiveValues getLast1Values()
    {
        if (timeStack.getSize()>0)
        {
            return timeStack.getEntry(last1Index);
        }
        else
            return null;
    }

    public FiveValues getValues(int index)
    {
        if (index >= 0 && index<timeStack.getSize())
            return timeStack.getEntry(index);
        else
            return null;
    }

    public void sortTimeAndRemoveDoubles(boolean doSort)
    {
        // with sort time the correct time based on the sensor timestamp might be created
        // for some sensors this might not work, e.g. as they jump in the timeline
        if (doSort) timeStack.sortTime();
        // remove duplicate values in the list
        timeStack.removeDoubles();
        // Renumbers the entries after sorting and removing duplicates, so thisIndex matches the
        // position again.
        timeStack.setIndizes();
        // The list is now linear, with the oldest entry first, so the write position and last
        // indexes are rebuilt from its length.
        writeCount=timeStack.getSize();
        last2Index=Math.max(0,writeCount - 2);
        last1Index=Math.max(0,writeCount - 1);
        writeIndex=writeCount;
        if (maxSize > 0)
        {
            // needed if maxSize is used
            writeIndex = writeIndex % maxSize;
        }
    }

}
