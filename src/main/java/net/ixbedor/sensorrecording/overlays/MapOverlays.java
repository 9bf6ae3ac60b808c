/*
 * Keeps a map view's overlay list in four consecutive blocks (low static, low dynamic, high
 * dynamic, high static) by tracking each block's size in static counters and inserting each new
 * overlay at the end of its block. Each list-touching method takes one shared semaphore, so
 * counter updates and list changes are serialized between threads that go through this class. The
 * counters are class-wide, so all instances describe one list, and they stay correct only while
 * the list is changed through these methods. Low dynamic overlays are dropped by calling
 * clearLoDynCounter and then cleanLoDynOverlays.
 */
package net.ixbedor.sensorrecording.overlays;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Semaphore;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayWithIW;

/*

 Basismodell für die Verwaltung von verschiedenen Overlays.

 Reihenfolge in der Overlay-Liste:

     LoStat	niederpriore fixe Daten, ganz vorne

     LoDyn	dynamische Daten, werden nach clearLoDynCounter() mit cleanLoDynOverlays() entfernt

     HiDyn	je subMainType gezaehlt; ein vorhandenes gleichartiges Objekt wird beim Hinzufuegen entfernt

     HiStat	hochpriore fixe Daten, immer am Ende

 */

public class MapOverlays
{
    static final String TAG="MO;";

    public enum MainType
    {
        LoStat,
        LoDyn,
        HiDyn,
        HiStat
    }


    // Untertypen fuer HiDyn
    public final static int subTypeNorthArrow     = 0;
    public final static int subTypeOwnSymbol      = 1;
    public final static int subTypeCrossHair      = 2;
    public final static int subTypeHeading        = 3;
    public final static int subTypeAccuracyCircle = 4;
    public final static int subTypeMiniHistogram  = 5;
    public final static int subTypeAddressText    = 6;
    public final static int subTypeDateAndTime    = 7;

    /**
     * hiDynMax sizes hiDynCount, so a HiDyn add needs a subtype from 0 to 7; the other main types
     * do not read the subtype, so any value such as subTypeDontCare can be passed there.
     */
    public final static int hiDynMax              = subTypeDateAndTime+1;
    public final static int subTypeDontCare       = 999;

    private static int   loStatOverlays = 0;
    private static int   hiStatOverlays = 0;
    private static int   loDynOverlays  = 0;
    private static int   hiDynOverlays  = 0;
    /**
     * Per-subtype count of HiDyn overlays currently in the list, used to detect a second overlay
     * of the same subtype.
     */
    private static int[] hiDynCount     = new int[hiDynMax];

    private static final boolean withMutex4 = true;
    /**
     * Display names indexed by subtype, in the same order as the subtype constants.
     */
    public  static final String[] subTypeName = new String[] {"North Arrow", "Own Symbol", "Cross Hair", "Heading", "Accuracy", "Mini Histogram" , "Address Text", "Date+Time"};
    /**
     * One permit: at most one thread at a time runs the guarded body of any method here.
     */
    private static Semaphore mutex4 = new Semaphore(1);


    public MapOverlays(Context c) {
    }


    public void clear(MapView mapView)
    {
        try
        {
            if (withMutex4) mutex4.acquire();
            loStatOverlays = 0;
            hiStatOverlays = 0;
            loDynOverlays  = 0;
            hiDynOverlays  = 0;
            for (int i=0; i< hiDynMax; i++) {hiDynCount[i] = 0;}
            // Counters and list are emptied together so the block positions restart from zero.
            mapView.getOverlays( ).clear( );
        }
        catch (InterruptedException e) {e.printStackTrace(); } finally {if (withMutex4) mutex4.release(); }
    }


    public void addPolygon (MapView mapView, Overlay overlay, MainType mainType)
    {
        try
        {
            if ( withMutex4 ) mutex4.acquire( );
            // End of the low dynamic block: list size minus the two high blocks. E.g. 3 LoStat, 2
            // LoDyn, 1 HiDyn and 1 HiStat give 7 - 1 - 1 = 5.
            int insertPos = mapView.getOverlays( ).size( ) - hiStatOverlays - hiDynOverlays;
            if ( insertPos >= 0 )
            {
                // Inserted through the overlay manager rather than the plain list, but counted as
                // LoDyn just as add does.
                mapView.getOverlayManager( ).add( insertPos, overlay );
                loDynOverlays++;
            }
        }
        catch ( InterruptedException e )
        {
            e.printStackTrace( );
        }
        finally
        {
            if ( withMutex4 ) mutex4.release( );
        }
    }



    public Overlay getOverlay (MapView mapView, String type) {

        Overlay result = null;
        try {
            if (withMutex4) mutex4.acquire();

            int overlayCounter = mapView.getOverlays().size();
            List<Overlay> list = mapView.getOverlays();

            for (int i = 0; i < overlayCounter; i++) {

                Overlay overlay = list.get(i);
                // Matching is by simple class name, so the first overlay of that class in list
                // order is returned, or null if there is none.
                String typeReal = overlay.getClass().getSimpleName();

                if (typeReal.equals(type)) {
                    result = overlay;
                    break;
                }
            }
            return result;
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        finally {
            if (withMutex4) mutex4.release();
        }
        // Reached only when acquire is interrupted, with result still null.
        return result;
    }

    public void add(MapView mapView, Overlay overlay, MainType mainType, int subMainType, boolean replace) // against ConcurrentModificationException
    {
        String type0 = "";
        String type1 = "";
        String id0   = "";
        String id1   = "";

        int  maxOverlays;
        int  insertPos;

        int  overlayCounter;
        List<Overlay> list;
        Overlay    overlay1;

        try
        {
            if (withMutex4) mutex4.acquire();
            switch ( mainType )
            {
                case LoStat:
                    maxOverlays   = loStatOverlays;
                    // Index loStatOverlays is the first slot after the low static block, so new
                    // static layers go after older ones and before every dynamic one.
                    if ((maxOverlays > -1) && (maxOverlays <= mapView.getOverlays( ).size( ))) {
                        mapView.getOverlays( ).add( maxOverlays, overlay );
                        loStatOverlays++;
                    }
                    break;


                case HiStat:
                    mapView.getOverlays( ).add ( overlay ); // always to end
                    hiStatOverlays++;
                    break;


                case LoDyn:
                    // Same position as addPolygon: right after the last low dynamic overlay and
                    // before the two high blocks.
                    maxOverlays      = mapView.getOverlays().size() - hiStatOverlays - hiDynOverlays;
                    if ( (maxOverlays >= 0) && (maxOverlays <= mapView.getOverlays().size()) ) {
                        mapView.getOverlays().add (maxOverlays, overlay);
                        loDynOverlays++;
                    }
                    break;


                case HiDyn:
                    if (!replace) {
                        if (( overlay != null ) )
                        {
                            overlayCounter = mapView.getOverlays().size();
                            // New high dynamic overlays go at the end of their block, just before
                            // the high static block, and count toward their subtype.
                            insertPos = overlayCounter - hiStatOverlays;
                            if ((insertPos >= 0) && (insertPos <= mapView.getOverlays().size())) {
                                mapView.getOverlays().add(insertPos, overlay);
                                hiDynOverlays++;
                                hiDynCount[subMainType]++;
                            }
                        }
                    }

                    // remove the first existing overlay of the same type (and same id for markers)
                    if ( ((hiDynCount[subMainType] > 1) || ((hiDynCount[subMainType] > 0) && (replace))))
                    {
                        type0 = overlay.getClass().getSimpleName();

                        overlayCounter  = mapView.getOverlays( ).size( );
                        list            = mapView.getOverlays( );
                        // Start of the high dynamic block; the scan runs from here to the end of
                        // the list, so it also covers the high static block.
                        insertPos       = overlayCounter - hiStatOverlays - hiDynOverlays;

                        if ((insertPos >= 0) && (insertPos <= mapView.getOverlays().size()))
                        {
                            for (int i = insertPos; i < overlayCounter; i++)
                            {
                                overlay1    = list.get( i );
                                type1       = overlay1.getClass( ).getSimpleName( );

                                if ( ! type0.equals( type1)) continue;

                                // Only markers are matched by id as well; for other classes both
                                // ids stay empty, so the class alone decides.
                                if (type0.equals("Marker"))
                                {
                                    id0 = ((OverlayWithIW) overlay).getId();
                                    id1 = ((OverlayWithIW)overlay1).getId();
                                }

                                if ( ! id1.equals( id0)) continue;

                                {  // stops at first
                                    // Breaking right after the removal keeps the loop from reading
                                    // the shifted list.
                                    mapView.getOverlays( ).remove( i );
                                    hiDynOverlays--;
                                    hiDynCount[subMainType]--;
                                    break;
                                }
                            }
                        }
                    }
                    break;

                default:
            }
        }
        catch ( InterruptedException e )
        {
            e.printStackTrace( );
        }
        finally
        {
            if ( withMutex4 ) mutex4.release( );
        }
    }


    public void cleanLoDynOverlays (MapView mapView) // against ConcurrentModificationException
    {
        try
        {
            if ( withMutex4 ) mutex4.acquire( );
            // Expected list size from the counters; after clearLoDynCounter it excludes the stale
            // low dynamic block.
            final int totalOverlays = loStatOverlays + hiStatOverlays + loDynOverlays + hiDynOverlays;
            while ( mapView.getOverlays( ).size( ) > totalOverlays )
            {
                // Each removal at index loStatOverlays takes the first remaining low dynamic
                // overlay, since that block starts right after the low static one; e.g. 3 LoStat
                // and 4 stale LoDyn mean four removals at index 3.
                mapView.getOverlays( ).remove( loStatOverlays );
            }
        }
        catch ( InterruptedException e )
        {
            e.printStackTrace( );
        }
        finally
        {
            if ( withMutex4 ) mutex4.release( );
        }
    }


    // --------------------------------------------------------------------------
    public void clearLoDynCounter() // against ConcurrentModificationException
    {
        try
        {
            if (withMutex4) mutex4.acquire();
            // Only the counter is reset; the overlays stay in the list until cleanLoDynOverlays
            // removes them, and LoDyn overlays added in between are counted anew, placed after the
            // stale ones and kept.
            loDynOverlays  = 0;
        }
        catch (InterruptedException e) {e.printStackTrace(); } finally {if (withMutex4) mutex4.release(); }
    }

}
