/*
 * Shows text messages as Snackbars on rootView one at a time, holding later ones in a FIFO queue.
 * enqueue logs the message, adds it and starts display only when nothing is showing. Each
 * Snackbar's dismissal callback clears the current state and calls showNext, so queued messages
 * follow one another until the queue is empty. The screen size, read once at construction, sets
 * the side and bottom margins of every Snackbar.
 */
package net.ixbedor.sensorrecording.views;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayDeque;
import java.util.Queue;

import net.ixbedor.sensorrecording.R;
import net.ixbedor.sensorrecording.handlers.FileHandler;

public class MyMessage {
    static final String TAG = "MM;";
    private final View rootView;    // Hauptfenster

    private int height;
    private int width;

    private Snackbar mySnackbar = null;     // Aktuell gezeigte Message
    private final Queue<SnackbarMessage> queue = new  ArrayDeque<>();
    /**
     * True from the moment a Snackbar is shown until its dismissal callback runs; enqueue starts
     * display only while it is false.
     */
    private boolean isShowing = false;

    public MyMessage(Context context, View rootView){
        this.rootView = rootView;

        initFrameValues(context);
    }

    private void initFrameValues(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        height = metrics.heightPixels;
        width = metrics.widthPixels;
    }

    public void showMessage(String text1, int duration){
        enqueue(new SnackbarMessage(text1, null, duration));
    }

    public void showMessage(String text1, String text2, int duration){
        enqueue(new SnackbarMessage(text1, text2, duration));
    }

    /**
     * Dismisses the visible Snackbar and drops all pending messages, so the new one is the only
     * message left in the queue.
     */
    public void showOnlyLastMessage(String text1, int duration){
        if(mySnackbar!= null){
            mySnackbar.dismiss();
        }
        queue.clear();
        enqueue(new SnackbarMessage(text1, null, duration));
    }

    private void enqueue(SnackbarMessage msg) {
        FileHandler.logEntry(TAG+"enqueue;"+msg.text1);

        queue.add(msg);

        // Wenn keine Anzeige aktiv, sofort erste anzeigen.
        if (!isShowing) {
            showNext();
        }
    }

    /**
     * poll returns null on an empty queue, which ends the chain and marks the display idle.
     */
    private void showNext() {
        SnackbarMessage msg = queue.poll();     // get & remove
        if (msg == null) {
            isShowing = false;
            return;
        }

        isShowing = true;
        // Eigenschaften der Nachricht aus 'msg'
        Snackbar snackBar = Snackbar.make(rootView, msg.text1, msg.duration);
        View view = snackBar.getView();

        view.setBackgroundResource(R.drawable.round_corner);
        // The cast assumes the Snackbar view sits in a layout using FrameLayout.LayoutParams;
        // otherwise it throws ClassCastException. Margins are added to the existing ones: on a
        // 1080x1920 screen that is 108 pixels on each side and 134 extra at the bottom.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();

        int wm =(int)(0.1f* width);
        int hm =(int)(0.07f* height);
        params.setMargins(params.leftMargin + wm, params.topMargin,
                params.rightMargin + wm, params.bottomMargin + hm);
        view.setLayoutParams(params);
        TextView tv = view.findViewById(R.id.snackbar_text);

        tv.setTextColor(Color.BLACK);
        tv.setMaxLines(10);
        // An action button labelled with text2 is added only when text2 is non-null, and its
        // listener does nothing.
        if (msg.text2 != null) {
            snackBar.setAction(msg.text2, new MyListener());
            snackBar.setActionTextColor(Color.RED);
        }

        ((TextView) snackBar.getView().findViewById(R.id.snackbar_text)).setMaxLines(10);
        // Dismissal by any route, including showOnlyLastMessage, ends up here and shows the next
        // queued message.
        snackBar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                isShowing = false;
                mySnackbar = null;
                showNext();
            }
        });

        mySnackbar = snackBar;
        snackBar.show();
    }

    // Default listener for the Snackbar action button; does nothing.
    public class MyListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Immutable message: duration is passed unchanged to Snackbar.make, and a null text2 means no
     * action button.
     */
    public final class SnackbarMessage {
        public final String text1;
        public final String text2;
        public final int duration;

        public SnackbarMessage(String text1, String text2, int duration) {
            this.text1 = text1;
            this.text2 = text2;
            this.duration = duration;
        }
    }
}
