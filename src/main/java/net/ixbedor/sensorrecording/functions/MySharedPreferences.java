/*
 * Stores two app-wide flags, the pro-version state and a don't-ask-again choice, in
 * SharedPreferences under the keys "pv" and "da", and logs each save and load through FileHandler.
 * The flags are static, so every instance and getAppFlavor see the values from the latest loadData
 * or assignment.
 */
package net.ixbedor.sensorrecording.functions;

import android.content.Context;
import android.content.SharedPreferences;

import net.ixbedor.sensorrecording.handlers.FileHandler;

public class MySharedPreferences {
    static final String TAG = "SP;";
    public static final String prefName = "SENSOR_DATA";
    public static final int flavorLite = 0;
    public static final int flavorUpgraded = 1;
    public static final int flavorPro = 2;
    /**
     * Indexed by the flavor constants above, so flavorUpgraded and flavorPro share the "Pro"
     * headline.
     */
    public static final String[] flavorHeadline ={"Lite","Pro","Pro"};
    public static final String[] flavorInfo ={"Lite","Pro (Upgraded)","Pro"};

    public static boolean proVersion, dontAskAgain;
    private SharedPreferences sharedPreferences;
    private Context context;

    public MySharedPreferences(Context context, SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        this.context = context;
    }

    public void saveData() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pv", proVersion);
        editor.putBoolean("da", dontAskAgain);
        // commit writes synchronously, so the values are stored before the log line below is
        // written.
        editor.commit();

        FileHandler.logEntry(TAG+"Saved data;"+"pv;"+proVersion+";da;"+dontAskAgain);
    }

    public void loadData() {
        // Keys missing from the store fall back to false, so a first launch reads as Lite with the
        // question not suppressed.
        proVersion = sharedPreferences.getBoolean("pv", false);
        dontAskAgain = sharedPreferences.getBoolean("da", false);
        FileHandler.logEntry(TAG+"Loaded data;"+"pv;"+proVersion+";da;"+dontAskAgain);
    }

    public static int getAppFlavor(){
        // Yields flavorUpgraded's value 1 when proVersion is set, else flavorLite's value 0.
        if (proVersion) return 1; else return 0;
    }
}
