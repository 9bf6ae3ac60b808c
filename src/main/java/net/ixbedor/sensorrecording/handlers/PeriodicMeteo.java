/*
 * Polls an aviation weather web service for the METAR and TAF of one airport and publishes the
 * results in static fields that other code reads. Each run of the handler runnable picks a
 * location and an airport code, builds the request URL from the static parts and enqueues an
 * OkHttp call. The callback splits the reply into METAR and TAF pieces, classifies each piece with
 * extractDataFromString, updates the FileHandler flags, the raw texts and the QNH, and then posts
 * the next run. Runs come 10 s apart, or 100 ms apart when neither report was found.
 * stopPeriodicMeteo ends the cycle, and a failed call also stops it.
 */
package net.ixbedor.sensorrecording.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.ixbedor.sensorrecording.Act01_Sensors;
import net.ixbedor.sensorrecording.functions.AirportData;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PeriodicMeteo {
	static final String TAG = "PM;";
	/**
	 * Bit flags that extractDataFromString ORs together; for example, a METAR holding a Q1015
	 * group yields 1|2|8|16 = 27.
	 */
	private static final int maskNone = 0;
	private static final int maskAny = 1;
	private static final int maskMetar = 2;
	private static final int maskTaf = 4;
	private static final int maskRawData = 8;
	private static final int maskQNH = 16;
	private static final int maskRange = 32;
	/**
	 * Counts failed calls in a row and is reset to 0 by any non-empty reply; a message to the user
	 * is sent only from the second failure onward.
	 */
	private static int errorCount;
	public static long lastRunTime;

	private static String URLpart1;
	private static String URLpart2;    // for metar, taf
	private static String URLpart3;
	private static String typeMetar;
	/**
	 * Cleaned text of the last piece given to extractDataFromString; the callback reads it right
	 * after each call, so it works as a second return value.
	 */
	private static String rawText="??";
	private Context myContext = null;

	public static String metarRawText = "??";
	public static String tafRawText = "??";
	public static double metarQNH = 1013.25;
	public static String oldICAOcode = "??";
	public static AirportData meteoAirportData = new AirportData (0, 0, "ICAOcode", "IATAcode", "airport name", 0.0, 0.0, "locality", "subLocatity", "featureName");
	public static AirportData dummyAirportData = new AirportData (0, 0,"","","unknown airport", 0.0, 0.0,"","","");
	public static Location activeLocation = null;
	private static String oldMetarRawText = "??";
	private static String oldTafRawText = "??";
	private static String ICAOmetar = "--";
	private static String ICAOtaf = "--";

	/**
	 * Bound to the looper of the thread that built this object, so runs and reposts happen there
	 * while the HTTP callback runs on an OkHttp thread.
	 */
	private final Handler handler = new Handler();
	private long timeDelayPT = 1000;
	private boolean shortDelay = false;
	/**
	 * Incremented by each stop; a callback reposts the runnable only when this count still equals
	 * the value taken when its request was sent, because removeCallbacks cannot cancel a run that
	 * an in-flight request has not posted yet.
	 */
	private final AtomicInteger stopCount = new AtomicInteger();
	private final Runnable runnablePT = new Runnable() {

		@Override
		public void run() {
			lastRunTime=System.currentTimeMillis();

			// A live location from a nonzero origin is used first; otherwise the map coordinates
			// in FileHandler.mapDouble stand in for it.
			if (Act01_Sensors.globalLocValid && Act01_Sensors.globalLocOrigin!=0) {
				activeLocation = Act01_Sensors.globalLoc;
			} else {
				Location dummyLocation = new Location("map");
				dummyLocation.setLatitude(FileHandler.mapDouble[0]);
				dummyLocation.setLongitude(FileHandler.mapDouble[1]);
				activeLocation = dummyLocation;
			}

			AirportData tmpAirportData=null;
			// Airport choice, in order: the stored METAR code when origin is 2 and a METAR with a
			// 4-character code exists, then a code of four capital letters in meteoText[0], then a
			// lookup by location.
			if (Act01_Sensors.globalLocValid && Act01_Sensors.globalLocOrigin==2
					&& FileHandler.metarExists && FileHandler.metarICAO.length()==4) {
				tmpAirportData = AirportData.getAirportData(FileHandler.metarICAO);
			} else {
				if (FileHandler.meteoText[0].matches("[A-Z]{4}")) {
					tmpAirportData = AirportData.getAirportData(FileHandler.meteoText[0]);
				} else {
					tmpAirportData = AirportData.getAirportData(activeLocation, true);
				}
			}
			// With no match, the shared dummy is reused with meteoText[0] as its code, so the
			// request still goes out under whatever text was entered.
			if (tmpAirportData==null) {
				tmpAirportData = dummyAirportData;
				tmpAirportData.ICAOcode = FileHandler.meteoText[0];
			}
			// A new airport clears both report flags, except under origin 2, where the stored
			// METAR code chose the airport.
			if (!tmpAirportData.ICAOcode.equals(oldICAOcode) && Act01_Sensors.globalLocOrigin != 2) {
				oldICAOcode = tmpAirportData.ICAOcode;
				FileHandler.metarExists = false;
				FileHandler.tafExists = false;
			}

			// For example, code ABCD gives ".../data/metar?ids=ABCD&hours=0&taf=true"; the
			// callback expects the reply to carry both reports and splits them apart.
			String finalURL = URLpart1+typeMetar+URLpart2+tmpAirportData.ICAOcode+URLpart3;

			OkHttpClient client = new OkHttpClient().newBuilder()
					.cache(null)
					.connectTimeout(10, TimeUnit.SECONDS)
					.writeTimeout(10, TimeUnit.SECONDS)
					.readTimeout(20, TimeUnit.SECONDS)
					.build();
			Request request = new Request.Builder()
					.url(finalURL)
					.build();

//			the callback needs a final copy of the airport data
			final AirportData finalAirportData = tmpAirportData;
			// Snapshot of the stop count, compared again in onResponse before rescheduling.
			final int runStopCount = stopCount.get();
			meteoAirportData = tmpAirportData;
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					e.printStackTrace();
					String eText = e.toString();
					errorCount++;
					FileHandler.logEntry(TAG+"errorCount;"+errorCount+";eText;"+eText);
					// A single failure is only logged. Either way the cycle stops here, and
					// nothing starts it again until startPeriodicMeteo is called.
					if (errorCount>=2) {
						sendMessageToActivity(eText,Toast.LENGTH_SHORT);
					}
					stopPeriodicMeteo();
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					try (ResponseBody responseBody = response.body()) {
						if (!response.isSuccessful()) {
							FileHandler.logEntry(""+TAG+"response not successful");
						} else {
							String mText = responseBody.string();
							String[] aText = {"","",""};
							int startIndex = 0;
							if (!mText.equals("")) {
								errorCount = 0;
								// If the text holds exactly one "TAF", part 0 is the METAR and
								// part 1 gets its "TAF " prefix back. Otherwise the text is split
								// on the airport code; a leading empty part moves startIndex to 1,
								// and the code is put back in front of at most two parts, so "ABCD
								// 1200Z … ABCD 1112/1212 …" becomes two pieces that each start
								// with "ABCD".
								aText = mText.split("TAF");
								if (aText.length == 2) {
									aText[1] = "TAF "+aText[1];
								} else {
									aText = mText.split(finalAirportData.ICAOcode);
									if (aText.length > 1 && aText[0].equals("")) {
										startIndex = 1;
									}
									for (int ai = startIndex; ai < Math.min(aText.length, startIndex + 2); ai++) {
										aText[ai] = finalAirportData.ICAOcode + " " + aText[ai];
									}
								}
							}

							// An empty reply still makes one pass over an empty piece; that pass
							// finds nothing, so it clears both flags and asks for the short delay.
							int endIndex = mText.equals("") ? startIndex+1 : aText.length;

							for (int ai = startIndex; ai < endIndex; ai++) {
								String mText2 = aText[ai];
								int foundMask = maskNone;
								try {
									// Every piece after the first is forced to count as a TAF.
									foundMask = extractDataFromString(mText2,finalAirportData.ICAOcode,ai > startIndex);
								} catch (Exception e) {
                                    e.printStackTrace();
									FileHandler.logEntry(TAG+"Exception;"+e);
								}
								boolean isMetar = (foundMask&maskMetar) == maskMetar;
								boolean isTaf = (foundMask&maskTaf) == maskTaf;
								String[] rawTextList = rawText.split(" ");
//						the ICAO code is searched among the first words of the raw text
								if (Act01_Sensors.globalLocOrigin!=2) {
									// Under origin 2 all flags and texts are left as they are.
									// Otherwise a METAR station code must be in the first two
									// words and a TAF code in the first three, leaving room for a
									// leading "TAF", and a mismatch between the two codes
									// invalidates the other report.
									if (isMetar && rawTextList.length > 2) {
										ICAOmetar = "--";
										for (int i=0; i<2; i++) {
											if (rawTextList[i].matches("[A-Z]{4}")) {
												ICAOmetar = rawTextList[i];
												break;
											}
										}
										if (!ICAOmetar.equals(ICAOtaf)) {
											FileHandler.tafExists = false;
										}
									}
									if (isTaf && rawTextList.length > 3) {
										ICAOtaf = "--";
										for (int i=0; i<3; i++) {
											if (rawTextList[i].matches("[A-Z]{4}")) {
												ICAOtaf = rawTextList[i];
												break;
											}
										}
										if (!ICAOmetar.equals(ICAOtaf)) {
											FileHandler.metarExists = false;
										}
									}

									// A METAR counts only when it held a pressure group; its QNH
									// is then copied to FileHandler.QNHvalue if it is nonzero and
									// panelFlag[18] is 1.
									if (isMetar) {
										FileHandler.metarExists = (foundMask & maskQNH) == maskQNH;
										if (FileHandler.metarExists) {
											metarRawText = rawText;
											if (metarQNH != 0.0 && FileHandler.panelFlag[18] == 1) FileHandler.QNHvalue = metarQNH;
										}
									}
									if (isTaf) {
										// A TAF counts only when it holds a validity range such as
										// 1112/1212.
										FileHandler.tafExists = (foundMask & maskRange) == maskRange;
										if (FileHandler.tafExists) tafRawText = rawText;
									}
									if (!FileHandler.metarExists) metarRawText = "??";
									if (!FileHandler.tafExists) tafRawText = "??";
									// With neither report, the airport is marked as having no
									// weather and the next run comes after 100 ms instead of 10 s.
									if (!FileHandler.metarExists && !FileHandler.tafExists) {
										shortDelay = true;
										finalAirportData.hasWeather = false;
										FileHandler.logEntry(TAG + "!hasWeather     ;" + finalAirportData.pureName + ";" + finalAirportData.ICAOcode);
									}
								}
							}
						}
						if (shortDelay) {
							timeDelayPT = 100;
							shortDelay = false;
						} else {
							timeDelayPT = 10000;
						}
						// The runnable is reposted after an unsuccessful HTTP status as well, with
						// the 10 s delay.
						if (runStopCount == stopCount.get()) handler.postDelayed(runnablePT, timeDelayPT);
						// Only changes are logged, so repeated identical reports do not fill the
						// log.
						if (!metarRawText.equals(oldMetarRawText)) {
							oldMetarRawText = metarRawText;
							FileHandler.logEntry(TAG+"new metarRawText;"+finalAirportData.pureName+";"+metarRawText);
						}
						if (!tafRawText.equals(oldTafRawText)) {
							oldTafRawText = tafRawText;
							FileHandler.logEntry(TAG+"new tafRawText  ;"+finalAirportData.pureName+";"+tafRawText);
						}
					}

				}
			});
		}
	};

//	returns a bit mask of the found parts, the cleaned text is stored in rawText
	private int extractDataFromString(String rawText2, String icaoCode, boolean checkTAF) throws Exception {
		// A piece counts only if it contains the airport code; it is a TAF when it contains "TAF"
		// or checkTAF is set, and a METAR otherwise.
		int retCode = maskNone;
		if (rawText2.contains(icaoCode)) {
			retCode |= maskAny;
			if (rawText2.contains("TAF") || checkTAF) {
				retCode |= maskTaf;
			} else {
				retCode |= maskMetar;
			}
		}

		if (retCode == maskNone) {
			rawText = "";
		} else {
			// Newlines are dropped and runs of whitespace become one space, so the split below
			// gives one word per group.
			rawText2 = rawText2.replace("\n","");
			rawText2 = rawText2.replaceAll("\\s+", " ");
			rawText = rawText2;
			retCode |= maskRawData;
			String[] rawTextList = rawText2.split(" ");
			for (int i = 0; i < rawTextList.length; i++) {
				// The scan stops at the first match. "Q1013" is read directly as hPa, while
				// "A2992" is inches of mercury in hundredths: 2992/100 × 1013.25/29.92 = 1013.25
				// hPa.
				if ((retCode&maskMetar)==maskMetar && rawTextList[i].matches("[QA]\\d{4}")) {
					retCode |= maskQNH;
					if (rawTextList[i].startsWith("Q")) {
						metarQNH = Double.parseDouble(rawTextList[i].substring(1));
					} else {
						metarQNH = Double.parseDouble(rawTextList[i].substring(1)) / 100 * 1013.25 / 29.92;
					}
					break;
				} else {
					if ((retCode&maskTaf)==maskTaf && rawTextList[i].matches("\\d{4}/\\d{4}")) {
						retCode |= maskRange;
						break;
					}
				}
			}
		}
		return retCode;
	}

	/**
	 * Posts a run at once; each call starts its own chain of runs, because every response reposts
	 * the same runnable.
	 */
	public void startPeriodicMeteo(final String caller) {
		timeDelayPT = 100;
		FileHandler.logEntry("PM;startPeriodicMeteo;timeDelayPT;" + timeDelayPT + ";source;" + caller);
		handler.post(runnablePT);
	}

	/**
	 * The increment comes first so that in-flight callbacks skip rescheduling; removeCallbacks
	 * then drops a run that is already queued.
	 */
	public void stopPeriodicMeteo() {
		FileHandler.logEntry("PM;stopPeriodicMeteo");
		stopCount.incrementAndGet();
		handler.removeCallbacks(runnablePT);
	}

///     Notifications
	private void sendMessageToActivity(String ntext1, int messageDuration) {
		sendMessageToActivity(ntext1, null, messageDuration);
	}

	/**
	 * Sent as a local broadcast under ACTION_SNACKBAR; the overload with a single text leaves the
	 * second text null.
	 */
	private void sendMessageToActivity(String ntext1, String ntext2, int messageDuration) {
		Intent intent = new Intent(MessageEvents.ACTION_SNACKBAR);
		intent.putExtra(MessageEvents.EXTRA_TEXT1, ntext1);
		intent.putExtra(MessageEvents.EXTRA_TEXT2, ntext2);
		intent.putExtra(MessageEvents.EXTRA_DURATION, messageDuration);
		LocalBroadcastManager.getInstance(myContext).sendBroadcast(intent);
	}

	public final class MessageEvents {
		public static final String ACTION_SNACKBAR = "net.ixbedor.sensorrecording.ACTION_SNACKBAR";
		public static final String EXTRA_TEXT1 = "text1";
		public static final String EXTRA_TEXT2 = "text2";
		public static final String EXTRA_DURATION = "duration";
	}

	/// END Notifications

	public PeriodicMeteo(Context myContext,View myView) {
		// The context is cast to Activity, so it must be one, and the security provider update
		// happens before any request can be made.
		initializeURLs();
		this.myContext = myContext;
		Activity myActivity = (Activity) myContext;
		if (myActivity!=null) updateAndroidSecurityProvider(myActivity);
		FileHandler.logEntry(""+TAG+"constructor");

	}

	private void initializeURLs() {
		typeMetar = "metar";
		URLpart1 = "https://aviationweather.gov/api/data/";
		URLpart2 = "?ids=";    // for metar, taf
		URLpart3 = "&hours=0&taf=true";
	}

	/////////////////////////////////////////
	private void updateAndroidSecurityProvider(Activity callingActivity) {
		// installIfNeeded updates the device's TLS provider through Google Play services; failures
		// are handled here and never thrown to the caller.
		try {
			ProviderInstaller.installIfNeeded(myContext);
		} catch (GooglePlayServicesRepairableException e) {
			// Thrown when Google Play Services is not installed, up-to-date, or enabled
			// Show dialog to allow users to install, update, or otherwise enable Google Play services.
			GooglePlayServicesUtil
					.getErrorDialog(e.getConnectionStatusCode(), callingActivity, 0);
		} catch (GooglePlayServicesNotAvailableException e) {
			Log.e("SecurityException", "Google Play Services not available.");
		}
	}

}
