/*
 * Keeps one ground overlay per enabled weather entry and refreshes their images from the network.
 * Drawing this overlay paints nothing. Instead, once more than a minute has passed since the last
 * start, draw launches run() on a new thread. run() downloads each enabled entry's image, scales
 * it to the screen's larger side, hands it to the matching ground overlay and asks the map to
 * redraw. Errors reach the activity as local broadcasts, while TLS state and image time go to the
 * chart screen through eventHandler6. The static fields oldRunTime, tlsStatus and wdStack are
 * shared by all instances.
 */
package net.ixbedor.sensorrecording.overlays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.ixbedor.sensorrecording.Act06_Chart;
import net.ixbedor.sensorrecording.functions.TimeFunctions;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.stacks.UnsafeOkHttpClient;
import net.ixbedor.sensorrecording.stacks.WeatherData;
import net.ixbedor.sensorrecording.stacks.WeatherStack;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class WeatherOverlay extends Overlay implements Runnable {
	static final String TAG = "WO;";
	private Context myContext;
	private static final int fifteen = 15;
	/**
	 * 15 * 60 * 1000 = 900000 ms, the step by which image timestamps are stepped back and rounded.
	 */
	private static final long minutes15 = fifteen * 60 * 1000; // in milliseconds
	private static final long runDelay = 60 * 1000; // in milliseconds
	private static final long toastDelay = 5 * 1000; // in milliseconds
	private final MapView mapView;
	private final MapOverlays mapOverlays;
	private final GroundOverlay2[] groundOverlay2;
	private String id;
	/**
	 * Start time of the last download run; zero makes the next draw start one at once.
	 */
	private static long oldRunTime;
	private static long oldToastTime;
	private static WeatherStack wdStack;
	private final ConnectivityManager connectivityManager;
	private static int screenMaxDimension;
	private static Toast myToast;
	/**
	 * Set to 0 at the start of each run unless it is 2, 1 after a plain HttpsURLConnection opens,
	 * and 2 after a CertPathValidatorException; while it stays 2 the OkHttp path is used unless
	 * FileHandler.mapBoolean[8] is set.
	 */
	public static int tlsStatus;
	/**
	 * Starts at -1 so the first case-6 report always differs and is sent.
	 */
	public static int oldTlsStatus = -1;
	public static String timeForAct06;
	public static volatile Handler eventHandler6;
	private static TimeFunctions timeFunctions = new TimeFunctions();
	
	public WeatherOverlay(Context context, final MapView mapView, MapOverlays mapOverlays,
			WeatherStack wdStack, int callSource) {
		FileHandler.logEntry(TAG+"-----------------------;constructor;source;"+callSource);
		this.myContext = context;
		this.mapView = mapView;
		this.mapOverlays = mapOverlays;
		WeatherOverlay.wdStack = wdStack;
		// Entries without a URL or switched off keep a null slot, which run checks before setting
		// an image.
		groundOverlay2 = new GroundOverlay2[wdStack.getSize()];
		for(int idx=0; idx<wdStack.getSize(); idx++){
			WeatherData wd = wdStack.getEntry(idx);
			if(wd.URL != null && wd.onOff){
				addOverlays(idx, callSource);
			}
		}
		connectivityManager = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		oldRunTime = 0L;
		WindowManager wm = (WindowManager) myContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		// The larger screen side becomes the size cap passed to getResizedBitmap.
		screenMaxDimension = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
	}
	
	private void sendMessageToActivity(String m1, int duration) {
		sendMessageToActivity(m1, null, duration);
	}

	private void sendMessageToActivity(String m1, String m2, int duration) {
		Intent intent = new Intent(MessageEvents.ACTION_SNACKBAR); // Sends the message to the activity
		intent.putExtra(MessageEvents.EXTRA_TEXT1, m1);
		intent.putExtra(MessageEvents.EXTRA_TEXT2, m2);
		intent.putExtra(MessageEvents.EXTRA_DURATION, duration);
	    LocalBroadcastManager.getInstance(myContext).sendBroadcast(intent);		
	}

	public void addOverlays(int idx, int callSource){
		WeatherData wd = wdStack.getEntry(idx);
		String name = wd.name;
		groundOverlay2[idx] = new GroundOverlay2();
		groundOverlay2[idx].setTransparency((float) FileHandler.mapDouble[4]);

		// Type 1 is placed by two corners and type 2 by four; any other type leaves the position
		// unset.
		if(wd.type == 1){
			groundOverlay2[idx].setPosition(wd.northWest, wd.southEast);
		}else if(wd.type == 2){
			groundOverlay2[idx].setPosition(wd.northWest, wd.northEast, wd.southEast, wd.southWest);
		}
		// Stays false until run stores an image for this entry.
		wd.downloaded = false;
		groundOverlay2[idx].setId("Ground "+ idx +" = "+ name);
		mapOverlays.add(mapView, groundOverlay2[idx], MapOverlays.MainType.LoStat, 0, false);
		if(callSource != 1){
			FileHandler.logEntry(TAG+"mapOverlays.add;index;"+idx);
		}
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override public void draw(Canvas canvas, MapView mapv, boolean shadow) {
		if (shadow) return;
		long currentTime = System.currentTimeMillis();
		// oldRunTime is set before the thread starts, so further draws within the same minute
		// start no second run.
		if (currentTime - oldRunTime > runDelay) {
			oldRunTime = currentTime;
			new Thread(this).start();
		}
	}

	@Override
	public void run() {
		boolean netActive = false;
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			netActive = true;
		}
		if (!netActive) {
			sendMessageToActivity("Cannot connect!", -1);
			return;
		}
		// The whole run is skipped while the chart's certificate dialog is open.
		if(Act06_Chart.certDialogIsActive){
			return;
		}
		String tmpTimeForAct06 = "";
		if (tlsStatus != 2) tlsStatus = 0;
		FileHandler.logEntry(TAG+"Downloading the weather images...");
		// first 15-minute step to try; it advances on each missing image and carries over to the following entries
		int loopCount = 0;
		String dateAndTime = "";
		int downloadStatus = 0;
		for (int idx = 0; idx < wdStack.getSize(); idx++) {
			WeatherData wd = wdStack.getEntry(idx);
			if (wd.URL == null || !wd.onOff) continue;
			int step = loopCount;
			// Steps 0 to 4 reach back from the current quarter hour to one hour earlier.
			while(step <= 4){
				String mode = "";
				String name = wd.name;
				String urlStr;
				// Such URLs are fetched as given, and step is forced to 4 so only one attempt is
				// made; dateAndTime keeps its earlier value.
				if(wd.URL.contains("dwd")){
					urlStr = wd.URL;
					step = 4;
				}else{
					// For step 2, the time 30 minutes earlier is rounded down to a quarter hour,
					// and its string fills the %s placeholder in the URL.
					dateAndTime = determineDateAndTime(step*minutes15);
					urlStr = String.format(wd.URL, dateAndTime);
				}
				try {
					InputStream istream;
					// A failed response is closed first. A 404 becomes a FileNotFoundException, so
					// it is handled like a missing image and an older step is tried.
					if(!FileHandler.mapBoolean[8] && tlsStatus==2){
						OkHttpClient unsafeOkHttpClient = UnsafeOkHttpClient.getUnsafeOkHttpClient();
						Request request = new Request.Builder()
								.url(urlStr)
								.build();
						Response response = unsafeOkHttpClient.newCall(request).execute();
						if(!response.isSuccessful()){
							int code = response.code();
							response.close();
							if(code == 404){
								throw new FileNotFoundException(urlStr);
							}
							throw new IOException("HTTP " + code + " " + urlStr);
						}
						istream = response.body().byteStream();
					}else{
						URL url = new URL(urlStr);
						HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
						istream = conn.getInputStream();
						// sendToAct06_Chart(6) only reaches the chart when tlsStatus changed since
						// the last report.
						tlsStatus = 1;
						sendToAct06_Chart(6);
					}// Set up the image feed

					Bitmap groundOverlayBitmap = BitmapFactory.decodeStream(istream);
					istream.close();
					// A stream that decodes to null still ends this entry as a success, without
					// replacing the image.
					if((groundOverlayBitmap != null) && (groundOverlay2[idx] != null)){
						Bitmap newBitmap = getResizedBitmap(groundOverlayBitmap, screenMaxDimension);
						groundOverlay2[idx].setImage(newBitmap);
						wd.downloaded = true;

						timeForAct06 = extractDateAndTime(dateAndTime);

						sendToAct06_Chart(7);
						if(!timeForAct06.equals(tmpTimeForAct06)){
							tmpTimeForAct06 = timeForAct06;
							FileHandler.logEntry(TAG+"date+time;"+timeForAct06);
						}
						mode = getMode(urlStr);
						FileHandler.logEntry(TAG+"Download;index;"+idx+";"+mode+";"+name);
					}
					// The map redraws 100 ms later; postInvalidateDelayed is used because this
					// runs off the UI thread.
					mapView.postInvalidateDelayed(100);
					downloadStatus = 1;
					break;
				} catch (Throwable e1) {
					// Package prefixes are stripped and the URL is put on its own line for the
					// message.
					String errorText = e1.toString().replace("java.lang.","").replace("java.io.","");
					if(!errorText.contains("https://")){
						errorText += "\n" + urlStr;
					}
					else {
						errorText = errorText.replace(": https://", ":\nhttps://");
					}
					// A missing image moves to the next older step and also advances loopCount for
					// later entries; at step 4 it falls through to the message.
					if (errorText.contains("FileNotFoundException")){
						downloadStatus = 2;
						if (step < 4){
							loopCount++;
							step++;
							continue;
						}
					}
					else {
						// Setting oldRunTime to 0 lets the very next draw start a new run, which
						// then uses the OkHttp path.
						if(errorText.contains("CertPathValidatorException")){
							tlsStatus = 2;
							downloadStatus = 3;
							oldRunTime = 0;
							sendToAct06_Chart(6);
						}
					}
					// Any other outcome shows the error and gives up on this entry. downloadStatus
					// is not reset per entry, so a 1 left from an earlier success skips the
					// message and tries the next step instead.
					if (downloadStatus != 1) {
						mode = getMode(urlStr);
						sendMessageToActivity(name+" ("+mode+")\n"+errorText, 0);
						break;
					}
					step++;
				}
			}
		}
	}

	/**
	 * Returns the first WeatherStack.modeUrl element contained in the URL, or an empty string when
	 * none matches.
	 */
	private static String getMode(String urlStr) {
		String modeStr = "";
		for(int idx=0; idx<WeatherStack.modeUrl.length; idx++){
			if(urlStr.contains(WeatherStack.modeUrl[idx])){
				modeStr = WeatherStack.modeUrl[idx];
				break;
			}
		}
		return modeStr;
	}

	/**
	 * The UTC offset and delta are subtracted, then the result is floored to a multiple of 900000
	 * ms, so 10:37 with delta 15 minutes gives 10:22 and then 10:15. A 12-character
	 * FileHandler.simDateAndTime replaces the result.
	 */
	public static String determineDateAndTime(long delta){
		long utcTime = System.currentTimeMillis();
		long duration = utcTime - timeFunctions.getOffsetFromUTC() - delta;
		long altTime = duration/minutes15*minutes15;
		String dateAndTime = timeFunctions.getTimeString(altTime, -4);
		if(FileHandler.simDateAndTime.length()==12){
			dateAndTime = FileHandler.simDateAndTime;
		}
		return dateAndTime;
	}

	/**
	 * With 12 or more characters, the first 12 are split 4-2-2-2-2 into "yyyy-MM-dd HH:mm UTC";
	 * shorter strings pass unchanged. " !!" marks a simulated time.
	 */
	private static String extractDateAndTime(String forecastString){
		if(forecastString.length()>=12){
			forecastString = String.format("%s-%s-%s %s:%s UTC", forecastString.substring(0, 4)
					, forecastString.substring(4, 6), forecastString.substring(6, 8)
					, forecastString.substring(8, 10), forecastString.substring(10, 12));
		}
		if(FileHandler.simDateAndTime.length()==12){
			forecastString = forecastString + " !!";
		}
		return forecastString;
	}

	/**
	 * Scales the larger side to maxDimension and keeps the aspect ratio: a 2000x1000 image with
	 * max 1600 has ratio 2 and becomes 1600x800. Square or tall images are handled by the else
	 * branch, which scales the width.
	 */
	private Bitmap getResizedBitmap(final Bitmap bitmap, final int maxDimension) {
		final int originalWidth = bitmap.getWidth();
		final int originalHeight = bitmap.getHeight();

		// If image dimension is smaller that max dimension, no need to resize.
		if (originalWidth <= maxDimension && originalHeight <= maxDimension) return bitmap;


		float ratio = (float) originalWidth / originalHeight;
		int resizedWidth = maxDimension;
		int resizedHeight = maxDimension;

		if (ratio > 1) {
			resizedHeight = (int) (maxDimension / ratio);
		} else {
			resizedWidth = (int) (maxDimension * ratio);
		}
		return Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, true);
	}

	/**
	 * Case 6 is sent only when tlsStatus changed since the last case-6 report, and case 7 is
	 * always sent; arg2 carries tlsStatus. Nothing is sent while eventHandler6 is null.
	 */
	private static void sendToAct06_Chart(int caze) {
		boolean doIt = false;
		Message msg = new Message();
		msg.arg1 = caze;
		msg.arg2 = tlsStatus;
		switch (caze){
		case 6:
			if(tlsStatus != oldTlsStatus){
				oldTlsStatus = tlsStatus;
				doIt = true;
			}
			break;
		case 7:
			doIt = true;
			break;
		}
		if(doIt){
			Handler handler = WeatherOverlay.eventHandler6;
			if (handler != null) {
				try {
					handler.sendMessage(msg);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}

	@Override
    public void onPause() {
        super.onPause();
        System.gc();
    }
	
	/**
	 * Action and extra keys read by the receiver of the snackbar broadcasts built in
	 * sendMessageToActivity.
	 */
	public final class MessageEvents {
	    
        // Snackbar events.
        public static final String ACTION_SNACKBAR = "net.ixbedor.sensorrecording.ACTION_SNACKBAR";
        public static final String EXTRA_TEXT1 = "text1";
        public static final String EXTRA_TEXT2 = "text2";  
        public static final String EXTRA_DURATION = "duration";
  
    }

}
