/*
 * Keeps a shared static list of airport and runway records and answers position and text lookups
 * against it. initAirportList copies the built-in table into airportList; that table is made by
 * the first constructor, with a guessed runway length and no approach geometry.
 * replaceAirportElement merges records from the second constructor, either updating an entry in
 * place or appending another runway and re-sorting by ICAO code. findAirportIndex scans for the
 * smallest flat-earth distance, optionally filtered by weather or by a runway-based radius, and
 * for multi-runway airports picks the runway nearest sideways. getLocData, getAirportData and
 * searchICAOcode read that list, so it must be filled first.
 */
package net.ixbedor.sensorrecording.functions;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.ixbedor.sensorrecording.handlers.FileHandler;

/**
 * Each instance is one airport or, when an airport has several runways, one runway of it; entries
 * of the same airport share an ICAO code and differ in subCode. The static members hold the single
 * list that every lookup reads. The public fields are read and written directly, for example by
 * replaceAirportElement when it merges new data into an existing entry.
 */
@SuppressWarnings("WeakerAccess")
public class AirportData {
	/**
	 * Prefix of every log line written here. The rest of each line is also joined with semicolons,
	 * so a log entry reads like a row of separated fields, for example AD;initAirportList;size;495
	 * after one call of initAirportList on an empty list.
	 */
	final static String TAG = "AD;";
	
	/**
	 * Shared helper used only by getTimeText to truncate and format the fix time of a Location.
	 */
	private static TimeFunctions tf = new TimeFunctions();

	/**
	 * Placeholder written into both the ICAO slot and the name slot of getLocData's result when no
	 * airport lies close enough to the position.
	 */
	public static String questionMarks = "????";
	/**
	 * Default runway lengths in metres for table entries, which carry no measured length. The
	 * first constructor picks 4000 for names containing Flughafen, 2000 when an IATA field of at
	 * least three characters exists, and 1000 otherwise. They must be metres because
	 * findAirportIndex compares them with distances built from DEG2M.
	 */
	private static final double runwaySmall = 1000;
	private static final double runwayMedium = 2000;
	private static final double runwayBig = 4000;
	/**
	 * Multiplies the chosen entry's runway length to give the radius within which getLocData
	 * accepts it: 2 × 1000 = 2000 m for a small field, 4000 m for a medium one and 8000 m for a
	 * Flughafen. A position 5 km from a Flughafen therefore still names it, while 5 km from a
	 * small field gives question marks.
	 */
	private static final double factor = 2.0;		// factor to determine the airports relevant for the current location based on runway length
	/**
	 * One arc minute of latitude is one nautical mile of 1852 m, so one degree is 1852 × 60 =
	 * 111120 m. findAirportIndex multiplies degree differences by this to get metres north-south,
	 * and east-west after scaling by cosLatitude.
	 */
	private static final double DEG2M = 1852. * 60.;	// number of meters from one degree to another
	/**
	 * Inverse of DEG2M, about 9.0e-6 degrees per metre.
	 */
	private static final double M2DEG = 1. / DEG2M;		// number of degrees from one meter to another

	/**
	 * The list every lookup scans. Its order is table order after initAirportList and becomes ICAO
	 * order once replaceAirportElement sorts. Because findAirportIndex returns positions in this
	 * list, an index has to be used before the next add or sort changes the order.
	 */
	public static ArrayList<AirportData> airportList = new ArrayList<>();

	/**
	 * Table position given to the first constructor; the second constructor leaves it at the
	 * default 0.
	 */
	int index;
	/**
	 * Copied from either constructor and overwritten by replaceAirportElement; no calculation in
	 * this class reads it.
	 */
	int condition;
	/**
	 * Key for every text lookup, for the sort and for grouping runways: all entries of one
	 * airport, one per runway, carry the same code.
	 */
	public String ICAOcode;
	/**
	 * 0 marks the first or only runway. The second constructor sets numRWYs to subCode + 1.
	 * replaceAirportElement updates an existing entry in place only for 0 and appends a new entry
	 * for any higher value.
	 */
	public int subCode;
	/**
	 * Number of entries sharing this ICAO code, 1 by default. A value above 1 makes
	 * findAirportIndex compare the runways against each other. replaceAirportElement writes the
	 * newest count onto every entry of the airport, so all of them agree.
	 */
	public int numRWYs = 1;
	/**
	 * Empty when the table has no code, and not always a single code: ETMN holds NDZ/FCN, which
	 * the exact three-letter match in searchICAOcode can never hit.
	 */
	public String IATAcode;
	/**
	 * True when the ICAO code is non-empty; set by both constructors and not consulted by the
	 * lookups here.
	 */
	public boolean validEntry = false;
	/**
	 * Latitude and longitude in decimal degrees, the same units as Location.getLatitude and
	 * getLongitude, from which findAirportIndex subtracts them.
	 */
	public double latitude;
	public double longitude;
	/**
	 * Cached cosine of the latitude, used to shrink longitude differences to east-west metres. At
	 * 52° it is about 0.616, so one degree of longitude counts as roughly 68400 m instead of
	 * 111120 m. replaceAirportElement copies it over rather than recomputing it.
	 */
	public double cosLatitude;
	/**
	 * Marks entries for which weather is expected; findAirportIndex skips all others when asked
	 * for weather. Both constructors set it when the IATA code is non-empty or the name contains
	 * Fliegerhorst, Airfield or NATO.
	 */
	public boolean hasWeather = false;
	/**
	 * Full name as supplied; replaceAirportElement copies it from the first runway entry of an
	 * airport to the others.
	 */
	public String airportName = "";
	/**
	 * Place fields set only by the first constructor and kept as given; no lookup here reads them.
	 */
	String locality = "";
	String subLocality = "";
	String featureName = "";
	/**
	 * Name with generic airfield words removed by removeFlugplatz. getLocData shows it and
	 * searchICAOcode searches it, so a query for a town matches without the Flugplatz or Flughafen
	 * prefix.
	 */
	public String pureName = "";
	/**
	 * Runway length in metres, guessed by the first constructor or supplied by the second; here it
	 * is read only as the base of the acceptance radius in findAirportIndex.
	 */
	public double runwayLength;
	/**
	 * Runway direction in degrees; its sine and cosine are precomputed by the second constructor
	 * and drive the sideways distance in findAirportIndex.
	 */
	public double geoOrientation;
	/**
	 * Elevation and the following runway fields up to offset are set only by the second
	 * constructor and copied by replaceAirportElement; no calculation here reads them.
	 */
	public double elevation;
	public double rwyOrientat018;
	public String subRwy = "";
	public double offset;
	/**
	 * Glide slope angle in degrees. The second constructor stores its tangent in tanGlideSlope, so
	 * 3° gives about 0.0524.
	 */
	public double glideSlope;
	// data derived from the above
	public double tanGlideSlope;
	/**
	 * Precomputed cosine and sine of geoOrientation, so the runway pass in findAirportIndex needs
	 * no trigonometry per call. They stay 0 on entries made by the first constructor.
	 */
	public double cosOrientation;
	public double sinOrientation;
	/**
	 * False for table entries and true for entries made by the second constructor; an in-place
	 * update by replaceAirportElement copies the new value over.
	 */
	public boolean hasILSdata;

	/**
	 * Builds one table entry from a name and a position only. Nothing about the runway is known,
	 * so runwayLength is guessed from the name and the IATA code, the geometry fields stay 0 and
	 * hasILSdata is false. ICAO, IATA and name must not be null, since equals, contains and length
	 * are called on them.
	 */
	public AirportData(int index, int condition, String ICAO, String IATA, String name,
	            double latitude, double longitude, String locality, String subLocality, String featureName) {
		this.index = index;
		this.condition = condition;
		this.ICAOcode = ICAO;
		// Table entries always count as the first runway of their airport.
		this.subCode = 0;
		this.IATAcode = IATA;
		validEntry = !ICAO.equals("");
		// Negated form of the second constructor's test: weather is off only when there is no IATA
		// code and the name contains none of Fliegerhorst, Airfield or NATO. Flugplatz Bautzen,
		// with no code, gives false; Fliegerhorst Faßberg gives true; Flugplatz Dessau, with ZSU,
		// gives true.
		hasWeather = IATA.equals("")
				&& !name.contains("Fliegerhorst")
				&& !name.contains("Airfield")
				&& !name.contains("NATO")
				? false : true;		// "Airfield" also matches "Emmel Airfield *"
		this.airportName = name;
		// Flugplatz Dessau becomes Dessau, which is what getLocData shows and what the name search
		// matches.
		this.pureName = removeFlugplatz(name);
		this.latitude = latitude;
		this.longitude = longitude;
		this.locality = locality;
		this.subLocality = subLocality;
		this.featureName = featureName;
		// Converts degrees to radians before taking the cosine.
		cosLatitude = Math.cos(latitude * Math.PI / 180);
		hasILSdata = false;
		// determine rwy length by name ... and code
		if (name.contains("Flughafen")) {
			// The name test comes first, so Flughafen Heringsdorf gets 4000 m even though it also
			// has the IATA code HDF. Flugplatz Dessau, with ZSU, gets 2000 m, and Flugplatz
			// Bautzen, with no code, gets 1000 m.
			runwayLength = runwayBig;
		} else {
			// Any IATA field of three or more characters counts as medium, including NDZ/FCN; an
			// empty one counts as small.
			if (IATA.length() < 3) {	// no IATA code -> small airfield
				runwayLength = runwaySmall;
			} else {
				runwayLength = runwayMedium;
			}
		}
	}

	/**
	 * Builds one runway record with measured data: position, elevation, length, direction, glide
	 * slope and the other runway fields, plus their derived trigonometry. The locality fields stay
	 * empty and index stays 0. subCode numbers the runways of one airport from 0 and numRWYs is
	 * derived from it, so the record for the last runway states the airport's total.
	 */
	public AirportData(int condition, String ICAO, int subCode, String IATA, String name,
	            double latitude, double longitude, double elevation, double runwayLength, double geoOrientation,
	            double rwyOrientat018, String subRwy, double offset, double glideSlope) {
		// these samples contain static data -> directly calculate some of the values
		this.condition = condition;
		this.ICAOcode = ICAO;
		this.subCode = subCode;
		// For example, subCode 2 gives 3 runways; replaceAirportElement then copies this count
		// onto the other entries with the same ICAO code.
		this.numRWYs = subCode + 1;
		this.IATAcode = IATA;
		validEntry = !ICAO.equals("");
		// Same rule as the first constructor, written positively: a non-empty IATA code or one of
		// the three name words turns weather on.
		hasWeather = !IATA.equals("")
				|| name.contains("Fliegerhorst")
				|| name.contains("Airfield")
				|| name.contains("NATO")
					? true : false;		// "Airfield" also matches "Emmel Airfield *"
		this.airportName = name;
		this.pureName = removeFlugplatz(name);
		this.latitude = latitude;
		this.longitude = longitude;
		this.elevation = elevation;
		this.runwayLength = runwayLength;
		this.geoOrientation = geoOrientation;
		this.rwyOrientat018 = rwyOrientat018;
		this.subRwy = subRwy;
		this.offset = offset;
		this.glideSlope = glideSlope;
		// fill the derived data
		cosLatitude = Math.cos(latitude * Math.PI / 180);
		// Converts degrees to radians once here. A 3° slope gives tan ≈ 0.0524, about 52 m of
		// height per kilometre of distance.
		tanGlideSlope = Math.tan(glideSlope * Math.PI / 180);
		// For geoOrientation 90 the cosine is 0 and the sine is 1, so findAirportIndex measures
		// pure north-south offset; for 0 it measures pure east-west offset.
		this.cosOrientation = Math.cos(geoOrientation * Math.PI / 180);
		this.sinOrientation = Math.sin(geoOrientation * Math.PI / 180);
		// Marks the record as carrying approach geometry, unlike table entries.
		hasILSdata = true;
	}

	/**
	 * Formats the fix time of a Location through TimeFunctions. The millisecond timestamp is
	 * truncated with the flag passed through, then turned into text, then handed to limitString
	 * with a limit of 5.
	 */
	private static String getTimeText(Location newLocation, boolean UTC) {
		long locTime = newLocation.getTime();					// UTC time in milliseconds
		locTime = tf.truncateTime(locTime, UTC);
		String locTimeString =
				tf.limitString(
						tf.timeToString(
								locTime, 0), 5);
		return locTimeString;
	}

	/**
	 * Returns three strings for display: slot 0 holds the formatted fix time, slot 1 the ICAO code
	 * and slot 2 the short name of the airport in range. The search uses the radius check and no
	 * weather filter, so when the position is beyond twice the runway length of the nearest entry,
	 * slots 1 and 2 hold questionMarks. setDefaultTimeZone is forwarded as the UTC flag of
	 * getTimeText.
	 */
	public static String[] getLocData(Context context, Location newLocation, boolean setDefaultTimeZone) {
		String[] locString = new String[3];
		locString[0] = getTimeText(newLocation, setDefaultTimeZone);
		// verifyDistance true skips the runway refinement, so for a multi-runway airport whichever
		// of its entries lies nearest by position is used. After replaceAirportElement all of them
		// share the code and the short name, so the displayed result is the same.
		int ind = findAirportIndex(newLocation, true, false);
		// -1 comes back when the nearest entry lies outside its radius.
		if (ind >= 0) {
			locString[1] = airportList.get(ind).ICAOcode;
			locString[2] = airportList.get(ind).pureName;
		} else {
			// The chained assignment fills both slots with the same placeholder.
			locString[1] = locString[2] = questionMarks;
		}
		return locString;
	}

	/**
	 * Returns the entry nearest to loc with no radius limit, so any non-empty list yields an
	 * airport however far away it is. With requestWeather, only entries with hasWeather are
	 * considered. For a multi-runway airport the returned object is the specific runway chosen by
	 * findAirportIndex. Returns null when no entry qualifies.
	 */
	public static AirportData getAirportData(Location loc, boolean requestWeather) {
		int index = findAirportIndex(loc, false, requestWeather);
		if (index >= 0) {
			return airportList.get(index);
		} else {
			return null;
		}
	}

	/**
	 * Linear scan for the entry closest to loc, returning its list index or -1. Distances use a
	 * flat-earth approximation: degree differences times DEG2M, with the east-west part scaled by
	 * the candidate's cosLatitude, compared squared to avoid a root per entry. With
	 * verifyDistance, a winner farther away than factor times its runway length is rejected.
	 * Otherwise a multi-runway winner is replaced by the runway of the same airport whose line
	 * passes closest to loc.
	 */
	private static int findAirportIndex(Location loc, boolean verifyDistance, boolean hasWeatherOnly) {
		double latitude = loc.getLatitude();
		double longitude = loc.getLongitude();
		// Starts at 0 with found false, so the first candidate is accepted unconditionally and
		// later ones only when strictly closer; on a tie the earlier list entry wins.
		double distance = 0;
		boolean found = false;
		int newIndex = -1;
		for (int i = 0; i < airportList.size(); i++) {
			AirportData airport = airportList.get(i);
			// Filtered entries are never candidates, so with the filter on, -1 means the list
			// holds no entry with weather.
			if (hasWeatherOnly && !airport.hasWeather) {		// only airports that also have wx data
				continue;
			}
			// Example: an airport at 52.00° and loc at 51.99° on the same longitude give dy_ =
			// 111120 × 0.01 = 1111.2 m and a squared distance of about 1.235e6 m².
			double dy_ = DEG2M * (airport.latitude - latitude);
			// The scaling uses the airport's precomputed cosLatitude, so no cosine is evaluated
			// per entry or per call.
			double dx_ = DEG2M * (airport.longitude - longitude) * airport.cosLatitude;
			// Squared metres; only the final winner is square-rooted, in the radius check below.
			double dist = dy_ * dy_ + dx_ * dx_;
			if (dist < distance  ||  !found) {
				found = true;
				distance = dist;
				newIndex = i;
			}
		}
		// In the example above, the root is about 1111 m; against a small field (limit 2 × 1000 =
		// 2000 m) that is accepted, while 2500 m would be rejected.
		if (verifyDistance) {                    // check whether distance < 2 * runway length
			if (Math.sqrt(distance) > factor * airportList.get(newIndex).runwayLength) {
				newIndex = -1;                    // no relevant airport found.
			}
		} else if (newIndex >= 0) {
			// check whether more than one runway exist
			AirportData nearest = airportList.get(newIndex);
			// Refinement runs only when no radius check was asked for and a winner exists; the
			// entries sharing the winner's ICAO code are the runways of its airport.
			int numRWYs = nearest.numRWYs;
			if (numRWYs > 1) {
				// verify which runway is closest.
				AirportData[] airportList = new AirportData[numRWYs];
				// The local array declared above reuses the name airportList and hides the static
				// list, which is why the scan below writes AirportData.airportList. This parallel
				// index array keeps each runway's position in the static list.
				int[] airportIndices = new int[numRWYs];
				String ICAOcode = nearest.ICAOcode;
				int count = 0;
				// Collects, in list order, the matching entries until numRWYs of them are found.
				for (int i = 0; i < AirportData.airportList.size(); i++) {
					AirportData airport = AirportData.airportList.get(i);
					if (airport.ICAOcode.equals(ICAOcode)) {
						// found another rwy
						airportList[count] = airport;
						airportIndices[count] = i;
						count++;
						// Stops scanning as soon as the expected number of runways is in hand, so
						// later entries of the list are not visited.
						if (count == numRWYs) {
							break;                            // break from for loop
						}
					}
				}
				// get all rwys, now calculate distance to each runway.
				latitude = loc.getLatitude();
				longitude = loc.getLongitude();
				// Starting minimum of 1E10 m, larger than any sideways distance this computation
				// can produce on Earth, so the first runway always sets minIndex.
				double minDist = 1E10;
				int minIndex = -1;
				for (int i = 0; i < numRWYs; i++) {
					AirportData airport = airportList[i];
					double lat = airport.latitude;
					// All runways are measured with the winning entry's cosLatitude and
					// orientation, so they are treated as parallel to the winner's direction.
					double diffX = (airport.longitude - longitude) * DEG2M * nearest.cosLatitude;
					double diffY = (lat - latitude) * DEG2M;
					// distance perpendicular to the runway direction
					distance = Math.abs(nearest.sinOrientation * diffY - nearest.cosOrientation * diffX);
					// Strict comparison keeps the earlier runway on a tie.
					if (distance < minDist) {
						minDist = distance;
						minIndex = i;
					}
				}
				// Translates the chosen array slot back to its position in the static list.
				if (minIndex >= 0) newIndex = airportIndices[minIndex];
			}
		}
		return newIndex;
	}

	/**
	 * Exact, case-sensitive match on the code. It returns the first matching entry in the current
	 * list order, which for a multi-runway airport is one particular runway, or null if nothing
	 * matches.
	 */
	public static AirportData getAirportData(String ICAOcode) {
		AirportData airport;
		for (int i = 0; i < airportList.size(); i++) {
			airport = airportList.get(i);
			if (airport.ICAOcode.equals(ICAOcode)) {
				return airport;
			}
		}
		return null;
	}

	/**
	 * Turns a free-text query into an ICAO code. The query is upper-cased; four letters A-Z are
	 * tried as an ICAO code and three as an IATA code. If that found nothing, any non-empty query
	 * is looked for as a substring of the upper-cased short names. The first hit in list order
	 * wins, and an empty string means no match. For example, ham finds EDDH by IATA, while kiel,
	 * not being an ICAO code, falls through to the names and finds EDHK before ETMK.
	 */
	public static String searchICAOcode(String toFind) {
		toFind = toFind.toUpperCase();
		String ICAOcode = "";				// the first found ICAO code is returned. It matches the query.
		// search for ICAO code
		if (toFind.matches("[A-Z]{4}")) {
			for (int i = 0; i < airportList.size(); i++) {
				AirportData airport = airportList.get(i);
				// A four-letter query that is not a known code leaves ICAOcode empty, which sends
				// it on to the name search.
				if (toFind.equals(airport.ICAOcode)) {
					ICAOcode = airport.ICAOcode;
					break;
				}
			}
		} else if (toFind.matches("[A-Z]{3}")) {
			// search for IATA code
			for (int i = 0; i < airportList.size(); i++) {
				final AirportData airport = airportList.get(i);
				// IATA fields that are empty or hold two codes, as ETMN's does, never equal a
				// three-letter query.
				if (toFind.equals(airport.IATAcode)) {
					ICAOcode = airport.ICAOcode;
					break;
				}
			}
		}
		// search for term in name
		if (toFind.length() > 0  &&  ICAOcode.equals("")) {
			// Runs for any non-empty query whose code search found nothing, including three- and
			// four-letter queries; an empty query returns the empty string.
			for (int i = 0; i < airportList.size(); i++) {
				final AirportData airport = airportList.get(i);
				// Each pureName is upper-cased before comparing, so case is ignored, and the query
				// matches anywhere in the name, not only at the start of a word.
				if (airport.pureName.toUpperCase().contains(toFind)) {
					ICAOcode = airport.ICAOcode;
					break;
				}
			}
		}
		return ICAOcode;
	}

	/**
	 * Strips generic airfield words from a name wherever they appear and trims the ends; a null
	 * name gives an empty string. Replacements are case-sensitive and run in this order. In
	 * Heeresflugplatz Bückeburg the Flugplatz step finds nothing, because the word is lower-case
	 * there, and the later Heeresflugplatz step removes it, giving Bückeburg. NATO-Flugplatz
	 * Geilenkirchen loses NATO- and then Flugplatz, giving Geilenkirchen.
	 */
	private static String removeFlugplatz(String name) {
		if (name != null) {
			name = name
					.replace("NATO-", "")
					.replace("Flugplatz", "")
					.replace("Flughafen", "")
					.replace("Airport", "")
					.replace("Verkehrslandeplatz", "")
					.replace("Army", "")
					.replace("Airfield", "")
					.replace("Fliegerhorst", "")
					.replace("Segelfluggelände", "")
					.replace("Heeresflugplatz", "")
					.replace("Flygplats", "");
			// Only the ends are trimmed, so a word removed from the middle leaves two spaces:
			// Kaiserslautern Depot Army Heliport becomes Kaiserslautern Depot  Heliport, while
			// Baumholder Army Airfield becomes Baumholder. Wilhelmshaven JadeWeserAirport loses
			// the embedded Airport and becomes Wilhelmshaven JadeWeser.
			name = name.trim();
		} else {
			name = "";
		}
		return name;
	}

	/**
	 * Orders the list by ICAO code, ignoring case. Collections.sort is stable, so entries with the
	 * same code keep their previous relative order. replaceAirportElement relies on this: the
	 * entry already in the list stays ahead of a newly appended runway and so supplies the names.
	 */
	private static void sortAirportsByICAOcode() {
		Collections.sort(airportList, new Comparator<AirportData>() {
			@Override
			public int compare(AirportData ad1, AirportData ad2) {
				return ad1.ICAOcode.compareToIgnoreCase(ad2.ICAOcode);
			}
		});
	}

	/**
	 * Appends every table entry to the shared list in table order and logs the resulting size. It
	 * does not clear the list first, so each call adds the table again. The list holds the same
	 * objects as the table, so in-place updates by replaceAirportElement change those objects too.
	 */
	public static void initAirportList() {
		for (int i = 0; i < airportData.length; i++) {
			airportList.add(airportData[i]);
		}
		FileHandler.logEntry(TAG + "initAirportList;size;" + airportList.size());
	}

	/**
	 * Appends one entry at the end without sorting and logs its code, short name and the new size;
	 * replaceAirportElement sorts right after calling it.
	 */
	public static void addAirportElement(AirportData element)
	{
		airportList.add(element);
		FileHandler.logEntry(TAG + "addAirportElement;" + element.ICAOcode + ";" + element.pureName + ";" + airportList.size());
	}

	/**
	 * Merges a record from the second constructor into the list. If an entry with the same code
	 * exists and the record is runway 0, that entry's position, runway and derived fields are
	 * overwritten in place. Otherwise the record is appended and the list re-sorted. For runway 1
	 * or higher, every entry of that airport then gets the new runway count and the names and IATA
	 * code of the first entry in sorted order.
	 */
	public static void replaceAirportElement(AirportData element)
	{
		// search for element
		String ICAOcode = element.ICAOcode;
		// Position of the first entry with the same code in current order; it stays -1 when the
		// airport is new.
		int index = -1;
		for (int i = 0; i < airportList.size(); i++) {
			if (ICAOcode.equals(airportList.get(i).ICAOcode)) {
				index = i;
				break;
			}
		}
		// existing airport with subCode 0: update its data
		if (index >= 0  &&  element.subCode == 0) {
			// copy data into existing element
			AirportData oldData = airportList.get(index);
			// Runway data from the record overwrites the old values. The old entry's names, IATA
			// code, hasWeather, numRWYs and locality fields stay as they were, so the table's
			// display data survives the update.
			oldData.condition = element.condition;
			oldData.subCode = element.subCode;
			oldData.latitude = element.latitude;
			oldData.longitude = element.longitude;
			oldData.elevation = element.elevation;
			oldData.runwayLength = element.runwayLength;
			oldData.geoOrientation = element.geoOrientation;
			oldData.rwyOrientat018 = element.rwyOrientat018;
			oldData.subRwy = element.subRwy;
			oldData.offset = element.offset;
			oldData.glideSlope = element.glideSlope;
			// derived values
			oldData.cosLatitude = element.cosLatitude;
			oldData.tanGlideSlope = element.tanGlideSlope;
			oldData.cosOrientation = element.cosOrientation;
			oldData.sinOrientation = element.sinOrientation;
			oldData.hasILSdata = element.hasILSdata;
			airportList.set(index, oldData);
			// The 0 field marks this in-place case in the log; the 1 further down marks the
			// propagation case.
			FileHandler.logEntry(TAG + "replaceAirportElement;" + 0 + ";" + index + ";" +
					oldData.ICAOcode + ";" + oldData.pureName + ";" + airportList.size());
		} else {
			// Reached for an unknown code with any subCode, or for a known code with subCode above
			// 0: the record becomes a new entry.
			addAirportElement(element);
			// Sorting brings all entries of this airport together, so the loop below can walk them
			// as one run.
			sortAirportsByICAOcode();
			// Trace for an airport already in the table, e.g. EDDF. Runway 0 updates the table
			// entry in place. Runway 1 is appended and the sort keeps the table entry first. The
			// loop then sets numRWYs to 2 on both and copies Flughafen Frankfurt Main, its short
			// name and FRA onto the new entry before stopping.
			if (element.subCode > 0) {
				// propagate runway count and names to all runways of this airport
				int remainingElements = element.numRWYs;
				String airportName = "";
				String pureName = "";
				String IATAcode = "";
				for (int i = 0; i < airportList.size(); i++) {
					AirportData info = airportList.get(i);
					if (info.ICAOcode.equals(element.ICAOcode)) {
						// found entry - copy the other data
						info.numRWYs = element.numRWYs;
						if (remainingElements == element.numRWYs) {
							airportName = info.airportName;
							pureName = info.pureName;
							IATAcode = info.IATAcode;
						} else {
							// Later entries take the first entry's names and IATA code, so a
							// runway record appended with a different or empty name displays like
							// the airport it belongs to.
							info.airportName = airportName;
							info.pureName = pureName;
							info.IATAcode = IATAcode;
						}
						// Stores the same object back at its index; the changes above were already
						// made on it.
						airportList.set(i, info);
						FileHandler.logEntry(TAG + "replaceAirportElement;" + 1 + ";"
								+ i + ";" + info.ICAOcode + ";" + info.pureName + ";" + airportList.size());
						// Stops after numRWYs matching entries, so any further entries with this
						// code keep their own count and names.
						if (--remainingElements <= 0) break;  // none left to process
					}
				}
			}

		}
	}

	/**
	 * Built-in airport table read by initAirportList, one first-constructor entry per airport,
	 * with the arguments index, condition, ICAO, IATA, name, latitude, longitude, locality,
	 * subLocality and featureName. Static fields initialise in textual order, so this array is
	 * built when the class loads, after airportList exists, yet nothing reaches the list until
	 * initAirportList runs. The constructor reads only compile-time constants and calls static
	 * methods, so the array's late place in that order does not matter.
	 */
	private static final AirportData[] airportData = {
			new AirportData(0, 3, "EDAB", "", "Flugplatz Bautzen", 51.1932239, 14.5185702, "Kubschütz", "", "Flugplatz Bautzen"),
			new AirportData(1, 3, "EDAC", "AOC", "Leipzig-Altenburg Airport", 50.979207, 12.510923, "Nobitz", "", "Leipzig-Altenburg Airport"),
			new AirportData(2, 3, "EDAD", "ZSU", "Flugplatz Dessau", 51.8340619, 12.1827934, "Dessau-Roßlau", "", "Flugplatz Dessau GmbH"),
			new AirportData(3, 3, "EDAE", "", "Flugplatz Eisenhüttenstadt", 52.1923789, 14.5941123, "Siehdichum", "Rießen", "Verkehrslandeplatz Eisenhüttenstadt-Frankfurt"),
			new AirportData(4, 3, "EDAG", "", "Flugplatz Großrückerswalde", 50.6438896, 13.1233379, "Großrückerswalde", "", "Kärrnerweg"),
			new AirportData(5, 3, "EDAH", "HDF", "Flughafen Heringsdorf", 53.8775898, 14.1581179, "Zirchow", "", "Flughafen Heringsdorf HDF"),
			new AirportData(6, 3, "EDAI", "", "Flugplatz Segeletz", 52.8268558, 12.5420867, "Wusterhausen/Dosse", "Segeletz", "Straße ohne Straßennamen"),
			new AirportData(7, 3, "EDAJ", "", "Flugplatz Gera-Leumnitz", 50.8816904, 12.1321235, "Gera", "", "Flugplatz Gera-Leumnitz"),
			new AirportData(8, 3, "EDAK", "", "Flugplatz Großenhain", 51.30447, 13.55409, "Großenhain", "", "Flugplatz Großenhain"),

			new AirportData(9, 2, "EDAL", "", "Flugplatz Fürstenwalde", 52.3945632, 14.0944719, "Steinhöfel", "Neuendorf im Sande", "1"),
			new AirportData(10, 3, "EDAM", "", "Flugplatz Merseburg", 51.3660306, 11.9489023, "Merseburg", "", "Flugplatz Merseburg"),
			new AirportData(11, 3, "EDAN", "", "Flugplatz Neustadt-Glewe", 53.3654875, 11.6082543, "Neustadt-Glewe", "", "5"),
			new AirportData(12, 3, "EDAO", "", "Flugplatz Nordhausen", 51.4908485, 10.8310671, "Nordhausen", "Bielen", "Flugplatz Nordhausen"),
			new AirportData(13, 3, "EDAP", "", "Flugplatz Cottbus/Neuhausen", 51.6865141, 14.4138721, "Neuhausen/Spree", "Neuhausen", "Flugplatzgesellschaft Cottbus/Neuhausen mbH"),
			new AirportData(14, 3, "EDAQ", "", "Flugplatz Halle-Oppin", 51.548053, 12.0585621, "Landsberg", "Oppin", "Flugplatzgesellschaft mbH Halle/Oppin"),
			new AirportData(15, 3, "EDAR", "", "Flugplatz Pirna-Pratzschwitz", 50.98027, 13.916547, "Pirna", "", "Flugplatz Pirna-Pratzschwitz"),
			new AirportData(16, 3, "EDAS", "", "Flugplatz Finsterwalde-Heinrichsruh", 51.6354904, 13.6804428, "Finsterwalde", "", "Flugplatz Finsterwalde-Heinrichsruh"),
			new AirportData(17, 3, "EDAT", "", "Flugplatz Nardt", 51.448924, 14.1949799, "Hoyerswerda", "", "Flugplatz Nardt"),
			new AirportData(18, 3, "EDAU", "IES", "Flugplatz Riesa-Göhlis", 51.29361, 13.357778, "Riesa", "", "Flugplatz Riesa-Göhlis"),
			new AirportData(19, 3, "EDAV", "", "Flugplatz Eberswalde Finow", 52.827309, 13.7109674, "Eberswalde", "Finow", "EDAV Flugplatz Eberswalde Finow"),
			new AirportData(20, 3, "EDAW", "", "Flugplatz Roitzschjora", 51.5755729, 12.4920768, "Löbnitz", "", "Verkehrslandeplatz Roitzschjora"),
			new AirportData(21, 3, "EDAX", "REB", "Flugplatz Müritz Airpark", 53.3051075, 12.7514235, "Lärz", "", "Flugplatz Müritz Airpark"),
			new AirportData(22, 3, "EDAY", "", "Flugplatz Strausberg", 52.5859982, 13.9187459, "Strausberg", "", "Strausberger Flugplatz GmbH"),
			new AirportData(23, 3, "EDAZ", "", "Flugplatz Schönhagen", 52.2058038, 13.1549778, "Trebbin", "Schönhagen", "Flugplatz Schönhagen EDAZ"),

			new AirportData(24, 3, "EDBA", "", "Flugplatz Arnstadt-Alkersleben", 50.8449311, 11.0777379, "Osthausen-Wülfershausen", "", "Flugplatzgesellschaft Alkersleben"),
			new AirportData(25, 3, "EDBC", "CSO", "Flughafen Magdeburg-Cochstedt", 51.8594513, 11.4232789, "Hecklingen", "", "DLR - Nationales Erprobungszentrum für Unbemannte Luftfahrtsysteme"),
			new AirportData(26, 3, "EDBD", "", "Emmel Airfield Dedelow", 53.3597693, 13.7970879, "Prenzlau", "Dedelow", "22"),
			new AirportData(27, 3, "EDBE", "", "Flugplatz Brandenburg/Mühlenfeld", 52.434418, 12.5918769, "Brandenburg an der Havel", "", "14776"),
			new AirportData(28, 3, "EDBF", "", "Flugplatz Fehrbellin", 52.7929373, 12.7589938, "Fehrbellin", "Stadt Fehrbellin", "Flugplatz Fehrbellin"),
			new AirportData(29, 3, "EDBG", "", "Flugplatz Burg", 52.2410753, 11.8600883, "Burg (bei Magdeburg)", "", "Straße ohne Straßennamen"),
			new AirportData(30, 3, "EDBH", "BBH", "Flughafen Barth", 54.3359942, 12.715282, "Barth", "", "Ostseeflughafen Stralsund-Barth GmbH"),
			new AirportData(31, 3, "EDBI", "", "Flugplatz Zwickau", 50.7022598, 12.4538681, "Zwickau", "", "Flugplatz Zwickau"),
			new AirportData(32, 3, "EDBJ", "", "Flugplatz Jena-Schöngleina", 50.9145355, 11.7179288, "Schöngleina", "", "Flugplatz Jena-Schöngleina"),
			new AirportData(33, 3, "EDBK", "", "Flugplatz Kyritz", 52.9165014, 12.4327445, "Kyritz", "Heinrichsfelde", "4"),
			new AirportData(34, 3, "EDBL", "", "Flugplatz Laucha", 51.2474464, 11.6914862, "Burgenlandkreis", "", "Straße ohne Straßennamen"),
			new AirportData(35, 3, "EDBM", "", "Flugplatz Magdeburg/City", 52.0776024, 11.6263181, "Magdeburg", "Beyendorfer Grund", "FMB Flugplatz Magdeburg Betriebsgesellschaft mbH"),
			new AirportData(36, 3, "EDBN", "FNB", "Flughafen Neubrandenburg", 53.6045142, 13.2995182, "Trollenhagen", "", "10"),
			new AirportData(37, 2, "EDBO", "", "Flugplatz Oehna", 51.9011878, 13.0600794, "Niedergörsdorf", "Zellendorf", "Flugplatz - Fläming Air"),
			new AirportData(38, 3, "EDBP", "", "Flugplatz Pinnow", 53.6149597, 11.5567445, "Pinnow", "", "Fliegerclub Schwerin / Pinnow e, V,"),
			new AirportData(39, 2, "EDBQ", "", "Flugplatz Bronkow", 51.6710391, 13.9609954, "Luckaitztal", "Schöllnitz", "Schöllnitz"),
			new AirportData(40, 3, "EDBR", "", "Flugplatz Rothenburg/Görlitz", 51.3587059, 14.9583911, "Rothenburg/Oberlausitz", "", "Flugplatz Rothenburg / Görlitz GmbH"),
			new AirportData(41, 3, "EDBS", "", "Flugplatz Sömmerda-Dermsdorf", 51.1964617, 11.1880277, "Sömmerda", "", "Sömmerda"),
			new AirportData(42, 3, "EDBT", "", "Flugplatz Allstedt", 51.383031, 11.4540195, "Allstedt", "", "Flugplatz Allstedt"),
			new AirportData(43, 3, "EDBU", "", "Flugplatz Pritzwalk-Sommersberg", 53.1800864, 12.1851389, "Pritzwalk", "Birkenfelde", "Straße ohne Straßennamen"),
			new AirportData(44, 3, "EDBV", "", "Flugplatz Stralsund", 54.3397941, 13.049406, "Stralsund", "", "Flugplatz Stralsund"),
			new AirportData(45, 3, "EDBW", "", "Flugplatz Werneuchen", 52.6374581, 13.755589, "Werneuchen", "", "17"),
			new AirportData(46, 3, "EDBX", "", "Flugplatz Görlitz", 51.1614646, 14.9458169, "Görlitz", "", "Flugplatz Görlitz"),
			new AirportData(47, 3, "EDBY", "", "Flugplatz Schmoldow", 53.9726375, 13.3419912, "Bandelin", "", "Bandelin"),
			new AirportData(48, 3, "EDBZ", "", "Flugplatz Schwarzheide-Schipkau", 51.4878082, 13.8794594, "Schwarzheide", "Schipkau", "Flugplatz Schwarzheide/Schipkau"),

			new AirportData(49, 3, "EDCA", "", "Flugplatz Anklam", 53.8358182, 13.6786072, "Anklam", "", "Anklamer Flugplatz GmbH -Otto Lilienthal"),
			new AirportData(50, 3, "EDCB", "", "Flugplatz Ballenstedt", 51.7430055, 11.2296389, "Ballenstedt", "", "Flugplatz Ballenstedt"),
			new AirportData(51, 3, "EDCD", "CBU", "Flugplatz Cottbus-Drewitz", 51.8987276, 14.527438, "Jänschwalde", "Drewitz", "Straße ohne Straßennamen"),
			new AirportData(52, 3, "EDCE", "", "Flugplatz Eggersdorf", 52.4836747, 14.083841, "Müncheberg", "Eggersdorf", "Flugplatz Müncheberg-Eggersdorf"),
			new AirportData(53, 3, "EDCF", "", "Flugplatz Friedersdorf", 52.2821649, 13.8008103, "Heidesee", "Friedersdorf", "Flugplatz Friedersdorf"),
			new AirportData(54, 3, "EDCG", "GTI", "Flugplatz Rügen", 54.3849131, 13.3258604, "Dreschvitz", "", "66"),
			new AirportData(55, 2, "EDCH", "", "Flugplatz Sprossen", 51.0432712, 12.2330966, "Zeitz", "Rehmsdorf", "Straße ohne Straßennamen"),
			new AirportData(56, 3, "EDCI", "", "Flugplatz Klix", 51.2709636, 14.5126062, "Großdubrau", "", "Flugplatz Klix"),
			new AirportData(57, 3, "EDCJ", "", "Flugplatz Chemnitz-Jahnsdorf", 50.7477025, 12.8310459, "Jahnsdorf/Erzgeb", "", "Verkehrslandeplatz Chemnitz/ Jahnsdorf GmbH"),
			new AirportData(58, 3, "EDCK", "KOQ", "Flugplatz Köthen", 51.7255397, 11.9526694, "Köthen (Anhalt)", "", "Flugplatz"),
			new AirportData(59, 3, "EDCL", "", "Flugplatz Klietz/Scharlibbe", 52.7105645, 12.0745738, "Klietz", "", "Klietz"),
			new AirportData(60, 3, "EDCM", "", "Flugplatz Kamenz", 51.2909995, 14.1151882, "Kamenz", "", "Flugplatz Kamenz"),
			new AirportData(61, 3, "EDCO", "", "Flugplatz Obermehler-Schlotheim", 51.2670051, 10.6352043, "Nottertal-Heilinger Höhen", "Obermehler", "Flugplatz Obermehler-Schlotheim"),
			new AirportData(62, 3, "EDCP", "PEF", "Flugplatz Peenemünde", 54.15802, 13.774815, "Peenemünde", "", "Flugplatz Peenemünde"),
			new AirportData(63, 3, "EDCQ", "", "Flugplatz Aschersleben", 51.7648033, 11.4980506, "Aschersleben", "", "Straße ohne Straßennamen"),
			new AirportData(64, 3, "EDCR", "", "Flugplatz Rerik-Zweedorf", 54.0824684, 11.6482518, "Bastorf", "", "1"),
			new AirportData(65, 3, "EDCS", "", "Flugplatz Saarmund", 52.3060417, 13.1082344, "Nuthetal", "Saarmund", "Flugplatz Saarmund EDCS"),
			new AirportData(66, 3, "EDCT", "", "Flugplatz Taucha", 51.40029, 12.52978, "Taucha", "", "Rundflug Leipzig"),
			new AirportData(67, 3, "EDCU", "", "Flugplatz Güstrow", 53.800291, 12.2301663, "Güstrow", "", "Flugplatz Güstrow"),
			new AirportData(68, 3, "EDCV", "", "Flugplatz Pasewalk", 53.5113802, 13.9443541, "Pasewalk", "", "29"),
			new AirportData(69, 3, "EDCW", "", "Flugplatz Wismar", 53.9158178, 11.5003258, "Wismar", "", "Flugplatz Wismar"),
			new AirportData(70, 3, "EDCX", "", "Flugplatz Purkshof", 54.1613734, 12.2471853, "Mönchhagen", "", "Flugplatz Purkshof"),
			new AirportData(71, 3, "EDCY", "", "Flugplatz Welzow", 51.5799174, 14.1493717, "Welzow", "", "Flugplatz Welzow (EDCY)"),

			new AirportData(72, 3, "EDDB", "BER", "Flughafen Berlin Brandenburg", 52.3647104, 13.5110672, "Schönefeld", "", "Flughafen Berlin Brandenburg (BER) „Willy Brandt”"),
			new AirportData(73, 3, "EDDC", "DRS", "Flughafen Dresden", 51.1321529, 13.7672072, "Dresden", "Klotzsche", "Letiště Drážďany"),
			new AirportData(74, 3, "EDDE", "ERF", "Flughafen Erfurt-Weimar", 50.979247, 10.9572313, "Erfurt", "Bindersleben", "Flughafen Erfurt Weimar"),
			new AirportData(75, 2, "EDDF", "FRA", "Flughafen Frankfurt Main", 50.0379326, 8.5621518, "Frankfurt am Main", "Frankfurt am Main Süd", "Busbahnhof Flughafen Frankfurt"),
			new AirportData(76, 3, "EDDG", "FMO", "Flughafen Münster/Osnabrück", 52.1307487, 7.6941099, "Greven", "", "Flughafen Münster/Osnabrück (FMO)"),
			new AirportData(77, 3, "EDDH", "HAM", "Flughafen Hamburg", 53.633622, 9.9974128, "Hamburg", "", "Flughafen Hamburg"),
			new AirportData(78, 3, "EDDI", "THF", "Flughafen Berlin-Tempelhof", 52.482495, 13.3890661, "Berlin", "Bezirk Tempelhof-Schöneberg", "5"),
			new AirportData(79, 3, "EDDK", "CGN", "Flughafen Köln/Bonn", 50.8666228, 7.1412431, "Köln", "", "Köln Bonn Airport"),
			new AirportData(80, 3, "EDDL", "DUS", "Flughafen Düsseldorf", 51.2876146, 6.7667912, "Düsseldorf", "Stadtbezirk 5", "Flughafen Düsseldorf"),
			new AirportData(81, 3, "EDDM", "MUC", "Flughafen München", 48.3509684, 11.7764347, "München-Flughafen", "", "Flughafen München"),
			new AirportData(82, 3, "EDDN", "NUE", "Flughafen Nürnberg", 49.4971202, 11.079808, "Nürnberg", "Nordwestliche Außenstadt", "Airport Nürnberg"),
			new AirportData(83, 3, "EDDP", "LEJ", "Flughafen Leipzig/Halle", 51.4185706, 12.2340403, "Schkeuditz", "", "Flughafen Leipzig/Halle"),
			new AirportData(84, 3, "EDDR", "SCN", "Flughafen Saarbrücken", 49.216054, 7.1103208, "Saarbrücken", "Halberg", "Flughafen Saarbrücken"),
			new AirportData(85, 3, "EDDS", "STR", "Flughafen Stuttgart", 48.6876365, 9.205576, "Stuttgart", "", "Flughafen Stuttgart"),
			new AirportData(86, 3, "EDDT", "TXL", "Flughafen Berlin-Tegel", 52.5588327, 13.2884374, "Berlin", "Bezirk Reinickendorf", "Flughafen Berlin-Tegel"),
			new AirportData(87, 3, "EDDV", "HAJ", "Flughafen Hannover-Langenhagen", 52.4630116, 9.6846184, "Langenhagen", "", "Flughafen Hannover"),
			new AirportData(88, 3, "EDDW", "BRE", "Flughafen Bremen", 53.0479714, 8.7858736, "Bremen", "", "Flughafen Bremen"),

			new AirportData(89, 3, "EDEB", "", "Flugplatz Bad Langensalza", 51.1302561, 10.6278288, "Bad Langensalza", "", "Flugplatz Bad Langensalza"),
			new AirportData(90, 3, "EDEF", "", "Flugplatz Babenhausen", 49.9562899, 8.9771313, "Babenhausen", "", "4918D"),
			new AirportData(91, 3, "EDEG", "", "Flugplatz Gotha-Ost", 50.9700586, 10.7292558, "Gotha", "", "Flugplatz Gotha-Ost"),
			new AirportData(92, 3, "EDEH", "", "Flugplatz Herrenteich", 49.3491363, 8.4907445, "Hockenheim", "", "Flugplatz Herrenteich"),
			new AirportData(93, 3, "EDEL", "", "Flugplatz Langenlonsheim", 49.9097785, 7.9066466, "Langenlonsheim", "", "Sonderlandeplatz Langenlonsheim"),
			new AirportData(94, 3, "EDEM", "", "Flugplatz Mosenberg", 51.0627342, 9.4220084, "Homberg (Efze)", "", "Flugplatz Mosenberg"),
			new AirportData(95, 3, "EDEN", "", "Flugplatz Bad Hersfeld", 50.8438233, 9.7073296, "Bad Hersfeld", "Johannesberg", "33"),
			new AirportData(96, 3, "EDEP", "", "Flugplatz Heppenheim", 49.624485, 8.6193313, "Heppenheim (Bergstraße)", "", "Flugplatz Heppenheim EDEP"),
			new AirportData(97, 2, "EDEQ", "", "Flugplatz Mühlhausen", 51.2119247, 10.550319, "Mühlhausen/Thüringen", "Weinbergen", "Straße ohne Straßennamen"),
			new AirportData(98, 3, "EDER", "", "Flugplatz Wasserkuppe", 50.4981213, 9.9479967, "Gersfeld (Rhön)", "", "1A"),
			new AirportData(99, 3, "EDEW", "", "Flugplatz Walldürn", 49.5790975, 9.3975272, "Walldürn", "", "Flugplatz Walldürn"),
			new AirportData(100, 3, "EDFA", "", "Flugplatz Anspach/Taunus", 50.290536, 8.539554, "Wehrheim", "", "Flugplatz Anspach-Taunus (EDFA)"),
			new AirportData(101, 3, "EDFB", "", "Flugplatz Reichelsheim", 50.33541, 8.87594, "Reichelsheim (Wetterau)", "", "Reichelsheim (Wetterau)"),
			new AirportData(102, 3, "EDFC", "ZCB", "Flugplatz Aschaffenburg", 49.939179, 9.0632571, "Großostheim", "", "Flugplatz Aschaffenburg"),
			new AirportData(103, 3, "EDFD", "", "Flugplatz Bad Neustadt/Saale-Grasberg", 50.3063068, 10.2268802, "Bad Neustadt an der Saale", "", "Grasberg Airport"),
			new AirportData(104, 3, "EDFE", "", "Flugplatz Frankfurt-Egelsbach", 49.9633293, 8.6423225, "Egelsbach", "", "Frankfurt-Egelsbach Airport"),
			new AirportData(105, 3, "EDFG", "", "Flugplatz Gelnhausen", 50.1984558, 9.173748, "Gelnhausen", "", "Flugplatz Gelnhausen EDFG"),
			new AirportData(106, 3, "EDFH", "HHN", "Flughafen Frankfurt-Hahn", 49.9429026, 7.2629529, "Lautzenhausen", "Hahn-Flughafen", "Flughafen Frankfurt-Hahn"),
			new AirportData(107, 3, "EDFI", "", "Flugplatz Hirzenhain", 50.78691, 8.3915631, "Eschenburg", "", "Sonderlandeplatz Hirzenhain"),
			new AirportData(108, 3, "EDFJ", "", "Flugplatz Lager Hammelburg", 50.09854, 9.8814403, "Hammelburg", "", "Flugplatz Lager Hammelburg EDFJ"),
			new AirportData(109, 3, "EDFK", "", "Flugplatz Bad Kissingen", 50.208828, 10.067748, "Bad Kissingen", "", "Flugplatz Bad Kissingen"),
			new AirportData(110, 3, "EDFL", "", "Flugplatz Gießen-Lützellinden", 50.5433624, 8.5909068, "Gießen", "", "Flugplatz Giessen - Lützellinden"),
			new AirportData(111, 3, "EDFM", "MHG", "Flugplatz Mannheim City", 49.4764306, 8.5208222, "Mannheim", "Seckenheim", "City Airport Mannheim"),
			new AirportData(112, 3, "EDFN", "", "Flugplatz Marburg-Schönstadt", 50.8743965, 8.8149065, "Cölbe", "", "10"),
			new AirportData(113, 3, "EDFO", "", "Flugplatz Michelstadt", 49.677862, 8.973191, "Michelstadt", "", "Aero-Club Odenwald e,V,"),
			new AirportData(114, 3, "EDFP", "", "Flugplatz Ober-Mörlen", 50.3631703, 8.7145733, "Ober-Mörlen", "", "Flugplatz Ober-Mörlen"),
			new AirportData(115, 3, "EDFQ", "", "Flugplatz Allendorf/Eder", 51.0342003, 8.67887, "Allendorf (Eder)", "", "Flugplatz Allendorf/Eder"),
			new AirportData(116, 3, "EDFR", "", "Flugplatz Rothenburg ob der Tauber", 49.3889001, 10.2180655, "Rothenburg ob der Tauber", "", "Aero-Club Rothenburg ob der Tauber e,V EDFR"),
			new AirportData(117, 3, "EDFS", "", "Flugplatz Schweinfurt-Süd", 50.0109965, 10.2488243, "Gochsheim", "", "Aero-Club Schweinfurt e,V,"),
			new AirportData(118, 3, "EDFT", "", "Flugplatz Lauterbach", 50.6828608, 9.412268, "Großenlüder", "", "Flugplatz LAUTERBACH"),
			new AirportData(119, 3, "EDFU", "", "Flugplatz Mainbullau", 49.6932029, 9.1803436, "Miltenberg", "", "Flugplatz Mainbullau"),
			new AirportData(120, 3, "EDFV", "", "Flugplatz Worms", 49.6052017, 8.3665923, "Worms", "", "Flugplatz Worms"),
			new AirportData(121, 3, "EDFW", "", "Flugplatz Würzburg-Schenkenturm", 49.8162436, 9.9001727, "Würzburg", "", "Flugplatz Würzburg-Schenkenturm EDFW"),
			new AirportData(122, 3, "EDFX", "", "Flugplatz Hockenheim", 49.32451, 8.5319928, "Hockenheim", "", "Flugplatz Hockenheim"),
			new AirportData(123, 3, "EDFY", "", "Flugplatz Elz", 50.4284326, 8.0152589, "Elz", "", "Flugplatz Elz"),
			new AirportData(124, 3, "EDFZ", "", "Flugplatz Mainz-Finthen", 49.9726984, 8.1517804, "Mainz", "", "Flugplatz Mainz-Finthen (EDFZ)"),

			new AirportData(125, 3, "EDGA", "", "Flugplatz Ailertchen", 50.5968856, 7.9465804, "Ailertchen", "", "Flugplatz Ailertchen"),
			new AirportData(126, 3, "EDGB", "", "Flugplatz Breitscheid", 50.6801567, 8.172059, "Breitscheid", "", "Flugplatz Breitscheid"),
			new AirportData(127, 3, "EDGE", "EIB", "Flugplatz Eisenach-Kindel", 50.9961711, 10.4692421, "Hörselberg-Hainich", "", "Flugplatzgesellschaft Eisenach-Kindel mbH"),
			new AirportData(128, 3, "EDGF", "", "Flugplatz Fulda-Jossa", 50.4758888, 9.4402618, "Hosenfeld", "", "Sonderlandeplatz Flugplatz Fulda-Jossa"),
			new AirportData(129, 3, "EDGH", "", "Flugplatz Hettstadt", 49.7984444, 9.8358443, "Hettstedt", "", "Airfield Hettstadt"),
			new AirportData(130, 3, "EDGI", "", "Flugplatz Ingelfingen-Bühlhof", 49.3219241, 9.6655395, "Ingelfingen", "", "K2382"),
			new AirportData(131, 3, "EDGJ", "", "Flugplatz Ochsenfurt", 49.6724834, 10.0740889, "Ochsenfurt", "", "Flugplatz Ochsenfurt EDGJ"),
			new AirportData(132, 3, "EDGK", "", "Flugplatz Korbach", 51.2545928, 8.8775701, "Korbach", "", "Flugplatz Korbach GmbH"),
			new AirportData(133, 3, "EDGM", "", "Flugplatz Mosbach-Lohrbach", 49.3990169, 9.1239127, "Mosbach", "Lohrbach", "4/4"),
			new AirportData(134, 3, "EDGP", "", "Flugplatz Oppenheim", 49.8462633, 8.3774331, "Oppenheim", "", "Flugplatz Oppenheim"),
			new AirportData(135, 2, "EDGQ", "", "Flugplatz Schameder", 51.0001347, 8.3102144, "Erndtebrück", "Leimstruth", "1"),
			new AirportData(136, 3, "EDGS", "SGE", "Flughafen Siegerland", 50.7072535, 8.0761931, "Burbach", "", "Siegerland Flughafen"),
			new AirportData(137, 3, "EDGT", "", "Flugplatz Bottenhorn", 50.7948447, 8.4623279, "Bad Endbach", "", "LSG Bottenhorn e, V,"),
			new AirportData(138, 3, "EDGU", "", "Flugplatz Unterschüpf", 49.515349, 9.6728245, "Boxberg", "", "Flugplatz Unterschüpf EDGU"),
			new AirportData(139, 3, "EDGW", "", "Flugplatz Wolfhagen-Graner Berg", 51.3074301, 9.1742681, "Wolfhagen", "", "Flugplatz Wolfhagen (EDGW)"),
			new AirportData(140, 3, "EDGX", "", "Flugplatz Walldorf", 49.3060258, 8.6588509, "Walldorf", "", "Walldorf Flugplatz"),
			new AirportData(141, 3, "EDGY", "", "Flugplatz Kitzingen", 49.7426827, 10.2027762, "Kitzingen", "Etwashausen", "Sonderlandeplatz Kitzingen EDGY"),
			new AirportData(142, 3, "EDGZ", "", "Flugplatz Weinheim/Bergstraße", 49.5671017, 8.6114924, "Weinheim", "", "Flugplatz Weinheim/Bergstraße"),

			new AirportData(143, 0, "EDHA", "", "Flugplatz Ahlhorn", 52.888398, 8.232796, "", "", ""),
			new AirportData(144, 3, "EDHB", "", "Flugplatz Grube", 54.2446403, 11.0290679, "Grube", "", "Flugplatz Grube"),
			new AirportData(145, 3, "EDHC", "", "Flugplatz Lüchow-Rehbeck", 53.0162506, 11.1473274, "Lüchow", "Rehbeck", "Flugplatz Lüchow-Rehbeck"),
			new AirportData(146, 3, "EDHD", "", "Flugplatz Eichsfeld", 51.4078136, 10.1460854, "Heilbad Heiligenstadt", "", "L1009"),
			new AirportData(147, 3, "EDHE", "QSM", "Flugplatz Uetersen", 53.6443319, 9.7042212, "Heist", "", "Flugplatz Uetersen-Heist"),
			new AirportData(148, 3, "EDHF", "IZE", "Flugplatz Itzehoe/Hungriger Wolf", 53.9933219, 9.5734634, "Hohenlockstedt", "", "Flugplatz Hungriger Wolf"),
			new AirportData(149, 3, "EDHG", "", "Flugplatz Lüneburg", 53.2471362, 10.4561711, "Lüneburg", "", "Flugplatz Lüneburg"),

			new AirportData(150, 3, "EDHI", "XFW", "Flugplatz Hamburg-Finkenwerder", 53.5333886, 9.8314411, "Hamburg", "Hamburg-Mitte", "Flughafen Hamburg-Finkenwerder"),
			new AirportData(151, 3, "EDHK", "KEL", "Flugplatz Kiel", 54.3839867, 10.1441373, "Kiel", "Holtenau", "Kieler Flughafen"),
			new AirportData(152, 3, "EDHL", "LBC", "Flughafen Lübeck", 53.8051414, 10.7014331, "Lübeck", "St, Jürgen", "Flughafen Lübeck LBC"),
			new AirportData(153, 3, "EDHM", "", "Flugplatz Hartenholm", 53.9126777, 10.0397977, "Hasenmoor", "", "Flugplatz Hartenholm"),
			new AirportData(154, 3, "EDHN", "EUM", "Flugplatz Neumünster", 54.0793037, 9.9477386, "Neumünster", "", "Flugplatz Neumünster"),
			new AirportData(155, 3, "EDHO", "", "Flugplatz Ahrenlohe", 53.7001389, 9.741611, "Tornesch", "Ahrenlohe", "Flugplatz Ahrenlohe"),
			new AirportData(156, 3, "EDHP", "", "Flugplatz Pellworm", 54.5373086, 8.6773848, "Pellworm", "", "1-2"),
			new AirportData(157, 3, "EDHS", "", "Flugplatz Stade", 53.55969, 9.50194, "Agathenburg", "", "28B"),
			new AirportData(158, 3, "EDHU", "", "Flugplatz Lauenbrück", 53.2073597, 9.5775263, "Lauenbrück", "", "99"),
			new AirportData(159, 3, "EDHW", "", "Flugplatz Wahlstedt", 53.9692664, 10.2204325, "Wahlstedt", "", "Flugplatz Wahlstedt"),
			new AirportData(160, 3, "EDHY", "", "Flugplatz Hoya", 52.8121062, 9.163336, "Hoya", "", "Segelfluggelände Hoya"),

			new AirportData(161, 3, "EDJA", "FMM", "Flughafen Memmingen", 47.989376, 10.2324256, "Memmingerberg", "", "Flughafen Memmingen"),
			new AirportData(162, 3, "EDJG", "", "Flugplatz Grabenstätt", 47.8523084, 12.550054, "Grabenstätt", "Marwang", "Flugplatz Grabenstätt"),

			new AirportData(163, 3, "EDKA", "AAH", "Flugplatz Aachen-Merzbrück", 50.8239295, 6.186399, "Würselen", "", "Flugplatz Aachen-Merzbrück GmbH"),
			new AirportData(164, 3, "EDKB", "BNJ", "Flugplatz Bonn/Hangelar", 50.7667081, 7.1649759, "Sankt Augustin", "Hangelar", "Flugplatzgesellschaft Hangelar mbH"),
			new AirportData(165, 3, "EDKD", "", "Flugplatz Altena-Hegenscheid", 51.3131038, 7.700207, "Iserlohn", "", "Flugplatz-Hegenscheid GmbH"),
			new AirportData(166, 3, "EDKF", "", "Flugplatz Bergneustadt Auf dem Dümpel", 51.0525131, 7.706037, "Bergneustadt", "", "Flugplatz Bergneustadt - Auf dem Dümpel"),
			new AirportData(167, 3, "EDKH", "", "Flugplatz Hünsborn", 50.9282631, 7.8923853, "Wenden", "", "Flugplatz Hünsborn"),
			new AirportData(168, 3, "EDKI", "", "Flugplatz Betzdorf-Kirchen", 50.8173275, 7.8314421, "Kirchen (Sieg)", "", "Flugplatz Betzdorf-Kirchen"),
			new AirportData(169, 3, "EDKL", "", "Flugplatz Leverkusen", 51.016927, 7.0070565, "Leverkusen", "Mülheim", "Flugplatz Leverkusen EDKL"),
			new AirportData(170, 3, "EDKM", "", "Flugplatz Meschede-Schüren", 51.3003589, 8.2341165, "Meschede", "", "Flugplatz Meschede-Schüren"),
			new AirportData(171, 3, "EDKN", "", "Flugplatz Wipperfürth-Neye", 51.1236572, 7.3782486, "Wipperfürth", "Neye", "Wipperfürth - Neye"),
			new AirportData(172, 3, "EDKO", "", "Flugplatz Brilon/Hochsauerland", 51.4002266, 8.636127, "Brilon", "Thülen", "Flugplatz Brilon-Thülen"),
			new AirportData(173, 3, "EDKP", "", "Flugplatz Plettenberg-Hüinghausen", 51.1919664, 7.7907366, "Herscheid", "Hüinghausen", "Flugplatz Plettenberg-Hüinghausen"),
			new AirportData(174, 3, "EDKR", "", "Flugplatz Schmallenberg-Rennefeld", 51.1622552, 8.255144, "Schmallenberg", "", "Flugplatz Schmallenberg-Rennefeld"),
			new AirportData(175, 3, "EDKU", "", "Flugplatz Attendorn-Finnentrop", 51.144396, 7.9338383, "Finnentrop", "", "LSC Attendorn-Finnentrop e,V,"),
			new AirportData(176, 3, "EDKV", "", "Flugplatz Dahlemer Binz", 50.4045386, 6.5299364, "Dahlem", "", "Flugplatz Dahlemer Binz"),
			new AirportData(177, 3, "EDKW", "", "Flugplatz Werdohl-Küntrop", 51.2970917, 7.8187476, "Neuenrade", "", "Flugplatz Neuenrade- Küntrop"),
			new AirportData(178, 3, "EDKZ", "", "Flugplatz Meinerzhagen", 51.1001635, 7.6030929, "Meinerzhagen", "", "Flugplatz Meinerzhagen"),

			new AirportData(179, 3, "EDLA", "", "Flugplatz Arnsberg-Menden", 51.4828939, 7.9001698, "Arnsberg", "", "Flugplatz Arnsberg Menden"),
			new AirportData(180, 3, "EDLB", "", "Flugplatz Borkenberge", 51.780542, 7.284592, "Lüdinghausen", "", "Flugplatz Borkenberge"),
			new AirportData(181, 0, "EDLC", "", "Flugplatz Kamp-Lintfort", 51.529268, 6.537901, "", "", ""),
			new AirportData(182, 3, "EDLD", "ZCV", "Flugplatz Dinslaken/Schwarze Heide", 51.61497, 6.86276, "Hünxe", "", "35"),
			new AirportData(183, 3, "EDLE", "ESS", "Verkehrslandeplatz Essen/Mülheim", 51.4035708, 6.9385099, "Mülheim an der Ruhr", "", "Flughafen Essen/Mülheim"),
			new AirportData(184, 3, "EDLF", "", "Flugplatz Grefrath-Niershorst", 51.3347625, 6.3584947, "Grefrath", "", "Flugplatz Grefrath - Niershorst"),
			new AirportData(185, 3, "EDLG", "", "Flugplatz Goch-Asperden", 51.6918601, 6.1106615, "Goch", "", "Luftsportverein Goch e,V,"),
			new AirportData(186, 3, "EDLH", "", "Flugplatz Hamm-Lippewiesen", 51.6898781, 7.813473, "Hamm", "", "Flugplatz Hamm"),
			new AirportData(187, 3, "EDLI", "BFE", "Flugplatz Bielefeld", 51.9653109, 8.5503352, "Bielefeld", "Senne", "Flughafen Bielefeld GmbH"),
			new AirportData(188, 3, "EDLJ", "", "Flugplatz Detmold", 51.937864, 8.9021005, "Detmold", "", "62"),
			new AirportData(189, 3, "EDLK", "", "Flugplatz Krefeld-Egelsberg", 51.3842834, 6.5903654, "Krefeld", "Traar", "Flugplatzgemeinschaft Krefeld-Egelsberg"),
			new AirportData(190, 3, "EDLM", "ZOJ", "Flugplatz Marl-Loemühle", 51.6473197, 7.1593437, "Marl", "", "301"),
			new AirportData(191, 3, "EDLN", "MGL", "Verkehrslandeplatz Mönchengladbach", 51.2310314, 6.5009299, "Mönchengladbach", "Ost", "95"),
			new AirportData(192, 3, "EDLO", "", "Flugplatz Oerlinghausen", 51.9276154, 8.6573306, "Oerlinghausen", "", "Flugplatz Oerlinghausen"),
			new AirportData(193, 3, "EDLP", "PAD", "Flughafen Paderborn/Lippstadt", 51.6131764, 8.6177675, "Büren", "", "33"),
			new AirportData(194, 3, "EDLR", "", "Flugplatz Paderborn-Haxterberg", 51.6878828, 8.7772108, "Paderborn", "", "Flugplatz Paderborn-Haxterberg"),
			new AirportData(195, 3, "EDLS", "", "Flugplatz Stadtlohn-Vreden", 51.9965707, 6.8462268, "Stadtlohn", "Wenningfeld", "Flugplatz Stadtlohn-Vreden"),
			new AirportData(196, 3, "EDLT", "", "Flugplatz Münster-Telgte", 51.94363, 7.7721405, "Telgte", "", "Flugplatz Münster-Telgte"),
			new AirportData(197, 3, "EDLV", "NRN", "Flughafen Niederrhein", 51.5994834, 6.1504745, "Weeze", "", "1"),
			new AirportData(198, 3, "EDLW", "DTM", "Flughafen Dortmund", 51.5173204, 7.6120128, "Dortmund", "Brackel", "Flughafen Dortmund"),
			new AirportData(199, 3, "EDLX", "", "Flugplatz Wesel-Römerwardt", 51.6626332, 6.5964552, "Wesel", "Wesel", "\u2714\ufe0fAb 49\u20ac Rundflug Flugplatz Wesel Römerwardt im Gyrocopter"),
			new AirportData(200, 3, "EDLY", "", "Flugplatz Borken-Hoxfeld", 51.8523826, 6.8143701, "Borken", "Hoxfeld", "Flugplatz Borken-Hoxfeld"),
			new AirportData(201, 3, "EDLZ", "", "Flugplatz Soest-Bad Sassendorf", 51.5786538, 8.2155216, "Bad Sassendorf", "", "Flugplatz Bad Sassendorf-Soest"),

			new AirportData(202, 3, "EDMA", "AGB", "Flugplatz Augsburg", 48.4241375, 10.9324419, "Augsburg", "", "Flughafen Augsburg"),
			new AirportData(203, 3, "EDMB", "", "Flugplatz Biberach a, d, Riß", 48.1152229, 9.7661533, "Warthausen", "", "Flugplatz Biberach"),
			new AirportData(204, 3, "EDMC", "", "Flugplatz Blaubeuren", 48.4192608, 9.7989899, "Blaubeuren", "Sonderbuch", "3"),
			new AirportData(205, 3, "EDMD", "", "Flugplatz Dachau-Gröbenried", 48.2287013, 11.4261486, "Bergkirchen", "Gröbenried", "Flugplatz Dachau-Gröbenried"),
			new AirportData(206, 3, "EDME", "", "Flugplatz Eggenfelden", 48.3947277, 12.7289699, "Eggenfelden", "", "1"),
			new AirportData(207, 3, "EDMF", "", "Flugplatz Fürstenzell", 48.5170633, 13.3464754, "Fürstenzell", "", "Flugsportverein Passau- Fürstenzell e,V,"),
			new AirportData(208, 3, "EDMG", "", "Flugplatz Günzburg-Donauried", 48.4859565, 10.2833178, "Günzburg", "", "7"),
			new AirportData(209, 3, "EDMH", "", "Flugplatz Gunzenhausen-Reutberg", 49.1124934, 10.7819971, "Gunzenhausen", "Frickenfelden", "Flugsportverein Gunzenhausen EDMH"),
			new AirportData(210, 3, "EDMI", "", "Flugplatz Illertissen", 48.2355842, 10.1375659, "Illertissen", "", "Luftsportverein Illertissen e,V,"),
			new AirportData(211, 3, "EDMJ", "", "Flugplatz Jesenwang", 48.173344, 11.124613, "Jesenwang", "", "Jesenwang"),
			new AirportData(212, 3, "EDMK", "", "Flugplatz Kempten", 47.6950366, 10.3413698, "Durach", "", "Flugplatz Kempten-Durach"),
			new AirportData(213, 3, "EDML", "QLG", "Flugplatz Landshut", 48.51399, 12.0378201, "Landshut", "", "Flugplatz Landshut (EDML)"),
			new AirportData(214, 3, "EDMN", "", "Flugplatz Mindelheim-Mattsies", 48.0870787, 10.5466786, "Tussenhausen", "Mattsies", "33"),
			new AirportData(215, 3, "EDMO", "OBF", "Flugplatz Oberpfaffenhofen", 48.0841031, 11.2868978, "Weßling", "", "Sonderflughafen Oberpfaffenhofen"),
			new AirportData(216, 3, "EDMP", "", "Flugplatz Vilsbiburg", 48.4243747, 12.3447154, "Vilsbiburg", "", "VIB Airport"),
			new AirportData(217, 3, "EDMQ", "", "Flugplatz Donauwörth-Genderkingen", 48.7037389, 10.850941, "Genderkingen", "", "Flugplatz Rudolf Grenzebach - Donauwörth-Genderkingen (EDMQ)"),
			new AirportData(218, 2, "EDMS", "RBM", "Flugplatz Straubing", 48.90236, 12.51308, "Atting", "Wallmühle", "2"),
			new AirportData(219, 3, "EDMT", "", "Flugplatz Tannheim", 48.007939, 10.1045502, "Tannheim", "", "Tannheimer Flieger- und Freizeitzentrum GmbH"),
			new AirportData(220, 3, "EDMU", "", "Flugplatz Gundelfingen", 48.5693238, 10.3587212, "Gundelfingen an der Donau", "", "Straße ohne Straßennamen"),
			new AirportData(221, 2, "EDMV", "", "Flugplatz Vilshofen", 48.6379099, 13.1901193, "Vilshofen an der Donau", "Schmalhof", "1"),
			new AirportData(222, 3, "EDMW", "", "Flugplatz Deggendorf", 48.8293107, 12.8827894, "Deggendorf", "", "Flugplatz Deggendorf EDMW"),
			new AirportData(223, 3, "EDMY", "", "Flugplatz Mühldorf", 48.2791582, 12.504707, "Mühldorf am Inn", "", "Flugplatz Mühldorf"),

			new AirportData(224, 3, "EDNA", "", "Flugplatz Ampfing-Waldkraiburg", 48.2624626, 12.4131135, "Ampfing", "", "33"),
			new AirportData(225, 3, "EDNB", "", "Flugplatz Arnbruck", 49.127547, 12.983497, "Arnbruck", "", "Flugplatz Arnbruck"),
			new AirportData(226, 3, "EDNC", "", "Flugplatz Beilngries", 49.0213164, 11.481832, "Beilngries", "", "Flugplatz Beilngries GmbH"),
			new AirportData(227, 3, "EDND", "", "Flugplatz Dinkelsbühl-Sinbronn", 49.0647141, 10.4004904, "Dinkelsbühl", "", "Flugplatz Dinkelsbühl-Sinbronn EDND"),
			new AirportData(228, 3, "EDNE", "", "Flugplatz Erbach", 48.3424606, 9.9139356, "Erbach", "", "Flugplatz Erbach / Ulm (EDNE)"),
			new AirportData(229, 3, "EDNF", "", "Flugplatz Elsenthal-Grafenau", 48.8237252, 13.3671364, "Grafenau", "Unterhüttensölden", "Flugplatz Elsental EDNF"),
			new AirportData(230, 3, "EDNG", "", "Flugplatz Giengen/Brenz", 48.6360425, 10.2145815, "Giengen an der Brenz", "", "Flugplatz Giengen-Brenz"),
			new AirportData(231, 3, "EDNH", "", "Flugplatz Bad Wörishofen-Nord", 48.0163383, 10.6122798, "Bad Wörishofen", "", "Flugplatz Bad Wörishofen"),
			new AirportData(232, 3, "EDNI", "", "Flugplatz Berching", 49.1319674, 11.4437175, "Berching", "", "B299"),
			new AirportData(233, 3, "EDNJ", "", "Flugplatz Neuburg-Egweil", 48.7829323, 11.2181783, "Egweil", "", "Motorflieger-Club Neuburg-Egweil"),
			new AirportData(234, 3, "EDNK", "", "Flugplatz Kirchdorf/Inn", 48.2400169, 12.9780077, "Kirchdorf am Inn", "", "Flugplatz Kirchdorf am Inn"),
			new AirportData(235, 3, "EDNL", "", "Verkehrslandeplatz Leutkirch-Unterzeil", 47.8589612, 10.0111259, "Leutkirch im Allgäu", "", "Verkehrslandeplatz Leutkirch-Unterzeil (EDNL)"),
			new AirportData(236, 3, "EDNM", "", "Flugplatz Nittenau-Bruck", 49.2240753, 12.2964324, "Bruck in der Oberpfalz", "Sulzmühle", "Flugplatz Bruck"),
			new AirportData(237, 3, "EDNO", "", "Flugplatz Nördlingen", 48.8696313, 10.5058879, "Nördlingen", "", "Flugplatz Nördlingen EDNO"),
			new AirportData(238, 3, "EDNP", "", "Flugplatz Pfarrkirchen", 48.4200614, 12.8624353, "Postmünster", "Sandberg", "Flugplatz Pfarrkirchen"),
			new AirportData(239, 3, "EDNQ", "", "Flugplatz Bopfingen", 48.8501205, 10.3358602, "Bopfingen", "", "Flugplatz Bopfingen"),
			new AirportData(240, 3, "EDNR", "", "Flugplatz Regensburg-Oberhub", 49.1419736, 12.0817976, "Regenstauf", "", "Flugplatz Regensburg-Oberhub"),
			new AirportData(241, 3, "EDNS", "", "Flugplatz Schwabmünchen", 48.1793397, 10.7049167, "Schwabmünchen", "", "A17"),
			new AirportData(242, 3, "EDNT", "", "Flugplatz Treuchtlingen-Bubenheim", 48.9947509, 10.885879, "Treuchtlingen", "Bubenheim", "Luftsportverein Treuchtlingen-Pappenheim"),
			new AirportData(243, 3, "EDNU", "", "Flugplatz Thannhausen", 48.2899686, 10.4415576, "Thannhausen", "", "Flugplatz Thannhausen"),
			new AirportData(244, 3, "EDNV", "", "Flugplatz Vogtareuth", 47.9463964, 12.2040222, "Vogtareuth", "", "Flugplatz Vogtareuth"),
			new AirportData(245, 3, "EDNW", "", "Flugplatz Weißenhorn", 48.2893807, 10.1395155, "Weißenhorn", "", "Flugplatz Weißenhorn"),
			new AirportData(246, 3, "EDNX", "", "Flugplatz Schleißheim", 48.2355804, 11.5520944, "Oberschleißheim", "", "Flugplatz Schleißheim"),
			new AirportData(247, 3, "EDNY", "FDH", "Flughafen Friedrichshafen", 47.6713781, 9.5119348, "Friedrichshafen", "", "Bodensee-Airport Friedrichshafen"),
			new AirportData(248, 3, "EDNZ", "", "Flugplatz Zell-Haidberg", 50.1382604, 11.8002739, "Zell im Fichtelgebirge", "", "Flugplatz Zell-Haidberg"),

			new AirportData(249, 3, "EDOA", "", "Flugplatz Auerbach", 50.4972268, 12.3789361, "Auerbach/Vogtland", "", "Flugplatz Auerbach"),
			new AirportData(250, 3, "EDOB", "", "Flugplatz Bad Berka", 50.9065628, 11.2672204, "Bad Berka", "Bergern", "Förster-Brommer-Weg"),
			new AirportData(251, 3, "EDOC", "", "Flugplatz Gardelegen", 52.5293179, 11.3553556, "Gardelegen", "Gardelegen", "Gardelegen"),
			new AirportData(252, 3, "EDOD", "", "Flugplatz Reinsdorf", 51.9000305, 13.2012039, "Niederer Fläming", "Reinsdorf", "Flugplatz Reinsdorf GmbH"),
			new AirportData(253, 3, "EDOE", "", "Flugplatz Böhlen", 51.214089, 12.360992, "Großpösna", "", "Flugplatz Böhlen"),
			new AirportData(254, 3, "EDOF", "", "Flugplatz Bad Frankenhausen", 51.3727799, 11.1399989, "Bad Frankenhausen/Kyffhäuser", "", "Kyffhäuserweg"),
			new AirportData(255, 3, "EDOG", "", "Flugplatz Torgau-Beilrode", 51.5709675, 13.0541959, "Nordsachsen", "", "16"),
			new AirportData(256, 3, "EDOH", "", "Flugplatz Langhennersdorf", 50.9443155, 13.2534637, "Oberschöna", "Langhennersdorf", "53"),
			new AirportData(257, 3, "EDOI", "", "Flugplatz Bienenfarm", 52.6553751, 12.7548433, "Paulinenaue", "Selbelang", "Flugplatz Bienenfarm"),
			new AirportData(258, 0, "EDOJ", "", "Flugplatz Lüsse", 52.142303, 12.672799, "", "", ""),
			new AirportData(259, 3, "EDOK", "", "Flugplatz Rudolstadt-Groschwitz", 50.7334626, 11.2365886, "Rudolstadt", "Groschwitz", "Flugplatz Rudolstadt - Groschwitz"),
			new AirportData(260, 3, "EDOL", "", "Flugplatz Oschersleben", 52.0391964, 11.2033948, "Oschersleben", "Oschersleben (Bode)", "Straße ohne Straßennamen"),
			new AirportData(261, 3, "EDOM", "", "Flugplatz Klein Mühlingen", 51.9477663, 11.7686231, "Bördeland", "", "Tornitzer Weg"),
			new AirportData(262, 3, "EDON", "", "Flugplatz Neuhardenberg", 52.6037884, 14.2423771, "Neuhardenberg", "", "Flugplatz Marxwalde Neuhardenberg"),
			new AirportData(263, 3, "EDOP", "SZW", "Flughafen Schwerin-Parchim", 53.4321443, 11.7820495, "Parchim", "", "Flughafen Schwerin-Parchim"),
			new AirportData(264, 3, "EDOQ", "", "Flugplatz Oschatz", 51.2954, 13.084497, "Oschatz", "", "36"),
			new AirportData(265, 3, "EDOR", "", "Flugplatz Stölln/Rhinow", 52.7450256, 12.3843298, "Gollenberg", "Stölln", "Flugplatz Stölln/Rhinow"),
			new AirportData(266, 3, "EDOS", "", "Flugplatz Pennewitz", 50.6694167, 11.0505556, "Ilmenau", "", "Flugplatz Pennewitz"),
			new AirportData(267, 3, "EDOT", "", "Flugplatz Greiz-Obergrochlitz", 50.646211, 12.1778234, "Greiz", "", "Flugplatz Greiz-Obergrochlitz"),
			new AirportData(268, 3, "EDOU", "", "Flugplatz Weimar-Umpferstedt", 50.9783567, 11.4183826, "Umpferstedt", "", "Flugplatz Weimar"),
			new AirportData(269, 3, "EDOV", "", "Flugplatz Stendal-Borstel", 52.6331427, 11.8309569, "Stendal", "", "Flugplatzgesellschaft Stendal-Borstel mbH"),
			new AirportData(270, 3, "EDOW", "", "Flugplatz Waren/Vielist", 53.5661, 12.64654, "Vielist", "", "Flugplatz Waren/Vielist"),
			new AirportData(271, 3, "EDOX", "", "Flugplatz Renneritz", 51.594956, 12.2381075, "Sandersdorf-Brehna", "Renneritz", "Segelflugverein Wolfen e, V,"),
			new AirportData(272, 3, "EDOZ", "", "Flugplatz Schönebeck-Zackmünde", 51.9982247, 11.7886855, "Pömmelte", "", "Pömmelte"),

			new AirportData(273, 3, "EDPA", "", "Verkehrslandeplatz Aalen-Heidenheim/Elchingen", 48.7794809, 10.2695825, "Neresheim", "", "Flugplatz Aalen - Elchingen"),
			new AirportData(274, 3, "EDPB", "", "Flugplatz Bad Ditzenbach", 48.5647304, 9.7245311, "Bad Ditzenbach", "", "Flugplatz Bad Ditzenbach"),
			new AirportData(275, 3, "EDPC", "", "Flugplatz Bad Endorf/Jolling", 47.9249954, 12.288846, "Bad Endorf", "", "Flugplatz Bad Endorf"),
			new AirportData(276, 3, "EDPD", "", "Flugplatz Dingolfing", 48.6574821, 12.4985027, "Dingolfing", "", "Flugplatz Dingolfing"),
			new AirportData(277, 3, "EDPE", "", "Flugplatz Eichstätt", 48.8785285, 11.1797828, "Eichstätt", "", "Flugplatz Eichstätt EDPE"),
			new AirportData(278, 3, "EDPF", "", "Flugplatz Schwandorf", 49.339167, 12.1899396, "Schwandorf", "", "Flugplatz Schwandorf"),
			new AirportData(279, 3, "EDPG", "", "Flugplatz Griesau", 48.9559268, 12.4194739, "Pfatter", "", "Flugplatz Pfatter"),
			new AirportData(280, 3, "EDPH", "", "Flugplatz Schwabach-Büchenbach", 49.267573, 11.0110465, "Büchenbach", "Gauchsdorf", "Flugplatz Schwabach-Büchenbach (EDPH)"),
			new AirportData(281, 3, "EDPI", "", "Flugplatz Moosburg auf der Kippe", 48.4587269, 11.9449118, "Moosburg an der Isar", "", "Fliegerclub Moosburg e, V,"),
			new AirportData(282, 3, "EDPJ", "", "Flugplatz Laichingen", 48.4965622, 9.6384969, "Laichingen", "", "Sportflugplatz Laichingen"),
			new AirportData(283, 3, "EDPK", "", "Flugplatz Schönberg", 48.0480459, 12.5029172, "Kienberg", "", "Flugplatz Schönberg (EDPK)"),
			new AirportData(284, 3, "EDPM", "", "Flugplatz Donzdorf", 48.6772, 9.84793, "Donzdorf", "", "Flugplatz Donzdorf"),
			new AirportData(285, 2, "EDPO", "", "Flugplatz Neumarkt/Opf,", 49.28639, 11.44777, "Neumarkt in der Oberpfalz", "Holzheim", "Flugplatz Neumarkt EDPO"),
			new AirportData(286, 3, "EDPQ", "", "Flugplatz Schmidgaden", 49.4293208, 12.0989266, "Schmidgaden", "", "1X"),
			new AirportData(287, 3, "EDPS", "", "Flugplatz Sonnen", 48.6798403, 13.6919702, "Sonnen", "", "Flugplatz Sonnen EDPS"),
			new AirportData(288, 3, "EDPT", "", "Flugplatz Gerstetten", 48.6245175, 10.0672502, "Gerstetten", "", "Flugsportverein Gerstetten e,V,"),
			new AirportData(289, 3, "EDPU", "", "Flugplatz Bartholomä-Amalienhof", 48.7463366, 10.0045517, "Bartholomä", "Amalienhof", "Flugplatz Bartholomä-Amalienhof (EDPU)"),
			new AirportData(290, 3, "EDPW", "", "Flugplatz Thalmässing-Waizenhofen", 49.0650855, 11.2080644, "Thalmässing", "Waizenhofen", "Flugplatz Thalmässing-Waizenhofen (EDPW)"),
			new AirportData(291, 3, "EDPY", "", "Flugplatz Ellwangen", 48.96138, 10.23108, "Ellwangen (Jagst)", "Erpfental", "Flugplatz Erpfental - Fliegergruppe Ellwangen EDPY"),

			new AirportData(292, 3, "EDQA", "", "Flugplatz Bamberg-Breitenau", 49.9184608, 10.9061803, "Bamberg", "", "Sonderlandeplatz Bamberg (EDQA)"),
			new AirportData(293, 3, "EDQB", "", "Flugplatz Bad Windsheim", 49.5117713, 10.366431, "Bad Windsheim", "", "Flugsportverein Bad Windsheim e,V,"),
			new AirportData(294, 3, "EDQC", "", "Flugplatz Coburg-Brandensteinsebene", 50.265066, 10.99198, "Coburg", "", "Verkehrslandeplatz Coburg Brandensteinsebene"),
			new AirportData(295, 3, "EDQD", "BYU", "Verkehrslandeplatz Bayreuth", 49.9836545, 11.6403925, "Bindlach", "", "Flugplatz Bayreuth (EDQD)"),
			new AirportData(296, 3, "EDQE", "URD", "Flugplatz Burg Feuerstein", 49.794015, 11.1299, "Ebermannstadt", "", "Flugplatz Burg Feuerstein EDQE"),
			new AirportData(297, 3, "EDQF", "", "Flugplatz Ansbach-Petersdorf", 49.3612448, 10.6695695, "Weihenzell", "Petersdorf", "Flugplatz Petersdorf (EDQF)"),
			new AirportData(298, 3, "EDQG", "", "Flugplatz Giebelstadt", 49.6497123, 9.9679479, "Giebelstadt", "", "Flugplatz Giebelstadt - EDQG - GHF"),
			new AirportData(299, 3, "EDQH", "", "Flugplatz Herzogenaurach", 49.5825765, 10.8829331, "Herzogenaurach", "", "Flugplatz Herzogenaurach (EDQH)"),
			new AirportData(300, 3, "EDQI", "", "Flugplatz Lauf-Lillinghof", 49.6049052, 11.2830547, "Schnaittach", "", "Segelflugplatz Lauf Lillinghof"),
			new AirportData(301, 3, "EDQK", "", "Flugplatz Kulmbach", 50.133856, 11.4629503, "Kulmbach", "", "Flugplatz Kulmbach (EDQK)"),
			new AirportData(302, 3, "EDQL", "", "Flugplatz Lichtenfels", 50.1470524, 11.0519604, "Lichtenfels", "", "Flugplatz Lichtenfels (EDQL)"),
			new AirportData(303, 3, "EDQM", "HOQ", "Verkehrslandeplatz Hof-Plauen", 50.2864041, 11.8663086, "Hof", "Pirk", "20A"),
			new AirportData(304, 3, "EDQN", "", "Flugplatz Neustadt/Aisch", 49.5871981, 10.5760602, "Neustadt an der Aisch", "", "Flugplatz Neustadt/Aisch"),
			new AirportData(305, 3, "EDQO", "", "Flugplatz Ottengrüner Heide", 50.2255897, 11.7355384, "Helmbrechts", "", "Flugplatz Ottengrüner-Heide"),
			new AirportData(306, 3, "EDQP", "", "Flugplatz Rosenthal-Field Plössen", 49.8648469, 11.7833792, "Speichersdorf", "", "21"),
			new AirportData(307, 3, "EDQR", "", "Flugplatz Ebern-Sendelbach", 50.0406255, 10.8198608, "Rentweinsdorf", "Sendelbach", "Flugsport-Club Ebern e,V,"),
			new AirportData(308, 3, "EDQS", "", "Flugplatz Suhl-Goldlauter", 50.6319379, 10.7286388, "Suhl", "Goldlauter Heidersbach", "12"),
			new AirportData(309, 3, "EDQT", "", "Flugplatz Haßfurt-Schweinfurt", 50.0181282, 10.5257105, "Haßfurt", "", "Verkehrslandeplatz Hassfurt-Schweinfurt EDQT"),
			new AirportData(310, 3, "EDQW", "", "Verkehrslandeplatz Weiden/Opf,", 49.6810607, 12.1153154, "Weiden in der Oberpfalz", "", "Verkehrslandeplatz Weiden/Latsch EDQW"),
			new AirportData(311, 3, "EDQX", "", "Flugplatz Hetzleser Berg", 49.6417879, 11.1600681, "Nürnberg", "", "Flugplatz Hetzleser Berg EDQX"),
			new AirportData(312, 3, "EDQY", "", "Flugplatz Coburg-Steinrücken", 50.2300682, 10.9904699, "Coburg", "", "Flugplatz Steinrücken"),
			new AirportData(313, 3, "EDQZ", "", "Flugplatz Pegnitz-Zipser Berg", 49.7619588, 11.5682745, "Pegnitz", "", "Flugsportverein Pegnitz e,V,"),

			new AirportData(314, 3, "EDRA", "", "Flugplatz Bad Neuenahr-Ahrweiler", 50.5570778, 7.1363168, "Bad Neuenahr-Ahrweiler", "", "Flugplatz Bad Neuenahr-Ahrweiler"),
			new AirportData(315, 3, "EDRB", "BBJ", "Flugplatz Bitburg", 49.945915, 6.5583344, "Bitburg", "Gewerbe- Dienstleistungs- und Freizeitzentrum Flugplatz Bitburg", "Flugplatz Bitburg"),
			new AirportData(316, 3, "EDRD", "", "Flugplatz Neumagen-Dhron", 49.8425, 6.9163889, "Neumagen-Dhron", "", "Flugplatz Neumagen-Dhron"),
			new AirportData(317, 3, "EDRE", "", "Flugplatz Mendig", 50.3672599, 7.3135547, "Mendig", "", "Flugplatz Mendig"),
			new AirportData(318, 3, "EDRF", "", "Flugplatz Bad Dürkheim", 49.4716377, 8.1932134, "Bad Dürkheim", "", "Flugplatz Bad Dürkheim"),
			new AirportData(319, 3, "EDRG", "", "Flugplatz Idar-Oberstein/Göttschied", 49.7320565, 7.3374606, "Idar-Oberstein", "Göttschied", "20"),
			new AirportData(320, 3, "EDRH", "", "Flugplatz Hoppstädten-Weiersbach", 49.6107203, 7.1867563, "Hoppstädten-Weiersbach", "", "3"),
			new AirportData(321, 3, "EDRI", "", "Flugplatz Linkenheim", 49.1430004, 8.3985202, "Linkenheim-Hochstetten", "", "Flugplatz Linkenheim EDRI"),
			new AirportData(322, 3, "EDRJ", "", "Flugplatz Saarlouis-Düren", 49.3130129, 6.6710726, "Saarlouis", "", "Verkehrslandeplatz Saarlouis-Düren"),
			new AirportData(323, 3, "EDRK", "ZNV", "Flugplatz Koblenz-Winningen", 50.3230972, 7.5268726, "Winningen", "", "Flugplatz Koblenz/Winningen"),
			new AirportData(324, 3, "EDRL", "", "Flugplatz Lachen-Speyerdorf", 49.3341568, 8.2075629, "Neustadt an der Weinstraße", "", "Flugplatz Lachen - Speyerdorf"),
			new AirportData(325, 3, "EDRM", "", "Flugplatz Traben-Trarbach/Mont Royal", 49.9683715, 7.1115713, "Traben-Trarbach", "Wolf", "K64"),
			new AirportData(326, 3, "EDRN", "", "Flugplatz Nannhausen", 49.971482, 7.4812824, "Nannhausen", "", "9"),
			new AirportData(327, 3, "EDRO", "", "Flugplatz Schweighofen", 49.0319589, 7.9911725, "Schweighofen", "", "Flugplatz Schweighofen"),
			new AirportData(328, 3, "EDRP", "", "Flugplatz Pirmasens", 49.2644066, 7.4902058, "Battweiler", "", "Flugplatz Pirmasens (EDRP)"),
			new AirportData(329, 3, "EDRS", "", "Flugplatz Bad Sobernheim-Domberg", 49.7919066, 7.6672814, "Bad Sobernheim", "", "Römerstraße"),
			new AirportData(330, 3, "EDRT", "", "Flugplatz Trier-Föhren", 49.8634452, 6.7811207, "Föhren", "", "Flugplatz Trier GmbH"),
			new AirportData(331, 3, "EDRV", "", "Flugplatz Wershofen/Eifel", 50.4514617, 6.7880964, "Wershofen", "", "Flugplatz Wershofen"),
			new AirportData(332, 3, "EDRW", "", "Flugplatz Dierdorf-Wienau", 50.5659444, 7.6525, "Dierdorf", "", "Sonderlandeplatz Dierdorf-Wienau"),
			new AirportData(333, 3, "EDRX", "", "Flugplatz Bexbach", 49.3417358, 7.2559323, "Zweibrücken", "", "Aero-Club Bexbach e,V,"),
			new AirportData(334, 3, "EDRY", "", "Flugplatz Speyer", 49.30434, 8.454297, "Speyer", "", "Flugplatz Speyer/Ludwigshafen GmbH (EDRY/ZQC)"),
			new AirportData(335, 3, "EDRZ", "ZQW", "Flugplatz Zweibrücken", 49.2152938, 7.4001164, "Zweibrücken", "", "Flugplatz Zweibrücken"),
			new AirportData(336, 3, "EDSA", "", "Flugplatz Albstadt-Degerfeld", 48.2522239, 9.0684747, "Albstadt", "", "Flugplatz Degerfeld"),
			new AirportData(337, 3, "EDSB", "FKB", "Flughafen Karlsruhe/Baden-Baden", 48.7782271, 8.0880695, "Rheinmünster", "", "Flughafen Karlsruhe / Baden-Baden (FKB) - Terminal"),


			new AirportData(338, 3, "EDSE", "", "Flugplatz Göppingen-Bezgenriet", 48.6594897, 9.6226125, "Göppingen", "", "Göppingen-Bezgenriet Airport"),
			new AirportData(339, 3, "EDSF", "", "Segelfluggelände Hütten-Hotzenwald", 47.6342772, 7.9418343, "Rickenbach", "", "Sonderlandeplatz Hütten-Hotzenwald"),
			new AirportData(340, 3, "EDSG", "", "Flugplatz Grabenstetten", 48.5336061, 9.4435238, "Grabenstetten", "", "EDSG"),
			new AirportData(341, 3, "EDSH", "", "Flugplatz Backnang-Heiningen", 48.920222, 9.456046, "Backnang", "", "Segelflugplatz Heiningen"),
			new AirportData(342, 3, "EDSI", "", "Flugplatz Binningen", 47.7972, 8.71604, "Hilzingen", "Binningen", "Flugplatz Binningen"),
			new AirportData(343, 3, "EDSK", "", "Flugplatz Kehl-Sundheim", 48.5618476, 7.8421249, "Kehl", "", "Flugplatz Kehl"),
			new AirportData(344, 3, "EDSL", "", "Flugplatz Blumberg", 47.8443367, 8.5629131, "Blumberg", "", "Flugplatz Blumberg"),
			new AirportData(345, 3, "EDSN", "", "Flugplatz Neuhausen ob Eck", 47.9768864, 8.9044959, "Neuhausen ob Eck", "", "Flugplatz Neuhausen ob Eck"),
			new AirportData(346, 3, "EDSO", "", "Flugplatz Gruibingen-Nortel", 48.6200218, 9.6521577, "Salach", "", "Flugplatz Gruibingen-Nortel"),
			new AirportData(347, 3, "EDSP", "", "Flugplatz Poltringen", 48.5454086, 8.9476441, "Ammerbuch", "", "1"),
			new AirportData(348, 3, "EDSR", "", "Flugplatz Radolfzell-Stahringen", 47.8009414, 8.977849, "Bodman-Ludwigshafen", "Stahringen", "Flugplatz Radolfzell-Stahringen EDSR"),
			new AirportData(349, 3, "EDST", "", "Flugplatz Hahnweide", 48.6315047, 9.4301534, "Kirchheim unter Teck", "", "Hahnweide Flugplatz"),
			new AirportData(350, 3, "EDSW", "", "Flugplatz Altdorf-Wallburg", 48.2699254, 7.8415431, "Ettenheim", "", "2"),
			new AirportData(351, 3, "EDSZ", "", "Flugplatz Rottweil-Zepfenhan", 48.1862637, 8.7213947, "Rottweil", "", "Flugplatz Zepfenhan-Rottweil"),

			new AirportData(352, 3, "EDTB", "", "Flugplatz Baden-Oos", 48.7943405, 8.1847554, "Baden-Baden", "Oos", "Flugplatz Baden-Oos"),
			new AirportData(353, 3, "EDTC", "", "Flugplatz Bruchsal", 49.133749, 8.566787, "Bruchsal", "", "Flugplatz Bruchsal EDTC"),
			new AirportData(354, 3, "EDTD", "", "Flugplatz Donaueschingen-Villingen", 47.9753749, 8.5153466, "Donaueschingen", "", "Flugplatz Donaueschingen-Villingen GmbH"),
			new AirportData(355, 3, "EDTE", "", "Flugplatz Eutingen im Gäu", 48.4854878, 8.7767805, "Eutingen im Gäu", "", "Flugplatz Eutingen im Gaeu"),
			new AirportData(356, 3, "EDTF", "", "Flugplatz Freiburg", 48.0228886, 7.8356474, "Freiburg im Breisgau", "Nord", "Flugplatz Freiburg"),
			new AirportData(357, 3, "EDTG", "", "Flugplatz Bremgarten", 47.9006902, 7.6223126, "Eschbach", "", "Sonderlandeplatz Bremgarten (EDTG)"),
			new AirportData(358, 3, "EDTH", "", "Flugplatz Heubach", 48.8026107, 9.9308058, "Heubach", "", "Flugplatz Heubach"),
			new AirportData(359, 3, "EDTK", "", "Flugplatz Sinsheim", 49.2477124, 8.893158, "Sinsheim", "", "20"),
			new AirportData(360, 3, "EDTL", "LHA", "Flughafen Lahr", 48.35506, 7.82441, "Lahr/Schwarzwald", "", "Lahrer Flugbetriebs GmbH & Co, KG"),
			new AirportData(361, 3, "EDTM", "", "Flugplatz Mengen-Hohentengen", 48.0558166, 9.3658056, "Mengen", "", "Verkehrslandeplatz Mengen-Hohentengen"),
			new AirportData(362, 3, "EDTN", "", "Flugplatz Nabern/Teck", 48.6157688, 9.4733299, "Kirchheim unter Teck", "Nabern", "Flugplatz Nabern"),
			new AirportData(363, 3, "EDTO", "", "Flugplatz Offenburg", 48.4502975, 7.9223788, "Offenburg", "", "Flugplatz Offenburg-Baden"),
			new AirportData(364, 3, "EDTP", "", "Flugplatz Pfullendorf", 47.9104009, 9.2508251, "Pfullendorf", "", "Flugplatz Pfullendorf"),
			new AirportData(365, 3, "EDTQ", "", "Flugplatz Pattonville", 48.8641916, 9.2246836, "Stuttgart", "Mühlhausen", "Flugplatz Pattonville Stuttgart-Mühlhausen"),
			new AirportData(366, 3, "EDTR", "", "Flugplatz Herten-Rheinfelden", 47.5596611, 7.7462622, "Rheinfelden (Baden)", "", "80"),
			new AirportData(367, 3, "EDTS", "", "Flugplatz Schwenningen am Neckar", 48.0660573, 8.5668615, "Villingen-Schwenningen", "", "Flugplatz Schwenningen am Neckar"),
			new AirportData(368, 3, "EDTU", "", "Flugplatz Saulgau", 48.0287824, 9.5054367, "Bad Saulgau", "", "134"),
			new AirportData(369, 3, "EDTW", "", "Flugplatz Winzeln-Schramberg", 48.2789224, 8.4293975, "Aichhalden", "", "1"),
			new AirportData(370, 3, "EDTX", "", "Flugplatz Schwäbisch Hall-Weckrieden", 49.1232683, 9.7818521, "Schwäbisch Hall", "", "Flugplatz Schwäbisch Hall-Weckrieden EDTX"),
			new AirportData(371, 3, "EDTY", "", "Flugplatz Schwäbisch Hall-Hessental", 49.120368, 9.7816301, "Schwäbisch Hall", "", "Adolf Würth Airport Schwäbisch Hall"),
			new AirportData(372, 3, "EDTZ", "QKZ", "Flugplatz Konstanz", 47.6803215, 9.1395659, "Konstanz", "", "Flugplatz Konstanz"),

			new AirportData(373, 3, "EDUA", "", "Flugplatz Stechow-Ferchesar", 52.6488297, 12.4850348, "Stechow-Ferchesar", "Ferchesar", "1"),
			new AirportData(374, 3, "EDUB", "", "Flugplatz Brandenburg-Briest", 52.4348198, 12.4494455, "Brandenburg an der Havel", "", "14772"),
			new AirportData(375, 3, "EDUF", "", "Flugplatz Falkenberg-Lönnewitz", 51.5486881, 13.2237219, "Mühlberg/Elbe", "Koßdorf", "Flugplatz Falkenberg-Lönnewitz"),
			new AirportData(376, 3, "EDUG", "", "Flugplatz Gransee", 53.0040016, 13.2063999, "Gransee", "", "12C"),
			new AirportData(377, 3, "EDUO", "", "Flugplatz Oberrißdorf", 51.5418207, 11.5966723, "Hedersleben", "", "Luftfahrtverein Mansfelder Land e,V, / Flugplatz Oberrißdorf"),
			new AirportData(378, 3, "EDUS", "", "Flugplatz Finsterwalde/Schacksdorf", 51.6031541, 13.7445288, "Lichterfeld-Schacksdorf", "Schacksdorf", "Flugbetriebsgesellschaft Lausitzflugplatz mbH"),
			new AirportData(379, 3, "EDUT", "", "Flugplatz Templin/Groß Dölln", 53.0279321, 13.5283108, "Templin", "Vietmannsdorf", "Straße ohne Straßennamen"),
			new AirportData(380, 3, "EDUW", "", "Flugplatz Tutow", 53.9221013, 13.225702, "Tutow", "", "Flugplatz Tutow-Betriebs GmbH"),
			new AirportData(381, 3, "EDUY", "", "Flugplatz Welzow-Sedlitzer See", 51.5696722, 14.0917946, "Senftenberg", "", "Flugplatz Welzow-Sedlitzer See"),
			new AirportData(382, 3, "EDUZ", "", "Flugplatz Zerbst", 52.000278, 12.145833, "Landkreis Anhalt-Bitterfeld", "", "Flugplatz Zerbst"),

			new AirportData(383, 3, "EDVA", "", "Flugplatz Bad Gandersheim", 51.8562164, 10.0245599, "Bad Gandersheim", "Drei Linden", "Flugplatz Bad Gandersheim"),
			new AirportData(384, 3, "EDVC", "", "Flugplatz Celle-Arloh", 52.687451, 10.1138781, "Celle", "Scheuen", "1002"),
			new AirportData(385, 3, "EDVE", "BWE", "Flughafen Braunschweig-Wolfsburg", 52.3163593, 10.5596974, "Braunschweig", "Bienrode-Waggum-Bevenrode", "Flughafen Braunschweig-Wolfsburg GmbH"),
			new AirportData(386, 2, "EDVF", "", "Flugplatz Blomberg-Borkhausen", 51.9172374, 9.1115302, "Schieder-Schwalenberg", "Wöbbel", "6"),
			new AirportData(387, 3, "EDVG", "", "Flugplatz Mengeringhausen", 51.3749825, 8.9830373, "Bad Arolsen", "Mengeringhausen", "1"),
			new AirportData(388, 3, "EDVH", "", "Flugplatz Hodenhagen", 52.7619663, 9.6074621, "Hodenhagen", "", "Das Fliegerstübchen"),
			new AirportData(389, 3, "EDVI", "", "Flugplatz Höxter-Holzminden", 51.8070117, 9.3811695, "Höxter", "Brenkhausen", "Flugplatz Höxter-Holzminden"),
			new AirportData(390, 3, "EDVJ", "", "Flugplatz Salzgitter-Schäferstuhl", 52.0296139, 10.3644372, "Salzgitter", "", "Zum Schäferstuhl"),
			new AirportData(391, 3, "EDVK", "KSF", "Flughafen Kassel-Calden", 51.4164133, 9.3861852, "Calden", "", "Flughafen Kassel"),
			new AirportData(392, 0, "EDVL", "", "Flugplatz Hölleberg", 51.610846, 9.398692, "", "", ""),
			new AirportData(393, 3, "EDVM", "ZNO", "Flugplatz Hildesheim", 52.1772232, 9.9508895, "Hildesheim", "", "Airport Hildesheim"),
			new AirportData(394, 3, "EDVN", "", "Flugplatz Northeim", 51.7079046, 10.0375238, "Northeim", "", "Flugplatz Northeim"),
			new AirportData(395, 3, "EDVP", "", "Flugplatz Peine-Glindbruchkippe", 52.3244683, 10.1825509, "Peine", "", "Peine"),
			new AirportData(396, 0, "EDVQ", "", "Flugplatz Wilsche", 52.524424, 10.463392, "", "", ""),
			new AirportData(397, 3, "EDVR", "", "Flugplatz Rinteln", 52.1753962, 9.0572354, "Rinteln", "", "Rinteln Flugplatz (EDVR)"),
			new AirportData(398, 3, "EDVS", "", "Flugplatz Salzgitter-Drütte", 52.156742, 10.427892, "Salzgitter", "", "Flugplatz Salzgitter-Drütte"),
			new AirportData(399, 3, "EDVU", "", "Flugplatz Uelzen", 52.982155, 10.4702926, "Gerdau", "", "Flugplatz"),
			new AirportData(400, 2, "EDVW", "", "Flugplatz Hameln-Pyrmont", 51.97163, 9.29739, "Bad Pyrmont", "Kleinenberg", "Flugplatz Bad Pyrmont"),
			new AirportData(401, 3, "EDVY", "", "Flugplatz Porta Westfalica", 52.22159, 8.86437, "Porta Westfalica", "", "1"),

			new AirportData(402, 3, "EDWB", "BRV", "Verkehrslandeplatz Bremerhaven-Luneort", 53.5325409, 8.5988988, "Bremerhaven", "Geestemünde", "4"),
			new AirportData(403, 3, "EDWC", "", "Flugplatz Damme", 52.4887847, 8.182516, "Damme", "Rottinghausen", "Flugplatz Damme"),
			new AirportData(404, 3, "EDWE", "EME", "Flugplatz Emden", 53.3889282, 7.2284665, "Emden", "", "Flugplatz Emden"),
			new AirportData(405, 3, "EDWF", "", "Flugplatz Leer-Papenburg", 53.2715351, 7.444369, "Leer (Ostfriesland)", "", "Flugplatz Leer-Papenburg"),
			new AirportData(406, 3, "EDWG", "AGE", "Flugplatz Wangerooge", 53.7882118, 7.9086824, "Nordseebad Wangerooge", "", "Flugplatz Wangerooge"),
			new AirportData(407, 3, "EDWH", "", "Flugplatz Oldenburg-Hatten", 53.0682678, 8.3136453, "Hatten", "", "Flugplatz Oldenburg-Hatten"),
			new AirportData(408, 3, "EDWI", "WVN", "Wilhelmshaven JadeWeserAirport", 53.50639, 8.054167, "Sande", "", "JadeWeserAirport"),
			new AirportData(409, 3, "EDWJ", "JUI", "Flugplatz Juist", 53.680696, 7.0563119, "Juist", "", "Flugplatz Juist"),
			new AirportData(410, 3, "EDWK", "", "Flugplatz Karlshöfen", 53.3352622, 9.0228776, "Gnarrenburg", "", "Flugplatz Karlshöfen"),
			new AirportData(411, 3, "EDWL", "LGO", "Flugplatz Langeoog", 53.7420341, 7.496098, "Langeoog", "", "2"),
			new AirportData(412, 3, "EDWM", "", "Flugplatz Weser-Wümme", 53.0558357, 9.207633, "Hellwege", "", "Flugplatz Weser-Wümme"),
			new AirportData(413, 3, "EDWN", "", "Flugplatz Nordhorn-Lingen", 52.4575675, 7.1760001, "Nordhorn", "", "Flugplatz Nordhorn-Lingen GmbH"),
			new AirportData(414, 3, "EDWO", "", "Flugplatz Osnabrück-Atterheide", 52.28737, 7.97234, "Osnabrück", "", "Flugplatz Osnabrück-Atterheide"),
			new AirportData(415, 3, "EDWP", "", "Flugplatz Wiefelstede-Conneforde", 53.3228683, 8.0709886, "Wiefelstede", "Conneforde", "Flugplatz Conneforde"),
			new AirportData(416, 3, "EDWQ", "", "Flugplatz Ganderkesee", 53.0352755, 8.5083505, "Ganderkesee", "", "Flugplatz Ganderkesee"),
			new AirportData(417, 3, "EDWR", "BMK", "Flugplatz Borkum", 53.5981178, 6.7018977, "Borkum", "", "Flugplatz Borkum"),
			new AirportData(418, 3, "EDWS", "NOD", "Flugplatz Norden-Norddeich", 53.6322581, 7.1923618, "Norden", "", "Flugplatz Norden-Norddeich"),
			new AirportData(419, 3, "EDWT", "", "Flugplatz Blexen", 53.5374755, 8.5317496, "Nordenham", "Nordenham Blexen", "Flugplatz Blexen"),
			new AirportData(420, 3, "EDWU", "VAC", "Flugplatz Varrelbusch", 52.909008, 8.0333967, "Cloppenburg", "", "Varrelbusch Airport"),
			new AirportData(421, 3, "EDWV", "", "Flugplatz Verden-Scharnhorst", 52.96573, 9.28338, "Verden (Aller)", "", "Verdener Luftfahrt-Verein e,V,"),
			new AirportData(422, 3, "EDWX", "", "Flugplatz Westerstede-Felde", 53.2893035, 7.9298631, "Westerstede", "Felde", "Flugplatz Westerstede-Felde"),
			new AirportData(423, 3, "EDWY", "NRD", "Flugplatz Norderney", 53.7082911, 7.2266157, "Norderney", "", "Flughafen Norderney GmbH"),
			new AirportData(424, 3, "EDWZ", "BMR", "Flugplatz Baltrum", 53.7245257, 7.3697727, "Baltrum", "", "Baltrum Flug GbR"),

			new AirportData(425, 3, "EDXA", "", "Flugplatz Achmer", 52.378591, 7.9132045, "Bramsche", "", "Flugplatz Achmer"),
			new AirportData(426, 3, "EDXB", "HEI", "Flugplatz Heide-Büsum", 54.15356, 8.89505, "Oesterdeichstrich", "", "Flugplatz Heide-Büsum"),
			new AirportData(427, 3, "EDXC", "", "Flugplatz Schleswig-Kropp", 54.426582, 9.5389219, "Kropp", "", "Aero Club Kropp e,V,"),
			new AirportData(428, 3, "EDXD", "", "Flugplatz Bohmte-Bad Essen", 52.3526954, 8.3287782, "Bohmte", "", "Flugplatz Bohmte-Bad Essen"),
			new AirportData(429, 3, "EDXE", "", "Flugplatz Rheine-Eschendorf", 52.2753538, 7.4955069, "Rheine", "", "Flugplatz Rheine-Eschendorf"),
			new AirportData(430, 3, "EDXF", "FLF", "Flugplatz Flensburg-Schäferhaus", 54.776, 9.3774301, "Flensburg", "", "127"),
			new AirportData(431, 3, "EDXG", "", "Flugplatz Melle-Grönegau", 52.2004003, 8.3801407, "Melle", "Gerden", "41"),
			new AirportData(432, 3, "EDXH", "HGL", "Flugplatz Helgoland-Düne", 54.1871337, 7.9149413, "Helgoland", "", "Flugplatz Helgoland"),
			new AirportData(433, 3, "EDXI", "", "Flugplatz Nienburg-Holzbalge", 52.7100726, 9.16601, "Balge", "", "Zum Flugplatz"),
			new AirportData(434, 3, "EDXJ", "QHU", "Flugplatz Husum-Schwesing", 54.5083452, 9.1325784, "Husum-Schwesing", "", "Flughafen Husum"),
			new AirportData(435, 3, "EDXK", "", "Flugplatz Leck", 54.7817978, 8.956558, "Leck", "", "Flugplatz Leck"),
			new AirportData(436, 3, "EDXL", "", "Flugplatz Barßel", 53.1619873, 7.7995871, "Barßel", "Loher Ostmark", "Flugplatz Barssel Oltmanns"),
			new AirportData(437, 3, "EDXM", "", "Flugplatz St, Michaelisdonn", 53.97756, 9.1455, "Sankt Michaelisdonn", "", "Flugplatz St, Michaelisdonn"),
			new AirportData(438, 3, "EDXN", "", "Flugplatz Nordholz-Spieka", 53.767268, 8.6369274, "Wurster Nordseeküste", "Nordholz", "Sonderlandeplatz Nordholz-Spieka"),
			new AirportData(439, 3, "EDXO", "PSH", "Flugplatz St, Peter-Ording", 54.3086128, 8.6819868, "Sankt Peter-Ording", "", "Flugplatz St, Peter-Ording"),
			new AirportData(440, 3, "EDXP", "", "Flugplatz Harle", 53.7063947, 7.8180199, "Wangerland", "", "Flugplatz Harlesiel"),
			new AirportData(441, 3, "EDXQ", "", "Flugplatz Rotenburg (Wümme)", 53.1307817, 9.3521822, "Rotenburg (Wümme)", "Lent-Kaserne", "Flugplatz Rotenburg (Wümme)"),
			new AirportData(442, 3, "EDXR", "", "Flugplatz Rendsburg-Schachtholm", 54.2170017, 9.5979188, "Hörsten", "", "Verkehrslandeplatz Rendsburg- Schachtholm GmbH & Co, KG"),
			new AirportData(443, 3, "EDXS", "", "Flugplatz Seedorf", 53.3341454, 9.2567533, "Seedorf", "", "Straße ohne Straßennamen"),
			new AirportData(444, 3, "EDXT", "", "Flugplatz Sierksdorf/Hof-Altona", 54.0690574, 10.7433557, "Sierksdorf", "", "Flugplatz Sierksdorf/Hof-Altona"),
			new AirportData(445, 3, "EDXU", "", "Flugplatz Hüttenbusch", 53.2864274, 8.9486158, "Worpswede", "", "EDXU - Flugplatz Hüttenbusch"),
			new AirportData(446, 3, "EDXW", "GWT", "Flughafen Sylt", 54.9209677, 8.3307348, "Sylt", "Sylt-Ost", "Flughafen"),
			new AirportData(447, 3, "EDXY", "OHR", "Flugplatz Wyk", 54.6831207, 8.5333843, "Wyk auf Föhr", "", "Flugplatz Wyk"),
			new AirportData(448, 3, "EDXZ", "", "Flugplatz Kührstedt-Bederkesa", 53.5696029, 8.7863988, "Geestland", "Kührstedt", "Flugplatz Kührstedt-Bederkesa EDXZ"),

			new AirportData(449, 4, "EDYZ", "", "Heliport Helgoland", 54.175371, 7.890133, "Helgoland", "", ""),

			new AirportData(450, 3, "ETAD", "SPM", "Spangdahlem Air Base", 49.9940121, 6.6988453, "Spangdahlem", "", "L46"),
			new AirportData(451, 3, "ETAR", "RMS", "Ramstein Air Base", 49.440024, 7.5972524, "Ramstein-Miesenbach", "", "Ramstein Air Base"),
			new AirportData(452, 3, "ETEB", "", "Flugplatz Ansbach-Katterbach", 49.3103866, 10.6405641, "Ansbach", "Katterbach", "Flugplatz Katterbach ETEB"),
			new AirportData(453, 3, "ETED", "", "Kaiserslautern Depot Army Heliport", 49.4469078, 7.8221372, "Kaiserslautern", "", "Ludwigshafener Straße"),
			new AirportData(454, 3, "ETEK", "", "Baumholder Army Airfield", 49.62535, 7.33411, "Baumholder", "", "8506"),
			new AirportData(455, 0, "ETGU", "", "Ulm Army Airfield", 48.439469, 10.23711, "", "", ""),
			new AirportData(456, 3, "ETHA", "", "Heeresflugplatz Altenstadt", 47.835, 10.8711111, "Altenstadt", "", "Straße ohne Straßennamen"),
			new AirportData(457, 3, "ETHB", "", "Heeresflugplatz Bückeburg", 52.2820076, 9.0877887, "Bückeburg", "", "Heeresflugplatz Bückeburg"),
			new AirportData(458, 3, "ETHC", "", "Heeresflugplatz Celle", 52.5970003, 10.0299168, "Celle", "Wietzenbruch", "Heeresflugplatz Celle ETHC"),
			new AirportData(459, 3, "ETHE", "ZPQ", "Heeresflugplatz Rheine-Bentlage", 52.2917459, 7.3863002, "Rheine", "", "Straße ohne Straßennamen"),
			new AirportData(460, 3, "ETHF", "FRZ", "Heeresflugplatz Fritzlar", 51.1144477, 9.2863256, "Fritzlar", "", "ETHF"),
			new AirportData(461, 3, "ETHL", "", "Flugplatz Laupheim", 48.2273775, 9.9032092, "Laupheim", "", "78"),
			new AirportData(462, 0, "ETHN", "", "Heeresflugplatz Niederstetten", 49.391336, 9.957116, "", "", ""),
			new AirportData(463, 3, "ETHS", "", "Fliegerhorst Faßberg", 52.9155562, 10.1903838, "Faßberg", "", "Faßberg"),
			new AirportData(464, 3, "ETIC", "", "Flugplatz Grafenwöhr", 49.6965615, 11.9412374, "Grafenwöhr", "", "Militärflughafen Grafenwöhr ETIC"),
			new AirportData(465, 3, "ETID", "", "Fliegerhorst Langendiebach", 50.1636, 8.98099, "Erlensee", "Langendiebach", "3"),
			new AirportData(466, 3, "ETIE", "QHD", "Heidelberg Army Airfield", 49.3925147, 8.6532844, "Heidelberg", "", "Airfield Heidelberg"),
			new AirportData(467, 3, "ETIH", "", "Hohenfels Army Air Field", 49.2162427, 11.8324184, "Hohenfels", "", "St2234"),
			new AirportData(468, 0, "ETIK", "ILH", "Flugplatz Illesheim", 49.473954, 10.388003, "", "", ""),
			new AirportData(469, 3, "ETME", "", "Fliegerhorst Eggebek", 54.624443, 9.347222, "Eggebek", "", "101"),
			new AirportData(470, 3, "ETMK", "", "Hubschrauberlandeplatz Kiel-Holtenau (Unterland)", 54.3207321, 10.1636796, "Kiel", "Ellerbek - Wellingdorf", "Hubschrauberlandeplatz"),
			new AirportData(471, 3, "ETMN", "NDZ/FCN", "Fliegerhorst Nordholz", 53.7757681, 8.6387763, "Wurster Nordseeküste", "Nordholz", "1"),
			new AirportData(472, 3, "ETND", "", "Fliegerhorst Diepholz", 52.59142, 8.34669, "Diepholz", "", "200"),
			new AirportData(473, 3, "ETNG", "GKE", "NATO-Flugplatz Geilenkirchen", 50.9548515, 6.0591331, "Geilenkirchen", "", "100"),
			new AirportData(474, 3, "ETNH", "", "Fliegerhorst Hohn", 54.313735, 9.537168, "Hohn", "Julianenebene", "K44"),
			new AirportData(475, 3, "ETNL", "RLG", "Flughafen Rostock-Laage", 53.914003, 12.2863029, "Laage", "", "Flughafen Rostock-Laage"),
			new AirportData(476, 3, "ETNN", "", "Fliegerhorst Nörvenich", 50.8213743, 6.6431797, "Nörvenich", "", "1"),
			new AirportData(477, 3, "ETNP", "", "Fliegerhorst Hopsten", 52.3387299, 7.5408871, "Hörstel", "", "Flugplatz Hopsten - Dreierwalde"),
			new AirportData(478, 3, "ETNT", "", "Fliegerhorst Wittmundhafen", 53.5488548, 7.6665946, "Wittmund", "", "8"),
			new AirportData(479, 3, "ETNW", "", "Fliegerhorst Wunstorf", 52.455364, 9.4315501, "Wunstorf", "", "31515"),
			new AirportData(480, 3, "ETOI", "", "Vilseck Army Airfield", 49.6349067, 11.7614536, "Vilseck", "", "Vilseck AAF - ETOI"),

			new AirportData(481, 2, "ETOR", "", "Coleman Army Airfield", 49.5575447, 8.4666099, "Mannheim", "Schönau", "1429"),
			new AirportData(482, 3, "ETOU", "WIE", "Flugplatz Wiesbaden-Erbenheim", 50.0424925, 8.3161964, "Wiesbaden", "Mechthildshausen", "1067"),
			new AirportData(483, 0, "ETOY", "", "Leighton Barracks Army Heliport", 49.788889, 9.977222, "", "", ""),
			new AirportData(484, 3, "ETSB", "", "Fliegerhorst Büchel", 50.176189, 7.0640743, "Cochem-Zell", "", "Straße ohne Straßennamen"),
			new AirportData(485, 3, "ETSE", "", "Fliegerhorst Erding", 48.3099385, 11.9186111, "Erding", "", "70"),
			new AirportData(486, 3, "ETSF", "FEL", "Flugplatz Fürstenfeldbruck", 48.2002677, 11.2788639, "Fürstenfeldbruck", "", "435"),
			new AirportData(487, 2, "ETSH", "", "Fliegerhorst Holzdorf", 51.7683346, 13.1660417, "Schönewalde", "Bernsdorf", "Bernsdorf"),
			new AirportData(488, 3, "ETSI", "IGS", "Fliegerhorst Ingolstadt/Manching", 48.7232092, 11.5515495, "Ernsgaden", "", "Straße ohne Straßennamen"),
			new AirportData(489, 2, "ETSL", "", "Fliegerhorst Lechfeld", 48.185555, 10.861111, "Graben", "Lagerlechfeld nördl,Teil", "Straße ohne Straßennamen"),
			new AirportData(490, 3, "ETSN", "", "Fliegerhorst Neuburg", 48.7106941, 11.2133471, "Neuburg an der Donau", "", "Straße ohne Straßennamen"),
			new AirportData(491, 0, "ETSP", "", "Fliegerhorst Pferdsfeld", 49.855999, 7.605065, "", "", ""),
			new AirportData(492, 3, "ETUO", "GUT", "Flughafen Gütersloh", 51.9281543, 8.3181913, "Gütersloh", "", "Eingang zum Flughafen Gütersloh"),
			new AirportData(493, 2, "ETUR", "BGN", "RAF Brüggen", 51.20778, 6.133133, "Niederkrüchten", "Elmpt", "230"),
			new AirportData(494, 3, "ETWM", "", "Fliegerhorst Meppen", 52.7236703, 7.3283167, "Meppen", "", "Schlagbrückener Weg")
	};
}
