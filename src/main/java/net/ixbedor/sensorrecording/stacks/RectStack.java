/*
 * Stores MyRect label rectangles in push order; getEntry returns null for any index outside
 * 0..size-1 instead of throwing.
 */
package net.ixbedor.sensorrecording.stacks;

import java.util.Vector;

@SuppressWarnings("ALL")
public class RectStack {
    // internal data management
    Vector<MyRect> stack;

    public RectStack() {
        this.stack = new Vector<>();
    }

    public void clear() {
        stack.clear();
    }

    public void push(MyRect entry) {
        stack.add(entry);
    }

    public int getSize() {
        return stack.size();
    }

    public MyRect getEntry(int index) {
        if ((index >= 0) && (index < stack.size())) {
            return stack.get(index);
        } else {
            return null;
        }
    }
}
