/*
 * Holds the ordered list of WeatherData entries that backs the weather map tree.
 * initWeatherOverlays2 fills it with three groups, and each group is a header entry followed by
 * its map entries. Map entries are recognised by a non-null URL, and the counting methods use that
 * test. The group and child fields read here are written by WeatherTree.prepareListData.
 * getGroupIndex uses the headers' onOff to turn a group number into a row position in the expanded
 * list.
 */
package net.ixbedor.sensorrecording.stacks;

import android.content.Context;

import java.util.Vector;

import net.ixbedor.sensorrecording.R;

import org.osmdroid.util.GeoPoint;

public class WeatherStack {
    final static String TAG = "WS;";

    /**
     * The position in this vector is the index every accessor uses. WeatherTree relies on each
     * header coming before the maps of its group.
     */
    Vector<WeatherData> stack = new Vector<>();

    /**
     * Indexed by the loop mode in initWeatherOverlays2. Entries 0 and 1 are appended with a slash
     * as the satellite path segment, while mode 2 builds its URL without this array.
     */
    public static final String[] modeUrl = {
            "infrared",
            "visible",
            "dwd"
    };


    public void clear() {
        stack.clear();
    }

    public void push(WeatherData wd) {
        stack.add(wd);
    }

    public void replace(int index, WeatherData wd) {
        // An empty stack or an out-of-range index returns silently, so a bad index leaves the
        // stack unchanged instead of throwing.
        if (stack.size() == 0 || index < 0 || index >= stack.size()) return;
        stack.set(index, wd);
    }

    public int remove(int index) {
        // Returns the size after the call: unchanged when the index is rejected, one smaller after
        // a removal.
        if (stack.size() == 0 || index < 0 || index >= stack.size()) return stack.size();
        stack.remove(index);
        return stack.size();
    }

    public int getSize() {
        return stack.size();
    }

    public WeatherData getEntry(int pos) {
        // Positions outside 0..size-1 give null, so callers must check the result.
        if (pos >= 0 && pos < stack.size()) {
            return stack.get(pos);
        } else {
            return null;
        }
    }

    /**
     * Calls clear() first so that a second call rebuilds the list instead of appending duplicates.
     */
    public void initWeatherOverlays2(Context context) {
        clear();

/* Serie of online weather layers */
        String [] weatherUrl = new String [17];
        // These are parallel arrays indexed by map type: types 0..5 feed the two satellite modes
        // and 6..16 the warning mode. The NW2/SE2 pair holds optional second corners.
        String [] weatherText = new String [17];
        GeoPoint [] weatherNW = new GeoPoint[17];
        GeoPoint [] weatherSE = new GeoPoint[17];
        GeoPoint [] weatherNW2 = new GeoPoint[17];
        GeoPoint [] weatherSE2 = new GeoPoint[17];

        // Each weatherUrl string for types 0..5 is inserted as-is after "%s/8/" in the satellite
        // tile URL.
        weatherUrl[0] = "60/90/83/129"; // Island
        weatherText[0] = context.getString(R.string.configWeatherIceland);
        weatherNW[0] = new GeoPoint(68.5,  -53.0);
        weatherSE[0] = new GeoPoint(53.4,  1.4);
        weatherNW2[0] = weatherSE2[0] = null;

        weatherUrl[1] = "60/129/83/167"; // Skandinavien
        weatherText[1] = context.getString(R.string.configWeatherScandinavia);
        weatherNW[1] = new GeoPoint(68.5,  1.4);
        weatherSE[1] = new GeoPoint(53.4,  55.0);
        weatherNW2[1] = weatherSE2[1] = null;

        weatherUrl[2] = "83/90/102/129"; // Atlantik NW
        weatherText[2] = context.getString(R.string.configWeatherAtlantic);
        weatherNW[2] = new GeoPoint(53.4,  -53.0);
        weatherSE[2] = new GeoPoint(34.4,  1.4);
        weatherNW2[2] = weatherSE2[2] = null;

        weatherUrl[3] = "83/129/102/167"; // Europa
        weatherText[3] = context.getString(R.string.configWeatherEurope);
        weatherNW[3] = new GeoPoint(53.4,  1.4);
        weatherSE[3] = new GeoPoint(34.4,  55.0);
        weatherNW2[3] = weatherSE2[3] = null;

        weatherUrl[4] = "102/90/117/129"; // Afrika NW
        weatherText[4] = context.getString(R.string.configWeatherAfricaNW);
        weatherNW[4] = new GeoPoint(34.4,  -53.0);
        weatherSE[4] = new GeoPoint(15.5,  1.4);
        weatherNW2[4] = weatherSE2[4] = null;

        weatherUrl[5] = "102/129/117/167"; // Afrika NE
        weatherText[5] = context.getString(R.string.configWeatherAfricaNE);
        weatherNW[5] = new GeoPoint(34.4,  1.4);
        weatherSE[5] = new GeoPoint(15.5,  55.0);
        weatherNW2[5] = weatherSE2[5] = null;

        // The empty suffix is paired with the start-of-range branch below, which also drops the
        // underscore for this index.
        weatherUrl[6] = ""; // all warnings
        weatherText[6] = context.getString (R.string.configWeatherAllWarnings);
        // All warning layers from 6 to 16 share this same corner pair.
        weatherNW[6] = new GeoPoint(55.75,  05.30);
        weatherSE[6] = new GeoPoint(46.90,  15.80);
        weatherNW2[6] = weatherSE2[6] = null;

        weatherUrl[7] = "gewitter"; // thunderstorm, wind, hail
        weatherText[7] = context.getString(R.string.configWeatherThunderstorm);
        weatherNW[7] = new GeoPoint(55.75,  05.30);
        weatherSE[7] = new GeoPoint(46.90,  15.80);
        weatherNW2[7] = weatherSE2[7] = null;

        weatherUrl[8] = "regen"; // rain
        weatherText[8] = context.getString(R.string.configWeatherRain);
        weatherNW[8] = new GeoPoint(55.75,  05.30);
        weatherSE[8] = new GeoPoint(46.90,  15.80);
        weatherNW2[8] = weatherSE2[8] = null;

        weatherUrl[9] = "schnee"; // snow
        weatherText[9] = context.getString(R.string.configWeatherSnow);
        weatherNW[9] = new GeoPoint(55.75,  05.30);
        weatherSE[9] = new GeoPoint(46.90,  15.80);
        weatherNW2[9] = weatherSE2[9] = null;

        weatherUrl[10] = "sturm"; // wind
        weatherText[10] = context.getString(R.string.configWeatherWind);
        weatherNW[10] = new GeoPoint(55.75,  05.30);
        weatherSE[10] = new GeoPoint(46.90,  15.80);
        weatherNW2[10] = weatherSE2[10] = null;

        weatherUrl[11] = "nebel"; // fog
        weatherText[11] = context.getString(R.string.configWeatherFog);
        weatherNW[11] = new GeoPoint(55.75,  05.30);
        weatherSE[11] = new GeoPoint(46.90,  15.80);
        weatherNW2[11] = weatherSE2[11] = null;

        weatherUrl[12] = "frost"; // frost
        weatherText[12] = context.getString(R.string.configWeatherFrost);
        weatherNW[12] = new GeoPoint(55.75,  05.30);
        weatherSE[12] = new GeoPoint(46.90,  15.80);
        weatherNW2[12] = weatherSE2[12] = null;

        weatherUrl[13] = "glatteis"; // ice
        weatherText[13] = context.getString(R.string.configWeatherIce);
        weatherNW[13] = new GeoPoint(55.75,  05.30);
        weatherSE[13] = new GeoPoint(46.90,  15.80);
        weatherNW2[13] = weatherSE2[13] = null;

        weatherUrl[14] = "tauwetter"; // thaw
        weatherText[14] = context.getString(R.string.configWeatherThaw);
        weatherNW[14] = new GeoPoint(55.75,  05.30);
        weatherSE[14] = new GeoPoint(46.90,  15.80);
        weatherNW2[14] = weatherSE2[14] = null;

        weatherUrl[15] = "hitze"; // heat
        weatherText[15] = context.getString(R.string.configWeatherHeat);
        weatherNW[15] = new GeoPoint(55.75,  05.30);
        weatherSE[15] = new GeoPoint(46.90,  15.80);
        weatherNW2[15] = weatherSE2[15] = null;

        weatherUrl[16] = "uv"; // radiation (UV)
        weatherText[16] = context.getString(R.string.configWeatherUV);
        weatherNW[16] = new GeoPoint(55.75,  05.30);
        weatherSE[16] = new GeoPoint(46.90,  15.80);
        weatherNW2[16] = weatherSE2[16] = null;

        // Each pass pushes one header and then its maps. Modes 0 and 1 reuse types 0..5 and mode 2
        // uses 6..16, giving 7 + 7 + 12 = 26 entries.
        for (int mode=0; mode<3; mode++) {
            int start = 0;
            int end = 6;
            String modeStr = "";
            switch (mode) {
                case 0: modeStr = modeUrl[0] + "/";
                    push(new WeatherData(context.getString(R.string.configHeaderInfraRed)));
                    break;
                case 1: modeStr = modeUrl[1] + "/";
                    push(new WeatherData(context.getString(R.string.configHeaderVisual)));
                    break;
                default: modeStr = "";
                    start = 6; end = 17;
                    push(new WeatherData(context.getString(R.string.configHeaderDWD)));
                    break;
            }
            for (int type = start; type < end; type++) {
                String url = "";
                if (mode==2) {
                    // Only type == start (index 6, empty suffix) omits the underscore. For
                    // example, type 7 makes the file name end in "_gewitter.png".
                    if (type > start) {
                        url = "https://www.dwd.de/DWD/warnungen/warnapp_gemeinden/json/warnungen_gemeinde_map_de_" + weatherUrl[type] + ".png";
                    } else {
                        url = "https://www.dwd.de/DWD/warnungen/warnapp_gemeinden/json/warnungen_gemeinde_map_de" + weatherUrl[type] + ".png";
                    }
                } else {
                // The %s is left in the string literally. For example, mode 0 with type 3 gives
                // ".../satellite-europe-infrared/%s/8/83/129/102/167?outputtype=jpeg".
                url = "https://imn-api.meteoplaza.com/v4/nowcast/tiles/satellite-europe-" +
                        modeStr +
                        "%s/8/" + weatherUrl[type] + "?outputtype=jpeg";
                }
                // The four-corner constructor takes its points in the order NW, NW2, SE2, SE and
                // is chosen only when both second corners are non-null.
                if (weatherSE2[type] != null && weatherNW2[type] != null) {
                    push(new WeatherData(url, weatherText[type], weatherNW[type], weatherNW2[type], weatherSE2[type], weatherSE[type]));
                } else {
                    push(new WeatherData(url, weatherText[type], weatherNW[type], weatherSE[type]));
                }
            }
        }
    }

    /**
     * The URL check leaves out header entries, so only maps that are switched on are counted.
     */
    public int noOfActiveMaps() {
        int sum = 0;
        for (int i=0; i<stack.size(); i++) {
            if (stack.get(i).URL != null && stack.get(i).onOff == true) {
                sum++;
            }
        }
        return sum;
    }

    /**
     * This adds the downloaded test to noOfActiveMaps, so the result never exceeds
     * noOfActiveMaps().
     */
    public int noOfDownloadedMaps() {
        int sum = 0;
        for (int i=0; i<stack.size(); i++) {
            if (stack.get(i).URL != null && stack.get(i).onOff == true && stack.get(i).downloaded == true) {
                sum++;
            }
        }
        return sum;
    }

    /**
     * Same count as noOfActiveMaps(), limited to entries whose group field equals the argument.
     */
    public int noOfActiveMaps(int group) {
        int sum = 0;
        for (int i=0; i<stack.size(); i++) {
            if (stack.get(i).group == group && stack.get(i).URL != null && stack.get(i).onOff == true) {
                sum++;
            }
        }
        return sum;
    }

    /**
     * Counts every map whatever its onOff; for the stack built by initWeatherOverlays2 this is 23.
     */
    public int noOfTotalMaps() {
        int sum = 0;
        for (int i=0; i<stack.size(); i++) {
            if (stack.get(i).URL != null) {
                sum++;
            }
        }
        return sum;
    }

    public int noOfTotalMaps(int group) {
        int sum = 0;
        for (int i=0; i<stack.size(); i++) {
            if (stack.get(i).group == group && stack.get(i).URL != null) {
                sum++;
            }
        }
        return sum;
    }

    /**
     * Returns the first matching position, or -1. Passing child -1 finds a group's header, because
     * prepareListData gives headers child -1.
     */
    public int getWeatherIndex(int group, int child) {
        int index = -1;
        for (int i=0; i<stack.size(); i++) {
            WeatherData ws = getEntry(i);
            if (ws.group == group && ws.child == child) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Counts visible rows up to the group's header. For example, with group 0 expanded (6 maps)
     * and group 1 collapsed: header 0 is row 0, its maps take rows 1..6, header 1 is row 7 and
     * header 2 is row 8, so group 2 returns 8.
     */
    public int getGroupIndex(int group) {
        int sum = -1;
        boolean active = false;
        for (int i=0; i<stack.size(); i++) {
            // A null URL marks a header. Its onOff, set by WeatherTree's expand and collapse
            // listeners, decides whether the maps after it take up rows.
            if (stack.get(i).URL == null) {
                sum++;
                active = stack.get(i).onOff;
            } else {
                if (active) sum ++;
            }
            // The first entry of a group is its header, so the loop stops there. If no entry has
            // that group, the count runs over the whole stack.
            if (stack.get(i).group == group) {
                break;
            }
        }
        return sum;
    }

}
