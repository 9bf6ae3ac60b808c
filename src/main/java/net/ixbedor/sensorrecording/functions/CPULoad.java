package net.ixbedor.sensorrecording.functions;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 Reads the CPU usage from the linux system file /proc/stat
 **/
public class CPULoad {

   long oldTotal = 0;
   long oldIdle = 0;
   float usage = 0f;
   boolean accessGranted;

   /**
    * The first read primes oldTotal and oldIdle, so each later call measures load since the
    * previous call.
    */
   public CPULoad() {
      accessGranted = true;
      getUsage();
   }

   public float getUsage() {

      String load;
      String[] toks;
      long total;
      long idle;

      if (accessGranted) {
         // get current CPU Load from linux system information
         try {
            BufferedReader reader = new BufferedReader
                    (new InputStreamReader(new FileInputStream("/proc/stat")), 1000);
            load = reader.readLine();
            reader.close();

            // Get the CPU usage
            toks = load.split("[ ]+");
            total = 0;
            for (int i = 1; i < toks.length; i++) {
               total += Long.parseLong(toks[i]);
            }
            // fourth value is the "idle" value
            idle = Long.parseLong(toks[4]);
            // Busy share of the ticks elapsed: total 1000, of which 250 idle, gives 75%.
            usage = 100f * (total - oldTotal - (idle - oldIdle)) / (total - oldTotal);
            oldTotal = total;
            oldIdle = idle;

         } catch (IOException ex) {
            // After an I/O failure, /proc/stat is never read again and every call returns -1.
            accessGranted = false;
            usage = -1f;
            ex.printStackTrace();
         }
      }
      // Truncates to two decimals: 12.349 gives 12.34.
      return (float) ((int) (usage * 100)) / 100;
   }

}
