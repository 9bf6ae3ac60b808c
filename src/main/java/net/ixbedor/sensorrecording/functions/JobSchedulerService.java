/*
 * Keeps SensorService running as a scheduled job: each run reads a desired running state from one
 * control file, checks whether SensorService appears among the running services, writes that
 * actual state to a second control file, and starts the service if it should run but doesn't. The
 * work runs on a new background thread. onStartJob returns true so the job stays active until the
 * thread calls jobFinished.
 */
package net.ixbedor.sensorrecording.functions;

import android.app.ActivityManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.ixbedor.sensorrecording.Act01_Sensors;
import net.ixbedor.sensorrecording.SensorService;
import net.ixbedor.sensorrecording.handlers.FileHandler;

public class JobSchedulerService extends JobService {
    private static final String TAG = JobSchedulerService.class.getSimpleName();

    /**
     * Matches the service by its fully qualified class name against every entry returned by
     * getRunningServices, so a service with the same simple name in another package does not
     * count.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i ("Service already", "running");
                FileHandler.logEntry("JobSchedulerService, "+"service is running");
                return true;
            }
        }
        Log.i ("Service not", "running");
        FileHandler.logEntry("JobSchedulerService, "+"service is not running");
        return false;
    }

    private boolean doReadJobControl_1(FileHandler fileHandlerObject) {

        // Stays false when reading throws, so an unreadable control file never causes a restart.
        boolean shallBeRunning = false;
        try {
            shallBeRunning = fileHandlerObject.readJobControl("SensorJobControl_1.ini");
            FileHandler.logEntry("doReadJobControl_2");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return shallBeRunning;
    }

    private void doWriteJobControl_2(FileHandler fileHandlerObject, boolean isReallyRunning) {

        // Exceptions are only printed, so a failed write does not stop the restart check that
        // follows.
        try {
            fileHandlerObject.writeJobControl("SensorJobControl_2.ini",isReallyRunning);
            FileHandler.logEntry("doWriteJobControl_2");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "onStartJob()");
        // in a new process the files are found only after the start-up of the app
        Act01_Sensors.initProcess(this);
        // Check the service state and restart it if needed (on another thread).

        FileHandler fileHandlerObject =  new FileHandler(this,null);
        // Reading files and querying running services happen here rather than on the thread that
        // called onStartJob.
        Runnable runnable = () -> {
            Log.d(TAG, "Job in Aktion");
            FileHandler.logEntry("JobSchedulerService, "+"onStartJob");

            boolean shallBeRunning = doReadJobControl_1(fileHandlerObject);
            FileHandler.logEntry("JobSchedulerService, "+"shallBeRunning = "+shallBeRunning);
            boolean isReallyRunning = isMyServiceRunning(SensorService.class);
            FileHandler.logEntry("JobSchedulerService, "+"isReallyRunning = "+isReallyRunning);

            // Written before any restart, so the file holds the state seen at check time, false
            // even when the service is started just below.
            doWriteJobControl_2(fileHandlerObject, isReallyRunning);

            // Only the case shallBeRunning true and isReallyRunning false starts the service; the
            // other three combinations leave it as it is.
            if(shallBeRunning && !isReallyRunning) {
                FileHandler.logEntry("JobSchedulerService, "+"restart service");
                Intent notifyService = new Intent(this, SensorService.class);
                // an Activity cannot be constructed on this thread (it has no Looper for its Handler)
                Act01_Sensors.myStartService(this, notifyService);
            }

            // The jobFinished call below passes true, which asks the scheduler to reschedule the
            // job.
            FileHandler.logEntry("JobSchedulerService, "+"jobFinished");

            // Wenn Processing fertig -> job finished
            jobFinished(params, true);
        };
        new Thread(runnable).start();
        // Tells the system the job is still running on the thread started above.
        return true;

    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "onStopJob()");
        FileHandler.logEntry("JobSchedulerService, "+"onStopJob");
        return false; // no retry of the job
    }
}
