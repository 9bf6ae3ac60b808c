package net.ixbedor.sensorrecording.stacks;

import android.content.Context;
import android.location.Location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import net.ixbedor.sensorrecording.Act01_Sensors;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.views.GeoData;

import org.osmdroid.util.GeoPoint;

@SuppressWarnings("ALL")
public class GeoBoundaries {
    private FileHandler fhand;
    public static int geoBoundCurrent;   // number of files scanned
    public static String geoBoundFile = "";  // filename currently scanned
    private static final String floatingPoint = "^[+-]?([0-9]*[.])?[0-9]+$";

    public GeoBoundaries(FileHandler fh) {
        this.fhand = fh;
    }

    /**
     * Read the datafile. Will be called for each file in the file stack
     *
     * @param context context
     * @param name       name of file
     * @param showBounds true if the bounds should be shown when file is parsed
     * @throws Exception exception, when the file is malformed
     */
    private void readDataFile(Context context, String name, boolean showBounds) throws Exception {
        if (name.endsWith("SensorData.csv")) {
            readCsvOrKmlFile(context, name, 1, "csv", showBounds);
        }
        if (name.endsWith("SensorPosGPS.kml")) {
            readCsvOrKmlFile(context, name, 2, "gps", showBounds);
        }
        if (name.endsWith("SensorPosNet.kml")) {
            readCsvOrKmlFile(context, name, 3, "net", showBounds);
        }
    }

    private boolean isDataTriple(String[] list) {
        // true when an array has 3 numeric members
        if ((list.length == 3)  // must have 3 members
                && (list[0].matches(floatingPoint))   // all members must be numeric
                && (list[1].matches(floatingPoint))
                && (list[2].matches(floatingPoint))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * read the specified file and interpret the line as a comma-separated file.
     * The positions of all lines are collected and their bounds are put on the bound stack.
     *
     * @param context   context
     * @param name        file name
     * @param markerFlag  1=SensorData.csv, 2=SensorPosGPS.kml, 3=SensorPosNet.kml
     * @param provider    "csv", "gps" or "net"
     * @param showBounds true if the bounds should be shown when file is parsed
     * @throws Exception exception, when the file is malformed
     */
    private void readCsvOrKmlFile(Context context, String name, int markerFlag, String provider, boolean showBounds)
            throws Exception {
        // Without storage permission nothing is read and the bound stack stays unchanged.
        if (!Act01_Sensors.storageIsGranted) {
            return;
        }
        BufferedReader reader;
        double altit;
        int counter=0;
        boolean first_gps=true, first_net=true;
        GeoData geodataTmp, gpsData, netData;

        // geodataTmp and gpsData start as the same object; geodataTmp is reassigned before use.
        geodataTmp = gpsData = new GeoData();
        netData = new GeoData();

        File filename = FileHandler.getPathName(context,name);

        try {
            reader = new BufferedReader(new FileReader(filename));
            // Read the intereting lines ...
            String line = null;
            while (true) {
                try {
                    // After a read error, line is cleared so the loop stops.
                    line = reader.readLine(); // read until end of list
                } catch (IOException e) {
                    e.printStackTrace();
                    line = null;
                }
                if (line == null) break;
                if (line.length() <= 0) continue;  // skip an empty line
                // Splitting on ; , space, tab, < and > lets the same tokenizer read CSV rows and
                // the coordinate text inside KML tags.
                String[] lineData = line.split("[;, \t<>]+");  // separate line items
                if (lineData.length <= 1) {
                    continue;
                }

                if (markerFlag == 1) {
                    // Get the position data from the line
                    if ((!lineData[0].equals("geo")) || (lineData[1].equals("time")) ||
                            (lineData.length <= 10)) continue;
                    // Longitude comes before latitude in both file formats.
                    double longitud = Double.parseDouble(lineData[3]);
                    double latitud = Double.parseDouble(lineData[4]);
                    altit = Double.parseDouble(lineData[5]);
                    // the provider of the position ("gps"/"net") is in column 6
                    String lineProvider = lineData[6];
                    Location auxloc = new Location(lineProvider);
                    auxloc.setLatitude(latitud);
                    auxloc.setLongitude(longitud);
                    auxloc.setAltitude(altit);
                    if (lineProvider.equals("gps")) {
                        gpsData.setGeoValues(context, auxloc, 0.0F, first_gps, 0, false, 0, 0, showBounds);
                        first_gps = false;
                    }
                    if (lineProvider.equals("net")) {
                        netData.setGeoValues(context, auxloc, 0.0F, first_net, 0, false, 0, 0, showBounds);
                        first_net = false;
                    }
                    counter++;
                } else if (isDataTriple(lineData)) {
                    double longitud = Double.parseDouble(lineData[0]);
                    double latitud = Double.parseDouble(lineData[1]);
                    altit = Double.parseDouble(lineData[2]);
                    Location auxloc = new Location(provider);
                    auxloc.setLatitude(latitud);
                    auxloc.setLongitude(longitud);
                    auxloc.setAltitude(altit);
                    if (provider.equals("gps")) {
                        gpsData.setGeoValues(context, auxloc, 0.0F, first_gps, 1, false, 0, 0, showBounds);
                        first_gps = false;
                    }
                    if (provider.equals("net")) {
                        netData.setGeoValues(context, auxloc, 0.0F, first_net, 1, false, 0, 0, showBounds);
                        first_net = false;
                    }
                    counter++;
                }
            }
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // prefer gps over network data
            if ((provider.equals("net")) || (gpsData.getCount() <= 0)) {
                geodataTmp = netData;
                provider = "net";
            } else {
                geodataTmp = gpsData;
                provider = "gps";
            }
            // End of read the intereting lines, now analyze all values

            GeoData.MinMaxValues values = geodataTmp.getMinMaxValues(false);
            if (values.minMaxExists) {
                GeoPoint bottomLeft = new GeoPoint(values.latMin, values.lonMin);
                GeoPoint topRight = new GeoPoint(values.latMax, values.lonMax);
                BdValues entry = new BdValues();
                // The entry date is the file name with the known suffix and the character before
                // it removed; Math.max keeps the index from going negative.
                entry.date = name.substring(0, Math.max(name.length()-nameLength(name), 0));
                entry.provider = provider;
                entry.bottomLeft = bottomLeft;
                entry.topRight = topRight;
                entry.count = counter;
                entry.confirmed = true;
                Act01_Sensors.bdStack.replaceOrPush(entry);
            } else {
                FileHandler.logEntry("GB;readCsvOrKmlFile;file is empty;" + name);
            }
        } catch (FileNotFoundException e) {
            // Handle the Exception (i.e. print some info to the log)
            e.printStackTrace();
        }
    }

    private int nameLength(String name) {
        int length = 0;
        if (name.endsWith("SensorData.csv")) {
            length = "SensorData.csv".length();
        } else if (name.endsWith("SensorPosGPS.kml")) {
            length = "SensorPosGPS.kml".length();
        } else if (name.endsWith("SensorPosNet.kml")) {
            length = "SensorPosNet.kml".length();
        }
        // The +1 also strips the separator character in front of the suffix, e.g. "SensorData.csv"
        // gives 14 + 1 = 15.
        return length+1;
    }

    private void showBdStack() {
        for (int i = 0; i < Act01_Sensors.bdStack.getSize(); i++) {
            BdValues entry = Act01_Sensors.bdStack.getEntry(i);
            FileHandler.logEntry("GB;showBdStack;i;" + i + ";date;" + entry.date
                    + ";provider;" + entry.provider
                    + ";count;" + entry.count
                    + ";confirmed;" + entry.confirmed
            );
        }
    }

    private int getBdConfirmed() {
        int confirmed = 0;
        for (int i = 0; i < Act01_Sensors.bdStack.getSize(); i++) {
            if (Act01_Sensors.bdStack.getEntry(i).confirmed) confirmed++;
        }
        return confirmed;
    }

    // go through all files and add their names to the filestack
    private TextStack createFilestack2(Context context) {
        File dirObject = new File(FileHandler.getMountName(context), "SensorRecording");
        File[] fileList = dirObject.listFiles();
        TextStack fileStack = new TextStack();

        if (fileList != null && fileList.length > 0) {

            // Go through the files and locate the ones ending with "SensorData.csv", "SensorPosGPS.kml"
            // or "SensorPosNet.kml", which contain the recorded positions
            for (File fileListItem : fileList) { // for each file in the dir do ...
                // Only regular files whose names end in one of the three recognised suffixes are
                // collected.
                if (!fileListItem.isFile()) continue; // ignore directories

                String name = fileListItem.getName(); // get the filename

                // check the filename which has to end with one of the recognized names
                if (!(name.endsWith("SensorData.csv"))
                      && !(name.endsWith("SensorPosGPS.kml"))
                      && !(name.endsWith("SensorPosNet.kml"))) {
                    continue;
                }
                if (!FileHandler.getPathName(context, name).exists()) continue;

                fileStack.push(name);
            }
        }
        return fileStack;
    }

    private Runnable readInParallelThread2(final Context context, final TextStack fileStack, final boolean showBounds) {
        return new Runnable() {
            public void run() {
                FileHandler.logEntry("GB;readInParallelThread;begin"
                        + ";fileStack;" + fileStack.getSize()
                        + ";bdStack;" + Act01_Sensors.bdStack.getSize()
                        + ";confirmed;" + getBdConfirmed()
                );
                int startPos = 0;
                // When bounds are not shown, only the last file of the sorted stack is read; on an
                // empty stack startPos is -1 and getEntry(-1) is called.
                if (!showBounds) {
                    startPos = fileStack.getSize() - 1;
                }

                int j = startPos;
                while (j < fileStack.getSize()) {
                    // geoBoundCurrent and geoBoundFile are static progress values written from the
                    // background thread.
                    geoBoundCurrent = j;
                    String name = fileStack.getEntry(j);
                    geoBoundFile = name;
                    try {
                        // showBounds is always passed as false here; the parameter only chooses
                        // which files are read and whether the stack is sorted and cleaned up.
                        readDataFile(context, name, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    j++;
                    geoBoundCurrent = j;
                }
                if (showBounds) {
                    // Sorting and clean-up run only after a full scan, so a single-file refresh
                    // leaves the stack order as it is.
                    Act01_Sensors.bdStack.sortDate();
                    Act01_Sensors.bdStack.cleanUp();
                    geoBoundCurrent = Act01_Sensors.bdStack.getSize();
                }
                FileHandler.logEntry("GB;readInParallelThread;end"
                        + ";fileStack;" + fileStack.getSize()
                        + ";bdStack;" + Act01_Sensors.bdStack.getSize()
                        + ";confirmed;" + getBdConfirmed()
                );
            }
        };
    }

    /**
     * Create a parallel thread and use it to calculate the datafiles
     * @param context   context
     * @param showBounds true to read all files, false to read only the last file of the stack
     */
    private void readAllDataFiles2(final Context context, final TextStack fileStack, final boolean showBounds) {
        // Create a new thread and start it with passing the filestack to it!
        (new Thread(readInParallelThread2(context, fileStack, showBounds))).start();
    }


    /**
     * Take a textStack and extract recognized file names to their own new stack
     * @param fileStack   list of files
     * @return list of newFiles
     */
    // as 2 different files containing geo information exist, only one of them must be used
    private TextStack filterForFiletype2(TextStack fileStack) {
        // when a set of files exists for the same date, select the one with
        // the highest file type
        // the vector is processed from the smallest to the largest values
        TextStack newFileStack = new TextStack();
        String name;
        String compare = "";
        int i = 0;
        int filetype = 0;
        int lastFiletype;
        while (i < fileStack.getSize()) {
            // lastFiletype holds the type of the previous name, not that of the entry currently
            // kept for the date.
            lastFiletype = filetype;
            name = fileStack.getEntry(i);
            if (name.endsWith("SensorData.csv")) {
                filetype = 2;   // sensor data have medium priority
            }
            if (name.endsWith("SensorPosGPS.kml")) {
                filetype = 3;   // gps positions have the highest priority
            }
            if (name.endsWith("SensorPosNet.kml")) {
                filetype = 1;   // network positions have the lowest priority
            }
            String prefix = name.substring(0, Math.max(name.length() - nameLength(name), 0));
            // This relies on a name-sorted stack so that all files of one date are next to each
            // other.
            if (!prefix.equals(compare)) {
                // a new date starts
                newFileStack.push(name);
                compare = prefix;
            } else if (filetype > lastFiletype) {
                // The kept file for a date is replaced when its type is higher than the previous
                // one's, with GPS (3) over sensor data (2) over network (1).
                newFileStack.replace(newFileStack.getSize()-1, name);
            }
            i++;
        }
        return newFileStack;
    }

    /**
     * Main routine for the parallel reading of the datafiles
     * Function: <p>
     *    1) creates a new file stack out of the original stack<br>
     *    2) calls the parallel routine to read all files in this new stack<br>
     * </p>
     * @param context   context
     * @param showBounds true to read all files, false to read only the last file
     */
    public void collectData2(final Context context, final boolean showBounds) {
        // filestack is created with all filenames
        TextStack fileStack = createFilestack2(context);
        // now the files are sorted (necessary to find out which file is the best (= highest type))
        fileStack.sortName();
        // now take the extracted files and filter for the best of their filetypes,
        // so reading works like wanted.
        TextStack newFileStack = filterForFiletype2(fileStack);

        readAllDataFiles2(context, newFileStack, showBounds);
   }


}
