/*
 * Supplies the rows of a map-type spinner. Both the closed view and each drop-down entry go
 * through getCustomView, which inflates a fresh act06_map_type row, sets the label from values at
 * that position and picks an icon by comparing the position with MapTileSource's weather layer
 * indices. Positions matching neither index get the pixel1 drawable on a transparent background.
 */
package net.ixbedor.sensorrecording.functions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.ixbedor.sensorrecording.R;
import net.ixbedor.sensorrecording.overlays.MapTileSource;

public class MySimpleArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    /**
     * Kept alongside the superclass copy because getCustomView reads labels from this array by
     * position.
     */
    private final String[] values;

    public MySimpleArrayAdapter(Context context, String[] values) {
        super(context, R.layout.act06_map_type, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false, so the row is only placed in the parent when the
        // spinner uses the returned view.
        View rowView = inflater.inflate(R.layout.act06_map_type, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.text1);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
        textView.setText(values[position]);
        // The position, not the label text, selects the icon, so values must list its entries in
        // the same order as MapTileSource's indices.
        if (position==MapTileSource.indexDiscreteWeather) imageView.setImageResource(R.drawable.raincloud);
        else if (position==MapTileSource.indexOpenWeather) imageView.setImageResource(R.drawable.low_pressure);
        else{
            imageView.setImageResource(R.drawable.pixel1);
            imageView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        }
        return rowView;
    }
}
