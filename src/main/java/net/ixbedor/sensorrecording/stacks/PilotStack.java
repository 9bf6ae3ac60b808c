/*
 * Keeps PilotData entries in push order, so the last entry is the most recent phase, and pop
 * removes it and returns the remaining count.
 */
package net.ixbedor.sensorrecording.stacks;

import java.util.Vector;

/**
 Stack of pilot flight phases
 */
@SuppressWarnings("ALL")
public class PilotStack {
    Vector<PilotData> stack;

    public PilotStack() {
        this.stack = new Vector<>();
    }

    public void clear() {
        stack.clear();
    }

    public void push(PilotData entry) {
        stack.add(entry);
    }

    public int pop() {
        if (stack.size() > 0) stack.remove(stack.size()-1);
        return stack.size();
    }

    public int getSize() {
        return stack.size();
    }

    public PilotData getEntry(int index) {
        if ((index >= 0) && (index < stack.size())) {
            return stack.get(index);
        } else {
            // An index out of range gives a new empty entry (phase 0, timeUTC 0, empty strings)
            // rather than null. Callers can read its fields directly, and getLastEntry on an empty
            // stack gets this entry.
            return new PilotData(0, false, 0, null, null, false);
        }
    }
    public PilotData getLastEntry() {
       return getEntry(stack.size() - 1);
    }
    public long getLastSplitTime() {
        long splitTime;
        // Searches backwards from the newest entry, so the time of the most recent matching phase
        // is returned; 0 means no such entry exists.
        for (int i = (stack.size() - 1); i >= 0; i--) {
            PilotData entry = getEntry(i);
            // phases 1 and 5 carry a split time
            if ((entry.phase == 1) || (entry.phase == 5)) {
                splitTime = entry.timeUTC;
                return splitTime;
            }
        }
        return 0;
    }
}
