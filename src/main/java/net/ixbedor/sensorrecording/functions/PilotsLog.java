/*
 * Turns a stream of location fixes into a pilot's log of off-block, take-off, landing and on-block
 * events, driven by the speed thresholds in FileHandler. handlePilotData runs a speed state
 * machine on each fix, pushes PilotData entries onto a shared static PilotStack and writes
 * matching lines to a per-date text file. closePilotData finishes the block time, adds the totals
 * and, at the end of a recording, closes the file. All state is static, and closePilotData must
 * run before the first fix because it sets the file type that handlePilotData checks.
 */
package net.ixbedor.sensorrecording.functions;

import android.content.Context;
import android.location.Location;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

import net.ixbedor.sensorrecording.Act01_Sensors;
import net.ixbedor.sensorrecording.Act07_Panel;
import net.ixbedor.sensorrecording.R;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.stacks.PilotData;
import net.ixbedor.sensorrecording.stacks.PilotStack;

public class PilotsLog {

    static final String TAG = "PL;";
    /**
     * Indices 6 to 14 continue phaseText after the phase entries, labelling the computed times,
     * totals, counters and error entries pushed as PilotData.
     */
    public static final int indexBlockTime = 7;
    public static final int indexFlightTime = 6;
    public static final int indexTotalBlockTime = 9;
    public static final int indexTotalFlightTime = 8;
    public static final int indexNoOfLandings = 10;
    public static final int indexContinuous = 11;
    public static final int indexTouchAndGo = 12;
    public static final int indexErrorKmlFile = 13;
    public static final int indexErrorAborted = 14;

    /**
     * Indexed by PilotData.phase, which holds either a phase constant (0 to 5) or one of the index
     * constants (6 to 14).
     */
    public static final String[] phaseText = {"Standby","Off Block","Start","Landing","On Block","Split Time","Flight Time","Block Time",
            "Total Flights","Total Blocks","Landings","Continuous Update","Touch & Go","Error: Use csv file, not kml!","Recording aborted"};
    public static final int phaseStandby = 0;
    public static final int phaseOffBlock = 1;
    public static final int phaseStarting = 2;
    public static final int phaseLanding = 3;
    public static final int phaseOnBlock = 4;
    public static final int phaseSplitTime = 5;
    private static final int numberOfPhases = 6;
    /**
     * Hysteresis band around the flight threshold thresholdValue[1]: with a threshold of 50, a
     * take-off needs at least 52.5 and a landing less than 47.5, so speeds hovering near 50 do not
     * toggle the phase.
     */
    public static final float factorStart = 1.05F;
    public static final float factorLanding = 0.95F;
    /**
     * Kept across instances and across close and reopen; it returns to standby only on a closed on
     * block or a first-run activation.
     */
    private static int phase = phaseStandby;
    private static int oldPhase = phaseStandby;
    /**
     * Latest fix that entered each phase, indexed by phase constant; the constructor fills it with
     * empty Location objects so the time reads in closePilotData always have an object.
     */
    private static Location[] location = new Location[numberOfPhases];
    public static final float hysteresis = 5.0F;

    /**
     * The start and landing logic searches back through and pops this stack, so the order of
     * pushes matters.
     */
    public static PilotStack pilotStack = new PilotStack();
    private static TimeFunctions tf = new TimeFunctions();
    private static BufferedWriter writerPilot = null;

    /**
     * Cleared by closePilotData; the next fix then reactivates the log and reopens the file.
     */
    private static boolean pilotActive = false;
    private static boolean firstRun = true;
    private static int flightCounter = 0;
    private static int offBlockCounter = 0;
    /**
     * Non-zero once an off block has been recorded; later on-block to off-block transitions then
     * change the phase without a new entry until a reactivation from standby.
     */
    private static int taxiCounter = 0;
    private static long totalFlightTime = 0;
    private static long totalBlockTime = 0;
    private static long oldTime = 0;
    /**
     * Flight time most recently added to totalFlightTime, so a chatter rollback can subtract it
     * again.
     */
    private static long lastdTime = 0;
    /**
     * 86,400,000 ms, one day, passed to getTimeString when building dateString for the file name.
     */
    private static final long dateOnly = (24*60*60*1000);
    private static final long minute1 = (60*1000);		//[ms] short time span is a reason for a chatter

    private static Context myContext;
    public static String dateString = "yyyy-mm-dd";
    private static final boolean withDateAndTime = false;
    private static final boolean round = false;
    private static final boolean withSuppressNextStart = true;    //special hysteresis method
    /**
     * Set only by closePilotData and 0 until then, so handlePilotData records nothing until
     * closePilotData has been called with file type 1.
     */
    private static int myFileType;
    private static final boolean withContinuousUpdate = false;
    /**
     * Set by a too-short flight that was not a touch and go; the next take-off is then swallowed
     * and clears the flag.
     */
    private static boolean suppressNextStart = false;
    private static boolean errorSet = false;
    /**
     * Set when closing on block; it stays set if the block time proves too short, so the totals
     * are still written when the recording ends.
     */
    private static boolean showStatist = false;

    public PilotsLog(Context context){
        myContext = context;
        if (firstRun) {
            for (int i = 0; i < numberOfPhases; i++) {
                location[i] = new Location("map");
            }
        }
    }

    /**
     * The four transition checks below are not exclusive, so one fix can move from standby to off
     * block and on to start, or from landing straight to on block.
     */
    public static void handlePilotData(Context context, Location loc) {
        if (!Act01_Sensors.storageIsGranted) return;
        // the pilot's log is only evaluated for file type 1 (csv)
        if (myFileType != 1){
            // errorSet makes the kml error entry appear only once.
            if (errorSet == false){
                errorSet = true;
            PilotData myPilotData = new PilotData(indexErrorKmlFile,-1,"");
            pilotStack.push(myPilotData);
            }

            return;}

        if (!pilotActive){
            showPilotStack("open file");
            pilotActive = true;
            if (phase == phaseStandby) {    //fist after restart location is a standby
                location[phase] = loc;
                taxiCounter = 0;
            }
            FileHandler.logEntry(TAG+"handlePilotData;"+"null;"+"phase;"+phase+";"+"firstRun;"+firstRun);
            if (firstRun) {
                phase = phaseStandby;
                flightCounter = 0;
                offBlockCounter = 0;
                totalFlightTime = 0;
                totalBlockTime = 0;
            }
            // The file is named after the day of the first fix of the activation.
            dateString = tf.getTimeString(loc.getTime(), dateOnly);
            if (FileHandler.pilotslog){
                File directory = FileHandler.getPathName(context, "Y_"+dateString+"_PilotsLog.txt");
                try {
                    // Appends unless this is a first run, which starts the day's file afresh; an
                    // IOException leaves writerPilot null.
                    writerPilot = new BufferedWriter(new FileWriter(directory, !firstRun));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The header with both thresholds in their chosen units and the date is written, and
            // the stack cleared, only until the first off block is counted.
            if (offBlockCounter==0) {
                // threshold index 0: block, 1: flight
                String[] unitStrings = myContext.getResources().getStringArray(R.array.spinner_speed);
                int index = FileHandler.thresholdFlag[0];
                writePilotData("threshold block:\t"+String.format(Locale.US,"%1.1f",Act07_Panel.adaptUnitSpeed(FileHandler.thresholdValue[0],index))+" "+unitStrings[index]);
                index = FileHandler.thresholdFlag[1];
                writePilotData("threshold flight:\t"+String.format(Locale.US,"%1.1f",Act07_Panel.adaptUnitSpeed(FileHandler.thresholdValue[1],index))+" "+unitStrings[index]);
                writePilotData("pilot's log, date:\t"+dateString+"\n");
                pilotStack.clear();
            }
            firstRun = false;
        }

        //State machine for pilots log
        float speed = loc.getSpeed();
        boolean hasSpeed = loc.hasSpeed();  //to get rid of misplaced first fix
        // Standby or on block to off block once speed reaches the block threshold.
        if ((phase==phaseStandby||phase==phaseOnBlock)&&speed>=FileHandler.thresholdValue[0]&&hasSpeed){
            showPilotStack("offBlock a");
            phase = phaseOffBlock;
            if (taxiCounter==0) {		//only first off block is flagged by hardware keys: others must be debounced by the following taxiCounter
                taxiCounter++;
                writePilotData("---------------------------------------\n");
                offBlockCounter++;
                location[phase] = loc;
                PilotData myPilotData = new PilotData(phase, false, offBlockCounter, myContext,loc,false);
                pilotStack.push(myPilotData);
                writePilotData(myPilotData);
            }
            showPilotStack("offBlock b");
        }
        // Off block or landing to start when speed reaches 1.05 times the flight threshold.
        if ((phase==phaseOffBlock|phase==phaseLanding)&&speed>=FileHandler.thresholdValue[1]*factorStart&&hasSpeed){
            showPilotStack("start a");
            phase = phaseStarting;
            // A suppressed start adds no entry and no flight, and location[phaseStarting] keeps
            // the earlier take-off.
            if (suppressNextStart && withSuppressNextStart){
                suppressNextStart=false;
            }
            else {
                location[phase] = loc;
                flightCounter++;
                boolean touchAndGo = false;
                long t_Land = 0;
                //search back for a landing after the latest off block
                int last = pilotStack.getSize()-1;

                // Walks back from the newest entry to index 2 and stops at the first off block or
                // landing, so t_Land is non-zero only when this block already had a landing.
                for (int i=(last);i>=2;i--){
                    PilotData test = pilotStack.getEntry(i);
                    if (test.phase==phaseOffBlock){
                        break;}
                    if (test.phase==phaseLanding){
                        t_Land = test.timeUTC;
                        break;}
                }

                if (t_Land > 0) {
                    long t_Cursor = tf.truncateTime(location[phaseStarting].getTime(), false);
                    t_Land = tf.truncateTime(t_Land, false);
                    // Example: a landing at 10:00:00 and a start at 10:00:40 give 40 s, within one
                    // minute, so the start counts as a touch and go and the split falls at
                    // 10:00:20.
                    touchAndGo = t_Cursor - t_Land <= minute1;
                    //split time is in the middle between landing and start
                    long t_Split = tf.truncateTime((t_Land + t_Cursor)/2, false);
                    long dSplit = tf.truncateTime(pilotStack.getLastSplitTime(), false);
                    // The previous flight's block time runs from the last split time on the stack
                    // to this new split and is logged under that flight's number.
                    addSingleBlockTime(tf.truncateTime(t_Split - dSplit, false), flightCounter - 1);
                    Location myLoc = new Location("split");
                    // Copy of the current fix with only its time moved to the split, so loc itself
                    // keeps its own time.
                    myLoc.set(loc);
                    myLoc.setTime(t_Split);
                    location[phaseSplitTime] = myLoc;
                    PilotData myPilotData = new PilotData(phaseSplitTime, false, flightCounter - 1, myContext, location[phaseSplitTime], false);
                    pilotStack.push(myPilotData);
                    writePilotData(myPilotData);
                }

                PilotData myPilotData = new PilotData(phase, touchAndGo, flightCounter, myContext,loc,false);
                pilotStack.push(myPilotData);
                writePilotData(myPilotData);
            }
            showPilotStack("start b");
        }

        // Start to landing when speed drops below 0.95 times the flight threshold; a speed of 0 is
        // excluded.
        if (phase==phaseStarting&&speed<FileHandler.thresholdValue[1]*factorLanding&&speed>0&&hasSpeed) {
            showPilotStack("landing a");
            phase = phaseLanding;
            location[phase] = loc;
            long t_Cursor = tf.truncateTime(loc.getTime(), false);
            long t_Total = t_Cursor - tf.truncateTime(location[phaseStarting].getTime(), false);

            // Only more than one minute airborne counts as a flight; shorter ones are treated as
            // chatter.
            if (t_Total > minute1){
                addLandingAndFlightTime(t_Total,loc);
            }
            else{
                PilotData test = pilotStack.getLastEntry();
                FileHandler.logEntry(TAG+"chatter;"+"touch&go;"+test.touchAndGo+";size;"+pilotStack.getSize());
                // After a touch and go, popping five entries removes the preceding landing, its
                // flight time, the block time, the split and the touch-and-go start, leaving the
                // earlier take-off as the last entry.
                if (test.touchAndGo){
                    if (pilotStack.getSize()>6) {
                        flightCounter--;
                        pilotStack.pop();
                        pilotStack.pop();
                        pilotStack.pop();
                        pilotStack.pop();
                        pilotStack.pop();
                        writePilotData("invalid flight time, last sequence removed\n");
                        test = pilotStack.getLastEntry();
                        // The earlier take-off's flight is re-measured up to this landing,
                        // replacing its old flight time: take-off 10:00, landing 10:30 (30 min
                        // added), then chatter and a landing at 10:31 leave 31 min in the total.
                        if (test.phase == phaseStarting) {
                            t_Total = t_Cursor - tf.truncateTime(test.timeUTC,false);
                            totalFlightTime -= lastdTime;
                            addLandingAndFlightTime(t_Total,loc);
                        }
                    }
                }
                else{
                    // The start entry stays, and since the next start is ignored, the next landing
                    // measures from this same take-off.
                    suppressNextStart = true;
                    writePilotData("invalid flight time, suppress next start\n");
                }
            }
            showPilotStack("landing b");
        }

        // Off block or landing to on block below the block threshold; only the phase and fix are
        // stored here, and closePilotData writes the entry.
        if ((phase==phaseOffBlock||phase==phaseLanding)&&speed<FileHandler.thresholdValue[0]&&hasSpeed) {
            showPilotStack("onBlock");
            phase = phaseOnBlock;
            location[phase] = loc;
        }
    }

    /**
     * The time is formatted and cut to five characters by TimeFunctions before it is pushed and
     * written.
     */
    private static void addSingleBlockTime(long t_Total, int flightCounter) {
        String myString = tf.timeToString(t_Total, 0);
        myString = tf.limitString(myString,5);
        PilotData myPilotData = new PilotData(indexBlockTime, flightCounter, myString);
        pilotStack.push(myPilotData);
        writePilotData(myPilotData);
    }

    /**
     * Records a valid landing and its flight-time entry, adds t to the total and keeps it in
     * lastdTime for a possible rollback.
     */
    private static void addLandingAndFlightTime(long t,Location loc) {
        PilotData myPilotData = new PilotData(phaseLanding, false, flightCounter, myContext,loc, false);
        pilotStack.push(myPilotData);
        writePilotData(myPilotData);
        totalFlightTime += t;
        lastdTime = t;
        String myString = tf.timeToString(t, 0);
        myString = tf.limitString(myString,5);
        myPilotData = new PilotData(indexFlightTime, flightCounter, myString);
        pilotStack.push(myPilotData);
        writePilotData(myPilotData);
    }

    /**
     * Uses the newest entry's time and airport, or "empty stack" when getLastEntry returns null.
     */
    private static String getTimeAndLoc() {
        String s = "empty stack";
        PilotData test = pilotStack.getLastEntry();
        if (test!=null) {
             s = test.stringUTC + " UTC, " + test.ICAOcode + " (" + test.airportName + ")";
        }
        return s;
    }


    /**
     * Only flags the reset; phase, counters, totals and file mode are reset at the next activation
     * in handlePilotData.
     */
    public static void restartPilotData(){
        FileHandler.logEntry(TAG+"restartPilotData;"+"phase;"+phase);
        firstRun = true;
    }

/**
 * fileType is stored before the permission check because handlePilotData relies on it; everything
 * else acts only while pilotActive.
 */
public static void closePilotData(boolean endOfRecording, int fileType) {
        showPilotStack("close a");
    myFileType = fileType;
    if (!Act01_Sensors.storageIsGranted) return;
    if (myFileType != 1){
        return;}

    FileHandler.logEntry(TAG+"closePilotData;"+"phase;"+phase+";"+"endOfData;"+endOfRecording);
        if (pilotActive){
            if (phase==phaseOnBlock){
                phase=phaseStandby;
                showStatist = true;
                // Block time is on block minus off block; off block 09:50 and on block 11:10 give
                // 80 minutes, which counts because it exceeds one minute.
                long t = location[phaseOnBlock].getTime();
                t = tf.truncateTime(t,false) - tf.truncateTime(location[phaseOffBlock].getTime(),false);
                if (t>minute1) {
                    // The last flight's block time runs from the last split to on block.
                    long dx = tf.truncateTime(location[phaseOnBlock].getTime(),false) - tf.truncateTime(pilotStack.getLastSplitTime(),false);
                    addSingleBlockTime(tf.truncateTime(dx,false), flightCounter);
                    totalBlockTime += t;
                    PilotData myPilotData = new PilotData(phaseOnBlock, false, offBlockCounter, myContext, location[phaseOnBlock], false);
                    pilotStack.push(myPilotData);
                    writePilotData(myPilotData);
                    showFinalStatistics();
                    showStatist = false;
                }
                else{
                // invalid block time, eg. taxi back before final stop, do not write last off block on file
                    if (pilotStack.getSize() > 0)     {
                        pilotStack.pop();
                        offBlockCounter--;
                        writePilotData("invalid block time, last off block removed\n");
                    }
                }
            }
            else
            if (phase != phaseStandby){
                if (endOfRecording) {
                    PilotData myPilotData = new PilotData(indexErrorAborted,-1, "");
                    pilotStack.push(myPilotData);
                    writePilotData("recording aborted\n");
                }
            }
            if (endOfRecording == true && showStatist == true) {
                showFinalStatistics();
            }
            // Only the end of a recording flushes and closes the file.
            if (endOfRecording == true && writerPilot != null) {
                try {
                    writerPilot.flush();
                    writerPilot.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                writerPilot = null;
            }
            pilotActive = false;
        }
        showPilotStack("close b");
        return;
    }

    /**
     * Pushes and writes the total flight time with the flight count, the total block time with the
     * off-block count, and the landing count.
     */
    private static void showFinalStatistics() {
        showPilotStack("final a");
        String myString = tf.timeToString(totalFlightTime, 0);
        myString = tf.limitString(myString,5);
        PilotData myPilotData = new PilotData(indexTotalFlightTime, flightCounter, myString);
        pilotStack.push(myPilotData);
        writePilotData(myPilotData);
        myString = tf.timeToString(totalBlockTime, 0);
        myString = tf.limitString(myString,5);
        myPilotData = new PilotData(indexTotalBlockTime, offBlockCounter, myString);
        pilotStack.push(myPilotData);
        writePilotData(myPilotData);
        myPilotData = new PilotData(indexNoOfLandings, flightCounter, "");
        pilotStack.push(myPilotData);
        writePilotData(myPilotData);
        showPilotStack("final b");
    }

    private static void writePilotData(PilotData pilotData) {
        // Columns: label, number, UTC time, ICAO code, airport name.
        String[] pilotString = new String[]{phaseText[pilotData.phase],pilotData.nr+"",pilotData.stringUTC,pilotData.ICAOcode,pilotData.airportName};
        if (pilotData.phase==phaseStarting) {
            if (pilotData.touchAndGo) pilotString[0] = phaseText[indexTouchAndGo];
        }

        String lineData = pilotString[0] +" "+pilotString[1]+": "+pilotString[2];
        if (!pilotString[3].isEmpty() || !pilotString[4].isEmpty()) lineData += " UTC "+pilotString[3]+" ("+pilotString[4]+")";
        // A blank line after off block, on block, split and the landing count groups the file.
        if (pilotData.phase==phaseOffBlock || pilotData.phase==phaseOnBlock || pilotData.phase==phaseSplitTime || pilotData.phase==indexNoOfLandings) lineData += "\n";
        writePilotData(lineData);
    }

    /**
     * Each line is flushed at once, so the file stays current between calls.
     */
    private static void writePilotData(String data){
        if (FileHandler.pilotslog) {
            if (writerPilot!=null){
                try {
                    writerPilot.write(data+"\n");
                    writerPilot.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else{
                FileHandler.logEntry(TAG+"writePilotData;"+"writerPilot;"+writerPilot);
            }
        }
    }

    private static void showPilotStack(String s){
    }
}
