/*
 * Lets the volume keys step through the spinner_pause entries during replay. Up moves to the
 * previous entry and down to the next; the index is stored in FileHandler.extraFlag[8] and kept
 * within the array bounds, and the first word of the chosen entry is shown as a short message.
 */
package net.ixbedor.sensorrecording.handlers;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;

import com.google.android.material.snackbar.Snackbar;

import net.ixbedor.sensorrecording.R;
import net.ixbedor.sensorrecording.views.MyMessage;

public class VolumeControl extends Activity {
	static final String TAG = "VC;";

	public boolean handleKeyCode(Context mContext, MyMessage myMessage, int keyCode) {
		String[] orgStrings = mContext.getResources().getStringArray(R.array.spinner_pause);
		int lengthStr = orgStrings.length;
		String textCaption = mContext.getResources().getString(R.string.na35elem);

		boolean retCode = false;
//        if replay is active, handle volume up and down and consume them, else pass them through
		if (FileHandler.replayActive) {
			boolean upHandled = false;
			// At either end a press is not consumed, but the message still shows the current
			// choice.
			if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) && FileHandler.extraFlag[8] > 0) {
				FileHandler.extraFlag[8] -= 1;
				upHandled = true;
			}
			if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && FileHandler.extraFlag[8] < lengthStr - 1) {
				FileHandler.extraFlag[8] += 1;
				retCode = true;
			} else {
				retCode = upHandled;
			}
			String[] infoText = orgStrings[FileHandler.extraFlag[8]].split(" ");
			myMessage.showOnlyLastMessage(textCaption + ": " + infoText[0], Snackbar.LENGTH_SHORT);
		}
		return retCode;
	}

}
