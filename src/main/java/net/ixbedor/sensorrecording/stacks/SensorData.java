package net.ixbedor.sensorrecording.stacks;

import android.hardware.Sensor;
import android.widget.Spinner;

import net.ixbedor.sensorrecording.Act01_Sensors;
import net.ixbedor.sensorrecording.views.TimeData;

/**
 * Holds one sensor's static description, display format, graph section setup and running counters;
 * live values go to its TimeData and to the shared arrays in Act01_Sensors.
 */
public class SensorData {
    // --------------------------------------------------
    // Daten rund um die Sensor Werte
    // --------------------------------------------------
    static final String TAG = "SD;";

    public boolean exists;        // Sensor existiert und soll zur Verfuegung stehen
    public int type;                // Sensor type: e.g. 1 fuer TYPE_ACCELEROMETER
        public String description;  // Kurzbeschreibung des Sensors
        public boolean doubleDescr; // weil der description nicht eindeutig ist
    public boolean isTemperature;
    public  String unit;          // Einheit: e.g. m/s2
    public String name;          // Description der Art des Sensors: e.g. MPU6515
    public String vendor;        // Hersteller des Sensors: e.g. InvenSense
    public float maximumRange;  // maximal im Sensor auftretender Werte
    public float resolution;    // Aufloesung der Messung
    public float power;         // Stromstaerke in mA
    public int version1;         // Version: e.g. 11301
    public String class1;        // Sensor class
    public String minDelay;     // Minimale Verzoegerungszeit
    public Sensor sensor;
    protected boolean hasDecimals;          // Nachkommastellen notwendig + und x
    public int accuracy;                    // sensor accuracy
    public String format = "";              // Format for display
    public int counter;                     // Anzahl Werte empfangen
    public int numValues;                   // numValues, up to 5 values
    public long lastUpdateTime;             // time of the last value taken, throttles recording and replay

    // ------------------------------------------
    // Min/Max/Range Werte
    // ------------------------------------------
    public float minValS;
    public float maxValS;

    // ------------------------------------------
    // Assigned TimeData
    // ------------------------------------------
    public TimeData timeData;

    // ------------------------------------------
    // Sonstige Daten
    // ------------------------------------------
    public boolean sensorOn;           // Sensor is toggled on/off
    public boolean oldSensorOn;        // marker for toggled off values
    public int oneShot;                 // Kludge to get if the first valid value came in
    public int reportingMode;           // to know if Trigger, etc...

    // ------------------------------------------
    // Graph section definition, if there is more than 1 of it a Spinner will be displayed
    //     on top of the graph
    // ------------------------------------------
    public int modus;                    // Modus of the graph right now
    public static final int graphMax = 5;           // overall number of possible sections
    public int graphNum;                // 1 - 5: number of sections per graph type
    public String[] graphText;            //graph labels for section spinner
    public boolean[][] graphOnOff;      //vector of chosen graph to be displayed
    public Spinner spinner1;            // Spinner reference to change section
    public boolean firstSens;           // just for monitoring position

    public SensorData(boolean exists, int type,
                      String description,
                      String unit, String name, String vendor,
                      float maximumRange,
                      float resolution,
                      float power, int version1,
                      String class1,
                      String minDelay,
                      Sensor sensor) {
        int stackType;
        this.exists = exists;
        this.type = type;
        this.description = description;
        this.doubleDescr=false;
        // Throws if description is null; the match is on the German stem, so "Temperature" and
        // "Temperatur" both set the flag.
        isTemperature = description.toLowerCase().contains("temperatur");
        this.unit = unit;
        this.name = name;
        this.vendor = vendor;
        this.maximumRange = maximumRange;
        this.resolution = resolution;
        this.power = power;
        this.version1 = version1;
        this.class1 = class1;
        this.minDelay = minDelay;
        this.sensor = sensor;
        // Must run before the format choice below, which depends on it.
        this.hasDecimals=hasDecimals(resolution);
        // Type 0 always gets one decimal regardless of resolution; other types use three decimals
        // only when the resolution is fractional, e.g. 0.1 gives "%1.3f" and 1.0 gives "%1.0f".
        if (type==0) {
            this.format = "%3.1f";
        } else {
            this.format = this.hasDecimals ? "%1.3f" : "%1.0f";
        }
        // -1 marks that no accuracy report has arrived yet.
        this.accuracy=-1;
        this.timeData=new TimeData();
        sensorOn = false;
        // Both start off, so the first toggle is seen as a change.
        oldSensorOn = sensorOn;
        oneShot = 0;
        // Entries built without a hardware sensor keep reportingMode at 0.
        if (sensor!=null) {
            reportingMode=sensor.getReportingMode();
        }

        // --------------------------------------------------
        // select range and initial graph for each possible
        //    new selection
        // --------------------------------------------------
        graphOnOff=new boolean[graphMax][2];// two boolean defining: on/off, active/notactive
        // Each row is {shown, active}; all sections start on and active.
        graphText=new String[graphMax];
        // row of the dialog text table used for this sensor type
        switch (type) {
            case -6:
                stackType=5;
                break;
            case Sensor.TYPE_PRESSURE:           // Barometer
                stackType=1;
                break;
            case -2:                            // Battery
                stackType=2;
                break;
            case -1:                            // MicroPhone
                stackType=3;
                break;
            case 0:                             // MapView
                stackType=0;
                break;
            default:
                stackType=4;
                break;
        }
        for (int i=0; i<graphMax; i++) {
            graphOnOff[i][0]=true; // on/off
            graphOnOff[i][1]=true; // active
            graphText[i]= Act01_Sensors.dialogText[stackType][i];
        }
        // Only type -6 gets a section count here; all others keep 0 until the first value arrives.
        if (type==-6) {
            graphNum=4;
        }

    }

    /**
     * True for fractional values, e.g. 0.5 gives true, 2.0 gives false; values beyond int range
     * are clamped by the cast and also report true.
     */
    private boolean hasDecimals(float value) {
        // ------------------------------------------
        // value has decimals: sensor.resolution
        // ------------------------------------------
        return value != (int)value;
    }

    /**
     * Takes one sample, updates the section count, forwards the values to timeData and mirrors
     * them into the shared arrays indexed by position in Act01_Sensors.seStack.
     */
    public void setSensorValues6(int type, int num,
                                 long timeStamp,
                                 int statusUTC,
                                 float v1, float v2, float v3, float v4, float v5,
                                 boolean isSensValid0, boolean isSensValid1, boolean isSensValid2, boolean isSensValid3,
                                 boolean isSensValid4, boolean isLive,
                                 String comment) {
        int loopIndex;
        this.numValues=num;
        counter++;


        switch (type) {
            case -6:
            case Sensor.TYPE_PRESSURE:
                graphNum=4;
                break;
            case -1: // MicroPhone
                graphNum=3;
                break;
            case -2: // Battery
                graphNum=5;
                break;
            case 0: // MapView
                graphNum=5;
                break;
            default:
                // Caps at 4 and lifts 3 to 4, so generic sensors show 1, 2 or 4 sections; e.g. num
                // 3 gives 4, num 6 gives 4.
                graphNum=Math.min(num, 4);
                if (graphNum==3) graphNum+=1;
                break;
        }

        timeData.setSensorValues5(type, num,
                timeStamp, statusUTC,
                v1,v2,v3,v4,v5,
                isSensValid0, isSensValid1, isSensValid2, isSensValid3, isSensValid4,isLive,
                comment);

        // -------------------------------
        // update Sensor array
        // -------------------------------
        if (type!=0) {
            // If type is not in seStack this returns -999 and the array writes below throw.
            loopIndex=Act01_Sensors.seStack.getIndex(type);
            Act01_Sensors.sensorValue[loopIndex][0]=v1; // actual values
            Act01_Sensors.sensorValue[loopIndex][1]=v2; // actual values
            Act01_Sensors.sensorValue[loopIndex][2]=v3; // actual values
            Act01_Sensors.sensorValue[loopIndex][3]=v4; // actual values
            Act01_Sensors.sensorValue[loopIndex][4]=v5; // actual values
            Act01_Sensors.sensorValid[loopIndex][0]=isSensValid0; // actual values
            Act01_Sensors.sensorValid[loopIndex][1]=isSensValid1; // actual values
            Act01_Sensors.sensorValid[loopIndex][2]=isSensValid2; // actual values
            Act01_Sensors.sensorValid[loopIndex][3]=isSensValid3; // actual values
            Act01_Sensors.sensorValid[loopIndex][4]=isSensValid4; // actual values
            Act01_Sensors.sensorTimeStamp[loopIndex]=timeStamp;
            Act01_Sensors.sensorOffsetUTC[loopIndex]=statusUTC;
        }
    }

}
