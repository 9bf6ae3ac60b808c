/*
 * Holds an ordered table of callsign or ICAO-prefix keys with comment texts, and finds the comment
 * for a GDL90 target's callsign. Callers fill the table with push, then call searchComment for
 * each target. The lookup tries three steps in order and stops at the first that succeeds: a
 * six-digit callsign pattern, an exact match for five-character callsigns, then a prefix match.
 * Each lookup logs which step succeeded.
 */
package net.ixbedor.sensorrecording.stacks;

import java.util.Vector;

import net.ixbedor.sensorrecording.functions.TimeFunctions;
import net.ixbedor.sensorrecording.handlers.FileHandler;

public class AirlineStack
{
static final String TAG = "AS;";
private static TimeFunctions tf = new TimeFunctions();

    /**
     * Entry order matters, because searchComment returns the first match in insertion order.
     */
    Vector<AirlineValues> stack = new Vector<AirlineValues>();
//________________________________________________________________________________________
    public AirlineStack()
    {
    }
//________________________________________________________________________________________
    public void clear()
    {
        stack.clear();
    }

//________________________________________________________________________________________
    public void push(AirlineValues val)
    {
        stack.add(val);
    }

//________________________________________________________________________________________
    public int getSize()
    {
        return stack.size();
    }

//________________________________________________________________________________________
    public AirlineValues getEntry(int index)
    {
        // An index outside the table yields null rather than throwing.
        if((index >= 0) && (index < stack.size()))
            return stack.get(index);
        else
            return null;
    }

//________________________________________________________________________________________
    public String searchComment(GDL90Data tab)
    {
        // searchResult records which step matched: 0 none, 1 six digits, 2 exact, 3 prefix. result
        // stays empty when nothing matches.
        String result = "";
        int searchResult = 0;
        String pattern = "\\d{6}";
        String callsign = tab.callsign;
        // callsign must be non-null, since matches is called on it. For example, "123456" succeeds
        // at step 1 and the table is never searched.
        boolean allDigits = callsign.matches(pattern);
        if (allDigits)
        {
            searchResult = 1;
            result = "US Air Force";
        }
        if(searchResult == 0)
        {   // look if entire callsign is in database
            // The exact comparison is tried only for callsigns of exactly five characters; all
            // other lengths go straight to the prefix step.
            if(callsign.length() == 5)
            {
                for(int i=0; i<stack.size(); i++)
                {
                    AirlineValues entry = getEntry(i);
                    if(callsign.equals(entry.callOrICAO))
                    {
                        result = entry.comment;
                        searchResult = 2;   // call found
                        break;
                    }
                }
            }
        }
        if(searchResult == 0)
        {   // look if a part of callsign matches a database entry
            for(int i=0; i<stack.size(); i++)
            {
                AirlineValues entry = getEntry(i);
                // Example: "ABC123" has six characters, so the exact step is skipped, and a stored
                // "ABC" matches here. If "AB" had been pushed earlier, its comment would win
                // instead.
                if(callsign.startsWith(entry.callOrICAO))
                {
                    result = entry.comment;
                    searchResult = 3;   //ICAO3 found
                    break;
                }
            }
        }
        FileHandler.logEntry(TAG+"searchComment;"+"found;"+searchResult+";"+"callsign;"+callsign+";comment;"+result);
        return result;
    }

//________________________________________________________________________________________
}
