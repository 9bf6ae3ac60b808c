/*
 * Periodic or one-shot timer that sends a Message to clockHandler, with arg1 set to the id given
 * at construction and arg2 to the current interval in milliseconds. The start methods set the
 * interval and the repeat mode, then schedule the shared runnable. The runnable schedules itself
 * again only while isRunning is true, and stopCyclicTask removes any pending post.
 */
package net.ixbedor.sensorrecording.functions;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class CyclicClock {

   /**
    * Created without a looper argument, so it binds to the looper of the thread that builds the
    * clock, and the runnable runs on that thread.
    */
   private final Handler handler = new Handler();
   public Handler clockHandler;

   private int myTime = 1000;
   private boolean isRunning = false;
   private final int myId;

   public CyclicClock(Context context, int timerClock) {
      myId = timerClock;
   }

   // Define the code block to be executed
   private final Runnable runnable = new Runnable() {
      @Override
      public void run() {
         Message myMsg = new Message();
         myMsg.arg1 = myId;
         myMsg.arg2 = myTime;
         // Without a clockHandler the tick is skipped, but a running cycle still goes on.
         if (clockHandler != null)
            try {
               clockHandler.sendMessage(myMsg);
            } catch (Exception e) {
               e.printStackTrace();
            }
         // Repeat this the same runnable code block again in myTime
         if (isRunning) handler.postDelayed(runnable, myTime);
      }
   };

   public void startCyclicTask(int timer) {
      myTime = timer;
      isRunning = true;
      handler.postDelayed(runnable, timer);
   }

   /**
    * isRunning is false here, so the runnable fires once and does not schedule itself again.
    */
   public void startTaskOnce(int timer) {
      myTime = timer;
      isRunning = false;
      handler.postDelayed(runnable, timer);
   }

   public void stopCyclicTask() {
      isRunning = false;
      handler.removeCallbacks(runnable);
   }
}
