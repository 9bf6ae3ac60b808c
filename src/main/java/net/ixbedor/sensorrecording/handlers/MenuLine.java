/*
 * Builds a horizontally scrolling menu of activity buttons whose order the user can change by
 * dragging. The static permutation menuSequence drives rearrangeArrays, which reorders the
 * inflated button and label rows and fills newClass, so that index i of the shown row, newClass
 * and menuString all refer to the same activity. setMenuLine wires clicks to start an activity and
 * long clicks to turn the following touch events into a drag. On release, shiftSequence updates
 * menuSequence and the dragged activity is started, so the next menu build shows the new order.
 * Deferred runnables record button texts and positions, then highlight and center the active
 * button; the state is static so it outlives each activity that creates a MenuLine.
 */
package net.ixbedor.sensorrecording.handlers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import net.ixbedor.sensorrecording.Act01_Sensors;
import net.ixbedor.sensorrecording.Act02_Config;
import net.ixbedor.sensorrecording.Act03_Data;
import net.ixbedor.sensorrecording.Act04_Graphic;
import net.ixbedor.sensorrecording.Act05_Track;
import net.ixbedor.sensorrecording.Act06_Chart;
import net.ixbedor.sensorrecording.Act07_Panel;
import net.ixbedor.sensorrecording.Act08_Steps;
import net.ixbedor.sensorrecording.Act09_Search;
import net.ixbedor.sensorrecording.Act10_Histo;
import net.ixbedor.sensorrecording.Act11_Statistics;
import net.ixbedor.sensorrecording.Act12_PilotsLog;
import net.ixbedor.sensorrecording.Act13_Cockpit;
import net.ixbedor.sensorrecording.Act14_Meteo;
import net.ixbedor.sensorrecording.Act15_Wind;
import net.ixbedor.sensorrecording.Act96_Upgrade;
import net.ixbedor.sensorrecording.Act97_Info;
import net.ixbedor.sensorrecording.Act98_Privacy;
import net.ixbedor.sensorrecording.Act99_Help;
import net.ixbedor.sensorrecording.R;
import net.ixbedor.sensorrecording.functions.MySharedPreferences;

public class MenuLine extends AppCompatActivity {

    static final String TAG = "ML;";
    /**
     * Pixels scrolled per move event while a dragged button is held near an edge of the scroll
     * view.
     */
    private static final int scrollWidth = 10;
    /**
     * Width in pixels of the zone at each edge of the scroll view in which dragging triggers
     * auto-scrolling.
     */
    private static final int scrollThreshold = 100;
    /**
     * time0 is set just before an activity is started from the menu, and time1 on the next menu
     * build, so their difference measures how long the menu took to reappear.
     */
    private static long time0, time1;
    private static Class[] oldClass = {Act01_Sensors.class, Act02_Config.class, Act03_Data.class,
            Act04_Graphic.class, Act05_Track.class, Act06_Chart.class, Act07_Panel.class,
            Act08_Steps.class, Act09_Search.class, Act10_Histo.class, Act11_Statistics.class,
            Act12_PilotsLog.class, Act13_Cockpit.class, Act14_Meteo.class, Act15_Wind.class,
            Act96_Upgrade.class, Act97_Info.class, Act98_Privacy.class, Act99_Help.class};
    /**
     * Activity classes in displayed order: newClass[i] = oldClass[menuSequence[i]], filled by
     * rearrangeArrays.
     */
    private static Class[] newClass = new Class[oldClass.length];
    /**
     * Left edge of each button as laid out, hidden buttons included.
     */
    private static float[] xLeft1 = new float[oldClass.length];
    /**
     * Left edges as they are once hidden buttons take no width; used for drop positions, the right
     * scroll limit and centering.
     */
    private static float[] xLeft2 = new float[oldClass.length];
    private static boolean[] visible = new boolean[oldClass.length];
    /**
     * Permutation of 0..length-1 where entry i is the oldClass index shown at position i.
     */
    public static int[] menuSequence = new int[oldClass.length];
    /**
     * Button texts in displayed order; used to find a button's index by its text and to compare
     * against the active activity.
     */
    public static String[] menuString = new String[oldClass.length];
    /**
     * Text of the button of the active activity; a click on a button with this text starts
     * nothing.
     */
    private static String currentClassText = "";
    private static float offsetX;
    private boolean firstTouch;
    private int oldIndex;
    private int newIndex;

    /**
     * Checks the static state and, if menuSequence is not a permutation, resets it to the identity
     * order before the menu is built.
     */
    public MenuLine(Context context) {
        // menuSequence is public and static, so it can be replaced with an array of another
        // length.
        if (oldClass.length != menuSequence.length) {
            FileHandler.logEntry(TAG + "arrays have unequal sizes");
            throw new IndexOutOfBoundsException();
        }
        // Validate plausibility of menuSequence
        int[] test = new int[menuSequence.length];  // initialized with zeros
        // Counts how often each index occurs; a valid permutation has every count equal to 1.
        // Example: an all-zero array of length 19 gives test[0] = 19, so the identity order is
        // set.
        for (int i = 0; i < menuSequence.length; i++) test[menuSequence[i]]++;
        for (int i = 0; i < menuSequence.length; i++) {
            if (test[i] != 1) {
                FileHandler.logEntry(TAG + context.getString(R.string.imPlausibleData));
                for (int j = 0; j < menuSequence.length; j++) menuSequence[j] = j;
                break;
            }
        }
        // Clear the menuString array
        for (int i = 0; i < menuSequence.length; i++) menuString[i] = "";
    }


    /**
     * Starts an activity through the given context.
     */
    public static void myStartActivity(Context context, Intent intent) {
        context.startActivity(intent);
    }

    /**
     * Looks up the activity class of the intent in newClass and stores its menu text, or an empty
     * string if it is not in the menu.
     */
    public static void setPreviousClassText(Intent intent) {
        String className = intent.getComponent().getClassName();
        currentClassText = "";
        for (int i = 0; i < oldClass.length; i++) {
            if (newClass[i].getName().equals(className)) {
                currentClassText = menuString[i];
                break;
            }
        }
        FileHandler.logEntry(TAG + "setPreviousClassText;new;" + currentClassText);
    }

    /**
     * Returns a new two-row layout whose column i holds the original button and label of column
     * menuSequence[i]. The views are removed from the old rows before being added, as Android
     * refuses to add a view that still has a parent.
     */
    private TableLayout rearrangeArrays(Context context, TableLayout myTableLayout) {
        TableRow myButtonRow = (TableRow) myTableLayout.getChildAt(0);
        TableRow myTextRow = (TableRow) myTableLayout.getChildAt(1);
        TableLayout alteredTabLayout = new TableLayout(context);
        TableRow alteredButtonRow = new TableRow(context);
        TableRow alteredTextRow = new TableRow(context);
        int numCols = myButtonRow.getChildCount();

        // Initialize alteredArray with the original positions of the cells still left in the rows
        int[] alteredArray = new int[numCols];
        // alteredArray[0..alteredArrayLeft-1] maps the current child positions of the old rows to
        // their original column numbers, because each removal shifts later children left.
        int alteredArrayLeft = numCols;
        for (int i = 0; i < numCols; i++) {
            alteredArray[i] = i;
        }

        // Move the cells to the new rows according to menuSequence
        for (int i = 0; i < numCols; i++) {
            int index = 0;
            int source = menuSequence[i];
            // Reorder the activity classes according to menuSequence
            newClass[i]  = oldClass[source];
            // Select cell for i-th item and reorder alteredArray
            for (int idx = 0; idx < alteredArrayLeft; idx++) {
                // Example with three columns and menuSequence {2,0,1}: source 2 sits at position 2
                // and alteredArray becomes {0,1}; source 0 then sits at position 0 and leaves {1};
                // source 1 is at position 0. The new order is original columns 2, 0, 1.
                if (alteredArray[idx] == source) {
                    index = idx;
                    alteredArrayLeft--;
                    for (int j = idx; j < alteredArrayLeft; j++) alteredArray[j] = alteredArray[j + 1];
                    break;
                }
            }
            Button cell = (Button) myButtonRow.getChildAt(index);
            TextView text = (TextView) myTextRow.getChildAt(index);
            myButtonRow.removeViewAt(index);
            myTextRow.removeViewAt(index);
            alteredButtonRow.addView(cell);
            alteredTextRow.addView(text);
        }
        alteredTabLayout.addView(alteredButtonRow);
        alteredTabLayout.addView(alteredTextRow);

        return alteredTabLayout;
    }

    /**
     * Builds the menu, then highlights the button found in hsv by the view id indexThatIsActive.
     */
    public void setMenuLine(@NonNull Context context, @NonNull LayoutInflater layoutInflater, @NonNull CustomHorizontalScrollView hsv, int indexThatIsActive) {
        setMenuLine(context, layoutInflater, hsv);
        setUnderLine(null, hsv, (Button) hsv.findViewById(indexThatIsActive));
    }
    /**
     * Inflates, reorders and attaches the menu to hsv and installs the click and drag handlers on
     * every button. hsv may hold only one direct child, since it is a HorizontalScrollView.
     */
    private void setMenuLine(@NonNull Context context, @NonNull LayoutInflater layoutInflater, @NonNull CustomHorizontalScrollView hsv) {
        // Show time difference between setMenuLine() call because this function is called on change of activity.
        // Shows how fast this menu appears again.
        time1 = System.currentTimeMillis();
        long dTime = time1 - time0;
        if (time0 != 0) FileHandler.logEntry(TAG + "setMenuLine;dTime;" + dTime);

        TableLayout orgTabLayout = (TableLayout) layoutInflater.inflate(R.layout.menu_line, null);
        TableLayout tabLayout = rearrangeArrays(context, orgTabLayout);
        hsv.addView(tabLayout);
        // Positions and texts are filled later on the UI thread, so menuString and xLeft2 are not
        // ready yet when this returns.
        setXLeftArray(hsv);
        TableRow tabRow = (TableRow) tabLayout.getChildAt(0);
        int numCols = tabRow.getChildCount();
        for (int i = 0; i < numCols; i++) {
            // Perform action on click
            Button button = (Button) tabRow.getChildAt(i);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Button btClick = (Button) view;
                    FileHandler.logEntry(TAG + "onClick;" + btClick.getText());
                    int iSelect = -1;
                    // Finds the index of the clicked button in the displayed row, which matches
                    // the indexes of newClass and menuString.
                    for (int j = 0; j < numCols; j++) {  // find selected button
                        Button button = (Button) tabRow.getChildAt(j);
                        if (button == btClick) {
                            iSelect = j;
                            break;
                        }
                    }
                    // A click on the button of the active activity does nothing.
                    if (!menuString[iSelect].equals(currentClassText)) {
                        Class cls = newClass[iSelect];
                        FileHandler.logEntry(TAG + "startActivity1;old;" + currentClassText + ";" + iSelect);
                        // Start time for the delay logged by the next setMenuLine call.
                        time0 = System.currentTimeMillis();
                        context.startActivity(new Intent(context, cls));
                    }
                }
            });
            // Removes a drag handler left from an earlier long click, so only a long click enables
            // dragging.
            button.setOnTouchListener(null);

            // Perform dragging on long click
            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Button btClick = (Button) view;
                    FileHandler.logEntry(TAG + "onLongClick;" + btClick.getText());
                    // The click handler is removed so that lifting the finger after a drag does
                    // not also count as a click on this button.
                    btClick.setOnClickListener(null);
                    firstTouch = true;

                    button.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View viewTouch, MotionEvent event) {
                            // The first event after the long click starts the drag: scrolling is
                            // blocked so the finger moves the button and not the row, and the
                            // start index is taken from the button text.
                            if (firstTouch) {
                                firstTouch = false;
                                hsv.setScrollingEnabled(false);  // Because we are dragging
                                // Distance between the finger's screen x and the button's x inside
                                // the row; keeping it constant makes the button follow the finger.
                                offsetX = event.getRawX() - viewTouch.getX();
                                oldIndex = indexOfButton(btClick);
                            }
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    hsv.setScrollingEnabled(false);
                                    offsetX = event.getRawX() - viewTouch.getX();
                                    break;

                                case MotionEvent.ACTION_MOVE:
                                    float rawX = event.getRawX();
                                    // setX changes only the translation, so getLeft still gives
                                    // the button's laid-out position, which indexOfButton uses on
                                    // release.
                                    viewTouch.setX(rawX - offsetX);
                                    int buttonWidth = btClick.getWidth();
                                    // Left edge of the last visible button, beyond which scrolling
                                    // right stops.
                                    int limit = (int) xLeft2[xLeft2.length - 1];
                                    if (rawX < scrollThreshold && rawX + offsetX < buttonWidth) {
                                        // Scroll left
                                        hsv.scrollBy(-scrollWidth, 0);
                                        // Scrolling the content moves the finger's position in row
                                        // coordinates; changing offsetX by the same amount keeps
                                        // the button under the finger.
                                        offsetX += scrollWidth;
                                    } else if (rawX > (hsv.getWidth() - scrollThreshold) &&
                                            rawX - offsetX < limit) {
                                        // Scroll right
                                        hsv.scrollBy(scrollWidth, 0);
                                        offsetX -= scrollWidth;
                                    }
                                    break;

                                case MotionEvent.ACTION_UP:
                                    hsv.setScrollingEnabled(true);
                                    // Drop position in row coordinates decides the target index.
                                    newIndex = indexOfButton(btClick, viewTouch.getX());
                                    shiftSequence(oldIndex, newIndex);
                                    // After menuSequence is changed, the dragged button's activity
                                    // is started; newClass still has the old order, so
                                    // newClass[oldIndex] is that activity, and its menu build
                                    // shows the new order.
                                    if (oldIndex >= 0) {
                                        Class cls = newClass[oldIndex];
                                        FileHandler.logEntry(TAG + "startActivity2;old;" + currentClassText + ";" + oldIndex);
                                        time0 = System.currentTimeMillis();
                                        context.startActivity(new Intent(context, cls));
                                    }
                                    break;

                                case MotionEvent.ACTION_CANCEL:
                                    hsv.setScrollingEnabled(true);
                                    break;
                            }
                            // Returning false leaves the events to the button's own handling as
                            // well.
                            return false;
                        }
                    });
                    return false;
                }
            });
        }
    }

    /**
     * Index in menuString of the button's text, or the last index if no text matches.
     */
    private int indexOfButton(Button btClick) {
        int index = menuSequence.length - 1;
        String buttonText = (String) btClick.getText();
        for (int i = 0; i < menuSequence.length; i++) {
            if (buttonText.equals(menuString[i])) {
                index = i;  // Start location of drag
                break;
            }
        }
        return index;
    }
    /**
     * Target index for a button dropped at row x touchPos. Moving left (start 0) gives the first i
     * with touchPos <= xLeft2[i]; moving right (start 1) compares with the next slot. Example with
     * xLeft2 {0,100,200,300} and the button at left 100: dropped at 230 gives 2, at 150 gives 1,
     * at -10 gives 0.
     */
    private int indexOfButton(Button btClick, float touchPos) {
        float buttonLeft = btClick.getLeft();
        int start = (touchPos <= buttonLeft) ? 0 : 1;
        int index = menuSequence.length - 1;
        for (int i = 0; i < menuSequence.length - start; i++) {
            if (touchPos <= xLeft2[i + start]) {
                index = i;  //End location of drag
                break;
            }
        }
        return index;
    }

    /**
     * Moves one entry and shifts the entries in between by one; example: {a,b,c,d} with oldIndex 1
     * and newIndex 3 gives {a,c,d,b}. Equal indexes leave the array unchanged.
     */
    private void shiftSequence(int oldIndex, int newIndex) {
        // Move the dragged menuSequence cell from oldIndex to newIndex.
        if (newIndex > oldIndex) {
            // Shift the cells in between one position to the left.
            int idx = menuSequence[oldIndex];
            for (int i = oldIndex; i < newIndex; i++) menuSequence[i] = menuSequence[i + 1];
            menuSequence[newIndex] = idx;
        }
        if (newIndex < oldIndex) {
            // Shift the cells in between one position to the right.
            int idx = menuSequence[oldIndex];
            for (int i = oldIndex; i > newIndex; i--) menuSequence[i] = menuSequence[i - 1];
            menuSequence[newIndex] = idx;
        }
    }

    /**
     * Deferred with post so that texts and left edges are read from the laid-out buttons. Hides
     * the upgrade button unless forced or the app flavor is 0.
     */
    private void setXLeftArray(CustomHorizontalScrollView hsv) {
        // Obtain coordinates of the buttons
        TableLayout tabLayout = (TableLayout) hsv.getChildAt(0);
        hsv.post(new Runnable() {
            @Override
            public void run() {
                TableRow btRow = (TableRow) tabLayout.getChildAt(0);
                TableRow txtRow = (TableRow) tabLayout.getChildAt(1);
                int numCols = btRow.getChildCount();
                for (int i = 0; i < numCols; i++) {
                    Button bt = (Button) btRow.getChildAt(i);
                    TextView txt = (TextView) txtRow.getChildAt(i);
                    menuString[i] = (String) bt.getText();
                    xLeft1[i] = bt.getLeft();

                    // Set invisible not applicable buttons
                    visible[i] = true;
                    if (!FileHandler.forceShowUpgrade && newClass[i] == Act96_Upgrade.class && MySharedPreferences.getAppFlavor() != 0) {
                        bt.setVisibility(View.GONE);
                        txt.setVisibility(View.GONE);
                        visible[i] = false;
                    }
                }
                // xLeft2 repeats the gaps of xLeft1 but adds nothing after a hidden button.
                // Example: xLeft1 {0,100,200,300} with button 1 hidden gives xLeft2
                // {0,100,100,200}.
                xLeft2[0] = xLeft1[0];
                for (int i = 0; i < numCols - 1; i++) {
                    float delta = visible[i]
                            ? xLeft1[i+1] - xLeft1[i]
                            : 0;
                    xLeft2[i + 1] = xLeft2[i] + delta;
                }
            }
        });
    }

    /**
     * Posted after the runnable of setXLeftArray on the same view, so xLeft2 is filled when it
     * runs. If btSelect is not in the row, nothing is highlighted.
     */
    private void setUnderLine(Display display, CustomHorizontalScrollView hsv, Button btSelect) {
        TableLayout tabLayout = (TableLayout) hsv.getChildAt(0);
        hsv.post(new Runnable() {
            @Override
            public void run() {
                TableRow btRow = (TableRow) tabLayout.getChildAt(0);
                TableRow txtRow = (TableRow) tabLayout.getChildAt(1);
                int numCols = btRow.getChildCount();
                for (int i = 0; i < numCols; i++) {  // find selected button and underline
                    Button bt = (Button) btRow.getChildAt(i);
                    TextView txt = (TextView) txtRow.getChildAt(i);
                    if (bt == btSelect) {  // test for equality
                        int screenWidth = hsv.getWidth();
                        int buttonLeft = (int) xLeft2[i];
                        // Centers the button; example: left 500, width 120 and view width 400 give
                        // a scroll x of 500 + 60 - 200 = 360.
                        hsv.scrollTo(buttonLeft + btSelect.getWidth() / 2 - screenWidth / 2, 0);
                        // The active button is made unclickable and its text becomes
                        // currentClassText, so clicking it cannot restart its own activity.
                        btSelect.setClickable(false);
                        btSelect.setTypeface(null, Typeface.BOLD);
                        btSelect.setBackgroundResource(R.drawable.invbuttons);
                        txt.setBackgroundResource(R.drawable.underlinearea);
                        currentClassText = (String) btSelect.getText();
                        FileHandler.logEntry(TAG + "currentClassText;new;" + currentClassText);
                        break;
                    }
                }
            }
        });
    }
}
