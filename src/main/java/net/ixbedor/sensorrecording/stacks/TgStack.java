/*
 * Manages a list of TgValues tags whose index field is meant to equal their position, with
 * normalise(int) leaving one entry active. push sets the index on insert, while sorting and
 * removal leave indexes stale until normalise renumbers them; setLastVisibleToActive depends on
 * indexes being current. getActiveEntry never returns null, since it falls back to
 * atLeastOneEntry, which adds an active default entry to an empty stack.
 */
package net.ixbedor.sensorrecording.stacks;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import net.ixbedor.sensorrecording.functions.TimeFunctions;

/**
 * movable aggregation of TgValues
 */
public class TgStack {
    /**
     * One TimeFunctions instance shared by all TgStack objects, used by getNumberOfDateAndTime.
     */
    private static TimeFunctions tf=new TimeFunctions();
    // --------------------------------------------------
    // Daten rund um die Tags
    // --------------------------------------------------
    Vector<TgValues> stack = new Vector<>();

    // -----------------------------------------
    //constructor - nothing to do
    // -----------------------------------------

    public void clear(){
        stack.clear();
    }

    // -----------------------------------------
    public void push(TgValues newStackEntry) {
        // The new entry gets the position it is about to take, e.g. pushing onto three entries
        // gives index 3.
        newStackEntry.index=stack.size();
        stack.add(newStackEntry);
    }

    // -----------------------------------------
    public void replace(int index, TgValues newStackEntry) {
        if (stack.size()>0&&index>=0&&index<stack.size()) stack.set(index,newStackEntry);
    }

    // -----------------------------------------
    public int remove(int index) {
        if (stack.size()>0&&index>=0&&index<stack.size()) stack.remove(index);
        return stack.size();
    }

    // -----------------------------------------
    public int limitTop(int size) {
        while (stack.size()>size) {
            // Drops from the end, so the first size entries are kept.
            stack.remove(stack.size()-1);
        }// end while
        return stack.size();
    }

    // -----------------------------------------
    public int getSize() {
        return stack.size();
    }

    // -----------------------------------------
    public TgValues getEntry(int index) {
        if (index<0||index>=stack.size()) return null;
        return stack.get(index);
    }

    // -----------------------------------------
    public TgValues getActiveEntry() {
        TgValues i;
        for(int m=0; m<stack.size(); m++){
            i=stack.get(m);
            // The first active entry in list order wins. If none is active, atLeastOneEntry stores
            // its new entry only when the stack is empty; otherwise the returned entry is not in
            // the stack.
            if (i.isActive) return i;
        }
        return atLeastOneEntry();
    }

    // -----------------------------------------
    public void normalise() {
        // after a delete normalise the stack
        TgValues li;
        for(int m=0; m<stack.size(); m++){
            li=getEntry(m);
            li.index=m;
            replace(m, li);
        }
        return;
    }

    // -----------------------------------------
    public void normalise(int atActive) {
        // after a delete normalise the stack
        TgValues li;
        for(int m=0; m<stack.size(); m++){
            li=getEntry(m);
            li.index=m;
            // Only the entry at position atActive becomes active; an out-of-range value leaves
            // every entry inactive.
            li.isActive=m==atActive;
            replace(m, li);
        }
        return;
    }

    // -----------------------------------------
    public void setLastVisibleToActive() {
        // the last visible TG Point becomes the active one
        TgValues li;
        // Scans from the end and passes li.index, not m, to normalise, so the intended entry is
        // activated only when its index matches its position; with no visible entry nothing
        // changes.
        for(int m=stack.size()-1; m>=0; m--){
            li=getEntry(m);
            if (li.isVisible) {
                normalise(li.index);
                break;
            }
        }
    }

    // -----------------------------------------
    public void sortTime() {
        Collections.sort(stack,
            new Comparator<TgValues>() {
                @Override public int compare(TgValues o1, TgValues o2) {
                    // The long difference is reduced to -1, 0 or 1 before the int cast, so large
                    // time gaps cannot overflow into a wrong sign.
                    return (int)Math.signum(o1.timeStamp - o2.timeStamp);
                }
            });
    }

    // -----------------------------------------
    public void sortTimeReverse() {
        Collections.sort(stack,
            new Comparator<TgValues>() {
                @Override public int compare(TgValues o1, TgValues o2) {
                    return (int)Math.signum(o2.timeStamp - o1.timeStamp);
                }
            });
    }

    // -----------------------------------------
    public void sortComment() {
        Collections.sort(stack,
            new Comparator<TgValues>() {
                @Override public int compare(TgValues o1, TgValues o2) {
                    return (o1.comment.compareToIgnoreCase(o2.comment));
                }
            });
    }

    // -----------------------------------------
    public boolean removeDoubles() {
        // remove Tags/Points which come twice in stack
        TgValues lastEntry;
        TgValues thisEntry;
        boolean isRemoved=false;
        for (int i=1; i<stack.size(); i++){
            lastEntry=stack.get(i-1);
            thisEntry=stack.get(i);
            // Only neighbours are compared, ignoring case, so duplicates must be adjacent, as
            // after sortComment.
            if (lastEntry.comment.equalsIgnoreCase(thisEntry.comment)) {
                // drop the older of 2
                int dropIndex=i-1;
                // Keeps the newer of the pair, e.g. "Home" at 100 and "home" at 200 drop the
                // first; equal time stamps drop the earlier position. i-- re-checks the new
                // neighbour, and indexes are left for normalise.
                if (lastEntry.timeStamp>thisEntry.timeStamp) dropIndex=i;
                stack.remove(dropIndex);
                isRemoved=true;
                i--;
            }// end if
        }// end for
        return (isRemoved);
    }

    public TgValues atLeastOneEntry(){
        // The default entry is active with zero coordinates and gets index 0 when pushed.
        TgValues li = new TgValues();
        li.comment="Atlantic Ocean";
        li.isActive=true;
        if (stack.size()==0) push(li);
        return li;
    }

    public String[] getAllComments(){
        int size=stack.size();
        String[] li = new String[size];
        for (int m=0; m<size; m++){
            li[m]=getEntry(m).comment;
        }
        return li;
    }

    public int getNumberOfDateAndTime() {
        int count=0;
        TgValues  li;
        int size=stack.size();

        for (int m=0; m<size; m++){
            li=getEntry(m);
            if (tf.isDateAndTimeFormat(li.comment)) count++;
        } // end for
        return count;
    }
}
