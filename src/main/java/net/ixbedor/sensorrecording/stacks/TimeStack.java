/*
 * Keeps a list of FiveValues readings that is sorted by time stamp, cleared of repeated time
 * stamps and then numbered so each entry's thisIndex matches its position. removeDoubles needs
 * sortTime to have run first, and setIndizes has to follow both because either one shifts
 * positions.
 */
package net.ixbedor.sensorrecording.stacks;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import net.ixbedor.sensorrecording.functions.FiveValues;
import net.ixbedor.sensorrecording.handlers.FileHandler;

/**
 * stack of sensor time values
 */
public class TimeStack {
    // --------------------------------------------------
    // Daten rund um die Sensor Werte
    // --------------------------------------------------
    Vector<FiveValues> stack = new Vector<>();

    // -----------------------------------------
    //constructor - nothing to do
    // -----------------------------------------

    public void clear(){
        stack.clear();
    }

    // -----------------------------------------
    public void push(FiveValues newStackEntry) {
        stack.add(newStackEntry);
    }

    // -----------------------------------------
    public void replace(int index, FiveValues newStackEntry) {
        // An index at or past the end is logged through FileHandler instead of throwing; a
        // negative index still reaches Vector.set, which throws.
        if (index<stack.size()) {
            stack.set(index, newStackEntry);
        } else {
            FileHandler.logEntry(
                       "TimeStack;replace;"
                      +"size;"+ stack.size()
                      +";index;" +index           );
        }// end else
    }

    // -----------------------------------------
    public int getSize() {
        return stack.size();
    }

    // -----------------------------------------
    public FiveValues getEntry(int index) {
        if (index<0||index>=stack.size()) return null;
        return stack.get(index);
    }

    // -----------------------------------------
    public void sortTime() {
        Collections.sort(stack,
            new Comparator<FiveValues>() {
                @Override public int compare(FiveValues o1, FiveValues o2) {
                    // Reducing the long difference to its sign keeps the int cast from
                    // overflowing.
                    return (int)Math.signum(o1.timeStamp - o2.timeStamp);
                }
            });
    }

    // -----------------------------------------
    public boolean removeDoubles() {
        FiveValues lastEntry;
        FiveValues thisEntry;
        boolean isRemoved=false;
        for (int i=1; i<stack.size(); i++){
            lastEntry=stack.get(i-1);
            thisEntry=stack.get(i);
            // Of adjacent readings with the same time stamp the earlier position is dropped and
            // the later kept; i-- makes the loop compare the new neighbour, so a run of three
            // collapses to one.
            if (lastEntry.timeStamp==thisEntry.timeStamp) {
                stack.remove(i-1);
                isRemoved=true;
                i--;
            }// end if
        }// end for
        return (isRemoved);
    }

    public void setIndizes(){
        for (int i=0; i<stack.size(); i++) {
            stack.get(i).thisIndex=i;
        }// end for
    }

}
