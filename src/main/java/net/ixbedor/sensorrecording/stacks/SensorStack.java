/*
 * Holds an ordered list of SensorData entries and offers lookup by position or by sensor type,
 * with invalidType as the miss value. createConfigStack and createWorkingStack fill a stack from a
 * main stack by pushing references to its existing entries, so these stacks share the same
 * SensorData objects and a change to one entry shows in each. Ordering comes from sortType
 * followed by restoreBatteryAndMicro, and removeDoubles relies on an order like that because it
 * only compares neighbours.
 */
package net.ixbedor.sensorrecording.stacks;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import net.ixbedor.sensorrecording.Act01_Sensors;

/**
 * maintenance of all available sensors
 */
public class SensorStack {
    /**
     * Returned by getType and getIndex when nothing matches; used as an index it is negative, so
     * getEntry on it gives null.
     */
    public static final int invalidType=-999;
    /**
     * Counts getType results equal to invalidType, whether the index was out of range or a stored
     * entry carries that type.
     */
    private static int testCount1;  // debugVersion getType
    private static int testCount2;  // debugVersion getIndex
    // --------------------------------------------------
    // Daten rund um die Sensor Werte
    // --------------------------------------------------
    Vector<SensorData> stack = new Vector<>();

    // -----------------------------------------
    //constructor - nothing to do
    // -----------------------------------------

    public void clear(){
        stack.clear();
    }

    // -----------------------------------------
    public void push(SensorData newStackEntry) {
        stack.add(newStackEntry);
    }

    // -----------------------------------------
    public void replace(int index, SensorData newStackEntry) {
        if (stack.size()>0&&index>=0&&index<stack.size()) stack.set(index,newStackEntry);
    }

    // -----------------------------------------
    public int remove(int index) {
        // Out-of-range indexes are ignored without notice, and the size after the call is
        // returned, so an ignored call returns the old size.
        if (stack.size()>0&&index>=0&&index<stack.size()) stack.remove(index);
        return stack.size();
    }

    // -----------------------------------------
    public int getSize() {
        return stack.size();
    }

    // -----------------------------------------
    public SensorData getEntry(int index) {
        if (index<0||index>=stack.size()) return null;
        return stack.get(index);
    }

    // -----------------------------------------
    public void initFirstSens(boolean jumpTop){
        int loopIndex;
        // With jumpTop every entry is flagged, otherwise only the entry of type 0; flags already
        // true are never cleared here.
        if (jumpTop) {
            for (int i=0; i<stack.size(); i++){
                stack.get(i).firstSens=true;
            }
        } else {
            // The position of type 0 comes from the shared Act01_Sensors.seStack but is applied to
            // this stack, so both need the same order when they are different objects.
            loopIndex=Act01_Sensors.seStack.getIndex(0);
            if (loopIndex!=invalidType) {
                stack.get(loopIndex).firstSens = true;
            }// end if
        }// end else
    }

    public void sortType() {
        Collections.sort(stack,
            new Comparator<SensorData>() {
                @Override public int compare(SensorData o1, SensorData o2) {
                    // Subtracting the type ints gives ascending type order, e.g. -6 before -2
                    // before 0 before 1.
                    return (o1.type - o2.type);
                }
            });
    }

    public void restoreBatteryAndMicro() {
        int battPos, microPos;
        SensorData hl;
        // Moves battery (-2) and then microphone (-1) to the end, e.g. sorted types -6,-2,-1,0,1
        // become -6,0,1,-2,-1; the microphone lookup runs after the first move, so its position is
        // current.
        battPos=getIndex(-2);
        if (battPos!=invalidType) {
            hl=stack.get(battPos);
            stack.remove(battPos);
            stack.add(hl); // put at End
        }
        microPos=getIndex(-1);
        if (microPos!=invalidType) {
            hl=stack.get(microPos);
            stack.remove(microPos);
            stack.add(hl); // put at End
        }
    }

    // -----------------------------------------
    private boolean removeDoubles() {
        SensorData lastEntry;
        SensorData thisEntry;
        boolean isRemoved=false;
        // Of two neighbours with equal type the earlier one is removed and i steps back so the new
        // neighbour is compared too; equal types that are not adjacent are all kept.
        for (int i=1; i<stack.size(); i++){
            lastEntry=stack.get(i-1);
            thisEntry=stack.get(i);
            if (lastEntry.type==thisEntry.type) {
                stack.remove(i-1);
                isRemoved=true;
                i--;
            }// end if
        }// end for
        return (isRemoved);
    }

    // -----------------------------------------
    public void createWorkingStack(SensorStack mainSeStack) {
        // same as config, but without doubles and without the placeholder entry
        for (int i = 0; i < mainSeStack.getSize(); i++) {
            SensorData se = mainSeStack.getEntry(i);
            if (se.exists) {
                push(se);
            }// end if
        }// end for
        removeDoubles();
    }

    // -----------------------------------------
    public void createConfigStack(SensorStack mainSeStack) {
        // list of existing sensors plus one placeholder entry at the end
        for (int i = 0; i < mainSeStack.getSize(); i++) {
            SensorData se = mainSeStack.getEntry(i);
            if (se.exists) {
                push(se);
            }// end if
        }// end for
        // The trailing entry has type -3 and a null Sensor, so its reportingMode stays 0.
        push(new SensorData(true, -3,
                "",
                "", "--", "--", 0.0F, 0.1F,
                0.0F, 0,
                "--", "--", null));
    }

    // -----------------------------------------
    public int getType(int index) {
        int type;
        if (index < 0 || index >= stack.size()) {
            type = invalidType;
        } else {
            type = stack.get(index).type;
        }
        if (type== invalidType) testCount1++;
        return type;
    }

    // -----------------------------------------
    public int getIndex(int searchType) {
        int index = invalidType;
        for (int i = 0; i < stack.size(); i++) {
            if (searchType == stack.get(i).type) {
                index=i;
                break;
            }// end if
        }// end for
        if (index== invalidType) testCount2++;
        return index;
    }
}
