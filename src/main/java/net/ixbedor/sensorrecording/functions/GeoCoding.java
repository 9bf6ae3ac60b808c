/*
 * Wraps Android's Geocoder: forwardGeoCoding turns an address text into a Location and, for a new
 * text, derives a map zoom from how detailed the match is. reverseGeoCoding turns a Location into
 * a place text in one of three formats. The zoom is published through the static mapZoomLevel and
 * setZoom, so it is shared by every instance and by any caller that reads it after a forward
 * lookup.
 */
package net.ixbedor.sensorrecording.functions;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeoCoding {

    /**
     * Last text that produced a zoom; it is static, so repeated lookups of the same text from any
     * instance keep the previous zoom.
     */
    private static String oldAddress = "";
    private static final String TAG = "GC;";

    public static double mapZoomLevel = 15d;
    public static boolean setZoom = false;
    private Context context;

    public GeoCoding(Context context) {
        this.context = context;
    }

    /**
     * Later checks overwrite earlier ones, so the most detailed non-null field decides: an address
     * with a locality and a thoroughfare but no sub-thoroughfare gets level 7 and zoom 18. With no
     * field set, the level stays 0 and the zoom is 2.
     */
    private int setZoomLevel(Address address) {

        double fixZoom[] = {2d, 3.5d, 5d, 8d, 10d, 15d, 16.5d, 18d, 20d};
        String featureName = address.getFeatureName();
        String countryName = address.getCountryName();
        String countryCode = address.getCountryCode();
        String adminArea = address.getAdminArea();
        String subAdminArea = address.getSubAdminArea();
        String postalCode = address.getPostalCode();
        String locality = address.getLocality();
        String subLocality = address.getSubLocality();
        String thoroughfare = address.getThoroughfare();
        String subThoroughfare = address.getSubThoroughfare();
        address.getAddressLine(0);
        int zoomLevel = 0;
        if ( featureName != null ) zoomLevel = 1;
        if ( countryName != null ||
             countryCode != null ) zoomLevel = 2;
        if ( adminArea != null )   zoomLevel = 3;
        if ( subAdminArea != null )   zoomLevel = 4;
        if ( postalCode != null  ||
             locality != null ) zoomLevel = 5;
        if ( subLocality != null )   zoomLevel = 6;
        if ( thoroughfare != null ) zoomLevel = 7;
        if ( subThoroughfare != null ) zoomLevel = 8;
        mapZoomLevel = fixZoom[zoomLevel];
        setZoom = true;
        return zoomLevel;
    }

    public Location forwardGeoCoding(String address) {

        // Reset on every call, so setZoom is true afterwards only when this call found a match for
        // a new text.
        setZoom = false;
        Geocoder coder = new Geocoder(context, Locale.getDefault());
        List<Address> addresses = null;
        double latitude = 0d;
        double longitude = 0d;

        try {
            // May throw an IOException
            addresses = coder.getFromLocationName(address, 1);
            if (addresses.size() > 0) {
                latitude = addresses.get(0).getLatitude();
                longitude = addresses.get(0).getLongitude();
                if (!address.equals(oldAddress)) {
                    oldAddress = address;
                    setZoomLevel(addresses.get(0));
                }
            } else {
                return null;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        // The coordinates come only from the first match; "adr" is just the provider label of the
        // new Location.
        Location location = new Location("adr");
        location.setLatitude(latitude);
        location.setLongitude(longitude);

        return location;
    }

    public String reverseGeoCoding(Location location, int geocodeMode) {

        // Returned when location is null, when no match is found, or when the lookup throws.
        String resultAddress = "??";

        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            try {
                Geocoder coder = new Geocoder(context, Locale.getDefault());
                List<Address> addresses = coder.getFromLocation(latitude, longitude, 1);
                if (addresses.size() > 0) {
                    switch (geocodeMode) {
                        case 0: // Ortsname
                        default:
                            // Unknown modes fall back to mode 0; the locality can be null, and
                            // null is then returned.
                            resultAddress = addresses.get(0).getLocality();
                            break;

                        case 1: // ganze Adresse
                            resultAddress = addresses.get(0).getAddressLine(0);
                            break;

                        case 2: // Ortsname, Land
                            resultAddress = addresses.get(0).getLocality();
                            // In mode 2 the sub-admin area replaces a missing locality and still
                            // gets ", " plus the country name; if both are missing, the full
                            // address line is used without the country.
                            boolean hasComma = true;
                            if (resultAddress == null) {
                                resultAddress = addresses.get(0).getSubAdminArea();
                                hasComma = true;
                            }
                            if (resultAddress == null) {
                                resultAddress = addresses.get(0).getAddressLine(0);
                                hasComma = false;
                            }
                            if (hasComma)
                                resultAddress = resultAddress + ", " + addresses.get(0).getCountryName();
                            break;
                        }
                    }
                }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            return  resultAddress;
          }

        else return resultAddress;
    }
}
