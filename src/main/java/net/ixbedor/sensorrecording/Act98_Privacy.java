/*
 * Shows the privacy page with its headline and menu line, and a close button that is visible only
 * when the "close" extra is true. A local broadcast receiver shows messages while the activity is
 * started. onResume marks this activity as the file handler's consumer, and onPause clears that
 * mark and writes the settings.
 */
package net.ixbedor.sensorrecording;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.ixbedor.sensorrecording.functions.Headline;
import net.ixbedor.sensorrecording.functions.MySharedPreferences;
import net.ixbedor.sensorrecording.handlers.CustomHorizontalScrollView;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.handlers.MenuLine;
import net.ixbedor.sensorrecording.handlers.VolumeControl;
import net.ixbedor.sensorrecording.views.MyMessage;

public class Act98_Privacy extends Activity implements View.OnClickListener {
    static final String TAG="A98;";

    FileHandler fhand;
    private Button privClose;

    //snackbar replacement
    private  MyMessage myMessage;
    /**
     * Passes the text1, text2 and duration extras of a local broadcast to myMessage; a missing
     * duration becomes -1.
     */
    private final BroadcastReceiver snackbarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String text1 = intent.getStringExtra("text1");
            String text2 = intent.getStringExtra("text2");
            int duration = intent.getIntExtra("duration",-1);
            myMessage.showMessage(text1,text2,duration);
        }
    };
    /**
     * The intent is only passed to MenuLine.setPreviousClassText; the screen itself closes through
     * onBackPressed and returns to the previous activity.
     */
    public void onClick(View view){
        if(view==privClose){
            Intent intent = new Intent(this, Act01_Sensors.class);
            MenuLine.setPreviousClassText(intent);
            onBackPressed();
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so messages appear only while the page is
        // visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(snackbarReceiver,
                new IntentFilter("net.ixbedor.sensorrecording.ACTION_SNACKBAR"));
    }
    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(snackbarReceiver);
    }

    /**
     * Returns an empty string when the package info cannot be found.
     */
    private String getVersionName(){
        String versName="";
        try { versName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versName;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // A missing extra leaves close false, which hides the button; INVISIBLE keeps its space in
        // the layout.
        boolean close=false;
        if (extras != null) {
            close = extras.getBoolean("close");
        }

        setContentView(R.layout.act98_privacy);
        View rootView = findViewById(android.R.id.content);
        myMessage = new MyMessage(this,rootView);

        privClose = (Button) findViewById(R.id.privClose);
        privClose.setOnClickListener(this);
        if (close)
            privClose.setVisibility(View.VISIBLE);
        else
            privClose.setVisibility(View.INVISIBLE);

        Headline hl = new Headline(this);
        hl.waitForHeadline(findViewById(R.id.headline),getString(R.string.app_name)+" "+MySharedPreferences.flavorHeadline[MySharedPreferences.getAppFlavor()]+" "+getVersionName(),getResources());

        MenuLine menuLine = new MenuLine(this);
        CustomHorizontalScrollView hsv = (CustomHorizontalScrollView) findViewById(R.id.hsv);
        menuLine.setMenuLine(this, this.getLayoutInflater(), hsv, R.id.button98);

        fhand = new FileHandler(this, rootView);

        // Keeps the screen on while the sensor service is running.
        Act01_Sensors main = new Act01_Sensors();
        main.keepScreenOn(getWindow(), SensorService.serviceIsRunning);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        FileHandler.consumerId=0;

        doWriteSettings();
    }
    //write current settings to preferences and file
    private void doWriteSettings(){
        // Any exception from writing is caught and shown as the write-failed message with duration
        // 0.
        try {
            fhand.writeSettings(this);
        }
        catch (Exception e)
        {
            myMessage.showMessage(getString(R.string.writeFailed),0);
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set here and reset to 0 in onPause, so the consumer ID names this page only while it is
        // in the foreground.
        FileHandler.consumerId=FileHandler.Act98_Consumer;
    }

    /**
     * This is a volume key listener, the keys are handled by the volume control
     */
    private boolean replaySpeedChanged=false;
    private final VolumeControl volumeControl = new VolumeControl();
    /**
     * Runs the default key handling first, then the volume control, and returns true when either
     * one handled the key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean superHandled = super.onKeyDown(keyCode, event);
        boolean handled = volumeControl.handleKeyCode(this,myMessage,keyCode);
        replaySpeedChanged|=handled;
        return handled || superHandled;
    }
}
