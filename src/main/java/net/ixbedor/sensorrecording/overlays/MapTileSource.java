/*
 * Builds a fixed, indexed catalogue of osmdroid tile sources and hands them out by position,
 * together with an overlay flag for each. Several sources override getTileURLString to assemble
 * zoom/x/y request URLs, and the weather source also caps requests per minute, returning an empty
 * URL and blocking for five seconds once the cap is reached. Each ExtendedTileSource constructor
 * records the positions of particular sources in static index fields, so those fields are set only
 * once an instance has built its catalogue. Notices for the user travel as local broadcasts
 * through the context given at construction.
 */
package net.ixbedor.sensorrecording.overlays;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.ixbedor.sensorrecording.Act06_Chart;
import net.ixbedor.sensorrecording.handlers.FileHandler;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;

@SuppressWarnings("SameParameterValue")
public class MapTileSource {

    static final String TAG = "MTS;";

    // Messages
    private static String errorTooManyCalls = "too many calls";
    /**
     * Context whose LocalBroadcastManager carries every notice this class sends.
     */
    private final Context myContext;

    public MapTileSource(Context context, View v) {
        this.myContext = context;
    }

    private void sendMessageToActivity(String text, int duration) {
        sendMessageToActivity(text, null, duration);
    }

    /**
     * Packs both texts and the duration into an ACTION_SNACKBAR intent; text2 is null when the
     * two-argument overload is used.
     */
    private void sendMessageToActivity(String text1, String text2, int duration) {
        Intent intent = new Intent(MessageEvents.ACTION_SNACKBAR);
        intent.putExtra(MessageEvents.EXTRA_TEXT1, text1);
        intent.putExtra(MessageEvents.EXTRA_TEXT2, text2);
        intent.putExtra(MessageEvents.EXTRA_DURATION, duration);

        LocalBroadcastManager.getInstance(myContext).sendBroadcast(intent);
    }

    /**
     * Action and extra keys shared by the sender here and whatever receiver reads the broadcast.
     */
    public final class MessageEvents {
        public static final String ACTION_SNACKBAR = "net.ixbedor.sensorrecording.ACTION_SNACKBAR";
        public static final String EXTRA_TEXT1 = "text1";
        public static final String EXTRA_TEXT2 = "text2";
        public static final String EXTRA_DURATION = "duration";
    }

    /**
     * Builds three fresh sources that differ only in name, path segment and attribution; they
     * share zoom 0 to 19, 512-pixel tiles and a filename ending that carries the key as a query
     * parameter.
     */
    private static ITileSource[] getThunderforestMap() {
        int maxZoomLevel = 19;
        int sizeOfTile = 512;
        String mImageFilenameEnding = ".png?apikey=YOUR_THUNDERFOREST_API_KEY"; // Thunderforest apikey

        ITileSource openCycle = new XYTileSource("Open Cycle Map",
                0,
                maxZoomLevel,
                sizeOfTile,
                mImageFilenameEnding,
                new String[]{
                        "http://a.tile.thunderforest.com/cycle/",
                        "http://b.tile.thunderforest.com/cycle/",
                        "http://c.tile.thunderforest.com/cycle/"
                },
                "from open cycle map");

        ITileSource openTransport = new XYTileSource("Open Transport Map",
                0,
                maxZoomLevel,
                sizeOfTile,
                mImageFilenameEnding,
                new String[]{
                        "http://a.tile.thunderforest.com/transport/",
                        "http://b.tile.thunderforest.com/transport/",
                        "http://c.tile.thunderforest.com/transport/"
                },
                "from open transport map");

        ITileSource openOutdoors = new XYTileSource("Open Outdoors Map",
                0,
                maxZoomLevel,
                sizeOfTile,
                mImageFilenameEnding,
                new String[]{
                        "http://a.tile.thunderforest.com/outdoors/",
                        "http://b.tile.thunderforest.com/outdoors/",
                        "http://c.tile.thunderforest.com/outdoors/"
                },
                "from open Outdoors map");

        // Order matters: callers pick cycle, transport and outdoors by positions 0, 1 and 2.
        ITileSource[] opThsf = new ITileSource[3];
        opThsf[0] = openCycle;
        opThsf[1] = openTransport;
        opThsf[2] = openOutdoors;

        return opThsf;
    }

    /**
     * URL order here is zoom/y/x.png with an empty filename ending, so no key is appended.
     */
    public static ITileSource ARCGIS = new OnlineTileSourceBase(
            "ARCGisOnline", 0, 18, 256, "",
            new String[]{"https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"},
            "from ARCGisOnline") {
        @Override
        public String getTileURLString(long pMapTileIndex) {
            String mTile = getBaseUrl() +
                    MapTileIndex.getZoom(pMapTileIndex) +
                    "/" + MapTileIndex.getY(pMapTileIndex) +
                    "/" + MapTileIndex.getX(pMapTileIndex) +
                    ".png";
            return mTile;
        }
    };

    /**
     * Prefix of the filename ending; the key read from FileHandler at class load is appended
     * directly after it.
     */
    static final String apiKeyPart1a = ".png?&apiKey=";
    /**
     * Limited to zoom 4 through 14; its URL puts x before y and ends with the key-bearing ending.
     */
    public static ITileSource OPENAIP = new XYTileSource("open AIP map",
            4, 14, 512,
            apiKeyPart1a + FileHandler.openaipAPIkey,
            new String[]{"https://api.tiles.openaip.net/api/data/openaip/"},
            "from open AIP map"
    ) {
        @Override
        public String getTileURLString(long pMapTileIndex) {

            String mTile =
                    getBaseUrl() +
                            MapTileIndex.getZoom(pMapTileIndex) + "/" +
                    MapTileIndex.getX(pMapTileIndex) + "/" +
                    MapTileIndex.getY(pMapTileIndex) +
                    mImageFilenameEnding;

            return mTile;
        }
    };

    /**
     * Requests counted in the current minute; static, so shared by every instance's weather
     * source.
     */
    private static int tileCount = 0;
    /**
     * lastMinute is the minute number since the epoch; lastMsec is when the last limit notice was
     * considered.
     */
    private static long lastMinute = 0, lastMsec = 0;
    /**
     * Length of the blocking pause and the minimum gap between limit notices.
     */
    private static final int pauseMsec = 5000;

    /**
     * Prefix of the weather filename ending, followed directly by the key.
     */
    static final String apiKeyPart1w = ".png?&appid=";
    /**
     * the weather layers precipitation, pressure, clouds, wind, temp
     */
    static final String[] layer = {"precipitation", "pressure", "clouds", "wind", "temp"};
    // counts tiles per minute; above the limit it pauses and returns an empty URL
    public final ITileSource OPEN_WEATHER = new XYTileSource("openWeatherMap",
            0, 14, 512,
            apiKeyPart1w + FileHandler.openWeatherAPIkey,
            new String[]{"https://tile.openweathermap.org/map/"},
            "from open Weather map"
    ) {
        @Override
        public String getTileURLString(long pMapTileIndex) {
            String mTile = "";

            // Integer division gives whole minutes since the epoch, so the count resets at each
            // minute boundary.
            long msec = System.currentTimeMillis();
            long minute = msec / (1000L * 60L);
            // The first call in a new minute sets the count to 0 instead of incrementing it.
            if (minute > lastMinute) { lastMinute = minute; tileCount = 0; }
            else tileCount++;

            if (tileCount < FileHandler.openWeatherLimit) {
                // Clamps the stored layer choice into 0..4 before indexing, so 7 becomes 4
                // ("temp") and -1 becomes 0 ("precipitation").
                FileHandler.mapInt[9] = Math.max(FileHandler.mapInt[9], 0);
                FileHandler.mapInt[9] = Math.min(FileHandler.mapInt[9], layer.length - 1);
                mTile =
                        getBaseUrl() +
                                layer[FileHandler.mapInt[9]] + "/" +
                                MapTileIndex.getZoom(pMapTileIndex) + "/" +
                                MapTileIndex.getX(pMapTileIndex) + "/" +
                                MapTileIndex.getY(pMapTileIndex) +
                                mImageFilenameEnding;
            } else {
                // Limits notices to one per five seconds even while many tiles are refused.
                if (msec - lastMsec > pauseMsec) {
                    lastMsec = msec;
                    // Seconds left in the current minute; at 45 seconds past the minute, timeLeft
                    // is 15.
                    long seconds = ((msec / 1000L) % 60L);
                    int timeLeft = (60 - (int) seconds);
                    // A notice goes out only with at least 2 seconds left, while the map selection
                    // equals the weather index and the chart map is active.
                    if (timeLeft >= 2 && FileHandler.mapInt[1] == indexOpenWeather && Act06_Chart.act06MapIsActive) {
                        String message = String.format(errorTooManyCalls, timeLeft);
                        if (FileHandler.openWeatherAPIkey.length() > 0)
                            showToast(message);
                    }
                }
                // Blocks the thread asking for the URL, then returns the empty string.
                msleep(pauseMsec);
            }
            return mTile;
        }
    };

    public static final ITileSource DISCRETE_WEATHER = new XYTileSource("meteoplaza.com",
            0, 14, 512,
            "dummy file name extension",
            new String[]{"dummy URL"},
            "meteoplaza.com"
    );
    /**
     * Running position used by ExtendedTileSource constructors; static, so a MAPNIK entry must
     * come first to restart it at 0.
     */
    private static int tileIndex = 0;
    /**
     * Positions of particular sources within ets, or -1 while no constructor has matched them.
     */
    public static int baseIndexNL = -1, indexDiscreteWeather = -1, indexOpenWeather = -1, indexOpenAIP = -1;

    /**
     * Array position is the index used by every lookup below; OPEN_WEATHER is declared above so it
     * is already set when its entry is compared here.
     */
    private ExtendedTileSource[] ets = new ExtendedTileSource[]{
            new ExtendedTileSource(TileSourceFactory.MAPNIK,0),                  // 0: MAPNIK
            new ExtendedTileSource(getThunderforestMap()[0],0),      // 1: open cycle map
            new ExtendedTileSource(getThunderforestMap()[1],0),   // 2: open transport map
            new ExtendedTileSource(getThunderforestMap()[2],0),  // 3: open outdoors map
            new ExtendedTileSource(TileSourceFactory.OpenTopo,0),       // 4: OpenTopo
            new ExtendedTileSource(TileSourceFactory.OPEN_SEAMAP,1),     // 5: OPEN SEA MAP
            new ExtendedTileSource(ARCGIS,0),                    // 6: ARC GIS ONLINE
            new ExtendedTileSource(OPENAIP, 1),                  // 7: open AIP
            new ExtendedTileSource(TileSourceFactory.USGS_TOPO,0),        // 8: USGS TOPO maps
            new ExtendedTileSource(DISCRETE_WEATHER,2),                     // 9: DISCRETE_WEATHER
            new ExtendedTileSource(OPEN_WEATHER,1),                         // 10: OPEN WEATHER
            new ExtendedTileSource(TileSourceFactory.CLOUDMADESTANDARDTILES,0),  // 11: CloudMade
    };

    /**
     * Inner class pairing a source with the integer returned by isOverlay(int); constructing one
     * also updates the shared index fields.
     */
    public class ExtendedTileSource {
        protected ITileSource iTileSource;
        protected int isOverlay;

        ExtendedTileSource(ITileSource iTileSource, int isOverlay) {
            this.iTileSource = iTileSource;
            this.isOverlay = isOverlay;
            // Because MAPNIK is entry 0, counting restarts for each new catalogue and positions
            // match array slots: OPEN_WEATHER gets 10.
            if (iTileSource == TileSourceFactory.MAPNIK) tileIndex = 0;
            if (iTileSource == TileSourceFactory.BASE_OVERLAY_NL) baseIndexNL = tileIndex;
            if (iTileSource == DISCRETE_WEATHER) indexDiscreteWeather = tileIndex;
            if (iTileSource == OPEN_WEATHER) indexOpenWeather = tileIndex;
            if (iTileSource == OPENAIP) indexOpenAIP = tileIndex;
            tileIndex++;
        }
    }

    //region #### OTHER #######################################################################
    public void setErrorMessage(String error) {
        // Replaces the static notice text for all instances; it is later passed to String.format
        // with the seconds left.
        errorTooManyCalls = error;
    }

    private void showToast(final String message) {
        // Duration 0 is passed as the broadcast's duration extra.
        sendMessageToActivity(message,0);
    }

    /**
     * An interrupt ends the sleep early and only prints the stack trace.
     */
    private static void msleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    //endregion 1### OTHER #########################################################################

    //region #### TILE SOURCES ###################################################################
    public int getBaseIndex (int index) {
        // Returns baseIndexNL for the three positions starting at it; if baseIndexNL were 5, index
        // 6 would give 5 and index 8 would give 0.
        if (index >= baseIndexNL && index <= baseIndexNL + 2) return baseIndexNL;
        return 0;
    }
    public ITileSource getTileSource (int index) {
        // Clamps out-of-range positions instead of throwing: -3 gives entry 0 and 20 gives entry
        // 11.
        index = Math.max(index,0);
        index = Math.min(index,ets.length - 1);          // just to be sure
        return ets[index].iTileSource;
    }

    public int isOverlay(int index) {
        index = Math.max(index,0);
        index = Math.min(index,ets.length - 1);          // just to be sure
        return ets[index].isOverlay;
    }

    /**
     * True only for the two CloudMade sources; position 11 holds the standard one, so
     * isEmptyGrid(11) is true.
     */
    public boolean isEmptyGrid(int index) {
        ITileSource tile = getTileSource(index);
        return tile == TileSourceFactory.CLOUDMADESTANDARDTILES ||
                tile == TileSourceFactory.CLOUDMADESMALLTILES;
    }
   //endregion 1### TILE SOURCES ##################################################################
}
