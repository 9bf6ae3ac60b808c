/*
 * Builds an ExpandableListView of weather maps from a WeatherStack and keeps the entries' onOff
 * flags in step with what the user taps. prepareListData walks the stack once: type-0 entries
 * become group headers, the rest become children, and each entry gets its group and child position
 * written back. The listeners then map list positions to entries through getWeatherIndex.
 * Expanding or collapsing sets the header's onOff, which getGroupIndex needs to locate rows. Child
 * and long clicks switch maps, refresh checkboxes and the counter text, and bump
 * Act06_Chart.checkBoxChanged.
 */
package net.ixbedor.sensorrecording.stacks;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.ixbedor.sensorrecording.Act01_Sensors;
import net.ixbedor.sensorrecording.Act06_Chart;
import net.ixbedor.sensorrecording.R;
import net.ixbedor.sensorrecording.functions.ExpandableListAdapter;
import net.ixbedor.sensorrecording.handlers.FileHandler;

public class WeatherTree {
    final static String TAG = "WT;";

    ExpandableListAdapter expListAdapter;
    ExpandableListView expListView;
    List<String> listDataHeader;
    /**
     * Keyed by header text, so a repeated header name would replace the earlier group's child
     * list.
     */
    HashMap<String, List<String>> listDataChild;
    /**
     * Shows "active / total" map counts and is rewritten after each change.
     */
    TextView noOfMapsValue;

    /**
     * wStack must already be filled, because the listeners below depend on the group and child
     * fields that prepareListData assigns.
     */
    public void onCreate3(final Context context, ExpandableListView expListView, final WeatherStack wStack, TextView value) {
        this.expListView = expListView;
        noOfMapsValue = value;
        prepareListData(context, wStack);
        // setting list adapter
        expListAdapter = new ExpandableListAdapter(context, listDataHeader, listDataChild);
        this.expListView.setAdapter(expListAdapter);
        // Must run after setAdapter, since setListViewHeight returns unchanged when no adapter is
        // set.
        setListViewHeight(this.expListView, wStack);

        // Listview Group click listener
        this.expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int group, long l) {
                FileHandler.logEntry(TAG + "onGroupClick;group;" + group);
                // Returning false lets the view expand or collapse the group itself, and that
                // fires the two listeners below.
                return false;
            }
        });
        this.expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                FileHandler.logEntry(TAG + "onGroupExpand;group;" + groupPosition);
                // Child -1 selects the group's header entry; its onOff then marks the group as
                // expanded for getGroupIndex.
                int index = wStack.getWeatherIndex(groupPosition, -1);
                WeatherData ws = wStack.getEntry(index);
                ws.onOff = true;
            }
        });

        this.expListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                FileHandler.logEntry(TAG + "onGroupCollapse;group;" + groupPosition);
                // Clearing the header's onOff stops getGroupIndex from counting this group's
                // children as rows.
                int index = wStack.getWeatherIndex(groupPosition, -1);
                WeatherData ws = wStack.getEntry(index);
                ws.onOff = false;
            }
        });

        // Listview Child click listener; in group 2 only one map can be active at a time
        this.expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int group, int child, long id) {
                FileHandler.logEntry(TAG+"onChildClick;group;" + group + ";child;" + child + ";id;" + id);
                AppCompatCheckBox chkbox;
                int childIndex = wStack.getWeatherIndex(group, child);
                int start = childIndex;
                int end = childIndex + 1;
                // Group 2 is exclusive, so the loop covers every entry from its child 0 to the end
                // of the stack rather than only the clicked one.
                if (group == 2) {
                    start = wStack.getWeatherIndex(group, 0);
                    end = wStack.getSize();
                }
                for (int index=start; index < end; index++) {
                    if (group == 2) {
                        // adjust is the header's row plus one, so index - start + adjust is each
                        // child's row. v is replaced each pass so that other rows' checkboxes can
                        // be updated.
                        int adjust = 1 + wStack.getGroupIndex(group);
                        v = parent.getChildAt(index - start + adjust);
                        chkbox = v.findViewById(R.id.lblListItemCheckbox);
                    } else {
                        chkbox = v.findViewById(R.id.lblListItemCheckbox);
                    }

                    WeatherData ws = wStack.getEntry(index);
                    if (group != 2) {
                        ws.onOff = !ws.onOff;
                    } else {
                        // Only the clicked entry can end up on. For example, clicking the active
                        // child 3 turns every map off, while clicking child 5 turns 5 on and the
                        // rest off.
                        ws.onOff = (index == childIndex && !ws.onOff);
                    }
                    chkbox.setChecked(ws.onOff);
                    int color = R.color.white2;
                    if (ws.onOff) {
                        color = R.color.colorAccent;
                    }
                    chkbox.setSupportButtonTintList(ContextCompat.getColorStateList(context, color));
                    // Redraws the group's header checkbox, found at the row that getGroupIndex
                    // returns, after each entry changes.
                    View item = parent.getChildAt(wStack.getGroupIndex(group));
                    ExpandableListAdapter.setGroupCheckBox(context, item, wStack, group);
                }
                // The counts come from the static Act01_Sensors.wdStack, not from the wStack
                // parameter.
                String No = String.valueOf(Act01_Sensors.wdStack.noOfActiveMaps()) + " / " +
                        String.valueOf(Act01_Sensors.wdStack.noOfTotalMaps());
                noOfMapsValue.setText(No);
                Act06_Chart.checkBoxChanged++;
                return false;
            }
        });

        // Listview Group long clicked listener
        this.expListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
                // Converts the flat row position into a packed group/child position.
                long expPosition = WeatherTree.this.expListView.getExpandableListPosition(i);
                int childPos;
                int groupPos;
                int elvPosType = ExpandableListView.getPackedPositionType(expPosition);
                groupPos = ExpandableListView.getPackedPositionGroup(expPosition);
                childPos = ExpandableListView.getPackedPositionChild(expPosition);
                FileHandler.logEntry(TAG+"onItemLongClick;group;" + groupPos + ";child;" + childPos);
                // Only group rows are handled, but the return below still consumes long clicks on
                // child rows.
                if (elvPosType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    // Toggle all maps of the group
                    int active = wStack.noOfActiveMaps(groupPos);
                    int all = wStack.noOfTotalMaps(groupPos);
                    // If not every map is on, all are switched on; if all are on, all are switched
                    // off. For example, 2 of 6 active turns all 6 on.
                    boolean toggle = (active != all);
                    for (int index = 0; index < wStack.getSize(); index++) {
                        WeatherData ws = wStack.getEntry(index);
                        if (ws.group == groupPos && ws.URL != null) {
                            if (groupPos != 2) {
                                ws.onOff = toggle;
                            } else {
                                // In group 2, maps are switched on only when none were active, and
                                // then only child 0; otherwise every map in the group goes off.
                                ws.onOff = (active == 0 &&
                                        index == wStack.getWeatherIndex(groupPos, 0));
                            }
                        }
                    }
                    String No = String.valueOf(Act01_Sensors.wdStack.noOfActiveMaps()) + " / " +
                            String.valueOf(Act01_Sensors.wdStack.noOfTotalMaps());
                    noOfMapsValue.setText(No);
                    Act06_Chart.checkBoxChanged++;
                    // Redraws the whole list because several checkboxes may have changed at once.
                    expListAdapter.notifyDataSetChanged();
                }
                return true; // true if we consumed the click, false if not
            }
        });
    }

    /**
     * Returns the number of groups, which is 0 for an empty stack.
     */
    private int prepareListData(Context context, WeatherStack wStack) {
        WeatherData ws;
        String header = null;
        List<String> children = null;
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();
        FileHandler.logEntry(TAG+"prepareListData;");
        int groups = -1;
        int childs = -1;
        for (int i = 0; i < wStack.getSize(); i++) {
            ws = wStack.getEntry(i);
            if (ws.type == 0) {
                // The finished child list of the previous group is stored before a new header
                // starts one.
                if (children != null && groups >= 0) {
                    listDataChild.put(listDataHeader.get(groups), children);
                }
                header = ws.name;
                listDataHeader.add(header);
                groups++;
                children = new ArrayList<>();
                childs = -1;
            } else {
                // Entries before the first header are not listed and keep group -1 and child -1.
                if (children != null) {
                    childs++;
                    children.add(ws.name);
                 }
            }
            // Headers get child -1, which getWeatherIndex(group, -1) relies on.
            ws.group = groups;
            ws.child = childs;
        }
        if (children != null && groups >= 0) {
            listDataChild.put(listDataHeader.get(groups), children);
        }
        groups++;
        return (groups);
    }

    /**
     * Sets the view height so that every stack entry gets one row at the first row's height,
     * letting the list show without scrolling.
     */
    private static void setListViewHeight(ListView listView, WeatherStack wStack) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        // all rows are assumed to have the height of the first one
        View listItem = listAdapter.getView(0, null, listView);
        // measure(0, 0) passes unspecified specs, so the row reports its natural height.
        listItem.measure(0, 0);
        // Multiplied by every entry, headers and maps, whether their group is expanded or not;
        // that is 26 rows for the stack built by initWeatherOverlays2.
        int totalHeight = listItem.getMeasuredHeight() * wStack.getSize();

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight ;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
