package net.ixbedor.sensorrecording.stacks;

import java.util.Vector;

import net.ixbedor.sensorrecording.Act01_Sensors;
import net.ixbedor.sensorrecording.handlers.FileHandler;

/**
 calculated data from GDL90 receiver
 */
public class GDL90Stack {
    final static String TAG = "AS;";
    Vector<GDL90Data> stack;

    public GDL90Stack() {
        stack = new Vector<>();
    }

    public void clear() {
        stack.clear();
    }

    public void push(GDL90Data entry) {
        stack.add(entry);
    }

    /**
     replace an aircraft
     * @param index index of the gdl90 stack
     * @param entry aircraft to be set
     */
    public void replace(int index, GDL90Data entry) {
        // Out-of-range indexes are silently ignored rather than raising an exception.
        if ((stack.size() > 0) && (index >= 0) && (index < stack.size())) {
            stack.set(index, entry);
        }
    }

    /**
     *
     * @param index index of the gdl90 stack
     * @return number of aircraft after removal
     */
    public int remove(int index) {
        if ((stack.size() > 0) && (index >= 0) && (index < stack.size())) {
            stack.remove(index);
        }
        return stack.size();
    }


    /**
     *
     * @return  number of aircraft
     */
    public int getSize() {
        return stack.size();
    }

    /**
     * count the aircraft whose type is not 1
     * @return  number of aircraft
     */
    public int getSizeWithoutType_01() {
        int counter = 0;
        int i = 0;
        while (i < stack.size()) {
            GDL90Data entry = getEntry(i);
            // Every stored entry is dereferenced, so the stack must never hold null entries.
            if (entry.aircraftType != 1) {
                counter++;
            }
            i++;
        }
        return counter;
    }

    public GDL90Data getEntry(int index) {
        if ((index >= 0) && (index < stack.size())) {
            return stack.get(index);
        }
        return null;
    }

    /**
     * search for callsign and part of address in the stack
     * @param callsign  name of the aircraft
     * @param partaddress  part of ICAO address
     * @return index in stack
     */
    private int GDL90Search(String callsign, int partaddress) {
        int i = 0;
        GDL90Data entry;
        while (i < stack.size()) {
            entry = getEntry(i);
            if ((entry.callsign.equals(callsign)) && (entry.partAddress == partaddress)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * search for callsign and part of address in the stack
     * look for old entry (with same callsign and partaddress) in the stack. If found do
     * backtrack updating (if necessary) and replacement; If not found, add at the end.
     * @param entry aircraft to be search for
     * @return "true" when a change happened
     */
    public boolean replaceOrAdd(GDL90Data entry) {
        // Aircraft are matched on callsign plus partial address, so the same callsign with a
        // different address gets its own entry.
        int i = GDL90Search(entry.callsign, entry.partAddress);
        if ((i >= 0) && (i < stack.size())) {
            return replaceWithBacktrack(i, entry);
        } else {
            entry.changeFlagSs = true;
            // The comment is looked up only when an aircraft is first added; later updates copy it
            // from the stored entry.
            entry.comment = Act01_Sensors.airlineStack.searchComment(entry);
            push(entry);
            return true;
        }
    }

    /**
     * compare entry with old entry from stack. If different, do backtrack updating and replacement.
     * @param index index in stack
     * @param entry new entry
     * @return  "true" when a change happened
     */
    private boolean replaceWithBacktrack(int index, GDL90Data entry) {
        // Only the newest track point (index 0) is compared; changes in older backtrack points
        // alone never count as a change.
        GDL90Data entryOld = getEntry(index);
        int offs = 0;
        // register change only if time, position, altitude, climb rate or heading change
        if ((entry.timeStamp == entryOld.timeStamp)
                && (entry.latitude[0] == entryOld.latitude[0])
                && (entry.longitude[0] == entryOld.longitude[0])
                && (entry.altitude == entryOld.altitude)
                && (entry.climbRate == entryOld.climbRate)
                && (entry.heading == entryOld.heading)) {
            return false;
        }
        // new timeslot started: increase the trackNum number
        if ((entryOld.lastTimeStamp / GDL90Data.backtrackTime) < (entry.timeStamp / GDL90Data.backtrackTime)) {
            entryOld.trackNum++;
            // The track history is capped at 12 points, so latitude/longitude arrays must hold at
            // least 12 entries.
            entryOld.trackNum = Math.min(entryOld.trackNum, GDL90Data.backtrackLen);
            entryOld.lastTimeStamp = entry.timeStamp;
            // With offs = 1 every old point moves one slot back (old [i-1] goes to new [i]); with
            // offs = 0 they stay in place and only [0] is new.
            offs = 1;
        }
        int i = 1;
        while (i < entryOld.trackNum) {
            entry.latitude[i] = entryOld.latitude[i - offs];
            entry.longitude[i] = entryOld.longitude[i - offs];
            i++;
        }
        // trackNum, lastTimeStamp and comment are carried over from the old entry, since the
        // incoming entry does not know its history.
        entry.trackNum = entryOld.trackNum;
        entry.lastTimeStamp = entryOld.lastTimeStamp;
        entry.comment = entryOld.comment;
        entry.changeFlagSs = true;
        this.replace(index, entry);
        return true;
    }


    /**
     * delete all entries with timestamps older than maxAge
     * @param timeStamp  reference timestamp
     * @param maxAge  maximum age
     * @return number of entries deleted
     */
    public int removeOldEntries(long timeStamp, long maxAge) {
        // delete all entries that have timestamp older than time

        int i = 0;
        int itemsDeleted = 0;
        while (i < stack.size()) {
            GDL90Data entry = getEntry(i);
            // An entry is kept when its age equals maxAge exactly; only strictly older entries are
            // removed.
            if (timeStamp - entry.timeStamp > maxAge) {
                FileHandler.logEntry(TAG + "removeOldEntries;" + entry.callsign);
                this.remove(i);
                // Step back after removing so the element that moved into slot i is checked too.
                i--;
                itemsDeleted++;
            }
            i++;
        }
        return itemsDeleted;
    }
}
