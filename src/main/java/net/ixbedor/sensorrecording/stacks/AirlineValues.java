/*
 * Pairs a callsign or ICAO-prefix key with the comment text that AirlineStack.searchComment
 * returns for it.
 */
package net.ixbedor.sensorrecording.stacks;

public class AirlineValues
{
    public String callOrICAO;
    public String comment;
//________________________________________________________________________________________
    public AirlineValues(String s, String c)
    {
        callOrICAO = s;
        comment = c;
    }
}
