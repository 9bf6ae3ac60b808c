/*
 * Samples sound amplitude every 10 ms while running and keeps maximum and mean values until a
 * caller collects them. Each run reads three values from SoundLevel, folds them into the running
 * maximum and sums, records the time since the previous run, and notifies soundHandler if one is
 * set. getAmplitude returns the aggregates in decibels and resets them, so each call covers the
 * time since the previous call.
 */
package net.ixbedor.sensorrecording.handlers;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import net.ixbedor.sensorrecording.functions.SoundLevel;

public class PeriodicSound {

    private final SoundLevel sLevel;
    /**
     * Set from outside; the run reads it once into a local, because it may change between the null
     * check and the send.
     */
    public static volatile Handler soundHandler;
    private final long timeDelayPT = 10;
    private final Handler handler = new Handler();
    /**
     * deltaTime holds the gap between the last two runs, which is the 10 ms delay plus handler
     * latency.
     */
    private static long oldTime = System.currentTimeMillis(), newTime = oldTime, deltaTime = newTime - oldTime;
    private float ampliMax = 0, ampliSum2 = 0, ampliSum3 = 0, ampliAvg = 0, ampliRms = 0;
    private int ampliCnt = 0;
    private static boolean isRunning = false;
    private final boolean logScale = true;

    public PeriodicSound(Context context, String debugText) {
        sLevel = new SoundLevel(context, debugText);
    }

    private void ampliClear() {
        ampliMax = 0;
        ampliSum2 = 0;
        ampliSum3 = 0;
        ampliAvg = 0;
        ampliRms = 0;
        ampliCnt = 0;
    }

    public static long getDeltaTime() {
        return deltaTime;
    }

    /**
     * The accumulators are cleared before the first run, and the result of startSoundLevel is
     * passed back to the caller.
     */
    public int startPeriodicSound(long startTimeDelay) throws IllegalStateException, IOException {
        FileHandler.logEntry("sound;startPeriodicSound");
        ampliClear();
        isRunning = true;
        handler.post(runnablePT);
        return sLevel.startSoundLevel();
    }

    public void stopPeriodicSound() {
        FileHandler.logEntry("sound;StopPeriodicTask");
        sLevel.stopSoundLevel();
        isRunning = false;
        handler.removeCallbacks(runnablePT);
    }

    private final Runnable runnablePT = new Runnable() {

        @Override
        public void run() {
            float[] localSound = sLevel.getSoundAmplitude();
            float tmpAmpliMax = localSound[0];
            float tmpAmpliSum2 = localSound[1];
            float tmpAmpliSum3 = localSound[2];

            newTime = System.currentTimeMillis();
            deltaTime = newTime - oldTime;
            oldTime = newTime;

            ampliMax = Math.max(ampliMax, tmpAmpliMax);
            ampliSum2 += tmpAmpliSum2;
            ampliSum3 += tmpAmpliSum3;
            ampliCnt++;
            // The averages are recomputed from the sums on every run, so they are ready whenever
            // getAmplitude is called.
            ampliAvg = ampliSum2 / ampliCnt;
            ampliRms = ampliSum3 / ampliCnt;
            int mode = 3;
//        notify the receiving handler about new sound data
            Message msgt = new Message();
            // The receiver gets arg1 -1 and arg2 3 with every sample.
            msgt.arg1 = -1;
            msgt.arg2 = mode;

            Handler localHandler = soundHandler;
            if (localHandler != null) {
                try {
                    localHandler.sendMessage(msgt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Checking the flag here means a stop during a run prevents the repost.
            if (isRunning) handler.postDelayed(runnablePT, timeDelayPT);
        }
    };

    public float[] getAmplitude() {
        float[] ampli = new float[]{ampliMax, ampliAvg, ampliRms};
        if (logScale) {
            // Uses 20·log10 with a floor of 1, so any value below 1 gives 0 dB, and 1000, for
            // example, gives 60 dB.
            ampli[0] = (float) (Math.log10(Math.max(ampli[0], 1)) * 20);
            ampli[1] = (float) (Math.log10(Math.max(ampli[1], 1)) * 20);
            ampli[2] = (float) (Math.log10(Math.max(ampli[2], 1)) * 20);
        }
        ampliClear();
        return ampli;
    }

    public float[] getFFTBuffer() {
        float[] fft = sLevel.getFFTBuffer();
        return fft;
    }
}
