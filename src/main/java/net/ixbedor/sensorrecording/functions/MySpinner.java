package net.ixbedor.sensorrecording.functions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * Spinner that reports a selection to the listener even when the same position is chosen again.
 */
public class MySpinner extends Spinner {

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position)
    {
        // Taken before super.setSelection changes the selected position, otherwise the comparison
        // would always be true.
        boolean sameSelected = position == getSelectedItemPosition();
        AdapterView.OnItemSelectedListener listener = getOnItemSelectedListener();
        super.setSelection(position);

        // If the user is re-selection the same item (especially
        // common with the first item on Android), make sure the
        // listener is called so that the app can react
        if (sameSelected && listener!=null)
            listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
    }


}
