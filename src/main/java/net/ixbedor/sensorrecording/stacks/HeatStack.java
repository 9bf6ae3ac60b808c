/*
 * Holds HeatData entries in a Vector with bounds-checked access: for an index outside 0..size-1,
 * replace does nothing and getEntry returns null. sortHits orders the entries by ascending value.
 */
package net.ixbedor.sensorrecording.stacks;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
original data = value/tilex/tiley = { (long), (int), (int) }
heat map = value/tilex/tiley = { (long), (int), (int) }
 */
@SuppressWarnings("ALL")
public class HeatStack {
    // internal data management
    Vector<HeatData> stack;

    public HeatStack() {
        this.stack = new Vector<>();
    }

    public void clear() {
        stack.clear();
    }

    public void push(HeatData entry) {
        stack.add(entry);
    }

    public void replace(int index, HeatData entry) {
        if ((index >= 0) && (index < stack.size())) {
            stack.set(index, entry);
        }
    }

    public int getSize() {
        return stack.size();
    }

    public HeatData getEntry(int index) {
        if ((index >= 0) && (index < stack.size())) {
            return stack.get(index);
        } else {
            return null;
        }
    }

    public void sortHits() {
        Collections.sort(stack, new Comparator<HeatData>() {
            public int compare(HeatData h1, HeatData h2) {
                // Only the sign of the difference is returned; values 7 and 3 give 1, so the entry
                // with 7 sorts after the one with 3.
                double d = h1.value - h2.value;
                return (int) Math.signum(d);
            }
        });
    }
}
