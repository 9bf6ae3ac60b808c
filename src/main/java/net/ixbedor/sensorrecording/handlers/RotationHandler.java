/*
 * Turns a rotation-vector sensor reading into three angles in degrees, taking the current screen
 * rotation into account. The rotation matrix is remapped to an axis pair chosen by the display
 * rotation, converted to orientation angles, and each angle is passed through the AngleFunctions
 * normalizers.
 */
package net.ixbedor.sensorrecording.handlers;

import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import net.ixbedor.sensorrecording.functions.AngleFunctions;

public class RotationHandler {
    private static AngleFunctions angleFunctions = new AngleFunctions();

    public float[] updateOrientation(WindowManager wm, float[] rotationVector) {
        float[] mOrientation = new float[3];
        float[] mRMx = new float[9];
        SensorManager.getRotationMatrixFromVector(mRMx, rotationVector);
        int rot = 0;
        // Without a WindowManager, the display is treated as unrotated.
        if (wm != null) rot = wm.getDefaultDisplay().getRotation();
        int rotAxis1 = SensorManager.AXIS_X;
        int rotAxis2 = SensorManager.AXIS_Z;
        // The pair starts from X,Z for an unrotated display and turns a quarter step with each
        // display rotation, so the angles stay tied to the screen as it is shown.
        switch (rot) {
            case Surface.ROTATION_0:
            default:
                rotAxis1 = SensorManager.AXIS_X;
                rotAxis2 = SensorManager.AXIS_Z;
                break;
            case Surface.ROTATION_90:
                rotAxis1 = SensorManager.AXIS_Z;
                rotAxis2 = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                rotAxis1 = SensorManager.AXIS_MINUS_X;
                rotAxis2 = SensorManager.AXIS_MINUS_Z;
                break;
            case Surface.ROTATION_270:
                rotAxis1 = SensorManager.AXIS_MINUS_Z;
                rotAxis2 = SensorManager.AXIS_X;
                break;
        }
        float[] mRxy = new float[9];
        SensorManager.remapCoordinateSystem(mRMx, rotAxis1, rotAxis2, mRxy);
        SensorManager.getOrientation(mRxy, mOrientation);
        // Converts radians to degrees, so π/2 gives 90; the third angle is negated.
        float x = (float) (mOrientation[0] * 180. / Math.PI);
        float y = (float) (mOrientation[1] * 180. / Math.PI);
        float z = (float) (-mOrientation[2] * 180. / Math.PI);
        x = angleFunctions.normalize360(x);
        y = angleFunctions.normalize180(y);
        z = angleFunctions.normalize180(z);
        float[] orientations = new float[3];
        orientations[0] = x;
        orientations[1] = y;
        orientations[2] = z;
        return orientations;
    }
}
