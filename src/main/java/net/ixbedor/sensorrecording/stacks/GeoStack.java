/*
 * Keeps ExtendedLocation entries in a Vector that can be sorted by time, stripped of neighbouring
 * entries with equal timestamps, and numbered by position. Because removeDoubles only compares
 * adjacent entries, sortTime has to run first for all equal timestamps to be found. setIndizes
 * writes each entry's current position into thisIndex, so it belongs after any sort or removal.
 */
package net.ixbedor.sensorrecording.stacks;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.views.ExtendedLocation;

@SuppressWarnings("ALL")
public class GeoStack {
    // internal data management
    Vector<ExtendedLocation> stack;

    public GeoStack() {
        this.stack = new Vector<>();
    }

    public void clear() {
        stack.clear();
    }

    public void push(ExtendedLocation entry) {
        stack.add(entry);
    }

    public void replace(int index, ExtendedLocation entry) {
        // Only the upper bound is checked here; an index at or past the end is logged with the
        // current size and the vector is left unchanged instead of growing.
        if (index < stack.size()) {
            stack.set(index, entry);
        } else {
            FileHandler.logEntry("GeoStack;replace;size;" + stack.size() + ";index;" + index);
        }
    }

    public int getSize() {
        return stack.size();
    }

    public ExtendedLocation getEntry(int index) {
        if (index < stack.size()) {
            return stack.get(index);
        } else {
            return null;
        }
    }

    /**
     * sort positions according to the time when they were determined
     */
    public void sortTime() {
        Collections.sort(stack, new Comparator<ExtendedLocation>() {
            public int compare(ExtendedLocation a1, ExtendedLocation a2) {
                // The difference is reduced to its sign, so the comparator returns -1, 0 or 1; for
                // example, timestamps 5000 and 3000 give 1 and the later one sorts behind.
                double d = a1.timeStamp - a2.timeStamp;
                return (int) Math.signum(d);
            }
        });
    }

    public boolean removeDoubles() {
        // remove entries that have identical timestamps
        boolean changes = false;
        int i = 1;
        while (i < stack.size()) {
            ExtendedLocation it1 = stack.get(i-1);
            ExtendedLocation it2 = stack.get(i);
            if (it1.timeStamp == it2.timeStamp) {
                // Of an equal pair, the earlier entry is dropped and the later kept. Stepping i
                // back makes the survivor be compared with its next neighbour, so three equal
                // timestamps in a row collapse to the last one.
                stack.remove(i-1);
                i--;
                changes = true;
            }
            i++;
        }
        return changes;
    }

    public void setIndizes() {
        int i = 0;
        while (i < stack.size()) {
            ExtendedLocation it1 = stack.get(i);
            // After this, thisIndex matches the vector position until the next sort or removal.
            it1.thisIndex = i;
            i++;
        }
    }
}
