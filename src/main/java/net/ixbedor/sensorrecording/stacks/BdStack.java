/*
 * Keeps a list of BdValues records identified by their date string, with bounds-checked access.
 * Adding through replaceOrPush keeps at most one record per date. sortDate orders the records by
 * date, limit trims them from the end, and cleanUp drops records not marked confirmed.
 */
package net.ixbedor.sensorrecording.stacks;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class BdStack
{
    Vector<BdValues> stack = new Vector<BdValues>();
//________________________________________________________________________________________
    public BdStack()
    {
    }
//________________________________________________________________________________________
    public void clear()
    {
        stack.clear();
    }

//________________________________________________________________________________________
    public void push(BdValues val)
    {
        stack.add(val);
    }
//________________________________________________________________________________________
    public void replace(int index, BdValues val)
    {
        // An invalid index is ignored silently, so replace never grows the list.
        if((stack.size() > 0) && (index >= 0) && (index < stack.size()))
            stack.set(index, val);
    }
//________________________________________________________________________________________
    public void replaceOrPush(BdValues val)
    {
        int index=0;
        // This is a linear scan. The first record whose date is equal (case-sensitive) is
        // replaced; otherwise val is appended at the end.
        while(index < stack.size())
        {
            if(val.date.equals(stack.get(index).date))
            {   // bei gleichem Datum Wert ersetzen
                replace(index, val);
                return;
            }
            index++;
        }
        push(val);
    }
//________________________________________________________________________________________
    public int remove(int index)
    {
        // An out-of-range index leaves the list unchanged. The returned size lets callers see
        // whether anything was removed.
        if((stack.size() > 0) && (index >= 0) && (index < stack.size()))
            stack.remove(index);
        return stack.size();
    }
//________________________________________________________________________________________
    /** Drops elements from the end, so that the number is reduced to maxSize. **/
    public int limit(int maxSize)
    {
        // A maxSize of 0 or less removes every record. Example: size 7 with maxSize 5 removes
        // index 6, then index 5.
        while(stack.size() > maxSize)
            stack.remove(stack.size()-1);
        return stack.size();
    }
//________________________________________________________________________________________
    public int getSize()
    {
        return stack.size();
    }

//________________________________________________________________________________________
    public BdValues getEntry(int index)
    {
        if((index >= 0) && (index < stack.size()))
            return stack.get(index);
        else
            return null;
    }
//________________________________________________________________________________________
    public void sortDate()
    {
        // Sorts in ascending case-insensitive string order, so date strings in fixed-width
        // year-month-day form sort chronologically. Collections.sort is stable, so records with
        // equal dates keep their relative order.
        Collections.sort(stack, new Comparator<BdValues>()
        {
            @Override
            public int compare(BdValues o1, BdValues o2)
            {
                return o1.date.compareToIgnoreCase(o2.date);
            }
        });
    }
//________________________________________________________________________________________
    public void cleanUp()
    {
        for(int i=0; i<stack.size(); i++)
        {
            BdValues bd = this.getEntry(i);
            if(bd != null)
            {
                if(!bd.confirmed)
                {
                    this.remove(i);
                    // Stepping back is needed because remove shifts later records down. Without
                    // it, the record that follows a removed one would be skipped.
                    i--;
                }
            }
        }
    }
//________________________________________________________________________________________

}
