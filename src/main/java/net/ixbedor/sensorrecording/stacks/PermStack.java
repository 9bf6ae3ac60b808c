/*
 * Holds permission strings in push order. For an index outside 0..size-1, getEntry returns null
 * and removeEntry does nothing; a removal shifts all later entries down one place.
 */
package net.ixbedor.sensorrecording.stacks;

import java.util.Vector;

/**
 * Stack for permissions
 */
@SuppressWarnings("ALL")
public class PermStack {
    Vector<String> stack;

    public PermStack() {
        this.stack = new Vector<>();
    }

    public void clear() {
        stack.clear();
    }

    public void push(String entry) {
        stack.add(entry);
    }

    public int getSize() {
        return stack.size();
    }

    public String getEntry(int index) {
        if ((index >= 0) && (index < stack.size())) {
            return stack.get(index);
        } else {
            return null;
        }
    }
    public void removeEntry(int index) {
        if ((index >= 0) && (index < stack.size())) {
            stack.remove(index);
        }
    }
}
