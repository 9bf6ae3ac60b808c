/*
 * Feeds WeatherTree's expandable list. Group positions index listDataHeader, and child names come
 * from listDataChild keyed by that header string. Rows are recycled through convertView and
 * refilled each time. The check boxes are redrawn from Act01_Sensors.wdStack on every call: group
 * rows through setGroupCheckBox, and child rows by mapping group and child position to a stack
 * index with getWeatherIndex. Ids are plain positions.
 */
package net.ixbedor.sensorrecording.functions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.List;

import net.ixbedor.sensorrecording.Act01_Sensors;
import net.ixbedor.sensorrecording.R;
import net.ixbedor.sensorrecording.stacks.WeatherStack;

/**
 * Group headers and child names of the weather maps for WeatherTree's ExpandableListView. The
 * check boxes show the onOff flags of Act01_Sensors.wdStack.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final List<String> listDataHeader;
    /**
     * Children are looked up by header text, so two groups with the same header share one child
     * list.
     */
    private final HashMap<String, List<String>> listDataChild;

    public ExpandableListAdapter(Context context, List<String> listDataHeader,
                                 HashMap<String, List<String>> listChildData) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listChildData;
    }

    // the group box is checked when all maps of the group are active, accent coloured when any is
    public static void setGroupCheckBox(Context context, View groupRow, WeatherStack wStack, int group) {
        // A missing row, such as a group not on screen, or a row without the box leaves nothing to
        // update.
        if (groupRow == null) return;
        AppCompatCheckBox chkbox = groupRow.findViewById(R.id.lblListHeaderCheckbox);
        if (chkbox == null) return;
        int active = wStack.noOfActiveMaps(group);
        // With 3 of 3 maps active the box is checked and accent coloured; with 1 of 3 it is
        // unchecked but accent; with 0 it is unchecked and white2. The active > 0 test keeps a
        // group with no maps unchecked.
        chkbox.setChecked(active > 0 && active == wStack.noOfTotalMaps(group));
        int color = (active > 0) ? R.color.colorAccent : R.color.white2;
        chkbox.setSupportButtonTintList(ContextCompat.getColorStateList(context, color));
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // getChildrenCount gives 0 for a header without a child list, so the list does not ask for
        // children of such a group.
        return listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated against the parent for its layout parameters but not attached, as the list
            // attaches the row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
        }
        TextView txtListChild = convertView.findViewById(R.id.lblListItem);
        txtListChild.setText((String) getChild(groupPosition, childPosition));
        AppCompatCheckBox chkbox = convertView.findViewById(R.id.lblListItemCheckbox);
        WeatherStack wStack = Act01_Sensors.wdStack;
        // The list position is translated to the wdStack index, so the box shows that map's onOff
        // flag.
        boolean onOff = wStack.getEntry(wStack.getWeatherIndex(groupPosition, childPosition)).onOff;
        chkbox.setChecked(onOff);
        chkbox.setSupportButtonTintList(ContextCompat.getColorStateList(context,
                onOff ? R.color.colorAccent : R.color.white2));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<String> children = listDataChild.get(listDataHeader.get(groupPosition));
        // A header without a child list counts as an empty group instead of failing.
        return (children == null) ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_group, parent, false);
        }
        TextView lblListHeader = convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setText((String) getGroup(groupPosition));
        // The group box is refreshed on each redraw, so it follows changes made in child rows.
        setGroupCheckBox(context, convertView, Act01_Sensors.wdStack, groupPosition);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which change whenever the lists change, so they are not stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
