/*
 * Loads, stores and replays the app's recorded data, and holds as static fields the settings that
 * the other screens read. readSettings runs setDefaults and then parses the settings file line by
 * line in parse1Line. writeSettings writes the same keys back through a temporary file.
 * createCsvFile, createKmlFile, writeKmlHeaderPart2 and writeKmlFooter build the recording files;
 * repairKmlFiles and cleanupKmlFiles close or trim today's KML tracks. readSelectedDataFile starts
 * a background thread that replays one file or a filtered list through readCsvOrKmlFile, pushes
 * every record into the shared sensor stacks and notifies the screens through eventHandler3,
 * eventHandler6 and eventHandler. Because that thread runs while the UI reads the same statics,
 * the handlers are volatile and the GDL90 stack is only touched while holding mutex61.
 */
package net.ixbedor.sensorrecording.handlers;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import net.ixbedor.sensorrecording.Act01_Sensors;
import net.ixbedor.sensorrecording.Act03_Data;
import net.ixbedor.sensorrecording.Act06_Chart;
import net.ixbedor.sensorrecording.Act07_Panel;
import net.ixbedor.sensorrecording.Act97_Info;
import net.ixbedor.sensorrecording.SensorService;
import net.ixbedor.sensorrecording.functions.AirportData;
import net.ixbedor.sensorrecording.functions.PilotsLog;
import net.ixbedor.sensorrecording.functions.PositionFilter;
import net.ixbedor.sensorrecording.functions.SlidingAverage;
import net.ixbedor.sensorrecording.functions.TimeFunctions;
import net.ixbedor.sensorrecording.stacks.AirlineStack;
import net.ixbedor.sensorrecording.stacks.AirlineValues;
import net.ixbedor.sensorrecording.stacks.BdStack;
import net.ixbedor.sensorrecording.stacks.BdValues;
import net.ixbedor.sensorrecording.stacks.DtStack;
import net.ixbedor.sensorrecording.stacks.GDL90Data;
import net.ixbedor.sensorrecording.stacks.SensorData;
import net.ixbedor.sensorrecording.stacks.TextStack;
import net.ixbedor.sensorrecording.stacks.TgStack;
import net.ixbedor.sensorrecording.stacks.TgValues;
import net.ixbedor.sensorrecording.views.CockpitView;
import net.ixbedor.sensorrecording.views.GeoData;
import net.ixbedor.sensorrecording.views.GeoView;
import net.ixbedor.sensorrecording.views.HistoView;
import net.ixbedor.sensorrecording.views.TimeData;
import net.ixbedor.sensorrecording.views.TimeView;

import org.osmdroid.util.GeoPoint;

/**
 * Nearly all state is static, so every instance shares it and a setting loaded by one FileHandler
 * is seen by all of them. An instance holds only the Context used for broadcasts and job control
 * files, plus the line counter of the running replay.
 */
public class FileHandler {

    static final String TAG = "FH;";

    // colors as ARGB values
    public static final int ACTIVEBLUE = -9387026;
    public static final int ORANGE = -16384;
    public static final int ROYALBLUE = -12028161;
    public static final int DARKGREEN = -16736256;
    public static final int LIGHTGREEN = -13373901;

    // colors for KML output files
    public static final String KmlRED = "0xff0000ff";
    public static final String KmlROYALBLUE = "0xffff7648";

    // standard pressure: 1013.25 hPa
    public static final double ICAOstandard = 1013.25;

    // consumers of the replay data
    public static final int Act01_Consumer = 1;
    public static final int Act02_Consumer = 2;
    public static final int Act03_Consumer = 3;
    public static final int Act04_Consumer = 4;
    public static final int Act05_Consumer = 5;
    public static final int Act06_Consumer = 6;
    public static final int Act07_Consumer = 7;
    public static final int Act08_Consumer = 8;
    public static final int Act09_Consumer = 9;
    public static final int Act10_Consumer = 10;
    public static final int Act11_Consumer = 11;
    public static final int Act12_Consumer = 12;
    public static final int Act13_Consumer = 13;
    public static final int Act14_Consumer = 14;
    public static final int Act15_Consumer = 15;
    public static final int Act96_Consumer = 96;
    public static final int Act97_Consumer = 97;
    public static final int Act98_Consumer = 98;
    public static final int Act99_Consumer = 99;

    /**
     * Identifies the screen that currently shows the replay. readCsvOrKmlFile switches on it to
     * decide which records are forwarded and how often, and waitForGraphicComplete switches on it
     * to decide which graphic to poll. It is volatile because the replay thread reads it while the
     * UI thread changes it.
     */
    public static volatile int consumerId;
    /**
     * Receives the end-of-read, current-file and error messages, with a result code below in arg1.
     * Each sender copies this field into a local before the null check, so a concurrent reset
     * between the check and the call cannot cause a null call.
     */
    public static volatile Handler eventHandler;
    /**
     * Receives one Message per forwarded replay record. arg1 is the sensor type (0 for geo, -4 for
     * a battery update) and arg2 is a sub-id: 5 for data, 9 for battery, and 0 for the final (0,
     * 0) message after the last file. Its pending messages are removed when a replay ends.
     */
    public static volatile Handler eventHandler3;
    /**
     * Receives GDL90 notices for the chart screen, always with arg1 8. arg2 is 7 after a replayed
     * traffic timeout and 2 after each record with index 0 while the chart screen is the consumer.
     */
    public static volatile Handler eventHandler6;

    /**
     * Positions inside the settings arrays. A value can repeat because each index belongs to one
     * array only. getUpdateRate and getPauseTime read extraFlag at indexUpdatePeriod and
     * indexReplayPause. getInterval and getSigMotion read mapInt at indexTimeMarks (4) and
     * indexSignMotion (5), which share their numbers with indexDistanceSource and indexLastClear
     * of extraFlag.
     */
    public static final int indexTempUnit = 0;
    public static final int indexValueSeparator = 1;
    public static final int indexUpdatePeriod = 2;
    public static final int indexSampleFrequency = 3;
    public static final int indexDistanceSource = 4;
    public static final int indexLastClear = 5;
    public static final int indexStackLimit = 6;
    public static final int indexTimeMarks = 4;
    public static final int indexSignMotion = 5;
    public static final int indexMarkSymbols = 3;
    public static final int indexColorTable = 6;
    public static final int indexColorSource = 7;
    public static final int indexAddressOnOff = 6;
    public static final int indexMiniHisto = 8;
    public static final int indexMinimap = 4;
    public static final int indexTlsEncrypted = 8;
    public static final int indexReadPrivacy = 0;
    public static final int indexReadFilter = 0;
    public static final int indexReadCockpit = 0;
    public static final int indexDontShowCockpit = 1;
    public static final int indexCompass = 0;
    public static final int indexReplayPause = 8;
    public static final int indexOrientation = 3;
    public static final int indexRotation = 3;
    public static final int indexTrackType = 2;
    public static final int indexPipTrackX = 6;
    public static final int indexPipTrackY = 7;
    public static final int indexPipChartX = 8;
    public static final int indexPipChartY = 9;
    public static final int indexFFTstorage = 7;
    public static final int indexReserve = 5;
    public static final int indexLatitude = 0;
    public static final int indexLongitude = 1;
    public static final int indexZoomLevel = 2;
    public static final int indexScaleBar = 2;
    public static final int indexCenterStatus = 0;
    public static final int indexGeoBoundary = 7;
    public static final int indexTransparency = 4;
    public static final int indexNorthArrow = 5;
    public static final int indexGrid = 1;
    public static final int indexMapType = 1;
    public static final int indexScaleFactor = 9;
    public static final int indexWeatherLayer = 9;
    /**
     * Persisted under the key "a8"; setDefaults sets it to false before the file is read.
     */
    public static       boolean noteAndroid_8 = false;

    public static final int    indexDontShowAgain   = 1;
    public static final int    indexDontAskAgain    = 9;
    public static final int    indexDontOverlap     = 10;

    /**
     * Indexes into mapBoolean. The CSV replay checks mapBoolean[indexAllAircraft] before it shows
     * the GDL90 timeout text.
     */
    public static final int    indexAllAircraft = 18;
    public static final int    indexAllTargets  = 19;

    public static final int    maxMapSpinners =  8;
    public static final int    maxWindSpinners = 6;

    public static final int    indexAllAirports   = 11;
    public static final int    indexFederalStates = 12;
    public static final int    indexGAFORareas    = 13;
    public static final int    indexPostCodeAreas = 14;
    public static final int    indexRangeRings    = 15;
    public static final int    indexFonAreaCodes  = 16;
    public static final int    indexLicencePlates = 17;


    /**
     * Sizes of the settings arrays below. parse1Line clamps the index read from the file with
     * Math.min(index, max - 1), so an oversized index overwrites the last slot instead of
     * throwing. A negative index still throws and is reported as an error line.
     */
    public static final int maxCockpit = 6;
    public static final int maxExtras = 10;
    public static final int maxHistos = 2;
    public static final int maxGlobals = 2;
    public static final int maxRegExps = 1;
    public static final int startExtras = 1000;
    public static final int maxThresholds = 2;
    public static final float epsilon1 = (float) 0.0001;
    public static final int meteoDisplay = 0;
    public static final int meteoICAO = 0;
    public static final int maxWind = 15;
    public static final int maxMeteos = 1;
    public static final int maxSearch  = 9;
    public static final int maxSteps  = 12;
    public static final int maxPanels = 19;
    public static final int maxStack_2_3 = 10;
    public static final int maxMaps = 20;
    public static final int maxPrivacy = 2;
    /**
     * Result codes carried in Message.arg1. showMessageOnUi uses the copy-finished text for
     * resultCopyCompleted and the error text for resultReadError, and builds the summary text for
     * completed and aborted reads.
     */
    public static final int resultReadAborted = -1;
    public static final int resultReadCompleted = 0;
    public static final int resultReadError = -2;
    public static final int resultCopyCompleted = -3;
    public static final int resultCurrentFile = -4;
    public static final int progressSize = 1000;    // range for progress bar
    public static final long maxJumpTime = 30 * 1000; // 30 seconds
    public static final int textSize = 20;
    /**
     * Base names of the recording files. createCsvFile and createKmlFile put the date and "_" in
     * front of them. The replay recognises a file by endsWith on these names, so the date prefix
     * does not affect detection.
     */
    public static final String sensordatafilename = "SensorData.csv";
    public static final String sensorpropfilename = "SensorProperties.csv";
    private static final String sensorspecfilename = "SensorSpecials.ini";
    private static final String infofilename = "_directoryHasBeenCopiedToAndroidData.txt";
    private static final String recstartedfilename = "RecordingStarted.txt";
    public static final String sensorsettfilename = "SensorSettings.ini";
    public static final String sensorposNfilename = "SensorPosNet.kml";
    public static final String sensorposGfilename = "SensorPosGPS.kml";
    public static final String   pilotslogfilename    = "PilotsLog.txt";
    public static final String sensorhtmlfilename = "ReadMe.htm";
    private static final String sensorlogfilename  = "SensorTest.log";
    static final String       sensorAPIfilename  = "APIkeys.ini";
    public static final String sensorrecpathname = "SensorRecording";
    private static final String  airlinesfilename   = "Airlines.ini";
    private static final String  airportdataILSfilename   = "Airport_Data_ILS.csv";

    /**
     * Accepts an optional sign, an optional integer part with a dot, and digits, so "-12.5", ".5"
     * and "7" match. "1e5", "5." and an empty field do not. isDataTriple uses it to tell
     * coordinate lines from tags.
     */
    private static final String floatingPoint     = "^[+-]?([0-9]*[.])?[0-9]+$";
    /**
     * Upper bound on the number of lines kept in debugBuffer; logInternal applies it after each
     * push.
     */
    private static final int maxDebugBuffer = 100;
    private static final boolean readBackWithLiveReplay = true;
    private static final boolean quickKmlSearch         = true;

    /**
     * Time stamp of the previously paced record, kept between calls of handleReplaySpeed. A value
     * of 0 or less means there is none yet, and the first call then sleeps nothing.
     */
    private static long oldTime;

    static final String openWeatherAPIname = "openWeatherAPIkey";
    static final String openWeatherLimitName = "openWeatherLimit";

    /**
     * Formatted once when the class is loaded. The CSV name, the log file name, todaysKmlFiles and
     * the default file filter all use this value, so they keep the same date for the life of the
     * process even across midnight. createKmlFile formats a fresh date on each call.
     */
    private static final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
    private static final String currentDate = sdf1.format(new Date());
    /**
     * Name-only File objects for the two KML tracks of currentDate. repairKmlFiles and
     * cleanupKmlFiles use only getName() from them and resolve the real location through
     * getPathName.
     */
    private static final File todaysKmlFiles[] = {
            new File(currentDate + "_" + sensorposGfilename),
            new File(currentDate + "_" + sensorposNfilename)
    };

    public  static       String  openWeatherAPIkey  = "";
    public  static       String    openaipAPIname   = "openaipAPIkey";
    public  static       String    openaipAPIkey    = "";

    // number of calls per minute allowed by the API key licence
    public  static       int     openWeatherLimit   = 60;

    /**
     * Filled by setDefaults and parse1Line and written by writeSettingsInternal under the prefixes
     * rx, x, meteo, metxt and g respectively. graphicSelectOld is reset to -1 by setDefaults and
     * is not written to the file.
     */
    public static String[]  regExp         = new String[maxRegExps];
    public static int[]     extraFlag      = new int[maxExtras];
    public static int[]     meteoFlag      = new int[maxMeteos];
    public static String[]  meteoText      = new String[maxMeteos];
    public static int[]     graphicSelect  = new int[maxGlobals];
    public static int[]     graphicSelectOld  = new int[maxGlobals];

    /**
     * panelFlag, stepFlag, searchFlag and searchData are persisted as p, c, f and ff lines.
     * panelValid and stepValid are only reset by setDefaults and are not written.
     */
    public  static       int[]  panelFlag    = new int[maxPanels];
    public  static       boolean[]  panelValid    = new boolean[maxPanels];
    public  static       int[]  stepFlag    = new int[maxSteps];
    public  static       boolean[]  stepValid    = new boolean[maxSteps];
    public  static       int[]  searchFlag  = new int[maxSearch];
    public  static       float[]  searchData  = new float[maxSearch];

    // target stack 1: search
    public  static TgStack tgStack1 = new TgStack();

    // target stack 2: map
    public  static TgStack tgStack2 = new TgStack();

    // target stack 3: info
    public  static TgStack tgStack3 = new TgStack();

    /**
     * histoFlag is persisted as h lines. histoOld is reset to -1 by setDefaults and not persisted.
     */
    public  static int[]   histoFlag    = new int[maxHistos];
    public  static int[]   histoOld     = new int[maxHistos];

    /**
     * Persisted as mi, md and mb lines, maxMaps of each. The meaning of a slot comes from the
     * index constants above, such as indexTimeMarks, indexColorTable or indexAllAircraft.
     */
    public  static int[]   mapInt       = new int[maxMaps];
    public  static double[]   mapDouble    = new double[maxMaps];
    public  static boolean[]  mapBoolean   = new boolean[maxMaps];

    // barometric pressure at mean sea level
    public  static double QNHvalue =  ICAOstandard;

    // QNH value read from a replayed file
    public  static double replayQNH  =  ICAOstandard;
    /**
     * Read from the vc line. writeSettingsInternal refuses to write while it is 0, which is its
     * value right after setDefaults, so a settings file is only written once versionCode is
     * nonzero.
     */
    public  static int versionCode = 0;

    /**
     * Persisted as rf, cp and ci lines, one per slot.
     */
    public  static boolean[] privacyFlag = new boolean[maxPrivacy];
    public  static boolean[] cockpitFlag = new boolean[maxCockpit];
    public  static    int[]  cockpitInt  = new    int[maxCockpit];

    public  static int[]  numPictureCase  = {2, 1, 1, 1, 3, 2};

    /**
     * Persisted as li and lf lines.
     */
    public  static float[]  thresholdValue    = new float[maxThresholds];
    public  static int  [] thresholdFlag      = new int[maxThresholds];

    /**
     * Persisted as wti and wtf lines, maxWind of each.
     */
    public  static int[] windUnit    = new int[maxWind];
    public  static float[] windTriangle    = new float[maxWind];

    // values passed to showMessageOnUi at the end of reading
    public static int arg3  = 0;
    /**
     * The Messages built here fill only arg1 and arg2, so further values are left in arg3 to arg6.
     * At the end of a single-file read they hold the geo count, sensor count, corrupt flag and
     * file name. Before each file of a multi-file read they hold the segment, file count and name.
     */
    public static int arg4  = 0;
    public static boolean arg5  = false;
    public static String arg6  = "";
    /**
     * Set by createDtStack when a KML segment has coordinates but no Start info. readCsvOrKmlFile
     * reports it as arg5, which appends the corrupt-file note, and passes !forgiving to
     * sortTimeData.
     */
    private static boolean   forgiving     = false;
    /**
     * Progress bar value from 0 to progressSize. Only a single-file read moves it line by line; a
     * multi-file read moves it once per file.
     */
    public  static int       currentProgress = 0;
    /**
     * Name of the last opened file. createCsvFile appends " (wr)" and readDataFile appends "
     * (rd)".
     */
    public  static String lastFilename = "--";
    private static TimeFunctions tf = new TimeFunctions();
    /**
     * GDL90 time stamp of the last replayed record with index 0.
     */
    private static  long gdl90timeStamp      =  0;
    /**
     * oldFftLength and oldSamplingRate remember the shape of the last spectrum line, so
     * SensorService.fftValue is only reallocated when the bin count or rate changes. samplingRate
     * is what getSamplingRate returns during replay.
     */
    private static   int oldFftLength        =  0;
    private static   int samplingRate        =  0;
    private static   int oldSamplingRate     =  0;
    /**
     * Limits the airport and airline files to one read per process. The flag is set before the
     * file is checked, so a missing or failing file is not tried again.
     */
    private static  boolean alreadyRead_Data_ILS   = false;
    private static  boolean alreadyRead_Airlines   = false;
    /**
     * Set from outside to stop a replay. The read loops of createDtStack and readCsvOrKmlFile, the
     * sleep slices of handleReplaySpeed and the file loop of readAllDataFiles1 all test it.
     */
    public  static  boolean abortReading     = false;
    /**
     * true from the start of readCsvOrKmlFile until its end, and cleared by readInParallelThread1
     * when the replay throws.
     */
    public  static  boolean replayActive     = false;
    /**
     * replayTime follows the last time stamp of any CSV record type, and replayTimeGDL90 the last
     * GDL90 record. Both are in Unix milliseconds.
     */
    public  static  long replayTime       = 0;
    public  static  long replayTimeGDL90  = 0;
    /**
     * Reset at the start of each replayed file. tafExists only becomes true when the TAF names the
     * same station as the METAR.
     */
    public  static  boolean metarExists      = false;
    public  static  boolean tafExists        = false;
    public  static  String  metarICAO       = "??";
    public  static  String  tafICAO         = "??";

    /**
     * mutex61 is held for every access in this class to Act01_Sensors.gdl90Stack. mutex1 is held
     * at the end of a replay while waiting for the graphic and sorting the time data.
     */
    public  static Semaphore mutex1 = new Semaphore(1);
    public  static Semaphore mutex12 = new Semaphore(1);
    public  static Semaphore mutex61 = new Semaphore(1);

    private static double oldAltitude = 0;
    private static boolean firstAltitude = true;

    // texts of the result messages, replaced by setTexts
    private static String readBackComplete = "Complete";
    private static String readBackAborted = "Aborted";
    private static String readBackData = "(segments / geo / sensors)";
    private static String readMultiple = "(files / geo)";
    private static String readBackCorrupt = "(kml file corrupt)";
    private static String readError = "Read Error";
    private static String copyFinished = "Copy Finished";

    // counts consecutive empty lines while copying kml files
    private static int    countEmptyLines = 0;

    /**
     * Bit mask read from the specials file. logEntry(level, text) logs only when debugLevel &
     * level is nonzero, and any positive value also enables debugBuffer and the log file.
     */
    public static int     debugLevel          = 0;
    /**
     * When true, every logged line also goes to Log.d; set by the specials key "logging".
     */
    private static  boolean logActive           = false;
    /**
     * Set by the specials key "append". It decides whether openLogfile continues an existing log
     * file of the day or starts it anew.
     */
    private static  boolean fileAppend          = false;

    /**
     * Feature switches and values read from the specials file under the keys simul, pilot, ils,
     * hori, rings, upgrade and datetime.
     */
    public  static  boolean simulation          = false;
    public  static  boolean pilotslog           = false;
    public  static  boolean withILS             = false;
    public  static  boolean withHORI            = true;
    public  static  boolean withRings           = false;
    public  static boolean   forceShowUpgrade  = false;
    public  static String simDateAndTime = "";

    /**
     * Log file writer opened by openLogfile. Until it exists, logInternal keeps only the latest
     * message in bufferedMessage and overwrites any earlier one.
     */
    private static BufferedWriter writer0 = null;
    private static String bufferedMessage = null;

    // debug texts shown in the info screen
    public static TextStack debugBuffer = null;

    /**
     * Lines read so far in the running replay. It is reset before a single-file replay and
     * reported as the error position when the replay throws.
     */
    private int lineCountCsvOrKmlFile;
    private SlidingAverage slidingAverage;
    /**
     * defaultTime is the fallback spacing of KML coordinates in ms. minDeltaTime and maxDeltaTime
     * bound the spacing that createDtStack derives from the Start and Stop times.
     */
    private final long defaultTime   = 1000;
    private final long minDeltaTime  =  900; //  900 ms
    private final long maxDeltaTime = 11000; // 11000 ms
    /**
     * Used for the snackbar broadcast and by readJobControl and writeJobControl.
     */
    private Context  myContext;

    /**
     * Keeps the Context for later broadcasts and job control files, and builds a PilotsLog with
     * the same Context.
     */
    public FileHandler (Context myContext, View view) {
        this.myContext = myContext;
        new PilotsLog(myContext);
    }

    /**
     * Action and extra keys of the snackbar broadcast. A receiver has to use these same constants
     * to read text1, text2 and duration.
     */
    public final class MessageEvents {
        public static final String ACTION_SNACKBAR = "net.ixbedor.sensorrecording.ACTION_SNACKBAR";
        public static final String EXTRA_DURATION  =  "duration";
        public static final String EXTRA_TEXT1     =      "text1";
        public static final String EXTRA_TEXT2     =      "text2";
    }

    // only Act01_Sensors with SnackBar can handle this message
    private void sendMessageToActivity (String message1, int duration) {
        sendMessageToActivity(message1, null, duration);
    }

    /**
     * Sends the texts as a local broadcast, which stays inside the app's process. sendBroadcast
     * queues the intent and returns without waiting for a receiver, so the copy and replay threads
     * can call it.
     */
    private void sendMessageToActivity(String message1, String message2, int duration) {
        Intent intent = new Intent(FileHandler.MessageEvents.ACTION_SNACKBAR);
        intent.putExtra(FileHandler.MessageEvents.EXTRA_TEXT1, message1);
        intent.putExtra(FileHandler.MessageEvents.EXTRA_TEXT2, message2);
        intent.putExtra(FileHandler.MessageEvents.EXTRA_DURATION, duration);
        LocalBroadcastManager.getInstance(myContext).sendBroadcast(intent);
    }

    // converts a temperature in °C into the selected unit
    public static float temp_converted (float temperature) {
        switch (extraFlag[indexTempUnit]) {
            case 1:     temperature *= 1.8F;    // 1 = Fahrenheit
                temperature += 32F;
                break;
            case 2:     temperature += 273.15F; // 2 = Kelvin
                break;
            default:                            // 0 = Celsius
                break;
        }
        // Rounds to three decimals by scaling by 1000, adding 0.5 and truncating. 20 °C in
        // Fahrenheit is 20 × 1.8 + 32 = 68, and 68000.5 truncates to 68000, giving 68.0. For
        // negative values the cast truncates toward zero, so -1.2345 becomes -1234.0 and then
        // -1.234.
        return (int)(1000f * temperature + 0.5) / 1000f;
    }

    public static String getTempUnit () {
        String result;
        // Uses the same extraFlag slot as temp_converted, so the unit label always matches the
        // converted value.
        switch (extraFlag[indexTempUnit]) {
            case 1: result = "\u00B0F"; break;  // 1 = °Fahrenheit
            case 2: result = "\u00B0K"; break;  // 2 = °Kelvin
            default: result = "\u00B0C"; break; // 0 = °Celsius
        }
        return result;
    }

    /**
     * Separates the fields of createCsvFile's header. The replay splits on ";", ",", tab and space
     * regardless of this setting, so a file written with any of the four separators can be read
     * back.
     */
    public static String getSeparator () {
        String separator;
        switch (extraFlag[indexValueSeparator]) {
            case 1: separator = ","; break;
            case 2: separator = "\t"; break;
            case 3: separator = " "; break;
            default: separator = ";"; break;
        }
        return separator;
    }

    /**
     * The smallest result is 10 ms and no case returns 0, so the divisions in readSettings never
     * divide by zero. setDefaults selects case 3, 100 ms.
     */
    public static int getUpdateRate   () { // return update rate in milliseconds
        int result;
        switch (extraFlag[indexUpdatePeriod]) {
            case 1: result =   20; break;
            case 2: result =   50; break;
            case 3: result =  100; break;
            case 4: result =  200; break;
            case 5: result =  500; break;
            case 6: result = 1000; break;
            case 7: result = 2000; break;
            case 8: result = 5000; break;
            case 9: result = 10000;break;
            default: result=   10; break;
        }
        return result;
    }

    /**
     * handleReplaySpeed uses this as milliseconds of sleep per second of recorded time. 1000
     * replays at recorded speed, 100 at ten times that speed, and 0 with no pause at all.
     */
    public static int getPauseTime () { // return pause time in milliseconds
        int result;
        switch (extraFlag[indexReplayPause]) {
            case  1: result =    10; break;
            case  2: result =    20; break;
            case  3: result =    50; break;
            case  4: result =   100; break;
            case  5: result =   200; break;
            case  6: result =   500; break;
            case  7: result =  1000; break;
            case  8: result =  2000; break;
            case  9: result =  5000; break;
            case 10: result = 10000;break;
            default: result =     0; break; // fastest possible replay
        }
        return result;
    }

    /**
     * readCsvOrKmlFile sets globalLocOrigin to 2. From then on the result is the rate of the last
     * replayed spectrum line, or 0 if none was read.
     */
    public static int getSamplingRate () {
        int result;
        if (Act01_Sensors.globalLocOrigin == 2) {
            // replay: sampling rate read from the file
            result = samplingRate;
        }
        else {
            switch (extraFlag[indexSampleFrequency]) {
                case 1: result = 16000; break;
                case 2: result = 22050; break;
                case 3: result = 44100; break;
                default: result = 8000; break;
            }
        }
        return result;
    }

    /**
     * The value is treated as seconds, because readSettings multiplies it by 1000 and divides by
     * the update rate in ms. A result of 0 makes both buffer sizes 0.
     */
    private static int getStackLimit () {
        int result;
        switch (extraFlag[indexStackLimit]) {
            case 1: result =  900  ; break;
            case 2: result =  1800 ; break;
            case 3: result =  3600 ; break;
            case 4: result =  7200 ; break;
            case 5: result =  14400; break;
            default: result = 0;     break; // switched off
        }
        return result;
    }

    /**
     * setDefaults sets mapInt[indexTimeMarks] to 1, so the interval is 5 until the user changes
     * it.
     */
    public static int getInterval () {
        int result;
        switch (mapInt[indexTimeMarks]) {
            case 1: result  = 5;  break;
            case 2: result  = 10; break;
            case 3: result  = 15; break;
            case 4: result  = 20; break;
            case 5: result  = 30; break;
            case 6: result  = 60; break;
            default: result = 1;  break;
        }
        return result;
    }

    /**
     * setDefaults sets mapInt[indexSignMotion] to 1, so this is true unless the user turns it off.
     */
    public static boolean getSigMotion () {
        boolean result = false;
        if          (mapInt[indexSignMotion] == 1) {
            result =  true;
        }
        return result;
    }

    /**
     * setDefaults sets mapInt[indexMarkSymbols] to 1, so by default marks appear only when
     * deltaTime exceeds 10: 12 gives true and 10 gives false.
     */
    public static boolean getMarkAndSymbol (double deltaTime) {
        boolean result;

        switch (mapInt[indexMarkSymbols]) {

            // 0 = always off
            case 0: result = false; break;

            // 1 = only for delta time > 10
            case 1: result = deltaTime > 10; break;

            // otherwise always on
            default: result = true;  break;
        }
        return result;
    }

    public static int getColorTable () {
        return mapInt[indexColorTable];
    }

    /**
     * Clamps the stored index to the last entry of the sensor stack, so a value saved while more
     * sensors were present still selects an existing entry. With an empty stack the result is -1.
     */
    public static int getColorSource () {
        return Math.min(mapInt[indexColorSource], Act01_Sensors.seStack.getSize() -1 );
    }

    public static int getMiniHisto () {
        return mapInt[indexMiniHisto];
    }

    /**
     * Tells whether a copy into the app-specific directory has finished, by testing for the info
     * file that copySensorDirectoryPart123 writes in parts 2 and 3. With a null Context the parent
     * is null and the name resolves as a relative path.
     */
    public  boolean newDirectoryComplete (Context myContext) {
        File mainFile0 = null;

        if (myContext != null) { mainFile0 = myContext.getExternalFilesDir(null);} // ...Android/data/...
        File mainFile1 = new File (mainFile0, sensorrecpathname           );       // .../SensorRecording
        File mainFile2 = new File (mainFile1, infofilename                );
        return mainFile2.exists();
    }


    /**
     * Part 1 runs on the calling thread and copies only .ini files, so settings are available at
     * once. Part 2 copies every file on a new thread and reports resultCopyCompleted when done.
     * Part 3 creates the new directory and its info file.
     */
    public  boolean copySensorDirectoryPart1 (Context myContext) {
        return copySensorDirectoryPart123 (myContext, 1);
    }

    public  void  copySensorDirectoryPart2 (final Context myContext) {
        new Thread(copyParallelThread(myContext)).start();
    }

    public  boolean copySensorDirectoryPart3 (Context myContext) {
        return copySensorDirectoryPart123 (myContext, 3);
    }

    /**
     * The Message only holds the result code. showMessageOnUi turns resultCopyCompleted into the
     * copy-finished snackbar, and nothing is sent to eventHandler.
     */
    private  Runnable copyParallelThread(final Context myContext) {
        return new Runnable() {
            @Override
            public void run() {
                copySensorDirectoryPart123 (myContext, 2);
                Message msg = new Message();
                msg.arg1 = resultCopyCompleted;
                msg.arg2 = 0;
                showMessageOnUi(msg.arg1, msg.arg2, 0, 0, false, "");
            }
        };
    }


    // part 1: copy the ini files, part 2: copy all files and write the info files,
    // part 3: create the new directory and its info file
    private boolean copySensorDirectoryPart123 (Context myContext, int part) {

        // old directory on the external storage
        File mainFile0 = new File (Environment.getExternalStorageDirectory(), sensorrecpathname);

        // new directory in .../Android/data/...
        File mainFile1 = null;
        if (myContext != null) {
            mainFile1 = new File (myContext.getExternalFilesDir(null), sensorrecpathname);
        }

        // ini0 is also the return value: true when the old directory exists and a target could be
        // built. When it holds, parts 1 and 3 copy .ini files and part 2 copies every regular
        // file. Subdirectories are never copied because of the isFile test.
        boolean ini0 = mainFile0.exists() && mainFile1 != null;

        if (ini0) {
            if (!mainFile1.exists()) mainFile1.mkdir();

            File[] files0 = mainFile0.listFiles();

            if (files0 != null)
                for (File file : files0) {

                    // copy only ini files, except for part 2
                    if (file.isFile() && (file.getName().endsWith(".ini") ||
                            part == 2)) {

                        String filename = file.getName();
                        File fileMount = new File(mainFile0, filename);
                        File fileDroid = new File(mainFile1, filename);

                        // fileMount is rebuilt from the listed name, so it names the listed file.
                        // A failed copy is printed and the loop goes on with the next file.
                        if (fileMount.exists()) {
                            try { copyFile(fileMount, fileDroid); } catch (IOException e) { e.printStackTrace(); }
                        }
                    }
                }
        }

        // --- create the info files ----------------
        String msg;

        // Part 2 writes the same text into both directories. newDirectoryComplete then becomes
        // true, and the old location also records where its content went.
        if (part == 2) {
            msg  = "The directory \"" + mainFile0 + "\"\n";
            msg += "has been copied to \"" + mainFile1 + "\"\n";
            File info0 = new File (mainFile0, infofilename);
            createInfoFile(info0, msg);

            File info1 = new File (mainFile1, infofilename);
            createInfoFile(info1, msg);
        }

        else if (part == 3) {
            // Part 3 also runs when no old directory exists, creating the new one together with
            // any missing parents.
            msg  = "The directory \"" + mainFile1 + "\" has been created new\n";
            if   (!mainFile1.exists()) mainFile1.mkdirs();
            File info1 = new File(mainFile1, infofilename);
            createInfoFile(info1, msg);
        }

        return ini0;
    }

    /**
     * Writes with append false, so any earlier info text is replaced; createNewFile beforehand
     * only matters when the file is absent.
     */
    private void createInfoFile (File info, String msg) {
        try {
            info.createNewFile();
            BufferedWriter infoWriter = new BufferedWriter(new FileWriter(info,false));
            infoWriter.write(msg);
            infoWriter.close();
        }
        catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Copies the whole content in one transferFrom call starting at position 0. FileOutputStream
     * truncates an existing target first, so an older, longer target leaves no tail. Both channels
     * are closed in finally even when the transfer throws.
     */
    private void copyFile(File src, File dst) throws IOException {

        if (!dst.getParentFile().exists())
            dst.getParentFile().mkdirs(); //Creates directories

        if (!dst.exists())
            dst.createNewFile(); //Touch file

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        }
        finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }


    // returns the base directory, which contains the directory SensorRecording
    public static File getMountName(Context myContext1) {

        // Returns the shared external storage root unless the device runs Android 11 (R) or newer,
        // the app targets R or newer without all-files access, and SensorRecording exists or can
        // be created in the app-specific external directory. In that case the app-specific
        // directory is returned.
        File result = Environment.getExternalStorageDirectory();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            boolean scopedStorage = (Act01_Sensors.targetSdkVersion >= Build.VERSION_CODES.R);
            if (scopedStorage && !Act01_Sensors.withManageExternalStorage) {

                File mainFile0 = null;
                if (myContext1 != null) {
                    mainFile0 = myContext1.getExternalFilesDir(null);
                    if (mainFile0 != null && !mainFile0.exists()) mainFile0.mkdir();
                }
                File mainFile1 = new File(mainFile0, sensorrecpathname);
                if (!mainFile1.exists())             mainFile1.mkdir();

                // if accessible
                if          (mainFile1.exists())  result = mainFile0;
            }
        }
        return result;
    }


    // returns the file with the given name inside the directory SensorRecording
    public static File getPathName(Context myContext1, String filename) {

        // Creates SensorRecording under the mount when it is absent. Only the directory is
        // created, not the file.
        File mainFile1 = getMountName(myContext1);
        File mainFile2 = new File(mainFile1, sensorrecpathname);
        if (!mainFile2.exists()) mainFile2.mkdir();

        return (new File(mainFile2, filename));
    }


    /**
     * Wraps readSettingsInternal so any exception yields 0, then sizes the graph buffers from the
     * stack limit. With a limit of 3600 s and a 100 ms update rate, maxSizeGeo = 3600000 /
     * max(1000, 100) = 3600 and maxSizeTime = 3600000 / 100 = 36000. Index 0 of seStack gets the
     * geo size like GeoData; all others get the time size.
     */
    public int readSettings (Context myContext1, boolean readBounds) {
        logEntry ("FH;readSettings begin");
        int errorLine;

        try {
            errorLine = readSettingsInternal(myContext1, readBounds);
        } catch (Exception e) { e.printStackTrace(); errorLine = 0; }

        // Geo data is counted as at most one point per second, so an update rate faster than 1000
        // ms enlarges only the time buffers.
        int maxSizeGeo = getStackLimit() * 1000 / Math.max (1000, getUpdateRate());
        int maxSizeTime= getStackLimit() * 1000 / getUpdateRate();

        logEntry ("FH;maxSizeGeo;" + maxSizeGeo + ";" + "maxSizeTime;" + maxSizeTime);
        GeoData.maxSize = maxSizeGeo;
        for (int i = 0; i < Act01_Sensors.seStack.getSize(); i++) {
            TimeData itData = Act01_Sensors.seStack.getEntry(i).timeData;
            if (i == 0) itData.maxSize = maxSizeGeo;
            else        itData.maxSize = maxSizeTime;
        }
        logEntry ("FH;readSettings end, error in line: " + errorLine);
        return errorLine;
    }


    /**
     * Resets every persisted setting before parsing. Keys absent from the settings file keep these
     * values, and a line removed from the file cannot leave an old value behind.
     */
    private void setDefaults()
    {
        int i;

        for (i = 0; i < Act01_Sensors.seStack.getSize(); i++) {
            // A lastUpdateTime of 0 lets the first replayed record of each sensor pass the 100 ms
            // throttle at once, since any current time minus 0 exceeds 100.
            Act01_Sensors.seStack.getEntry(i).lastUpdateTime = 0L;
            Act01_Sensors.seStack.getEntry(i).modus = 2;
        }

        for (i = 0; i < maxExtras; i++) {
            extraFlag[i] = 0;
        }
        // Update period 3 is 100 ms in getUpdateRate. Distance source 1 makes the replay take
        // speed and course from PositionFilter instead of from the recorded values.
        extraFlag[indexUpdatePeriod   ] = 3;    // 100 ms
        extraFlag[indexDistanceSource ] = 1;

        // meteo display ------------------------------------
        meteoFlag[meteoDisplay] = 0;
        meteoText[meteoDisplay] = "";
        meteoFlag[meteoDisplay] = 2;
        QNHvalue =     ICAOstandard;
        replayQNH=     ICAOstandard;

        // active graphic -----------------------------------------------------------
        for (i=0; i < maxGlobals; i++) {
            graphicSelect[i] = i;
            graphicSelectOld[i] = -1;
        }

        // set all graphics to ON ------------------------------------------------
        for (i = 0; i < Act01_Sensors.seStack.getSize(); i++) {
            SensorData it = Act01_Sensors.seStack.getEntry(i);

            // graphOnOff is used as 5 graphics with 2 flags each, the same shape that the agx
            // lines store.
            for (int j=0; j < 5; j++) {
                for (int k=0; k < 2; k++) {
                    it.graphOnOff [j][k] = true;
                }
            }
        }

        // panels -------------------------------------------------
        for (i = 0; i < maxPanels; i++) {
            panelFlag[i] = 0;
            panelValid[i] = false;
        }
        // With panelFlag[18] at 1, a replayed pressure line that carries a QNH sets QNHvalue from
        // the file (see readCsvOrKmlFile).
        panelFlag[18] = 1;

        // step counter -------------------------------------------------
        for (i = 0; i < maxSteps; i++) {
            stepFlag[i] = 0;
            stepValid[i] = false;
        }

        // search and find -------------------------------------------------
        for (i = 0; i < maxSearch; i++) {
            searchFlag[i] = 0;
            searchData[i] = 0;
        }

        // targets -------------------------------------------------
        tgStack1.clear();
        tgStack2.clear();
        tgStack3.clear();

        // histograms -------------------
        for (i = 0; i < maxHistos; i++) {
            histoFlag[i] = 1;
            histoOld[i] = -1;
        }

        // map defaults ----------------------------------------------------------------
        mapInt [0] =  2;
        mapInt [1] =  0;
        mapInt [2] =  2;
        mapInt [3] =  1;
        mapInt [4] =  1;
        mapInt [5] =  1;
        mapInt [6] =  0;
        mapInt [7] =  0;
        mapInt [8] =  1;
        mapInt [9] =  0;

        mapDouble [2]               = 15.5;
        mapDouble [4]               = 0.5;
        mapBoolean[0]               =  true;
        mapBoolean[1]               =  true;
        mapBoolean[2]               =  true;
        mapBoolean[3]               = false;
        mapBoolean[4]               =  true;
        mapBoolean[5]               =  true;
        mapBoolean[6]               =  true;
        mapBoolean[7]               =  true;
        mapBoolean[8]               =  true;

        // The overlay switches from indexAllAirports (11) to indexAllAircraft (18) start off, and
        // indexAllTargets (19) starts on.
        mapBoolean[10] = false;
        mapBoolean[11] = false;
        mapBoolean[12] = false;
        mapBoolean[13] = false;
        mapBoolean[14] = false;
        mapBoolean[15] = false;
        mapBoolean[16] = false;
        mapBoolean[17] = false;
        mapBoolean[18] = false;
        mapBoolean[19] = true;

        // weather layers: only the infrared layer is switched on
        for (int wdIndex = 0; wdIndex < Act01_Sensors.wdStack.getSize(); wdIndex++) {
            // Entries without a URL keep their previous onOff value.
            if (Act01_Sensors.wdStack.getEntry(wdIndex).URL != null) {
                Act01_Sensors.wdStack.getEntry(wdIndex).onOff =
                        Act01_Sensors.wdStack.getEntry(wdIndex).URL.contains("infrared");
            }
        }

        // versionCode 0 keeps writeSettingsInternal from writing until a nonzero value is present,
        // for example from a vc line.
        versionCode = 0;
        noteAndroid_8 = false;

        for (i = 0; i < maxPrivacy; i++) {
            privacyFlag[i] = false;
        }

        for (i = 0; i < maxCockpit; i++) {
            cockpitFlag[i] = false;
            cockpitInt [i] = 0;
        }

        // filter for kml files of the current year
        regExp[0] = currentDate.substring(0,4) + ".*kml";

        // thresholds -------------------------------------------------
        for (i = 0; i < maxThresholds; i++) {
            thresholdFlag[i] = 2;
        }
        thresholdValue[0] = 5.144F;
        thresholdValue[1] = 25.722F;

        // wind triangle -------------------------------------------------
        for (i = 0; i < maxWind; i++) {
            windUnit[i] = 0;
            windTriangle[i] = 0.0F;
        }
        windUnit[0]  = 2;
        windUnit[2]  = 2;
        windUnit[10] = 2;
        windUnit[11] = 2;
        windTriangle[0]  = 51.444443F;
        windTriangle[6]  = 3.0F;
        windTriangle[10] = 185200.0F;
        windTriangle[13] = 30.0F;

        // sequence of rows in the Act01_Sensors menu
        for (i = 0; i < MenuLine.menuSequence.length; i++) {
            // Identity order: menu row i shows entry i until mli lines reorder it.
            MenuLine.menuSequence[i] = i;
        }
    }


    // parses one line of the settings file
    private void parse1Line (String line, boolean readBounds) throws Exception {

        // Lines of three characters or fewer are skipped, which covers empty lines. Comment lines
        // start with "/" and match no prefix. The prefixes are tested in order and the first match
        // wins, so keys sharing a start must be tested longest first: "meteo", "metxt" and "mli"
        // before "m", "ff" before "f", and "cp" and "ci" before "c".
        if (line.length() > 3) {
            if           (line.startsWith ("vc")) {
                // For a key longer than one letter, substring(1) leaves the rest of the key as
                // element 0, which is ignored: "vc=85" gives ["c","85"]. One-letter keys such as
                // s, x, g, p, c, f and h lose the whole key, so element 0 is their index: "x02=03"
                // gives ["02","03"].
                String[] splitLine = line.substring(1).split("[;=]+");
                if          (splitLine.length > 1) {
                    versionCode        = Integer.parseInt (splitLine [1]);
                }
            }

            else if (line.startsWith("a8")) {
                String[] splitLine = line.substring(1).split("[;=]+");
                if          (splitLine.length > 1) {
                    noteAndroid_8      =   Boolean.parseBoolean (splitLine [1]);
                }
            }

            else if      (line.startsWith ("rf")) {
                String[] splitLine = line.substring(2).split("[;=]+");
                if          (splitLine.length > 1) {
                    int index = Math.min (Integer.parseInt (splitLine [0]), maxPrivacy - 1);
                    privacyFlag[index] =   Boolean.parseBoolean (splitLine [1]);
                }
            }
            else if (line.startsWith ("cp")) {
                String[] splitLine = line.substring(2).split("[;=]+");
                if          (splitLine.length > 1) {
                    int index = Math.min (Integer.parseInt (splitLine [0]), maxCockpit - 1);
                    cockpitFlag[index] =   Boolean.parseBoolean (splitLine [1]);
                }
            }
            else if (line.startsWith ("ci")) {
                String[] splitLine = line.substring(2).split("[;=]+");
                if          (splitLine.length > 1) {
                    int index = Math.min (Integer.parseInt (splitLine [0]), maxCockpit - 1);
                    cockpitInt[index] =   Integer.parseInt (splitLine [1]);
                }
            }
            else if (line.startsWith ("rx")) {
                // The split drops a trailing empty element, so "rx00=" gives ["00"] and sets an
                // empty expression instead of failing. An expression containing ";" or "=" is cut
                // at that character.
                String[] splitLine = line.substring(2).split("[;=]+");
                if          (splitLine.length > 0) {
                    int index = Math.min (Integer.parseInt (splitLine[0]), maxRegExps-1);
                    String newValue;
                    if    (splitLine.length > 1) newValue =         splitLine[1];
                    else                         newValue =               "";
                    regExp[index] = newValue;
                }
            }

            // target stack 1
            else if (line.startsWith("tg")) {

                // The newer line from writeSettingsInternal splits into ten elements: "g",
                // visible, reserve, time, index, lat, lon, gps, active and comment. offset 3 skips
                // the two added fields. An older line has eight elements, "g", time, index, lat,
                // lon, gps, active and comment, and keeps offset 1.
                String[] splitLine = line.substring(1).split("[;=]+");

                if (splitLine.length > 1) {
                    TgValues entry = new TgValues();

                    // the newer format begins with the visibility flag
                    boolean twoInt = splitLine[1].equals("true") || splitLine[1].equals("false");
                    int offset = 1;

                    if   (twoInt && splitLine.length > 9) {
                        entry.isVisible = Boolean.parseBoolean (splitLine [1]);
                        entry.reserve   = Long.parseLong       (splitLine [2]);
                        offset = 3;
                    }
                    if (splitLine.length > 7) {
                        entry.timeStamp         = Long.parseLong            (splitLine[offset    ]);
                        entry.index             = Integer.parseInt          (splitLine[offset + 1]);
                        entry.latitude          = Double.parseDouble        (splitLine[offset + 2]);
                        entry.longitude         = Double.parseDouble        (splitLine[offset + 3]);
                        entry.providerGPS       = Boolean.parseBoolean      (splitLine[offset + 4]);
                        entry.isActive          = Boolean.parseBoolean      (splitLine[offset + 5]);
                        entry.comment           =                            splitLine[offset + 6];

                        tgStack1.push(entry);
                    }
                    // For an old-format line whose comment is a date and time text, isVisible is
                    // set to false.
                    if (!twoInt && tf.isDateAndTimeFormat (entry.comment)) {
                        entry.isVisible         =  false;
                    }
                }
            }

            // target stack 2
            else if (line.startsWith("t2")) {

                // A t2 line splits into ["2", time, index, active, comment]. A line with an empty
                // comment has only four elements and is skipped.
                String[] splitLine = line.substring(1).split("[;=]+");

                if (splitLine.length > 4) {

                    TgValues entry = new TgValues();
                    int subIndex = 1;
                    entry.timeStamp         = Long.parseLong            (splitLine[subIndex    ]);
                    entry.index             = Integer.parseInt          (splitLine[subIndex + 1]);
                    entry.isActive          = Boolean.parseBoolean      (splitLine[subIndex + 2]);
                    entry.comment           =                            splitLine[subIndex + 3];
                    tgStack2.push (entry);
                    tgStack2.sortTimeReverse ();
                    tgStack2.limitTop        (maxStack_2_3);
                }
            }

            // target stack 3
            else if (line.startsWith("t3")) {

                // Four elements are accepted, leaving the comment unset, which allows an empty
                // filter text. For "t3=5;0;true;a;b" the split gives ["3","5","0","true","a","b"].
                // The comment starts as "a", and the loop from index 5 appends ";b", rebuilding
                // "a;b".
                String[] splitLine = line.substring(1).split("[;=]+");

                if (splitLine.length >= 4) {

                    TgValues entry = new TgValues();
                    int subIndex = 1;
                    entry.timeStamp         = Long.parseLong            (splitLine[subIndex    ]);
                    entry.index             = Integer.parseInt          (splitLine[subIndex + 1]);
                    entry.isActive          = Boolean.parseBoolean      (splitLine[subIndex + 2]);
                    if (splitLine.length > 4) entry.comment            =   splitLine[subIndex + 3];

                    // the filter text may contain the split characters ";" or "="
                    for (int index = 5; index < splitLine.length; index++) {
                        entry.comment += ";" + splitLine[index];
                    }

                    tgStack3.push (entry);
                    tgStack3.sortTimeReverse ();
                    tgStack3.limitTop        (maxStack_2_3);
                    tgStack3.normalise       (0);

                    // The active entry's comment becomes the filter that logInternal passes to
                    // Act97_Info.isFilteredDebugText.
                    Act97_Info.myFilterText =
                            tgStack3.getActiveEntry().comment;
                }
            }

            else if (line.startsWith("t4")) {

                String[] splitLine = line.substring (1).split("[;=]+");

                if          (splitLine.length > 1) {
                    Act97_Info.toggleCase = Boolean.parseBoolean (splitLine [1]);
                }
            }

            // weather data
            else if (line.startsWith("wd")) {

                // wd lines hold index, type and flag. The type is parsed only so that a malformed
                // value makes the line count as an error, and the flag is applied only to an index
                // inside wdStack.
                String[] splitLine = line.substring(2).split("[;=]+");

                if (splitLine.length > 2) {

                    int subIndex = 0;
                    int ID = Integer.parseInt       (splitLine[subIndex    ]);
                    Integer.parseInt                (splitLine[subIndex + 1]);
                    boolean onOff = Boolean.parseBoolean (splitLine[subIndex + 2]);
                    if (ID >= 0 && ID < Act01_Sensors.wdStack.getSize()) {
                        Act01_Sensors.wdStack.getEntry(ID).onOff = onOff;
                    }
                }
            }

            // sensor settings
            else if (line.startsWith("s")) {

                // s lines map a sensor type to its modus; getIndex returns -999 for a type not in
                // seStack. For files with versionCode below 85, type 14 is looked up as -1 when 14
                // is absent. Other unknown types are dropped.
                String[] splitLine = line.substring(1).split("[;=]+");

                if (splitLine.length > 1) {
                    int ID = Integer.parseInt (splitLine[0]);
                    int j  =    Act01_Sensors.seStack.getIndex (ID);

                    // settings written by older versions
                    if              (j == -999 && versionCode < 85) {
                        if          (ID == 14) {
                            j = Act01_Sensors.seStack.getIndex (-1);
                        }
                    }
                    if (j != -999) Act01_Sensors.seStack.getEntry(j).modus   =
                            Integer.parseInt (splitLine [1]);
                }
            }

            else if (line.startsWith("x")) {

                String[] splitLine = line.substring(1).split("[;=]+");

                if          (splitLine.length > 1) {
                    int index = Math.min (Integer.parseInt(splitLine [0]), maxExtras-1);
                    extraFlag[index] =      Integer.parseInt (splitLine [1]);
                }
            }

            else if (line.startsWith("meteo")) {

                String[] splitLine = line.substring(5).split("[;=]+");

                if          (splitLine.length > 1) {
                    int index     = Math.min (Integer.parseInt(splitLine [0]), maxMeteos-1);
                    meteoFlag[index] =     Integer.parseInt (splitLine [1]);
                }
            }

            else if (line.startsWith("metxt")) {

                String[] splitLine = line.substring(5).split("[;=]+");

                // The text cannot contain ";" or "=", since only the first element after the index
                // is kept.
                if          (splitLine.length > 1) {
                    int index     = Math.min (Integer.parseInt(splitLine [0]), maxMeteos-1);
                    meteoText[index] =        splitLine [1];
                }
            }

            else if (line.startsWith("qnh")) {

                String[] splitLine = line.substring(1).split("[;=]+");

                if          (splitLine.length > 1) {
                    QNHvalue =      Double.parseDouble (splitLine [1]);
                }
            }

            // graphics selector
            else if (line.startsWith("g")) {

                // A negative selector is raised to 0, so graphicSelect holds a non-negative index
                // after each g line.
                String[] splitLine = line.substring(1).split("[;=]+");

                if          (splitLine.length > 1) {
                    int index =      Integer.parseInt (splitLine [0]);
                    int flag  =      Integer.parseInt (splitLine [1]);
                    index = Math.min (index, maxGlobals -1);
                    graphicSelect [index] = Math.max (flag, 0);
                }
            }

            // active graphics
            else if (line.startsWith("agx")) {

                if (Act01_Sensors.seStack.getSize() > 0) {

                    String[] splitLine = line.substring(3).split("[;=]+");

                    if (splitLine.length > 5) {
                        int ID = Integer.parseInt(splitLine[0]);

                        SensorData it;
                        // Type -6 names the separate spectrumData object, which is not stored in
                        // seStack.
                        if (ID == -6) {
                            it = Act01_Sensors.spectrumData;
                        } else {
                            int j = Math.min(Act01_Sensors.seStack.getIndex(ID),
                                    Act01_Sensors.seStack.getSize() - 1);
                            it = Act01_Sensors.seStack.getEntry(j);
                        }

                        if (it != null) {

                            // older format: one flag per graphic
                            if          (splitLine.length == 6) {
                                // In the six-element form each flag sets both halves of a graphic.
                                // graphNum ends one past the last graphic whose flag is not 2, and
                                // stays unchanged when all five flags are 2.
                                for (int k=0; k < 5; k++) {
                                    int flag =  Integer.parseInt (splitLine [k+1]);
                                    for (int m=0; m < 2; m++) {
                                        it.graphOnOff[k][m] = flag >= 1;
                                    }

                                    // flag 2 marks a graphic that does not exist
                                    if (flag != 2) it.graphNum = k+1;
                                }
                            }

                            // current format: two flags per graphic
                            if          (splitLine.length == 11) {
                                // Flags k = 0..9 map to graphic k/2 and half k%2, the layout that
                                // writeSettingsInternal produces. With graphNum 3 it writes 0 or 1
                                // for k < 6 and 2 for k = 6..9, and reading that back sets
                                // graphNum to 2 + 1 = 3 from k = 5.
                                for (int k=0; k < 10; k++) {
                                    int flag =  Integer.parseInt (splitLine [k+1]);
                                    int m = k / 2;
                                    int l = k % 2;

                                    it.graphOnOff[m][l] = flag >= 1;

                                    if (flag != 2) it.graphNum = m+1;
                                }
                            }
                        }
                    }
                }
            }

            // panel / dash board ----------------
            else if (line.startsWith("p")) {

                String[] splitLine = line.substring(1).split("[;=]+");

                if          (splitLine.length > 1) {
                    int index = Math.min (Integer.parseInt(splitLine [0]), maxPanels-1);
                    panelFlag[index] =   Integer.parseInt (splitLine [1]);
                }
            }

            // step counter ----------------
            else if (line.startsWith("c")) {

                // Reached only after "cp" and "ci" failed, so a line starting with c here is a
                // step counter entry.
                String[] splitLine = line.substring(1).split("[;=]+");

                if          (splitLine.length > 1) {
                    int index        = Math.min (Integer.parseInt(splitLine [0]), maxSteps-1);
                    stepFlag[index]  =         Integer.parseInt (splitLine [1]);
                }
            }

            // search and find float -------------------------------------------------
            else if (line.startsWith("ff")) {

                // Tested before "f", which would otherwise read "ff03=1.5" as ["f03","1.5"] and
                // fail on the index.
                String[] splitLine = line.substring(2).split("[;=]+");

                if          (splitLine.length > 1) {
                    int index     =   Math.min (Integer.parseInt(splitLine [0]), maxSearch-1);
                    searchData[index] =   Float.parseFloat (splitLine [1]);
                }
            }

            // search and find int -------------------------------------------------
            else if (line.startsWith("f")) {

                String[] splitLine = line.substring(1).split("[;=]+");

                if          (splitLine.length > 1) {
                    int index =   Math.min (Integer.parseInt(splitLine [0]), maxSearch-1);
                    searchFlag[index] =   Integer.parseInt (splitLine [1]);
                }
            }

            // histogram type -------------------
            else if (line.startsWith("h")) {

                String[] splitLine = line.substring(1).split("[;=]+");

                if          (splitLine.length > 1) {
                    int index =   Math.min (Integer.parseInt(splitLine [0]), maxHistos-1);
                    histoFlag[index] =   Integer.parseInt (splitLine [1]);
                }
            }

            // menu line
            else if (line.startsWith("mli")) {

                // Must precede the generic "m" branch. That branch would read "mli03=5" with
                // substring(2) as ["i03","5"] and fail to parse the index.
                String[] splitLine = line.substring(3).split("[;=]+");

                if          (splitLine.length > 1) {
                    int index =   Math.min (Integer.parseInt(splitLine [0]), MenuLine.menuSequence.length -1);
                    MenuLine.menuSequence[index] =   Integer.parseInt (splitLine [1]);
                }
            }

            // maps: mi = int, md = double, mb = boolean
            else if (line.startsWith("m")) {

                // line.startsWith(x, 1) tests the second character, so "md02=15.5" stores 15.5 in
                // mapDouble[2]. An unknown second letter parses the index but stores nothing.
                String[] splitLine = line.substring(2).split("[;=]+");

                if          (splitLine.length > 1) {
                    int index =   Math.min (Integer.parseInt(splitLine [0]), maxMaps -1);
                    if (line.startsWith("i", 1)) mapInt    [index]  =     Integer.parseInt    (splitLine [1]);
                    if (line.startsWith("d", 1)) mapDouble [index]  =      Double.parseDouble (splitLine [1]);
                    if (line.startsWith("b", 1)) mapBoolean[index]  =     Boolean.parseBoolean(splitLine [1]);
                }
            }

            // geo boundaries
            else if (line.startsWith("bd") && readBounds) {

                // bd lines are only taken when readBounds is true; otherwise they match no later
                // prefix and are ignored. The elements are index, date, provider, count and the
                // two corners, and each line hands a new unconfirmed entry to replaceOrPush.
                String[] splitLine = line.substring(2).split("[;=]+");

                if          (splitLine.length > 7) {
                    BdValues actual = new BdValues();
                    actual.date        =                                            splitLine [1];
                    actual.provider    =                                            splitLine [2];
                    actual.count       =   Integer.parseInt (splitLine [3]);
                    double minLat = Double.parseDouble (splitLine [4]);
                    double minLon = Double.parseDouble (splitLine [5]);
                    double maxLat = Double.parseDouble (splitLine [6]);
                    double maxLon = Double.parseDouble (splitLine [7]);
                    actual.bottomLeft  = new GeoPoint  (minLat, minLon);
                    actual.topRight    = new GeoPoint  (maxLat, maxLon);
                    actual.confirmed   =   false;

                    Act01_Sensors.bdStack.replaceOrPush (actual);
                }
            }

            // pilot's log thresholds: li = int, lf = float
            else if (line.startsWith("l")) {

                // Same second-letter scheme as the map lines: li sets thresholdFlag and lf sets
                // thresholdValue.
                String[] splitLine = line.substring(2).split("[;=]+");
                if          (splitLine.length > 1) {
                    int index =   Math.min (Integer.parseInt(splitLine [0]), 19);
                    if                      (line.startsWith("i", 1)) {
                        thresholdFlag [index]  =      Integer.parseInt  (splitLine [1]);
                    }
                    if                      (line.startsWith("f", 1)) {
                        thresholdValue[index] =        Float.parseFloat (splitLine [1]);
                    }
                }
            }

            // wind triangle: wti = int, wtf = float
            else if (line.startsWith("wt")) {

                // wti and wtf are three letters long, so substring(3) leaves "07=2", and the type
                // letter is the third character, tested with startsWith(x, 2).
                String[] splitLine = line.substring(3).split("[;=]+");
                if          (splitLine.length > 1) {
                    int index =   Math.min (Integer.parseInt(splitLine [0]), maxWind -1);
                    if                      (line.startsWith("i", 2)) {
                        windUnit     [index]  =      Integer.parseInt  (splitLine [1]);
                    }
                    if                      (line.startsWith("f", 2)) {
                        windTriangle [index]  =        Float.parseFloat (splitLine [1]);
                    }
                }
            }
        }
    }


    // reads the settings file after setting the defaults;
    // returns the number of the last line that could not be parsed, or 0
    private int readSettingsInternal (Context myContext1, boolean readBounds) {
        // Defaults are applied before the storage check, so without storage access the app runs on
        // defaults alone.
        setDefaults ();

        if (!Act01_Sensors.storageIsGranted) return 0;
        int i = 0;
        int errorLine = 0;
        File mainFile1 =      getPathName (myContext1, sensorsettfilename);
        logEntry ("FH;readSettingsInternal;check if file exists;" + mainFile1);

        // A settings file that does not exist is created empty, which reads as zero lines and
        // leaves every default in place.
        if  (!mainFile1.exists()) {

            try { mainFile1.createNewFile(); } catch (IOException e) { e.printStackTrace(); }
            logEntry ("FH;readSettingsInternal:file didn't exist;datei;" + mainFile1);
        }

        String line = null;
        BufferedReader myReader1 = null;

        try { myReader1 = new BufferedReader (new FileReader(mainFile1));  } catch (FileNotFoundException e) { e.printStackTrace(); }

        if (myReader1 != null) {

            for (;;) {
                try { line = myReader1.readLine(); } catch (IOException e) {
                    e.printStackTrace(); line = null; }
                // i counts from 1, so errorLine is the 1-based number of the failing line. A later
                // failure overwrites an earlier one. A failure ends only that line, and values
                // stored before the exception stay set.
                i++;
                if (line == null) {
                    break;
                }

                try {
                    parse1Line (line, readBounds);
                } catch (Exception e) {
                    e.printStackTrace();
                    logEntry( "FH;readSettings, error " + i + ": " +
                            line + " (" + sensorsettfilename + ")");
                    errorLine = i;
                }
            }
        }

        logEntry("FH;readSettingsInternal;tgStack1.getSize() = " + tgStack1.getSize());
        // Runs after parsing, so each target stack has an entry even when the file had no tg, t2
        // or t3 lines.
        tgStack1.atLeastOneEntry();
        tgStack2.atLeastOneEntry();
        tgStack3.atLeastOneEntry();

        try { myReader1.close(); } catch (IOException e) {e.printStackTrace(); }
        return errorLine;
    }


    /**
     * Reads key=value lines and ignores unknown keys. A file that does not exist, or a non-numeric
     * debug value, throws to the caller.
     */
    public  void readSpecials (Context myContext1) throws Exception {
        if (!Act01_Sensors.storageIsGranted) return;

        logEntry ("FH;readSpecials begin");
        File mainFile1 = getPathName (myContext1, sensorspecfilename);

        BufferedReader myReader1 = new BufferedReader (new FileReader(mainFile1));

        for (;;) {
            String line;
            line = myReader1.readLine();
            if (line == null) {
                break;
            }
            // The whole line is split, so the key is element 0: "debug=3" gives ["debug","3"] and
            // enables log levels 1 and 2.
            String[] splitLine = line.split("[;=]+");
            if          (splitLine.length > 1) {
                if      (splitLine [0].equals("debug")) {
                    debugLevel =   Integer.parseInt (splitLine[1]);
                }
                if      (splitLine [0].equals("append")) {
                    fileAppend =   Boolean.parseBoolean (splitLine[1]);
                }
                if      (splitLine [0].equals("logging")) {
                    logActive =     Boolean.parseBoolean (splitLine[1]);
                }
                if      (splitLine [0].equals("simul")) {
                    simulation =     Boolean.parseBoolean (splitLine[1]);
                }
                if      (splitLine [0].equals("pilot")) {
                    pilotslog =     Boolean.parseBoolean (splitLine[1]);
                }
                if      (splitLine [0].equals("ils")) {
                    withILS =     Boolean.parseBoolean (splitLine[1]);
                }
                if      (splitLine [0].equals("hori")) {
                    withHORI =     Boolean.parseBoolean (splitLine[1]);
                }
                if      (splitLine [0].equals("rings")) {
                    withRings =     Boolean.parseBoolean (splitLine[1]);
                }
                if      (splitLine [0].equals("upgrade")) {
                    forceShowUpgrade =     Boolean.parseBoolean (splitLine[1]);
                }
                if      (splitLine [0].equals("datetime")) {
                    simDateAndTime =      splitLine[1];
                }
            }
        }
        myReader1.close();
        logEntry ("FH;readSpecials end"
                +";debugLevel;"   +   debugLevel
                +";append;"       +    fileAppend
                +";logging;"      +     logActive
                +";simul;"        +     simulation);
    }


    /**
     * Lines starting with // are skipped. A data line needs at least 13 fields separated by ";" or
     * ",", and a non-numeric numeric field throws to the caller, ending the read at that line.
     */
    public  void readAirport_Data_ILS (Context myContext1) throws Exception {
        if (!Act01_Sensors.storageIsGranted) return;
        if ( alreadyRead_Data_ILS)           return;
        else                                 alreadyRead_Data_ILS = true;

        logEntry ("FH;readAirport_Data_ILS begin");

        File mainFile0 = getPathName (myContext1, airportdataILSfilename);
        if (!mainFile0.exists()) return;
        BufferedReader myReader0 = new BufferedReader (new FileReader(mainFile0));

        for (;;) {
            String line = myReader0.readLine();
            if (line == null) {
                break;
            }

            // skip comment lines
            if (line.startsWith ("//")) continue;

            // A name containing "," or ";" would shift all later columns, since both count as
            // separators.
            String[] splitLine = line.split("[;,]");

            if      (splitLine.length > 12) {
                String icao                 =     splitLine[ 0];
                int    runwayLength         =      Integer.parseInt (splitLine[ 1]);
                String runwayID             =     splitLine[ 2];
                String airportName          =     splitLine[ 3];
                double airportLatitude      =     Double.parseDouble (splitLine[ 4]);
                double airportLongitude     =     Double.parseDouble (splitLine[ 5]);
                double airportAltitude      =     Double.parseDouble (splitLine[ 6]);
                double runwayHeading        =     Double.parseDouble (splitLine[ 7]);
                double runwayLatitude       =     Double.parseDouble (splitLine[ 8]);
                double runwayLongitude      =     Double.parseDouble (splitLine[ 9]);
                String ILSEntryExpression   =     splitLine[10];
                double ILSlatitude          =     Double.parseDouble (splitLine[11]);
                double ILSlongitude         =     Double.parseDouble (splitLine[12]);

                AirportData ad0 =
                        new AirportData(5, icao, runwayLength, runwayID,
                                airportName, airportLatitude, airportLongitude, airportAltitude, runwayHeading,
                                runwayLatitude, runwayLongitude, ILSEntryExpression,
                                ILSlatitude, ILSlongitude);

                AirportData.replaceAirportElement (ad0);
            }
        }

        myReader0.close();
        logEntry ("FH;readAirport_Data_ILS end;data sets read;0");
    }


    /**
     * Splits on ";", "," or ":", so "ABC;Some Name" pushes ("ABC", "Some Name") with the name
     * trimmed. A name containing one of these characters is cut at it.
     */
    public  void readAirlines (Context myContext1, AirlineStack airlineStack) throws Exception {

        if (!Act01_Sensors.storageIsGranted) return;
        if ( alreadyRead_Airlines)           return;
        else                                 alreadyRead_Airlines = true;

        logEntry ("FH;readAirlines begin");
        File mainFile1 = getPathName (myContext1, airlinesfilename);
        if  (!mainFile1.exists()) return;

        BufferedReader myReader1 = new BufferedReader (new FileReader(mainFile1));

        for (;;) {
            String line = myReader1.readLine();
            if (line == null) {
                break;
            }

            // skip comment lines
            if (line.startsWith ("//")) continue;

            String[] splitLine;
            splitLine = line.split("[;,:]");
            if          (splitLine.length > 1) {
                String icaoID         = splitLine[0];
                String airlineName    = splitLine[1].trim();

                airlineStack.push (new AirlineValues (icaoID, airlineName));
            }
        }
        myReader1.close();
        logEntry ("FH;readAirlines;data sets read;0");
    }


    /**
     * A key can only hold text without ";" or "=", because the line is split on them. A
     * non-integer openWeatherLimit throws to the caller. A file that does not exist throws
     * FileNotFoundException.
     */
    public  void readAPIkeys (Context myContext1) throws Exception {
        if (!Act01_Sensors.storageIsGranted) return;

        logEntry ("FH;readAPIkeys begin");
        File mainFile1 = getPathName (myContext1, sensorAPIfilename);

        BufferedReader myReader1 = new BufferedReader (new FileReader(mainFile1));

        String line;
        for (;;) {
            line =      myReader1.readLine();

            if (line == null ) {
                break;
            }
            String[] splitLine = line.split("[;=]+");
            if          (splitLine.length > 1) {
                if      (splitLine [0].equals (openWeatherAPIname)) {
                    openWeatherAPIkey = splitLine[1];
                }
                if      (splitLine [0].equals (openWeatherLimitName)) {
                    openWeatherLimit = Integer.parseInt (splitLine[1]);
                }
                if      (splitLine [0].equals (openaipAPIname)) {
                    openaipAPIkey = splitLine[1];
                }
            }
        }
        myReader1.close();

        // the keys themselves are not written to the log
        logEntry ("FH;readAPIkeys end;openWeatherAPIkey;" +   maskKey (openWeatherAPIkey));
        logEntry ("FH;readAPIkeys end;openWeatherLimit;"  +   openWeatherLimit );
        logEntry ("FH;readAPIkeys end;openaipAPIkey;"     +   maskKey (openaipAPIkey));
    }

    /**
     * Shows only whether a key is set: "" for null or empty, "***" otherwise.
     */
    private static String maskKey (String key) {
        return (key == null || key.isEmpty()) ? "" : "***";
    }


    /**
     * Rewrites the file with the current values. The comment lines match none of the three key
     * names, even the one containing "=", so readAPIkeys skips them and a round trip keeps the
     * keys.
     */
    public  void writeAPIkeysFile(Context myContext1) throws Exception {
        if (!Act01_Sensors.storageIsGranted) return;

        logEntry ("FH;createAPIkeysFile begin");
        File mainFile1 = getPathName (myContext1, sensorAPIfilename);

        BufferedWriter myWriter1  =
                new BufferedWriter (new FileWriter (mainFile1, false));

        String newline = "\n";
        myWriter1.write ("// This file \"" + sensorAPIfilename
                + "\" resides on your smartphone in the directory \"" + sensorrecpathname + "\"." + newline);
        myWriter1.write (newline);
        myWriter1.write ("// 1.) weather map"  +   newline);
        myWriter1.write ("// Get your personal API key from \"https://openweathermap.org/price\""
                  + " and enter this key in the line below." +   newline);
        myWriter1.write (openWeatherAPIname   + "=" +   openWeatherAPIkey + newline);
        myWriter1.write (newline);
        myWriter1.write ("// The free licence only allows 60 calls/minute (=tiles/minute)."     +   newline);
        myWriter1.write ("// If this limit is reached, the app shows a warning and"
                                                        + " pauses the download for some seconds" + newline);
        myWriter1.write ("// If you have a superior licence grade, adapt the limit for calls/minute in the line below." +   newline);
        myWriter1.write (openWeatherLimitName + "=" +   openWeatherLimit + newline);
        myWriter1.write (newline);
        myWriter1.write ("// 2.) aviation map"                        + newline);
        myWriter1.write ("// Get your personal API key (Client ID Token) from \"https://openaip.net\""
                        + " and enter this key in the line below." + newline);
        myWriter1.write (openaipAPIname + "=" + openaipAPIkey + newline);
        myWriter1.write (newline);
        myWriter1.close ();

        logEntry ("FH;createAPIkeysFile end");
    }


    // writes the settings into a temporary file, which then replaces the settings file
    public void writeSettings (Context myContext1) throws Exception {

        long time0 = System.currentTimeMillis();
        File mainFile1 = getPathName (myContext1, FileHandler.sensorsettfilename         );
        File mainFile2 = getPathName (myContext1, FileHandler.sensorsettfilename + ".tmp");
        // Writing into a .tmp file first leaves the old settings file intact if writing fails part
        // way. The temp file then replaces it by rename. Where the rename refuses because the
        // target exists, the old file is deleted and the rename is tried again.
        writeSettingsInternal (mainFile2);
        if    (mainFile2.exists() && !mainFile2.renameTo (mainFile1)) {
               mainFile1.delete();
               mainFile2.renameTo (mainFile1);
        }

        long dt = System.currentTimeMillis() - time0;
        logEntry ("FH;writeSettings;dTime;" + dt);
    }


    /**
     * Writes, after a // caption per group, the keys that parse1Line reads. Doubles and floats use
     * Locale.US so the decimal separator is a dot, which Double.parseDouble and Float.parseFloat
     * require; %.10g keeps ten significant digits.
     */
    private void writeSettingsInternal (File mainFile) throws Exception {
        if (!Act01_Sensors.storageIsGranted) return;
        if (versionCode == 0) { logEntry ("FH;aborted!!"); return;}

        BufferedWriter myWriter =
                new BufferedWriter (new FileWriter (mainFile));

        String newline =          "\n";
        myWriter.write (newline + "// (v)ersion (c)ode" + newline);
        myWriter.write (String.format ("vc=%d" + newline, versionCode));

        myWriter.write (newline + "// (a)ndroid (8) note" + newline);
        myWriter.write (String.format ("a8=%b" + newline, noteAndroid_8));

        int i;
        myWriter.write (newline + "// p(r)ivacy (f)lags" + newline);
        for (i=0; i< maxPrivacy; i++) {
            // Two-digit indices such as "rf01=true" read back through Integer.parseInt("01") as 1.
            myWriter.write (String.format ("rf%02d=%b" + newline, i, privacyFlag[i]));
        }

        myWriter.write (newline + "// (c)ock(p)it flags" + newline);
        for (i=0; i < maxCockpit; i++) {
            myWriter.write (String.format ("cp%02d=%b" + newline, i, cockpitFlag[i]));
        }

        myWriter.write (newline + "// (c)ockpit (i)ntegers" + newline);
        for (i=0; i < maxCockpit; i++) {
            myWriter.write (String.format ("ci%02d=%02d" + newline, i, cockpitInt[i]));
        }

        myWriter.write (newline + "// (r)egular e(x)pressions" + newline);
        // Only slot 0 is written, matching maxRegExps of 1.
        myWriter.write (String.format ("rx%02d=%s" + newline, 0, regExp[0]));

        myWriter.write (newline + "// search and (f)ind (f)loat" + newline);
        for (i=0; i< maxSearch; i++) {
            myWriter.write (String.format (Locale.US,"ff%02d=%.10g" + newline, i, searchData[i]));
        }

        myWriter.write (newline + "// search and (f)ind int"   + newline);
        for (i=0; i< maxSearch; i++) {
            myWriter.write (String.format ("f%02d=%d" + newline, i, searchFlag[i]));
        }

        myWriter.write (newline + "// (t)arget stack 1 (search)" + newline);
        tgStack1.getActiveEntry();
        int j = tgStack1.getSize();
        for (i=0; i< j; i++) {
            TgValues entry = tgStack1.getEntry (i);
            // Always the ten-element form, which parse1Line recognises by the boolean in element
            // 1.
            myWriter.write (String.format (Locale.US,"tg=%b;%d;%d;%d;%.10g;%.10g;%b;%b;%s" + newline
                    , entry.isVisible, entry.reserve, entry.timeStamp, entry.index, entry.latitude, entry.longitude
                    , entry.providerGPS, entry.isActive, entry.comment));
        }

        myWriter.write (newline + "// (t)arget stack 2 (map)" + newline);
        j = tgStack2.getSize();
        for (i=0; i< j; i++) {
            TgValues entry = tgStack2.getEntry (i);
            myWriter.write (String.format (Locale.US,"t2=%d;%d;%b;%s" +
                            newline
                    , entry.timeStamp, entry.index, entry.isActive, entry.comment));
        }

        myWriter.write (newline + "// (t)arget stack 3 (info)" + newline);
        j = tgStack3.getSize();
        for (i=0; i< j; i++) {
            TgValues entry = tgStack3.getEntry (i);
            myWriter.write (String.format (Locale.US,"t3=%d;%d;%b;%s" +
                            newline
                    , entry.timeStamp, entry.index, entry.isActive, entry.comment));
        }

        myWriter.write (newline + "// (t)4 (target 3 case sensitive)" + newline);
        myWriter.write (String.format (Locale.US,"t4=%b" +
                        newline
                , Act97_Info.toggleCase));

        myWriter.write (newline + "// (s)ensor settings" + newline);
        for (i = 0; i < Act01_Sensors.seStack.getSize(); i++) {
            // s lines store the sensor type, not the stack position, so they stay valid when the
            // set of sensors changes; parse1Line maps the type back with getIndex.
            myWriter.write(String.format("s%d=%d" + newline,
                    Act01_Sensors.seStack.getType(i),
                    Act01_Sensors.seStack.getEntry(i).modus));
        }

        myWriter.write (newline + "// e(x)tra flags" + newline);
        for (i=0; i< maxExtras; i++) {
            myWriter.write (String.format ("x%02d=%02d" + newline, i, extraFlag[i]));
        }

        // ------------------ meteorology display -------------------------------
        myWriter.write (newline + "// (meteo) flags" + newline);
        for (i=0; i < maxMeteos; i++) {
            myWriter.write (String.format ("meteo%02d=%02d" + newline, i, meteoFlag[i]));
        }

        myWriter.write (newline + "// (metxt) text" + newline);
        for (i=0; i< maxMeteos; i++) {
            myWriter.write (String.format ("metxt%02d=%s" + newline, i, meteoText[i]));
        }

        myWriter.write (newline + "// QNH = barometric pressure at MSL" + newline);
        // Two decimals, so 1013.25 is written as qnh=1013.25.
        myWriter.write (String.format (Locale.US,"qnh=%.2f" + newline,QNHvalue));

        myWriter.write (newline + "// (g)raphics selector" + newline);
        for (i=0; i < maxGlobals; i++) {
            myWriter.write (String.format (Locale.US, "g%02d=%02d" + newline, i, graphicSelect[i]));
        }

        // two flags per graphic, 2 = graphic does not exist
        myWriter.write (newline + "// (a)ctive (g)raphics (x)" + newline);

        // i = -1: Act01_Sensors.spectrumData
        for (i = -1; i < Act01_Sensors.seStack.getSize(); i++) {
            SensorData it;
            if     (i < 0) it = Act01_Sensors.spectrumData;
            else           it = Act01_Sensors.seStack.getEntry (i);

            int ID = it.type;
            int flagPlus2[] = new int[10];

            int k, l, m;
            for (k=0; k < 5; k++) {
                for (l=0; l < 2; l++) {
                    m = k*2 + l;
                    // Graphics at or beyond graphNum are written as 2 so the reader can rebuild
                    // graphNum: graphNum 2 yields four 0/1 flags followed by six 2s.
                    if (k < it.graphNum) flagPlus2[m] = (it.graphOnOff [k][l]) ? 1 :0;
                    else                 flagPlus2[m] = 2;
                }
            }

            myWriter.write (String.format (Locale.US,"agx%02d=%d;%d;%d;%d;%d;%d;%d;%d;%d;%d" + newline, ID
                    , flagPlus2[0], flagPlus2[1], flagPlus2[2], flagPlus2[3], flagPlus2[4]
                    , flagPlus2[5], flagPlus2[6], flagPlus2[7], flagPlus2[8], flagPlus2[9]
            ));
        }

        myWriter.write (newline + "// (p)anel / dash board" + newline);
        for (i=0; i< maxPanels; i++) {
            myWriter.write (String.format ("p%02d=%d" + newline, i, panelFlag[i]));
        }

        myWriter.write (newline + "// step (c)ounter" + newline);
        for (i=0; i< maxSteps; i++) {
            myWriter.write (String.format ("c%02d=%d" + newline, i, stepFlag[i]));
        }

        myWriter.write (newline + "// (h)istogram type"   + newline);
        for (i=0; i< maxHistos; i++) {
            myWriter.write (String.format ("h%02d=%02d" + newline, i, histoFlag[i]));
        }

        // maps ---------------------------------------------------------------
        myWriter.write (newline + "// (m)aps"   + newline);
        for (i=0; i< maxMaps; i++) {
            myWriter.write (String.format ("mi%02d=%d" + newline, i, mapInt[i]));
        }
        for (i=0; i< maxMaps; i++) {
            myWriter.write (String.format (Locale.US,"md%02d=%.10g" + newline, i, mapDouble[i]));
        }
        for (i=0; i< maxMaps; i++) {
            myWriter.write (String.format ("mb%02d=%b" + newline, i, mapBoolean[i]));
        }

        // weather data ---------------------------------------------------------------
        myWriter.write (newline + "// (w)eather (d)ata" + newline);
        for (i=0; i< Act01_Sensors.wdStack.getSize(); i++) {
            // The index comes first and is read back as the wdStack position; the type is written
            // for readers of the file and only checked to be numeric on reading.
            myWriter.write (String.format ("wd%02d=%d;%b" + newline, i
                    , Act01_Sensors.wdStack.getEntry (i).type
                    , Act01_Sensors.wdStack.getEntry (i).onOff));
        }

        myWriter.write (newline + "// geo (b)oun(d)aries" + newline);
        for (i=0; i< Act01_Sensors.bdStack.getSize(); i++) {
            BdValues actual  = Act01_Sensors.bdStack.getEntry (i);
            double minLat = actual.bottomLeft.getLatitude ();
            double minLon = actual.bottomLeft.getLongitude();
            double maxLat = actual.topRight.getLatitude   ();
            double maxLon = actual.topRight.getLongitude  ();
            myWriter.write (String.format (Locale.US,"bd%02d=%s;%s;%d;%.10g;%.10g;%.10g;%.10g" + newline, i, actual.date, actual.provider, actual.count
                    , minLat, minLon, maxLat, maxLon));
        }

        // pilot's log thresholds --------------------------------------------------------------
        myWriter.write (newline + "// pilot's (l)og)"   + newline);
        for (i=0; i< maxThresholds; i++) {
            myWriter.write (String.format ("li%02d=%d" + newline, i, thresholdFlag[i]));
        }
        for (i=0; i< maxThresholds; i++) {
            myWriter.write (String.format (Locale.US,"lf%02d=%.3f" + newline, i, thresholdValue[i]));
        }

        myWriter.write (newline + "// (w)ind (t)riangle"   + newline);
        for (i=0; i< maxWind; i++) {
            myWriter.write (String.format (Locale.US,"wti%02d=%d" + newline, i, windUnit[i]));
        }
        for (i=0; i< maxWind; i++) {
            myWriter.write (String.format (Locale.US,"wtf%02d=%.10g" + newline, i, windTriangle [i]));
        }

        // main activity menu sequence ...
        myWriter.write (newline + "// (m)enu (li)ne"   + newline);
        for (i=0; i< MenuLine.menuSequence.length; i++) {
            // Element 0 is the row and element 1 the position. The menu text after ";" is only for
            // readers of the file and is ignored by parse1Line.
            myWriter.write (String.format (Locale.US,"mli%02d=%d;%s" + newline, i, MenuLine.menuSequence [i]
                    , MenuLine.menuString [i]));
        }

        myWriter.close ();
    }


    /**
     * Opens today's CSV file in append mode and writes a header block framed by "header;start" and
     * "header;end", preceded by a blank line; the replay uses the two markers to separate
     * recordings. Returns null without storage access, and otherwise returns the writer open and
     * flushed.
     */
    public BufferedWriter createCsvFile(Context myContext1, String filename, String appName) throws Exception  {
        BufferedWriter myWriter;
        if (!Act01_Sensors.storageIsGranted) return null;

        String separator = getSeparator();

        filename = currentDate + "_" + filename;
        FileHandler.lastFilename = filename + " (wr)";

        File mount = getMountName(myContext1);
        // Free space in MB is available blocks times block size divided by 2^20: 1,000,000 blocks
        // of 4096 bytes give 3906.25 MB.
        StatFs statFs = new StatFs(mount + "");
        double blockSize = statFs.getBlockSize();
        double blockCount = statFs.getAvailableBlocks();
        double free = blockCount * blockSize / 1048576;
        String pathName = mount + File.separator + sensorrecpathname;
        File mainFile1 = getPathName(myContext1, filename);

        myWriter = new BufferedWriter(new FileWriter(mainFile1, true));

        // blank line separates the recordings
        myWriter.write(" " + "\n");

        myWriter.write("header"+separator+"start"+"\n");
        myWriter.write("header"+separator+"app name"+separator+appName +"\n");

        String line;
        line = "header"+separator+"android"+separator+Build.VERSION.RELEASE+separator;
        line = line +  "SDK_INT"+separator+Build.VERSION.SDK_INT+separator;
        line = line +  "targetSdkVersion"+separator+Act01_Sensors.targetSdkVersion+separator;
        line = line +  "minSdkVersion"+separator
                +      ((Act01_Sensors.minSdkVersion >= 0)
                ?       (Object) Act01_Sensors.minSdkVersion
                : "?");
        myWriter.write (line + "\n");

        myWriter.write("header"+separator+"smartphone"+separator+Build.MANUFACTURER+separator+
                "model"+separator+Build.MODEL+"\n");

        myWriter.write("header"+separator+"free MB"+separator+free+separator+pathName+"\n");
        // These column lines sit between header start and header end. There the replay only looks
        // for the end marker, so they are never parsed as data.
        myWriter.write("info"+separator+"time"+separator+"excel time"+separator+"info text"+separator+
                "info comment"+"\n");

        myWriter.write("geo"+separator+"time"+separator+"excel time"+separator+"lon"+separator+"lat"+separator+
                "alt"+separator+"provider"+separator+"accuracy"+separator+"course"+separator+
                "speed"+separator+"distance"+separator+"climb rate GPS"+"\n");

        myWriter.write("1-13+(sensors)"+separator+"time"+separator+"excel time"+separator+"x"+separator+"y"+separator+
                "z"+separator+"abs value"+separator+"additional"+"\n");
        myWriter.write("1=accelerometer"+separator+"time"+separator+"excel time"+separator+"x"+separator+"y"+separator+
                "z"+separator+"abs value"+separator+"steps"+"\n");
        myWriter.write("3=orientation"+separator+"time"+separator+"excel time"+separator+"heading"+separator+"y"+separator+
                "z"+separator+"abs value"+separator+"rate of turn"+"\n");
        myWriter.write("6=pressure"+separator+"time"+separator+"excel time"+separator+"pressure"+separator+"QNH"+separator+
                "altitude QNH"+separator+"climb rate QNH"+"\n");

        myWriter.write("micro"+separator+"time"+separator+"excel time"+separator+"peak"+separator+"average"+separator+"RMS"+"\n");

        myWriter.write("battery"+separator+"time"+separator+"excel time"+separator+"level [%]"+separator+"voltage"+separator+
                "temperature"+separator+"mixed"+"\n");

        myWriter.write("action"+separator+"time"+separator+"excel time"+separator+"action type"+separator+"health"+separator
                +"status"+separator+"charge"+separator+"plug"+separator
                +"level [%]"+separator+"voltage"+separator+"temperature"+separator+"technology"+"\n");
        myWriter.write("event"+separator+"time"+separator+"excel time"+separator+"statistics"+separator+"start/stop"+"\n");

        myWriter.write("average"+separator+"time"+separator+"excel time"+separator+"lon"+separator+"lat"+separator+
                "alt"+separator+"acc"+"\n");
        myWriter.write("stdDev"+separator+"time"+separator+"excel time"+separator+"lon"+separator+"lat"+separator+
                "alt"+separator+"acc"+separator+"count"+"\n");

        myWriter.write("gdl"+separator+"time"+
                                 separator+"excel time"+
                                 separator+"index"+
                                 separator+"message Id"+
                                 separator+"callsign"+
                                 separator+"aircraft type"+
                                 separator+"gld90 timestamp"+
                                 separator+"lon"+
                                 separator+"lat"+
                                 separator+"alt[ft]"+
                                 separator+"sog[kt]"+
                                 separator+"climb rate[ft/min]"+
                                 separator+"heading"+
                                 separator+"cog"+
                                 separator+"address"+
                                 separator+"status"+
                                 separator+"misc"+
                                 separator+"NIC+NACp"+
                                 separator+"emPrio"+"\n");

        myWriter.write("header"+separator+"end"+"\n");
        myWriter.flush();

        return myWriter;
    }


    /**
     * Chooses the parser by the end of the file name. A name matching none of the three is passed
     * over without a message.
     */
    private void readDataFile (Context myContext2, String filename, int segment, int nbrSegments) throws Exception {
        lastFilename = filename + " (rd)";
        if (filename.endsWith(sensordatafilename)) {
            readCsvOrKmlFile(myContext2, filename, 1, "csv", segment, nbrSegments);
        }
        if (filename.endsWith(sensorposGfilename)) {
            readCsvOrKmlFile(myContext2, filename, 2, "gps", segment, nbrSegments);
        }
        if (filename.endsWith(sensorposNfilename)) {
            readCsvOrKmlFile(myContext2, filename, 3, "net", segment, nbrSegments);
        }
    }


    /**
     * True only for exactly three plain decimal numbers such as "8.5,47.1,420". An indented
     * coordinate line splits with a leading empty element into four and does not count, and
     * neither do exponent forms.
     */
    private boolean isDataTriple (String[] splitLine) {

        boolean result = false;
        if (splitLine.length == 3 && splitLine[0].matches(floatingPoint) &&
                                     splitLine[1].matches(floatingPoint) &&
                                     splitLine[2].matches(floatingPoint)) {
            result = true;
        }
        return result;
    }


    // pre-reads a kml file and collects start time, time increment and UTC offset of every segment
    private DtStack createDtStack (Context myContext1
            ,    String filename, boolean isFirst) {
        // Returns one entry per track segment (start UTC, spacing, UTC offset, forgiving flag),
        // which readCsvOrKmlFile reads by segment number. Without storage access or when the file
        // cannot be opened, the stack comes back empty.
        DtStack dtStack = new DtStack ();
        forgiving = false;
        if (!Act01_Sensors.storageIsGranted) return dtStack;

        File mainFile1 = getPathName (myContext1, filename);
        long fileLength = Math.max (mainFile1.length(), 1);

        BufferedReader myReader1;
        try { myReader1 = new BufferedReader (new FileReader(mainFile1));  }
        catch (FileNotFoundException e)
            { e.printStackTrace();
            return dtStack;
            }

        // For a single-file replay this pre-pass runs the bar backwards from progressSize to 0;
        // after a quarter of the bytes it shows 750. The main pass then fills it again.
        if      (isFirst) currentProgress = FileHandler.progressSize;
        setProgressBar (currentProgress, isFirst);

        String line = null;
        int oldPercent       = 0;
        int parseState       = 0;
        int segmentLines     = 0;     // coordinates of a segment without time stamps
        int coordLines       = 0;     // coordinates between <coordinates> and </coordinates>
        boolean hasStartTime = false;
        int utcOffset        = 0;
        long totalLineLength = 0;
        long startTime       = 0;     // UTC
        long startLocalTime  = 0;

        // The loop stops at end of file, at a read error or when abortReading is set from outside.
        while (true) {
            try {line = myReader1.readLine(); } catch (IOException e) {e.printStackTrace(); line = null; }
            if (line == null || abortReading) break;

            // The added 1 stands for the line break removed by readLine, so percent ends near
            // progressSize. fileLength is at least 1, so an empty file does not divide by zero.
            totalLineLength +=  (line.length() + 1);
            int percent     = (int) (totalLineLength * FileHandler.progressSize / fileLength + 0.5F);
            if          (percent > oldPercent) {
                oldPercent = percent;
                if      (isFirst) currentProgress = FileHandler.progressSize - percent;
                setProgressBar (currentProgress, isFirst);
            }

            if          (line.length() > 0) {
                // Splitting also on "<" and ">" turns "      <Info>Start at D T Z</Info>" into
                // ["", "Info", "Start", "at", D, T, Z, "/Info"]. That is why the tags are compared
                // at elements 1 and 2 and the date, time and zone are taken from 4, 5 and 6.
                String[] splitLine     = line.split("[;, \t<>]+");
                if          (splitLine.length > 1) {

                    // States: 0 looks for a Start info or bare coordinates, 1 waits for
                    // <coordinates> after a Start, 2 counts coordinates, 3 waits for the stop info
                    // after </coordinates>, and 4 is inside coordinates that had no Start info.
                    switch (parseState) {

                        case 1:
                            if (splitLine[1].equals("coordinates")) {
                                parseState = 2;
                            }
                            break;

                        case 2:
                            if (splitLine[1].equals("/coordinates")) {
                                parseState = 3;
                            }
                            if (isDataTriple (splitLine)) coordLines++;
                            break;

                        case 3:
                            // && binds tighter than ||, so this matches an Info/Stop2 line or any
                            // line whose element 2 is "Stop". writeKmlFooter writes Stop2 before
                            // Stop, so the Stop2 line ends the segment and the following Stop line
                            // arrives in state 0, where it is ignored.
                            if ((splitLine.length > 2) &&
                                (splitLine[1].equals("Info")  && splitLine[2].equals("Stop2")
                                        || splitLine[2].equals("Stop"))) {

                                long stopDelta;
                                if (splitLine[2].equals("Stop2")) {
                                    if (splitLine.length > 6) {
                                        tf.stringToTime(splitLine[5]);
                                        stopDelta = tf.stringToTimeUTC(splitLine[4] + " " + splitLine[5] + " "
                                                + splitLine[6]) - startTime;
                                    } else {
                                        stopDelta = defaultTime;
                                    }
                                } else if (splitLine[2].equals("Stop") && splitLine.length > 4) {
                                    // Stop carries only a local clock time, and a negative
                                    // difference is taken as crossing midnight: a start of
                                    // 23:59:00 and a stop of 00:01:00 give -86280000 + 86400000 =
                                    // 120000 ms.
                                    stopDelta = tf.stringToTime(splitLine[4]) - startLocalTime;
                                    if (stopDelta < 0) stopDelta += 86400000L;   // past midnight
                                } else {
                                    stopDelta = defaultTime;
                                }

                                long deltaTime;
                                // n coordinates span n - 1 intervals. 61 points over 60000 ms give
                                // 1000 ms, while 3 points over 60000 ms give 30000, clamped to
                                // 11000. Without a Start time, with fewer than two points or with
                                // a non-positive span, the spacing is defaultTime, 1000 ms.
                                if (hasStartTime && coordLines > 1 && stopDelta > 0) {
                                    deltaTime = (long) ((double) stopDelta / (coordLines - 1) + 0.5);
                                    deltaTime = Math.min (Math.max (deltaTime, minDeltaTime), maxDeltaTime);
                                } else {
                                    deltaTime = defaultTime;
                                }

                                // false marks a segment with real time stamps; the counters and
                                // hasStartTime are reset for the next placemark.
                                dtStack.push (startTime, deltaTime, utcOffset, false);
                                parseState   = 0;
                                coordLines   = 0;
                                hasStartTime = false;
                            }
                            break;

                        case 4:
                            // coordinates without any time information
                            if (isDataTriple (splitLine)) {
                                segmentLines++;
                            } else {
                                // A non-triple line ends the untimed run. Its end is taken as the
                                // file's last-modified time, and the start is placed segmentLines
                                // spacings earlier: 600 points at max(100, 1000) = 1000 ms start
                                // 600 s before that time. Before Android O, the current time is
                                // used instead.
                                if (segmentLines > 0) {
                                    long lastModified = System.currentTimeMillis();
                                    try {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            lastModified = Files.readAttributes(mainFile1.toPath(),
                                                    BasicFileAttributes.class).lastModifiedTime().toMillis();
                                        }
                                    } catch (IOException e) { e.printStackTrace(); }

                                    // calculate the start time from the last modified time
                                    long deltaTime = Math.max (getUpdateRate(), defaultTime);
                                    startTime  = lastModified - segmentLines * deltaTime;
                                    utcOffset  = tf.getOffsetFromUTC1(lastModified);
                                    forgiving  = true;
                                    // true marks the segment as forgiving. The main pass then
                                    // starts it without a <coordinates> line and accepts a closing
                                    // line other than </coordinates> once data was read.
                                    dtStack.push (startTime, deltaTime, utcOffset, true);
                                }
                                parseState = 0;
                            }
                            break;

                        case 0:
                        default:
                            if ((splitLine.length > 2) &&
                                (splitLine[1].equals("Info")  && splitLine[2].equals("Start"))) {

                                // A Start info with too few fields still opens a segment, but
                                // without a time, so its spacing falls back to defaultTime.
                                if          (splitLine.length > 6) {
                                    startLocalTime = tf.stringToTime   (splitLine[5]);
                                    startTime      = tf.stringToTimeUTC(splitLine[4] + " " + splitLine[5] + " "
                                            + splitLine[6]);
                                    utcOffset      = tf.stringToOffsetUTC (splitLine[6]);
                                    parseState     = 1;
                                    hasStartTime   = true;
                                }
                                else {
                                    parseState     = 1;
                                    hasStartTime   = false;
                                }
                            }
                            // A coordinate outside any Start info begins an untimed run that state
                            // 4 handles.
                            if (isDataTriple (splitLine)) {
                                segmentLines++;
                                parseState = 4;
                            }
                            break;
                    }
                }
            }
        }

        try { myReader1.close(); } catch (IOException e) { e.printStackTrace(); }

        if            (isFirst) currentProgress = 0;
        setProgressBar (currentProgress, isFirst);
        return dtStack;
    }


    // replays a csv file (TypeID 1) or a kml file (TypeID 2 = gps, 3 = net)
    private void readCsvOrKmlFile(Context myContext2, String filename, int TypeID, String notation
                                  ,    int       segment, int nbrSegments) throws Exception {

        if (!Act01_Sensors.storageIsGranted) return;

        // A single-file replay passes nbrSegments 1, so isFirst means single-file mode; isLast
        // marks the final file of a multi-file read, and a single file is both.
        boolean isFirst  =      nbrSegments == 1;
        boolean isLast   =      segment == nbrSegments - 1;

        // Resets the replay state and weather flags for each file. globalLocOrigin 2 also makes
        // getSamplingRate report the replayed rate.
        Act01_Sensors.seStack.initFirstSens (true);
        abortReading = false;
        forgiving    = false;
        replayActive = true;
        metarExists  = false;
        tafExists    = false;
        metarICAO    = "??";
        tafICAO      = "??";
        Act01_Sensors.globalLocOrigin = 2;  // replay
        Act01_Sensors.pressureDataAvailable = false;

        // kml: collect the time information of all segments first
        DtStack dtStack = null;
        // Only KML needs the pre-pass, because its coordinates carry no time stamps of their own.
        if (TypeID != 1) dtStack = createDtStack (myContext2, filename, isFirst);

        PositionFilter positionFilter = new PositionFilter();
        File mainFile1 = getPathName (myContext2, filename);
        long fileLength = Math.max (mainFile1.length(), 1);

        BufferedReader myReader1;
        try { myReader1 = new BufferedReader (new FileReader(mainFile1));  }
        catch (FileNotFoundException e)
            { e.printStackTrace();
            return;
            }

        if      (isFirst) currentProgress = 0;
        setProgressBar (currentProgress, isFirst);
        PilotsLog.restartPilotData ();

        // gdl90Stack is shared with other threads, so it is cleared holding mutex61. An interrupt
        // while waiting is rethrown unchecked and ends the replay through the catch in
        // readInParallelThread1.
        try {
            mutex61.acquire();
            Act01_Sensors.gdl90Stack.clear();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            mutex61.release();
        }

        // In a multi-file read, each file first announces itself with resultCurrentFile, its
        // segment number, the file count and its name.
        if (!isFirst) {
            Message msg = new Message();
            msg.arg1 = resultCurrentFile;
            arg3 = segment;
            arg4 = nbrSegments;
            arg6 = filename;
            sendEndOfReadMessage(msg);
        }

        long totalLineLength = 0;
        long deltaTime       = defaultTime;
        boolean firstPosition = true;
        int segNum           = 0;
        int parseState       = 0;
        int oldPercent       = 0;
        String line          = null;
        boolean dataInSegment = false;
        int utcOffset        = 0;
        int geoCount         = 0;
        int sensorCount      = 0;
        int batteryCount     = 0;
        int oldBatteryCount  = 0;
        boolean startGPS     = true;
        boolean startNet     = true;
        boolean newSpectrum  = true;
        long timeStamp       = 0;

        while (true) {
            try {line = myReader1.readLine(); } catch (IOException e) {e.printStackTrace(); line = null; }
            if (line == null || abortReading) break;

            lineCountCsvOrKmlFile++;
            totalLineLength +=  (line.length() + 1);
            int percent     = (int) (FileHandler.progressSize * totalLineLength / fileLength + 0.5F);
            if          (percent > oldPercent) {
                oldPercent = percent;
                if      (isFirst) currentProgress = percent;
                setProgressBar (currentProgress, isFirst);
            }

            if          (line.length() == 0) continue;

            // Two splits are kept. splitLine2 also splits on spaces, for numeric fields.
            // splitLine3 keeps spaces inside fields, for free text such as METAR, callsigns and
            // battery texts, whose fields would break apart otherwise. A line that uses only spaces
            // as separators is split like splitLine2.
            String[] splitLine2 = line.split("[;, \t]+");
            String[] splitLine3 = (line.indexOf(';') < 0 && line.indexOf(',') < 0 && line.indexOf('\t') < 0)
                    ? splitLine2 : line.split("[;,\t]+");

            // Lines with at most one field carry nothing to replay; this includes the blank line
            // before each CSV header block, which splits into no fields.
            if          (splitLine2.length <= 1) continue;

            if (TypeID == 1) {

                // ------------------------- csv file -------------------------
                if (parseState != 1) {
                    if (splitLine2[0].equals("header") && splitLine2[1].equals("end")) {
                        Act01_Sensors.seStack.initFirstSens (true);
                        segNum++;
                        PilotsLog.closePilotData (false, TypeID);
                        firstPosition = true;
                        parseState    = 1;
                        startGPS      = true;
                        startNet      = true;
                        newSpectrum   = true;
                    }
                }
                else {
                    if (splitLine2[0].equals("header") && splitLine2[1].equals("start")) {
                        parseState = 0;
                    }

                    if (splitLine2[0].equals("info")) {
                        // An info line whose text equals the GDL90 timeout text repeats the live
                        // timeout: traffic is cleared, the chart gets arg2 7, and the snackbar
                        // appears only when all aircraft are shown.
                        if (splitLine3.length == 4 && splitLine3[3].equals(Act01_Sensors.gdl90TimeoutText)) {
                            logEntry ("FH;" + Act01_Sensors.gdl90TimeoutText + " csv");
                            mutex61.acquire();
                            try {
                                Act01_Sensors.gdl90Stack.clear();
                            } finally {
                                mutex61.release();
                            }
                            SensorService.gdl90Timeout = true;
                            sendGDL90ToAct06_Chart(7);
                            if (mapBoolean[indexAllAircraft]) {
                                sendMessageToActivity(Act01_Sensors.gdl90TimeoutText, 0);
                            }
                        }
                        // An info line with five fields, whose text splits into four words with
                        // the last in parentheses, carries the UTC offset in its third word. All
                        // later serial times of the file are converted with it until another such
                        // line appears; before that the offset is 0.
                        if (splitLine3.length == 5) {
                            String[] splitInfo = splitLine3[4].split("[ \t]+");
                            if (splitInfo.length == 4 && splitInfo[3].startsWith("(")) {
                                utcOffset = tf.stringToOffsetUTC (splitInfo[2]);
                            }
                        }
                    }

                    if (splitLine2[0].equals("metar")) {
                        // Field 4 holds the raw METAR. Its station is the first word, or the
                        // second after a leading "METAR", and must be four capital letters. The
                        // first Qdddd or Adddd group sets replayQNH: Q1013 gives 1013 hPa, and
                        // A2992 gives 29.92 × 1013.25 / 29.92 = 1013.25 hPa.
                        if (splitLine3.length >= 5) {
                            PeriodicMeteo.metarRawText = splitLine3[4];
                            String[] splitMetar = PeriodicMeteo.metarRawText.split(" ");
                            metarICAO = splitMetar[splitMetar[0].equals("METAR") ? 1 : 0];
                            if (metarICAO.matches("[A-Z]{4}")) {
                                metarExists = true;
                                tafExists   = metarICAO.equals(tafICAO);
                                for (int k = 1; k < splitMetar.length; k++) {
                                    if (splitMetar[k].matches("[QA]\\d{4}")) {
                                        if (splitMetar[k].startsWith("Q")) {
                                            replayQNH = Double.parseDouble(splitMetar[k].substring(1));
                                            break;
                                        }
                                        // inHg * 100 -> hPa
                                        replayQNH = Double.parseDouble(splitMetar[k].substring(1)) / 100.0
                                                * 1013.25 / 29.92;
                                        break;
                                    }
                                }
                            }
                        }
                        // The periodic meteo task is restarted after every METAR line, whether or
                        // not the station was accepted.
                        if (Act01_Sensors.periodicMeteo != null) {
                            Act01_Sensors.periodicMeteo.stopPeriodicMeteo();
                            Act01_Sensors.periodicMeteo.startPeriodicMeteo("Filehandler, metar");
                        }
                    }

                    if (splitLine2[0].equals("taf")) {
                        if (splitLine3.length >= 5) {
                            PeriodicMeteo.tafRawText = splitLine3[4];
                            String[] splitTaf = PeriodicMeteo.tafRawText.split(" ");
                            // The TAF counts for the METAR station when that station is one of its
                            // first three words, so "TAF AMD ABCD ..." matches station ABCD.
                            if (splitTaf.length >= 3) {
                                for (int k = 0; k < 3; k++) {
                                    if (splitTaf[k].equals(metarICAO)) {
                                        tafICAO   = metarICAO;
                                        tafExists = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (Act01_Sensors.periodicMeteo != null) {
                            Act01_Sensors.periodicMeteo.stopPeriodicMeteo();
                            Act01_Sensors.periodicMeteo.startPeriodicMeteo("Filehandler, taf");
                        }
                    }

                    // The split that keeps spaces must give at least 20 fields, since callsigns
                    // may contain spaces; field 1 "time" marks the column line. Fields 15 to 19
                    // are hexadecimal, so "1F" gives 31, and the last four are narrowed to byte.
                    if (splitLine2[0].equals("gdl") && !splitLine2[1].equals("time") && splitLine3.length > 19) {
                        // The spreadsheet serial time in field 2 becomes Unix milliseconds, using
                        // the offset from the last info line.
                        timeStamp = tf.excelToUnixTime (Double.parseDouble (splitLine3[2]), utcOffset);
                        int    gdlIndex      = Integer.parseInt (splitLine3[3].trim());
                        int    messageId     = Integer.parseInt (splitLine3[4].trim());
                        String callsign      = splitLine3[5];
                        int    aircraftType  = Integer.parseInt (splitLine3[6].trim());
                        long   gdlTimeStamp  = Long.parseLong   (splitLine3[7].trim());
                        double longitude     = Double.parseDouble (splitLine3[8].trim());
                        double latitude      = Double.parseDouble (splitLine3[9].trim());
                        int    altitude      = Integer.parseInt (splitLine3[10].trim());
                        int    speed         = Integer.parseInt (splitLine3[11].trim());
                        int    climbRate     = Integer.parseInt (splitLine3[12].trim());
                        float  heading       = Float.parseFloat (splitLine3[13].trim());
                        float  cog           = Float.parseFloat (splitLine3[14]);
                        int    address       = Integer.parseInt (splitLine3[15], 16);
                        byte   status        = (byte) Integer.parseInt (splitLine3[16], 16);
                        byte   misc          = (byte) Integer.parseInt (splitLine3[17], 16);
                        byte   nicNacp       = (byte) Integer.parseInt (splitLine3[18], 16);
                        byte   emPrio        = (byte) Integer.parseInt (splitLine3[19], 16);

                        GDL90Data data = new GDL90Data();
                        data.messageId      = messageId;
                        data.ownShip        = messageId == PeriodicGDL90.messageOwnship;
                        data.callsign       = callsign;
                        data.aircraftType   = aircraftType;
                        data.timeStamp      = gdlTimeStamp;
                        data.longitude[0]   = longitude;
                        data.latitude[0]    = latitude;
                        data.altitude       = altitude;
                        data.speed          = speed;
                        data.climbRate      = climbRate;
                        data.heading        = heading;
                        data.cog            = cog;
                        data.partAddress    = address;
                        data.statusAndType  = status;
                        data.miscIndicators = misc;
                        data.NICandNACp     = nicNacp;
                        data.emergPrioSpare = emPrio;

                        try {
                            mutex61.acquire();
                            Act01_Sensors.gdl90Stack.replaceOrAdd(data);
                            // Only a record with index 0 drops entries older than trafficTimeout
                            // relative to its own GDL90 time, paces the replay and notifies the
                            // chart. Records with other indices are added without a pause.
                            if (gdlIndex == 0) {
                                Act01_Sensors.gdl90Stack.removeOldEntries(gdlTimeStamp, PeriodicGDL90.trafficTimeout);
                            }
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        } finally {
                            mutex61.release();
                        }

                        if (gdlIndex == 0) {
                            gdl90timeStamp = gdlTimeStamp;
                            SensorService.gdl90Timeout = false;
                            handleReplaySpeed (-1, timeStamp);
                            if (consumerId == Act06_Consumer) {
                                sendGDL90ToAct06_Chart(2);
                            }
                        }
                        replayTimeGDL90 = timeStamp;
                    }

                    // Fields: 2 serial time, 3 longitude, 4 latitude, 5 altitude, 6 provider, 7
                    // accuracy, 8 course, 9 speed, 10 distance. The longitude comes before the
                    // latitude. Field 10 is parsed only so that a malformed line fails.
                    if (splitLine2[0].equals("geo") && !splitLine2[1].equals("time") && splitLine3.length > 10) {
                        int indexGps = Act01_Sensors.seStack.getIndex (0);
                        timeStamp = tf.excelToUnixTime (Double.parseDouble (splitLine3[2]), utcOffset);
                        double longitude   = Double.parseDouble (splitLine3[3]);
                        double latitude    = Double.parseDouble (splitLine3[4]);
                        double altitude    = Double.parseDouble (splitLine3[5]);
                        String provider    = splitLine3[6];
                        float  horAccuracy = Float.parseFloat  (splitLine3[7]);
                        float  course      = Float.parseFloat  (splitLine3[8]);
                        float  speed       = Float.parseFloat  (splitLine3[9]);
                        Float.parseFloat (splitLine3[10]);

                        Location location = new Location(provider);
                        location.setTime       (timeStamp);
                        location.setLatitude   (latitude);
                        location.setLongitude  (longitude);
                        location.setAltitude   (altitude);
                        location.setAccuracy   (horAccuracy);
                        location.setBearing    (course);
                        location.setSpeed      (speed);

                        float climbRate;
                        // Only gps positions carry a bearing, speed and climb rate. net positions
                        // drop bearing and speed, and a speed of 0 drops the bearing as well.
                        if (provider.equals("gps")) {
                            climbRate = (float) SensorService.calculateClimbRateGPS (altitude, timeStamp);
                        } else {
                            location.removeBearing();
                            location.removeSpeed();
                            climbRate = 0.0F;
                        }
                        if (speed == 0.0F) {
                            location.removeBearing();
                        }

                        // With distance source 1, the default, speed over ground comes from
                        // PositionFilter; any other setting uses the recorded speed.
                        positionFilter.filterLatLon (firstPosition, 3000L, timeStamp, latitude, longitude, provider);
                        float sog = positionFilter.getSog();
                        if (extraFlag[indexDistanceSource] != 1) {
                            sog = speed;
                        }
                        SensorService.calcDistanceAndTime (firstPosition, timeStamp, sog, provider);

                        if (provider.equals("gps")) {
                            SensorService.gpsData.setGeoValues (myContext2, location, climbRate, startGPS, 0, true,
                                    SensorService.significantMotion, utcOffset, true);
                            Act01_Sensors.seStack.getEntry(indexGps)
                                    .setSensorValues6(0, 5, timeStamp, utcOffset, (float) altitude, horAccuracy,
                                    course, speed, 0.0F, true, true, speed != 0.0F, true,
                                    false, startGPS, provider);
                            if (startGPS) {
                                logEntry ("FH;readCsvOrKmlFile;startGPS;" + startGPS);
                            }
                            startGPS = false;
                        }
                        if (provider.equals("net")) {
                            SensorService.netData.setGeoValues (myContext2, location, 0.0F, startNet, 0, true,
                                    SensorService.significantMotion, utcOffset, true);
                            Act01_Sensors.seStack.getEntry(indexGps)
                                    .setSensorValues6(0, 5, timeStamp, utcOffset, (float) altitude, -horAccuracy,
                                    course, speed, 0.0F, true, true, false, false, false, startNet, provider);
                            startNet = false;
                        }
                        geoCount++;

                        int consumer = consumerId;
                        // Screens 3, 7, 8 and 9 get at most one geo update per 100 ms of
                        // wall-clock time, measured on the GPS entry of seStack; every other
                        // screen gets each position.
                        if (consumer != Act03_Consumer && consumer != Act07_Consumer
                                && consumer != Act08_Consumer && consumer != Act09_Consumer) {
                            sendReplayData(0, 5);
                        } else {
                            // limit the update rate of these consumers
                            long currentTimeMillis = System.currentTimeMillis();
                            if (currentTimeMillis - Act01_Sensors.seStack.getEntry(indexGps).lastUpdateTime > 100L) {
                                sendReplayData(0, 5);
                                Act01_Sensors.seStack.getEntry(indexGps).lastUpdateTime = currentTimeMillis;
                            }
                        }
                        // Pacing comes after sending, so the screen shows a position while the
                        // replay waits before the next one.
                        handleReplaySpeed (0, timeStamp);
                        firstPosition = false;
                    }

                    // The texts come from the split that keeps spaces, since battery texts may
                    // contain spaces, while the length check and the action name use the other
                    // split.
                    if (splitLine2.length > 11 && splitLine2[0].equals("action")
                            && splitLine2[3].equals("BATTERY_CHANGED")) {
                        String health      = splitLine3[4];
                        String status      = splitLine3[5];
                        String charge      = splitLine3[6];
                        String plug        = splitLine3[7];
                        float  level       = Float.parseFloat (splitLine3[8]);
                        float  voltage     = Float.parseFloat (splitLine3[9]);
                        float  temperature = Float.parseFloat (splitLine3[10]);
                        String technology  = splitLine3[11];
                        SensorService.batteryValue[0] = level;
                        SensorService.batteryValue[1] = voltage;
                        SensorService.batteryValue[2] = temperature;
                        SensorService.batteryText[0]  = technology;
                        SensorService.batteryText[1]  = status;
                        SensorService.batteryText[2]  = charge;
                        SensorService.batteryText[3]  = plug;
                        SensorService.batteryText[4]  = health;
                        SensorService.batteryDataValid = true;
                        batteryCount++;
                    }

                    // Field 3 is the sampling rate and fields 5 onward are the spectrum values, so
                    // a line of 261 fields holds 256 values. The array is reallocated and the
                    // display restarted only when the count or rate changes; the first spectrum of
                    // each segment is also flagged as new.
                    if (splitLine2[0].equals("spectrum")) {
                        int rate = Integer.parseInt (splitLine2[3]);
                        samplingRate = rate;
                        int fftLength = splitLine2.length - 5;
                        if (fftLength != oldFftLength || rate != oldSamplingRate) {
                            oldFftLength    = fftLength;
                            oldSamplingRate = rate;
                            SensorService.fftValue = new float[fftLength];
                            newSpectrum = true;
                        }
                        if (SensorService.fftValue != null) {
                            for (int k = 0; k < fftLength; k++) {
                                SensorService.fftValue[k] = Float.parseFloat (splitLine2[k + 5]);
                            }
                        }
                        SensorService.calculateAndShowSpectrum (newSpectrum);
                        newSpectrum = false;
                    }

                    // Sensor lines start with a numeric type, or with "micro" (-1) or "battery"
                    // (-2). Up to five values follow from field 3: "6;t;45000.5;1000.5" gives
                    // count 1 and values [1000.5, 0, 0, 0, 0].
                    if (splitLine2[0].matches("^[0-9]+$") || splitLine2[0].equals("micro")
                            || splitLine2[0].equals("battery")) {
                        int count = Math.min (splitLine2.length - 3, 5);
                        float[] sensorValues = new float[5];
                        for (int k = 0; k < count; k++) {
                            sensorValues[k] = Float.parseFloat (splitLine2[k + 3]);
                        }

                        int type;
                        if      (splitLine2[0].equals ("micro")   ) type = -1;
                        else if (splitLine2[0].equals ("battery") ) type = -2;
                        else                                        type = Integer.parseInt (splitLine2 [0]);
                        int index = Act01_Sensors.seStack.getIndex (type);

                        if (splitLine2.length > 2) {
                            timeStamp = tf.excelToUnixTime (Double.parseDouble (splitLine2[2]), utcOffset);
                        }

                        // pressure: recalculate altitude and climb rate with the QNH value
                        if (type == 6) {
                            Act01_Sensors.pressureDataAvailable = true;
                            if (count > 1) {
                                replayQNH = sensorValues[1];
                            }
                            if (splitLine2.length != 4 && panelFlag[18] != 0) {
                                QNHvalue = sensorValues[1];
                            } else {
                                sensorValues[1] = (float) QNHvalue;
                            }
                            double altitude  = SensorService.getAltitudeFromPressure (sensorValues[0], QNHvalue);
                            double climbRate = SensorService.calculateClimbRateQNH (altitude, timeStamp);
                            sensorValues[2] = (float) altitude;
                            sensorValues[3] = (float) climbRate;
                        }

                        // sensor not present on this device: create it
                        if (index == -999) {
                            int type0 = Act01_Sensors.seStack.getType (graphicSelect[0]);
                            int type1 = Act01_Sensors.seStack.getType (graphicSelect[1]);
                            String description = "type " + type;
                            String unit;
                            if (type > 0 && type <= 13) {
                                description = description + " ("
                                        + Act01_Sensors.sensorStackFull.getEntry(type).description + ")";
                                unit = Act01_Sensors.sensorStackFull.getEntry(type).unit;
                            } else {
                                unit = "?";
                            }
                            SensorData data = new SensorData(false, type, description, unit, "", "", 0.0F, 0.1F, 0.0F,
                                    0, "", "", null);
                            data.modus = 2;
                            logEntry ("FH;readCsvOrKmlFile;new sd;" + data.description);
                            Act01_Sensors.seStack.push (data);
                            Act01_Sensors.seStack.sortType ();
                            Act01_Sensors.seStack.restoreBatteryAndMicro ();
                            index = Act01_Sensors.seStack.getIndex (type);
                            Act01_Sensors.addSensorBuffer (index);
                            graphicSelect[0] = Act01_Sensors.seStack.getIndex (type0);
                            graphicSelect[1] = Act01_Sensors.seStack.getIndex (type1);
                        }

                        if (index != -999) {
                            SensorData it = Act01_Sensors.seStack.getEntry(index);
                            it.setSensorValues6(type, count, timeStamp, utcOffset, sensorValues[0], sensorValues[1],
                                    sensorValues[2], sensorValues[3], sensorValues[4],
                                    true, true, true, true, true, it.firstSens, "--");
                            // firstSens is true only for the first value of each sensor in a
                            // segment, because initFirstSens runs at every header end.
                            it.firstSens = false;
                            if (type == 1) {
                                // Steps use the recorded fourth value when present, otherwise the
                                // magnitude of the first three values.
                                SensorService.calculateSteps (count > 3 ? sensorValues[3]
                                        : SensorService.absValue (sensorValues[0], sensorValues[1], sensorValues[2]));
                            }
                            if (type == 3 && splitLine2.length > 7) {
                                SensorService.rateOfTurn = SensorService.calculateRoT (
                                        Float.parseFloat (splitLine2[3]), timeStamp);
                            }
                            // Sensors with reporting mode 2 keep their value as oneShot. Type 17
                            // also updates significantMotion, which the following geo records pass
                            // to setGeoValues.
                            if (it.reportingMode == 2) {
                                it.oneShot = (int) sensorValues[0];
                                if (type == 17) {
                                    SensorService.significantMotion = (int) sensorValues[0];
                                }
                            }
                            sensorCount++;

                            int consumer = consumerId;
                            // The cockpit screen (13) only gets types 3, 1, 9, 11 and 6. Screens
                            // 3, 7 and 8 get at most one update per sensor per 100 ms, and screen
                            // 3 also gets (-4, 9) after each new BATTERY_CHANGED line. Screen 4
                            // only gets the two selected graphics, 5 and 6 only refresh the
                            // histogram, and 9 only gets type 3.
                            if (consumer != Act13_Consumer) {
                                switch (consumer) {
                                    case Act03_Consumer:
                                    case Act07_Consumer:
                                    case Act08_Consumer: {
                                        if (consumerId == Act03_Consumer && batteryCount > oldBatteryCount) {
                                            sendReplayData(-4, 9);
                                            oldBatteryCount = batteryCount;
                                        }
                                        long currentTimeMillis = System.currentTimeMillis();
                                        if (currentTimeMillis - it.lastUpdateTime > 100L) {
                                            sendReplayData(type, 5);
                                            it.lastUpdateTime = currentTimeMillis;
                                        }
                                        break;
                                    }
                                    case Act04_Consumer: {
                                        int select0 = Math.min (graphicSelect[0], Act01_Sensors.seStack.getSize() - 1);
                                        int select1 = Math.min (graphicSelect[1], Act01_Sensors.seStack.getSize() - 1);
                                        if (index == select0 || index == select1) {
                                            sendReplayData(type, 5);
                                        }
                                        break;
                                    }
                                    case Act05_Consumer:
                                    case Act06_Consumer:
                                        updateHistogram (index);
                                        break;
                                    case Act09_Consumer:
                                        if (type == 3) {
                                            sendReplayData(type, 5);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else if (type == 3 || type == 1 || type == 9 || type == 11 || type == 6) {
                                sendReplayData(type, 5);
                            }
                            handleReplaySpeed (type, timeStamp);
                        }
                    }

                    // An info line of eight fields of the form "...;sensor;T;...;accuracy;A" sets
                    // the accuracy of sensor type T to A when that type is in seStack.
                    if (splitLine3[0].equals("info") && splitLine3.length == 8
                            && splitLine3[3].equals("sensor") && splitLine3[6].equals("accuracy")) {
                        int accuracy   = Integer.parseInt (splitLine3[7]);
                        int sensorType = Integer.parseInt (splitLine3[4]);
                        int index = Act01_Sensors.seStack.getIndex (sensorType);
                        if (index != -999) {
                            Act01_Sensors.seStack.getEntry(index).accuracy = accuracy;
                        }
                    }
                }
                replayTime = timeStamp;
            }

            // ------------------------- kml file -------------------------
            else if (parseState != 1) {
                // The main pass splits without "<" and ">", so "        <coordinates>" gives ["",
                // "<coordinates>"]. At that line, or at any line of a forgiving segment, the
                // segment's spacing and offset are loaded and timeStamp is set one spacing before
                // the start. A start of 1,000,000 with spacing 1000 gives 999,000, so the first
                // point lands on 1,000,000.
                if (splitLine2[1].equals("<coordinates>") || dtStack.getForgiving(segNum)) {
                    deltaTime = dtStack.getDelta (segNum);
                    utcOffset = dtStack.getOffsetUTC (segNum);
                    timeStamp = dtStack.getStartUTC (segNum) - deltaTime;
                    PilotsLog.closePilotData (false, TypeID);
                    parseState = 1;
                }
            }
            else {
                // Each coordinate triple advances the time by the segment spacing; the position
                // filter supplies course and speed, which KML does not store.
                boolean dataTriple = isDataTriple (splitLine2);
                if (dataTriple) {
                    int indexGps = Act01_Sensors.seStack.getIndex (0);
                    double longitude = Double.parseDouble (splitLine2[0]);
                    double latitude  = Double.parseDouble (splitLine2[1]);
                    double altitude  = Double.parseDouble (splitLine2[2]);
                    timeStamp += deltaTime;

                    Location location = new Location(notation);
                    location.setTime       (timeStamp);
                    location.setLatitude   (latitude);
                    location.setLongitude  (longitude);
                    location.setAltitude   (altitude);
                    location.setAccuracy   (0.0F);
                    location.removeAccuracy();
                    location.setBearing    (0.0F);
                    location.setSpeed      (0.0F);

                    // With distance source other than 1, course and speed are set to 0 instead of
                    // the filter's values.
                    positionFilter.filterLatLon (firstPosition, 6000L, timeStamp, latitude, longitude, notation);
                    float sog = positionFilter.getSog();
                    if (extraFlag[indexDistanceSource] != 1) {
                        sog = 0.0F;
                    }
                    float cog = positionFilter.getCog();
                    if (extraFlag[indexDistanceSource] != 1) {
                        cog = 0.0F;
                    }
                    location.setBearing (cog);
                    location.setSpeed   (sog);
                    SensorService.calcDistanceAndTime (firstPosition, timeStamp, sog, notation);

                    if (notation.equals("gps")) {
                        float climbRate = (float) SensorService.calculateClimbRateGPS (altitude, location.getTime());
                        SensorService.gpsData.setGeoValues (myContext2, location, climbRate, startGPS, 1, true,
                                SensorService.significantMotion, utcOffset, true);
                        Act01_Sensors.seStack.getEntry(indexGps)
                                .setSensorValues6(0, 5, timeStamp, utcOffset, (float) altitude, 0.0F, cog, sog, 0.0F,
                                true, false, sog != 0.0F, true, false, startGPS, notation);
                        startGPS = false;
                    }
                    if (notation.equals("net")) {
                        SensorService.netData.setGeoValues (myContext2, location, 0.0F, startNet, 1, true,
                                SensorService.significantMotion, utcOffset, true);
                        Act01_Sensors.seStack.getEntry(indexGps)
                                .setSensorValues6(0, 5, timeStamp, utcOffset, (float) altitude, -0.0F, cog, sog, 0.0F,
                                true, false, false, false, false, startNet, notation);
                        startNet = false;
                    }
                    geoCount++;

                    int consumer = consumerId;
                    if (consumer != Act03_Consumer && consumer != Act07_Consumer
                            && consumer != Act08_Consumer && consumer != Act09_Consumer) {
                        sendReplayData(0, 5);
                    } else {
                        long currentTimeMillis = System.currentTimeMillis();
                        if (currentTimeMillis - Act01_Sensors.seStack.getEntry(indexGps).lastUpdateTime > 100L) {
                            sendReplayData(0, 5);
                            Act01_Sensors.seStack.getEntry(indexGps).lastUpdateTime = currentTimeMillis;
                        }
                    }
                    handleReplaySpeed (0, timeStamp);
                    firstPosition = false;
                    dataInSegment = true;
                }
                else {
                    // Any line other than a triple ends the coordinate block. It must be
                    // </coordinates>, unless the segment is forgiving and has already produced
                    // data. Otherwise the exception ends the replay and readInParallelThread1
                    // reports an error at lineCountCsvOrKmlFile.
                    if (!splitLine2[1].equals("</coordinates>")
                            && (!dtStack.getForgiving(segNum) || !dataInSegment || dataTriple)) {
                        throw new RuntimeException();
                    }
                    segNum++;
                    firstPosition = true;
                    parseState    = 0;
                    dataInSegment = false;
                    startGPS      = true;
                    startNet      = true;
                }
            }
        }

        // After the loop the pilot's log is closed for good and queued messages to eventHandler3
        // are removed. Holding mutex1, the method then waits for the current screen and sorts the
        // time data, for a single file or the last file of a multi-file read only.
        try { myReader1.close(); } catch (IOException e) {e.printStackTrace(); }

        PilotsLog.closePilotData (true, TypeID);
        if          (eventHandler3 != null) eventHandler3.removeCallbacksAndMessages(null);
        try {
              mutex1.acquire ();
              waitForGraphicComplete ();
              if    (isFirst || isLast) sortTimeData (!forgiving);
        }
        catch (InterruptedException e) { e.printStackTrace();
        } finally {
              mutex1.release(); }

        replayActive = false;

        // Only after the last file is the histogram of the color source refreshed and the (0, 0)
        // message sent to the replay handler.
        if          (isLast) {
            updateHistogram (getColorSource());
            sendReplayData(0, 0);
        }

        if      (isFirst) currentProgress = 0;
        setProgressBar (currentProgress, isFirst);

        // Single file: arg2 is the segment count, arg3 the geo count, arg4 the sensor count, arg5
        // the forgiving flag and arg6 the name. Last of several files: arg2 is the file count,
        // arg3 the GPS point count and the name is empty, which selects the files / geo text. An
        // abort also reports from a middle file.
        if (isFirst || isLast || abortReading) {
            Message msg = new Message();
            msg.arg1 = (abortReading) ? resultReadAborted : resultReadCompleted;
            if              (isFirst) {
                msg.arg2 = segNum;
                arg3     = geoCount;
                arg4     = sensorCount;
                arg5     = forgiving;
                arg6     = filename;
            }
            else {
                msg.arg2 = nbrSegments;
                arg3     = SensorService.gpsData.getCount();
                arg6     = "";
            }
            showMessageOnUi (msg.arg1, msg.arg2, arg3, arg4, arg5, arg6);
            sendEndOfReadMessage(msg);
        }
    }

    /**
     * arg1 8 marks a GDL90 notice; an exception from the handler is only printed.
     */
    private static void  sendGDL90ToAct06_Chart(int typeX) {
        Message message6 = new Message();
        message6.arg1= 8;
        message6.arg2= typeX;

        Handler handler = eventHandler6;
        if (handler != null) {
            try {   handler.sendMessage(message6);
            } catch (Exception e) { e.printStackTrace();}
        }
    }


    /**
     * Only single-file mode moves the bar from here, and a null from progressBar1 is passed over.
     */
    private void setProgressBar (int currentProgress, boolean isFirst) {
        if          (isFirst) {
            if                   (Act01_Sensors.progressBar1.get() != null)
                      Act01_Sensors.progressBar1.get().setProgress(currentProgress);
        }
    }


    // slows down the replay according to the time stamps and the selected pause time
    private void  handleReplaySpeed (int typeX, long timeStamp2) {

        // pmsec is the recorded time since the previous record, scaled by the pause setting and
        // capped at 10 s: two records 2000 ms apart with pause 500 give 1000 ms, slept as ten 100
        // ms slices. Slicing lets a changed pause setting or abortReading end the wait within 100
        // ms. Waits up to 100 ms are one sleep, and above that a remainder below 100 ms is not
        // slept.
        if          (oldTime     <=  0) oldTime = timeStamp2;
        long pmsec = timeStamp2 - oldTime;
        oldTime    = timeStamp2;

        if          (pmsec > 0) {
                 long pauseTime = getPauseTime();
                 pmsec = Math.min (pmsec * pauseTime / 1000, 10000L);
                 if (pmsec > 0) {
                     if (pmsec > 100) {
                         int cycleCount = (int) (pmsec / 100);
                         for (int i = 0; i < cycleCount; i++) {
                             msleep (100);
                             if          (getPauseTime() != pauseTime) return;
                             if          (abortReading)                return;
                         }
                     }
                     else             msleep (pmsec);
                 }
        }
    }


    /**
     * Regenerates the histogram only for the sensor chosen as color source, and only when a color
     * table other than 0 is selected.
     */
    private void   updateHistogram (int typeX) {
        if (getColorTable() != 0 && typeX == getColorSource() && Act01_Sensors.chand1 != null) {
            Act01_Sensors.chand1.generateHistogram1 (typeX);
        }
    }


    // waits up to 200 ms until the graphic of the current consumer is complete
    private  void waitForGraphicComplete () {
        // Each screen is polled up to 20 times with 10 ms pauses, about 200 ms at most. Act05 and
        // Act11 both poll GeoView, and screens without a check count as complete. The result is
        // only logged, so the replay goes on either way.
        long time0 = System.currentTimeMillis();
        logEntry ("FH;waitForGraphicComplete();begin;consumerId;" + consumerId);

        boolean complete= false;

        switch        (consumerId) {

                case Act03_Consumer: {
                            for (int i=0; i < 20; i++) {
                                complete = Act03_Data.isGraphicComplete();
                                if          (complete) break;
                                else                   msleep (10);
                            }
                        }
                        break;

                case Act04_Consumer: {
                            for (int i=0; i < 20; i++) {
                                complete = TimeView.isGraphicComplete();
                                if          (complete) break;
                                else                   msleep (10);
                            }
                        }
                        break;

                case Act05_Consumer:
                case Act11_Consumer: {
                        for (int i=0; i < 20; i++) {
                            complete = GeoView.isGraphicComplete();
                            if          (complete) break;
                            else                   msleep (10);
                        }
                    }
                    break;

                case Act06_Consumer: {
                        for (int i=0; i < 20; i++) {
                            complete = Act06_Chart.isGraphicComplete();
                            if          (complete) break;
                            else                   msleep (10);
                        }
                    }
                    break;

                case Act07_Consumer: {
                            for (int i=0; i < 20; i++) {
                                complete = Act07_Panel.isGraphicComplete ();
                                if          (complete) break;
                                else                   msleep (10);
                            }
                        }
                        break;

                case Act10_Consumer: {
                            for (int i=0; i < 20; i++) {
                                complete = HistoView.isGraphicComplete();
                                if    (complete) break;
                                else             msleep (10);
                            }
                        }
                        break;

                case Act13_Consumer: {
                            for (int i=0; i < 20; i++) {
                                complete = CockpitView.isGraphicComplete ();
                                if          (complete) break;
                                else                   msleep (10);
                            }
                        }
                        break;

                default: complete = true; break;
        }
        logEntry("FH;waitForGraphicComplete();end;complete;"
                +     complete
                + ";delta time;"
                +     (System.currentTimeMillis() - time0));
    }


    /**
     * A new Message is built per call, because a Message that has been sent cannot be sent again.
     */
    private  void sendReplayData(int id, int handlerSubId) {
        Message message3 = new Message();
        message3.arg1= id;
        message3.arg2= handlerSubId;

        Handler handler = eventHandler3;
        if (handler != null) {
            try {   handler.sendMessage (message3);
            } catch (Exception e) { e.printStackTrace();}
        }
    }


    /**
     * An interrupt is printed and swallowed, which clears the thread's interrupted status, so the
     * caller's loop simply continues.
     */
    private void msleep (long time) {
        try { Thread.sleep (time);
        } catch (InterruptedException e1) { e1.printStackTrace();}
    }


    /**
     * Sorts the GPS and net tracks and every sensor's time series by time, passing the same flag
     * to each.
     */
    private void sortTimeData (boolean dependingOnForgiving) {
        long time0 = System.currentTimeMillis();
        logEntry    ("FH;sortTimeData();begin;gps;" + SensorService.gpsData.getCount());

        SensorService.gpsData.sortTimeAndRemoveDoubles(dependingOnForgiving);
        SensorService.netData.sortTimeAndRemoveDoubles(dependingOnForgiving);

        for (int k = 0; k < Act01_Sensors.seStack.getSize() ;k++) {
            Act01_Sensors.seStack.getEntry (k).timeData.sortTimeAndRemoveDoubles(dependingOnForgiving);
        }

        long time1 = System.currentTimeMillis();
        logEntry   ("FH;sortTimeData();end  ;gps;" +
                SensorService.gpsData.getCount()
                +   ";delta time;"
                +   (time1 - time0));
    }


    /**
     * Shows the error with the line count and file name, then forwards resultReadError with the
     * count in arg2.
     */
    private void sendErrorMessageToAct01(int counter, String filename) {
        Message msg = new Message();
        msg.arg1 = FileHandler.resultReadError;
        msg.arg2 = counter;

        showMessageOnUi(msg.arg1, msg.arg2, 0, 0, false, filename);

        sendEndOfReadMessage(msg);
    }


    // sends the result of reading to Act01_Sensors
    private void sendEndOfReadMessage (Message msg) {
        // Copied to a local because the volatile field may be cleared by another thread between
        // the check and the call.
        Handler handler = eventHandler;
        if (handler != null) {
            try { handler.sendMessage(msg);
            } catch (Exception e) { e.printStackTrace();}
            logEntry ("FH;send end of read message to Act01_Sensors"
                    + ";arg1;" + msg.arg1
                    + ";arg2;" + msg.arg2);
        }
    }


    /**
     * Replaces the built-in English texts used by showMessageOnUi with the strings given by the
     * caller.
     */
    public void setTexts(String read_complete,String read_aborted,String readBackData_
            ,    String readMultiple_
            ,    String readBackCorrupt_
            ,    String readError_
            ,    String copyFinished_) {
        readBackComplete   = read_complete;
        readBackAborted    = read_aborted;
        readBackData       = readBackData_;
        readMultiple       = readMultiple_;
        readBackCorrupt    = readBackCorrupt_;
        readError          = readError_;
        copyFinished       = copyFinished_;
    }


    /**
     * Builds the snackbar text: copy finished; read error with line and file; or complete or
     * aborted, followed by segments / geo / sensors when a file name is given or by files / geo
     * for a multi-file read, plus the corrupt note when res5 is set. A complete single file with 3
     * segments, 1200 positions and 5000 values ends in "3 / 1200 / 5000".
     */
    private void showMessageOnUi (int res1, int res2, int res3, int res4, boolean res5, String filename) {
        String ausgabe;

        if          (res1 == resultCopyCompleted) {
                    ausgabe = copyFinished;
        }
        else if     (res1 == resultReadError) {
                    ausgabe = readError + " " + res2 + " (" + filename + ")";
        }
        else {
                    if          (res1 ==  resultReadAborted) ausgabe = readBackAborted + "\n";
                    else                                     ausgabe = readBackComplete + "\n";

                    // single file: segments / geo / sensors, multiple files: files / geo
                    if          (filename.length() > 0        ) {
                                 ausgabe += readBackData + "\n"
                                     +   res2  + " / " + res3+ " / " + res4;
                    }
                    else           {
                                 ausgabe += readMultiple + "\n"
                                     +   res2  + " / " + res3;
                    }

                    if          (res5) {
                                 ausgabe +=   "\n" + readBackCorrupt;
                    }
        }

        logEntry ("FH;showMessageOnUi;text;" + ausgabe);
        sendMessageToActivity(ausgabe, 0);
    }


    /**
     * With startSummary the argument is one file name, read as segment 0 of 1; otherwise it is a
     * regular expression selecting files. Any exception clears replayActive and reports
     * lineCountCsvOrKmlFile. That counter is reset only for single files, so in a multi-file read
     * it counts across all files.
     */
    private Runnable readInParallelThread1(final Context myContext1
            ,  final String filenameStart, final boolean startSummary) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    if       (startSummary) {
                        lineCountCsvOrKmlFile = 0;
                        readDataFile (myContext1, filenameStart, 0, 1);
                    }
                    else     collectData1 (myContext1, filenameStart);
                } catch (Exception e) { e.printStackTrace();
                    replayActive = false;
                    sendErrorMessageToAct01(lineCountCsvOrKmlFile, filenameStart);
                }
            }
        };
    }


    /**
     * Lists the regular files in SensorRecording whose names end in one of the three recording
     * names. A directory that does not exist gives null from listFiles and thus an empty stack.
     */
    public TextStack createFilestack1a (Context myContext1) {
        File mainFile1 = getMountName(myContext1);
        mainFile1   = new File (mainFile1, sensorrecpathname);
        File[] files1 = mainFile1.listFiles();

        TextStack filestack0 = new TextStack();
        if (files1 != null)
            for (File myFile : files1) {
                if (myFile.isFile()) {
                    String filename = myFile.getName();
                    if ((filename.endsWith(sensordatafilename)
                                || filename.endsWith(FileHandler.sensorposGfilename)
                                || filename.endsWith(FileHandler.sensorposNfilename)) == true) {
                        if (getPathName(myContext1, filename).exists() == true)
                            filestack0.push(filename);
                    }
                }
            }
        return filestack0;
    }


    /**
     * Wraps the filter in ".*" on both sides, so it matches anywhere in the name: "GPS" keeps
     * every file ending in SensorPosGPS.kml. An invalid expression throws on the first name and
     * returns an empty stack.
     */
    public TextStack filterForFileName1 (TextStack filestack1
            ,   String filename0) {
        TextStack filestack2 = new TextStack();

        for (int i = 0; i < filestack1.getSize(); i++) {
            String filename = filestack1.getEntry(i);
            String filename1 = ".*" + filename0 + ".*";

            // the filter may be an invalid regular expression
            try {
                if       (filename.matches(filename1) == true)
                    filestack2.push(filename);
            } catch (Exception e) {
                e.printStackTrace();
                logEntry("FH;RuntimeException;;eText;" + e.toString());
                break;
            }
        }

        return filestack2;
    }


    /**
     * Strips a trailing kml or csv from the filter and matches the rest against the whole date of
     * each boundary entry. The default filter, the year followed by ".*kml", becomes the year
     * followed by ".*", keeping every entry whose date starts with that year. An invalid
     * expression throws on the first entry and returns an empty stack.
     */
    public BdStack filterForFileName2 (BdStack bdStack1
                ,   String     filenameFormat)
    {
        // remove the extension "kml" or "csv"
        if          (filenameFormat.endsWith("kml") ||
                     filenameFormat.endsWith("csv"))
                     filenameFormat = filenameFormat.substring(0, Math.max (filenameFormat.length() - 3, 0));

        BdStack bdStack2 =
                new BdStack();

        for (int i = 0; i < bdStack1.getSize(); i++) {
            // the filter may be an invalid regular expression
            try {
                if          (bdStack1.getEntry(i).date.matches (filenameFormat)) {
                     bdStack2.push (bdStack1.getEntry(i));
                }
            } catch (Exception e) {
                logEntry("FH;RuntimeException;;eText;" + e.toString());
                break;
            }
        }

        return bdStack2;
    }


    /**
     * Reads the files one after another as segment i of fileCount, then sets the bar to (i + 1) /
     * fileCount of progressSize: 250, 500, 750 and 1000 for four files. abortReading stops the
     * loop after the current file.
     */
    private void readAllDataFiles1 (Context myContext2
                    ,    TextStack fileStack1) throws Exception {

        int fileCount= fileStack1.getSize();

        for (int i=0; i < fileCount; i++) {
            String filenameSegment = fileStack1.getEntry (i);

            logEntry ("FH;ii;" + i + ":filename;" + filenameSegment);
            readDataFile (myContext2, filenameSegment, i, fileCount);

            currentProgress = (i + 1) * FileHandler.progressSize / fileCount;
            setProgressBar (currentProgress, true);
            if          (abortReading       ) break;
        }

        currentProgress = 0;
        setProgressBar (currentProgress, true);
    }


    /**
     * Builds the file list, sorts it by name and reads every file that matches the filter.
     */
    private void collectData1 (final Context myContext3, String filterExpression) throws Exception {

        TextStack filestack0   = createFilestack1a(myContext3);

        filestack0.sortName ();

        TextStack fileStack1
                = filterForFileName1 (filestack0,filterExpression);

        logEntry ("FH;size in;" + filestack0.getSize()
                + ";size out;"+ fileStack1.getSize());

        readAllDataFiles1 (myContext3, fileStack1);
    }

    /**
     * Returns at once; the replay runs on a new thread and reports through the handlers. isFirst
     * selects single-file mode, in which the argument is a file name rather than a filter.
     */
    public void readSelectedDataFile (Context myContext2, String selectedPathName, boolean isFirst) throws IOException {

        new Thread(readInParallelThread1(myContext2, selectedPathName, isFirst)).start();
    }


    // copies a kml file up to the line containing </Document>
    private void copyFileEndSequ    (File mainFile1, File fileNew) throws IOException {
        // Lines from </Document> onward, the closing document and kml tags, are left out, so
        // further placemarks can be appended.
        if (!Act01_Sensors.storageIsGranted) return;

        BufferedReader geoInput = new BufferedReader (new FileReader(mainFile1));

        BufferedWriter geoOutput = new BufferedWriter (new FileWriter(fileNew));

        String line;
        for ( ; ;) {
            line = geoInput.readLine();
            if (line == null) break;
            if (line.contains("</Document>")) break;
            geoOutput.write(line + "\n");
        }

        geoInput.close();
        geoOutput.close();
    }


    /**
     * Opens today's KML file for appending. An existing file is first copied to a temp file
     * without its closing tags, which then replaces it, so the new placemark lands inside the
     * document. A new file gets the XML, kml and Document opening lines instead. Call
     * writeKmlHeaderPart2 next and writeKmlFooter at the end.
     */
    public BufferedWriter createKmlFile(Context myContext4, String filename1) throws Exception {
        BufferedWriter myWriter;
        if          (!Act01_Sensors.storageIsGranted) return null;

        String date = new SimpleDateFormat ("yyyy-MM-dd").format (new Date());
        filename1 = date
                +   "_"
                +   filename1;
        String filename2 = date
                +  "_"
                +   "temp" + ".kml";

        File mainFile1 = getPathName(myContext4, filename1);
        File mainFile2 = getPathName(myContext4, filename2);

        // an existing file is continued without its closing lines
        boolean newFile = !mainFile1.exists();
        if (!newFile) {
                copyFileEndSequ (mainFile1, mainFile2);
                mainFile1.delete();
                mainFile2.renameTo (mainFile1);
        }

        myWriter = new BufferedWriter (new FileWriter(mainFile1, true));
        writeKmlHeaderPart1 (myWriter, newFile);

        return myWriter;
    }

    private void writeKmlHeaderPart1 (BufferedWriter myWriter, boolean newFile) throws IOException {
        if (!Act01_Sensors.storageIsGranted) return;

        if (newFile) {
            myWriter.write ("<?xml version=\"" + "1" + ".0\" encoding=\"UTF-8\"?>" + "\n");
            myWriter.write ("<kml xmlns=\"http://www.opengis.net/kml/2.2\">" + "\n");
            myWriter.write ("  <Document>" + "\n");
        }

        myWriter.flush();
    }

    /**
     * Opens a placemark whose "Start at" line holds the UTC start time; createDtStack reads the
     * date, time and zone from the fourth to sixth fields of that line, and the coordinate block
     * opened here is what it counts.
     */
    public void writeKmlHeaderPart2 (BufferedWriter myWriter, String info, String color) throws IOException {
        if (!Act01_Sensors.storageIsGranted) return;

        long timeStamp0 = System.currentTimeMillis();

        myWriter.write ("\n" +
                        "    <Placemark>" + "\n");
        myWriter.write ("      <Info>" + info + "</Info>" + "\n");
        myWriter.write ("      <Info>" + "Start at " + tf.timeToStringUTC(timeStamp0) + "</Info>" + "\n");
        myWriter.write ("      <Info>" + "UpdateRate " + getUpdateRate()      + " msec</Info>" + "\n");
        myWriter.write ("      <Style>" + "\n");
        myWriter.write ("      <LineStyle>" + "\n");
        myWriter.write ("        <color>" + color + "</color>" + "\n");
        myWriter.write ("        <width>4</width>" + "\n");
        myWriter.write ("      </LineStyle>" + "\n");
        myWriter.write ("      </Style>" + "\n");
        myWriter.write ("      <LineString>" + "\n");
        myWriter.write ("        <extrude>0</extrude>" + "\n");
        myWriter.write ("        <tessellate>0</tessellate>" + "\n");
        myWriter.write ("        <altitudeMode>clampToGround</altitudeMode>" + "\n");
        myWriter.write ("        <coordinates>" + "\n");
        myWriter.write ("\n");

        myWriter.flush();
    }

    /**
     * Closes the coordinates and the placemark with Stop2 (UTC) and Stop (local) info lines, from
     * which createDtStack derives the point spacing. With isLastItem the document and kml tags are
     * closed and the writer itself is closed, so it must not be used afterwards.
     */
    public void writeKmlFooter (BufferedWriter myWriter, long timeStamp0, String info, boolean isLastItem) throws IOException {

        if          (!Act01_Sensors.storageIsGranted) return;

        myWriter.write ("\n" +
                        "        </coordinates>" + "\n");
        myWriter.write ("      </LineString>" + "\n");
        myWriter.write ("      <Info>" + "Stop2 at " + tf.timeToStringUTC(timeStamp0) + "</Info>" + "\n");
        myWriter.write ("      <Info>" + "Stop at " + tf.timeToString(timeStamp0, tf.getOffsetFromUTC()) + "</Info>" + "\n");
        myWriter.write ("      <Info>" + "Comment: " + info + "</Info>" + "\n");
        myWriter.write ("    </Placemark>" + "\n");
        myWriter.write ("\n");

        if (isLastItem) {
            myWriter.write ("  </Document>" + "\n");
            myWriter.write ("</kml>" + "\n");
            myWriter.close();
        }
    }

    // closes today's kml files that lack the closing </kml>; returns the number of repaired files
    public int repairKmlFiles (Context myContext5, String comment) throws IOException {
        String line;
        boolean eofDetected;
        // Each of today's two KML files is scanned for </kml>. A file without it gets a footer
        // stamped with the current time, which also closes its document, and is counted.
        int repairedFiles = 0;
        if          (!Act01_Sensors.storageIsGranted) return 0;

        new File(getMountName(myContext5), FileHandler.sensorrecpathname);

        for (File file1: todaysKmlFiles) {
            String    filename1 = file1.getName();
            if                 (filename1.startsWith(currentDate)
                             && filename1.endsWith(".kml")) {

                File mainFile1 = getPathName(myContext5, filename1);

                if          (mainFile1.exists()) {
                    BufferedReader kmlReader = new BufferedReader(new FileReader(mainFile1));
                    eofDetected = false;
                    for (; ; ) {
                        line = kmlReader.readLine();
                        if (line == null) break;
                        if (line.contains("</kml>")) {
                            eofDetected = true;
                            break;
                        }
                    }
                    kmlReader.close();
                    if (!eofDetected) {
                        BufferedWriter kmlWriter = new BufferedWriter(new FileWriter (mainFile1, true));
                        writeKmlFooter (kmlWriter, System.currentTimeMillis(), comment, true);
                        repairedFiles++;
                    }
                }
            }
        }
        return repairedFiles;
    }


    // writes a line, but never more than one empty line in a row
    private void writeLine (BufferedWriter geoOutput, String line) throws IOException {
        // countEmptyLines is static, so a run of empty lines continues across calls and files; of
        // three empty lines in a row only the first is written.
        if (!Act01_Sensors.storageIsGranted) return;

        if (line.length() > 0) {
            countEmptyLines = 0;
        } else {
            countEmptyLines = countEmptyLines + 1;
        }

        if          (countEmptyLines <= 1) {
            geoOutput.write (line + "\n");
        }
    }


    // copies a kml file without the placemarks that contain no coordinates;
    // returns true, if such a placemark has been found
    private boolean copyFilePlacemarks (File mainFile1, File fileNew) throws IOException {
        if (!Act01_Sensors.storageIsGranted) return false;
        boolean closePartSection = false;

        BufferedReader geoInput = new BufferedReader (new FileReader(mainFile1));

        BufferedWriter geoOutput = new BufferedWriter (new FileWriter(fileNew));

        String line;

        // filterState: 0 outside a placemark, 1 in its header, 2 after <coordinates>, 3 at the
        // first line with a comma, 4 while copying coordinates, 5 from </coordinates>, 6 at
        // </Placemark>. Header lines wait in foreignSection until a coordinate shows the placemark
        // is not empty.
        int filterState     = 0;
        boolean hasCoordinates = false;   // true, if the placemark contains coordinates
        List<String> foreignSection = new ArrayList<>();
        foreignSection.clear();

        for ( ; ;) {
            line = geoInput.readLine();
            if (line == null) {
                break;
            }

            if          (filterState == 0 && line.contains("<Placemark>")) {
                        filterState = 1;
            }
            if          (filterState == 1 && line.contains("<coordinates>")) {
                        filterState = 2;
            }
            if          (filterState == 2 && line.contains(",")) {
                        filterState = 3;
            }
            // These two tests run in every state, so a closing tag moves the state even when no
            // coordinate was seen.
            if          (line.contains("</coordinates>")) {
                        filterState = 5;
            }
            if          (line.contains("</Placemark>")) {
                        filterState = 6;
            }

            switch      (filterState) {
                case 1:
                case 2: // keep the header of the placemark
                    foreignSection.add(line);
                    break;

                case 3: // first coordinate: flush the header
                    for (int i = 0; i < foreignSection.size(); i++) {
                        writeLine (geoOutput, foreignSection.get(i));
                    }
                    foreignSection.clear();
                    writeLine (geoOutput, line);
                    filterState = 4;
                    hasCoordinates = true;
                    break;

                case 4:
                    writeLine (geoOutput, line);
                    break;

                // State 5 lasts until </Placemark>, so the Stop2, Stop and Comment lines after the
                // coordinates are kept or dropped together with the placemark. Dropping them marks
                // the file as changed.
                case 5:
                    if (hasCoordinates) {
                        writeLine (geoOutput, line);
                    } else {
                        closePartSection = true;
                    }
                    break;

                // The buffered header of an empty placemark is discarded here, so nothing of it
                // reaches the output.
                case 6:
                    if (hasCoordinates) {
                        writeLine (geoOutput, line);
                    }
                    foreignSection.clear();
                    filterState = 0;
                    hasCoordinates = false;
                    break;

                // Lines outside placemarks, such as the XML header and the Document tags, always
                // go through here and are written.
                default: writeLine (geoOutput, line);
            }
        }

        geoInput.close();
        geoOutput.close();

        return closePartSection;
    }


    // removes empty placemarks from today's kml files; returns the number of changed files
    public int cleanupKmlFiles (Context myContext5) throws IOException {
        boolean closePartSection;
        int changedFiles = 0;
        if          (!Act01_Sensors.storageIsGranted) return 0;

        new File(getMountName(myContext5), FileHandler.sensorrecpathname);

        for (File file1: todaysKmlFiles) {
            String    filename1 = file1.getName();
            String filename0 = filename1 + ".tmp";

            if               (filename1.startsWith(currentDate)
                    && filename1.endsWith(".kml")) {

                File mainFile1 = getPathName(myContext5, filename1);
                File mainFile0 = getPathName(myContext5, filename0);

                if              (mainFile1.exists()) {

                    // The cleaned copy replaces the original only when an empty placemark was
                    // removed; otherwise the temp file is deleted and the original stays as it
                    // was.
                    closePartSection = copyFilePlacemarks (mainFile1, mainFile0);
                    if          (closePartSection) {
                        changedFiles++;
                        mainFile1.delete();
                        mainFile0.renameTo(mainFile1);
                    }
                    else {
                        mainFile0.delete();
                    }
                }
            }
        }

        return changedFiles;
    }


    // this file exists while a recording is running
    public boolean createTestFile (Context myContext6) {
        // Returns true only when the marker file did not exist yet, so false with an existing file
        // means an earlier recording never reached deleteTestFile. The explanatory text is
        // rewritten either way.
        File mainFile2 = getPathName (myContext6, FileHandler.recstartedfilename);
        boolean isNew;

        try {isNew = mainFile2.createNewFile();} catch (IOException e2) {e2.printStackTrace(); isNew = false;
        }

        try{BufferedWriter ins = new BufferedWriter (new FileWriter(mainFile2, false));
            ins.write("This file was created after \"Start\", but not deleted after \"Stop\". ");
            ins.write("The reason could be an abnormal termination of the app, ");
            ins.write("for example due to a so-called \"OutOfMemoryError\". ");
            ins.write("In this case, it is recommended to select the option \"memory limitation\" in the menu \"Config\"." + "\n");
            ins.close();
        }

        catch (IOException e1) {e1.printStackTrace();}

        return isNew;
    }

    public boolean deleteTestFile (Context myContext7) {
        File mainFile2 = getPathName (myContext7, FileHandler.recstartedfilename);
        return  mainFile2.delete();
    }

    public boolean existsTestFile (Context myContext7) {
        File mainFile2 = getPathName (myContext7, FileHandler.recstartedfilename);
        return  mainFile2.exists();
    }

    // job control files: "running=true|false", whether recording should run (_1) or was found running (_2)
    public boolean readJobControl (String filename) throws IOException {
        // Only the first line counts, compared after trimming, so "running=true " reads as true. A
        // file that does not exist or is empty reads as false. The path is resolved with the
        // Context given to the constructor.
        File mainFile2 = getPathName (myContext, filename);
        if (!mainFile2.exists()) return false;
        BufferedReader myReader1 = new BufferedReader (new FileReader(mainFile2));
        String line = myReader1.readLine();
        myReader1.close();
        return line != null && line.trim().equals("running=true");
    }

    /**
     * Overwrites the file with a single line in the form readJobControl expects.
     */
    public void writeJobControl (String filename, boolean isRunning) throws IOException {
        File mainFile2 = getPathName (myContext, filename);
        BufferedWriter ins = new BufferedWriter (new FileWriter(mainFile2, false));
        ins.write("running=" + isRunning + "\n");
        ins.close();
    }


    /**
     * Sends each line to Log.d when logActive is set. With debugLevel above 0 the line also goes
     * to debugBuffer, if it passes the info screen's filter, and to the log file. The buffer is
     * bounded by maxDebugBuffer, and before openLogfile only the latest message is held.
     */
    private static void logInternal (int level, String text) {
        if (logActive) {
            Log.d("logEntry", "level;" + level + ";" + text);
        }
        if (debugLevel > 0) {
            long currentTimeMillis = System.currentTimeMillis();
            String timeString  = tf.timeToString (currentTimeMillis, tf.getOffsetFromUTC()) + ";";
            String excelString = timeString + tf.unixToExcelTimeString (currentTimeMillis, tf.getOffsetFromUTC()) + ";";

            if (debugBuffer == null) {
                debugBuffer = new TextStack();
            }
            if (debugBuffer != null
                    && Act97_Info.isFilteredDebugText (text, Act97_Info.myFilterText, Act97_Info.toggleCase)) {
                debugBuffer.push (timeString + level + ";" + text);
                debugBuffer.limitBottom (maxDebugBuffer);
            }

            // keep the message until the log file is open
            if (writer0 != null) {
                try {
                    writer0.write (excelString + level + ";" + text + "\r\n");
                    writer0.flush();
                } catch (IOException e) { e.printStackTrace(); }
            } else {
                bufferedMessage = excelString + level + ";" + text;
            }
        }
    }

    public static void logEntry (String text) {
        logEntry (1, text);
    }

    /**
     * level is tested as a bit mask against debugLevel. With debugLevel 3, levels 1 and 2 are
     * logged; with debugLevel 2, plain logEntry(text) calls, which use level 1, are dropped.
     */
    public static void logEntry (int level, String text) {
        int currentLevel = debugLevel;
        if (currentLevel > 0 && (currentLevel & level) != 0) {
            logInternal (level, text);
        }
    }

    /**
     * Opens Z_<date>_SensorTest.log once, appending when fileAppend is set, and writes the single
     * message held from before, prefixed with the current time.
     */
    public static void openLogfile(Context myContext1) {
        if (!Act01_Sensors.storageIsGranted) return;
        if (debugLevel > 0) {

            File logfile1 = getPathName(myContext1, "Z_" + currentDate + "_" + sensorlogfilename);
            if    (writer0 == null) {
                try {
                    writer0  = new BufferedWriter (new FileWriter(logfile1, fileAppend));
                    if (bufferedMessage != null) {
                        String timeString = tf.timeToString (System.currentTimeMillis(), tf.getOffsetFromUTC());
                        writer0.write (timeString + ";bufferedMessage=" + bufferedMessage + "\r\n");
                        writer0.flush();
                        bufferedMessage = null;
                    }
                }
                catch (IOException e2) { e2.printStackTrace(); }
            }
        }
    }

    public static void closeLogfile() {
        if (debugLevel > 0) {
            BufferedWriter writer = writer0;
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) { e.printStackTrace(); }
            }
        }
    }


    /**
     * Steps by about √2 from 0.5 up to 2: unknown values give 0.5, then 1 to 4 give 0.707, 1,
     * 1.414 and 2.
     */
    public static float getScaleFactor( int i_factor ) {
        float factor;
        switch (i_factor) {
            case 1: factor = 0.707f;  break;
            case 2: factor = 1f;      break;
            case 3: factor = 1.414f;  break;
            case 4: factor = 2f;      break;
            default: factor = 0.5f;   break;
        }

        return factor;
    }


    public static int get_sensor_delay (int new_rate) {
        return 0;
    }
}
