package net.ixbedor.sensorrecording.functions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import net.ixbedor.sensorrecording.R;

// sets the headline of the activity
// width depends on size by scaling the headline icon
public class Headline extends View {

    /**
     * Flavor 0 shows the lite icon; any other flavor shows the pro icon.
     */
    private Context mContext;

    public Headline(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Before the first draw the height is 0, so the view is measured unconstrained instead.
     */
    private int getHeightOfView(View view) {
        int ir = view.getHeight();
        if (ir == 0) { // Not drawn yet
            view.measure(0, 0);
            ir = view.getMeasuredHeight();
        }
        return ir;
    }

    private void setHeadline(TextView headline, String textInHeadline, Resources res) {
        headline.setText(textInHeadline);
        Drawable headDrawable = res.getDrawable( (MySharedPreferences.getAppFlavor() == 0)
                ? R.drawable.iconlite : R.drawable.iconpro);
        headline.setCompoundDrawables(headDrawable, null, null,null);
        Bitmap bmp = ((BitmapDrawable) headDrawable).getBitmap();
        // with 0.7 the icon is smaller than the text
        // with 1.0 icon unscaled + same size as text
        int dim = (int) (getHeightOfView(headline) * 0.7);
        BitmapDrawable newDrawable = new BitmapDrawable(res, Bitmap.createScaledBitmap(bmp, dim, dim, true));
        headline.setCompoundDrawablesWithIntrinsicBounds(newDrawable, null, null, null);
    }

    // sets the headline of an activity
    // call this method in the activity and not inside a thread or
    // the height of the textview is zero and the headline is not scaled
    public void waitForHeadline(TextView headline, String textInHeadline, Resources res) {
        ViewTreeObserver vto = headline.getViewTreeObserver();
        this.setFitsSystemWindows(true);
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Use the layout dimensions
                headline.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setHeadline(headline, textInHeadline, res);
            }
        });
    }
}
