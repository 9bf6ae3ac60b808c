package net.ixbedor.sensorrecording.stacks;

/** ---------------------------------------------
 *  One cell of the heat map: tile position and its hit value.
 *---------------------------------------------- */
public class HeatData
{
    public int x;
    public int y;
    /**
     * Fields are public and mutable, so a cell can change after it is built.
     */
    public float value;

    public HeatData(int x, int y, float value)
    {
        this.x = x;
        this.y = y;
        this.value = value;
    }
}
