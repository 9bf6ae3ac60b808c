/*
 * An append-only list of ColorData points for drawing the colored map line, read back by index.
 * getEntry returns null for an index outside the list instead of throwing.
 */
package net.ixbedor.sensorrecording.stacks;

import java.util.Vector;

public class ColorStack
{
    Vector<ColorData> stack = new Vector<ColorData>();

    public ColorStack()
    {
    }

    public void clear()
    {
        stack.clear();
    }

    public void push(ColorData val)
    {
        stack.add(val);
    }

    public int getSize()
    {
        return stack.size();
    }

    public ColorData getEntry(int index)
    {
        if((index >= 0) && (index < stack.size()))
            return stack.get(index);
        else
            return null;
    }

}
