/*
 * Draws one cockpit instrument at a time on a custom Android View: a course or heading compass, a
 * speed dial, an altimeter, a climb-rate dial, a clock, an ILS display, an artificial horizon, or
 * a rate-of-turn dial and turn coordinator. Callers push readings through setValue1/2/3 and
 * setLocation; each stores them in static fields, selects the page through myId, stamps
 * timeInvalidate and requests a redraw. onDraw sizes the dial from the view and dispatches on myId
 * and the page mode in FileHandler.cockpitInt, then stamps timeOnDrawFinish. The static
 * calculateILSdata fills the airport, bearing and deviation fields that plot_4_ils reads. A short
 * tap advances the page mode, and a long press toggles a zero offset for the compass, horizon or
 * slip ball.
 */
package net.ixbedor.sensorrecording.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.location.Location;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.view.MotionEventCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;

import net.ixbedor.sensorrecording.Act01_Sensors;
import net.ixbedor.sensorrecording.Act07_Panel;
import net.ixbedor.sensorrecording.Act13_Cockpit;
import net.ixbedor.sensorrecording.functions.AirportData;
import net.ixbedor.sensorrecording.functions.AngleFunctions;
import net.ixbedor.sensorrecording.functions.TimeFunctions;
import net.ixbedor.sensorrecording.handlers.FileHandler;

public class CockpitView extends View{
 //.............................................................................
 public static final boolean withCockpitPositions=true;
 public static final boolean withCockpitLocAndGls=false;
 
 private final static String TAG="CV;";
 private final static double DEG2M=111120.0;             //meters per degree
 /**
  * Reciprocal of DEG2M (1/111120), so a metre offset times this gives degrees of latitude.
  */
 private final static double M2DEG=8.999280057595392e-06; //degrees per meter
 /**
  * Horizon bitmap, scaled once by plot_4_hori and reused on later frames; plot_0_cog declares its
  * own local of the same name and does not touch this field.
  */
 private static Bitmap newBitmap;
 private float xsize=0,ysize=0;
 /**
  * Static, so the compass rectangle is rebuilt whenever any instance draws at a size different
  * from the last one seen.
  */
 private static float oldXsize=0,oldYsize=0;
 /**
  * Static text sizes are shared by all instances, but each instance's Paints only pick up a change
  * when initPaints runs for that instance.
  */
 private static float tSize=20; //text size
 private static float tSize2=2*tSize; //larger text size
 /**
  * Dial centre, dial radius (0.4 of the smaller view side) and needle length (0.9 of the radius),
  * recomputed on every onDraw.
  */
 private float x0,y0,radius,length;
 private Location myLocation;
 private static RectF compass=new RectF();
 private final Paint PaintAxis = new Paint();
 private final Paint paintText1 = new Paint();
 private final Paint paintText2 = new Paint();
 private final Paint paintCircle = new Paint();
 private final Paint paintNeedle = new Paint();
 private final Paint paintNeedle2 = new Paint();
 private final Paint paintRed = new Paint();
 private final Paint paintBlue = new Paint();
 private final Paint paintYellow = new Paint();
 private final Paint paint45 = new Paint();
 private final Paint paintBall = new Paint();
 private final Paint paintBubble = new Paint();
 private final Paint paintCompass = new Paint();
 private final Paint paintText3 = new Paint();
 private final Paint paintNeedle3 = new Paint();
 private static TimeFunctions timeFunctions=new TimeFunctions();
 private static AngleFunctions angleFunctions=new AngleFunctions();
 /**
  * value0 is the speed shown per 30-degree step of the speed dial; plot_1_sog enlarges it when the
  * needle would pass 300 degrees and resets it to value0Init when the speed unit changes.
  */
 private static double value0Init=1,value0=1;
 /**
  * Chosen by the most recent setter call; at -1 onDraw matches no case and draws nothing.
  */
 private int myId=-1;
 private static double heading,cog,sog,altitude;
 private static double climbRate,rateOfTurn,pitch,roll,ax,ay;
 /**
  * Zero offsets set or cleared by a long press in onTouchEvent and subtracted when the compass,
  * horizon and ball are drawn.
  */
 private static double headingOffset,rollOffset=0,pitchOffset=0,slipOffset=0;
 private static boolean bearingValid;
 private static double bearing,horizontalDistance,verticalDistance;
 private static double distanceToCenter;
 private static boolean ILSvalid;
 private static double dLocalizer,dGlideSlope,axf,ayf;
 /**
  * Speed unit flag seen on the previous speed frame; a change resets the speed scale.
  */
 private static int oldSpeedIndex;
 /**
  * Keeps the horizon bitmap from being rescaled; later changes of the view size do not scale it
  * again.
  */
 private static boolean firstHori=true;
 /**
  * Single bounds object reused by every getRectangle call, so a result must be read before the
  * next call overwrites it.
  */
 private static Rect rect=new Rect();
 private static String ICAOcode="";
 private static String pureName="";
 private static String runwayId="";
 /**
  * Set to 1 by calculateILSdata once an airport has been found.
  */
 public static int cockpitPositionsValid=0;
 public static boolean firstRun1=true;
 public static boolean firstRun2=true;
 /**
  * calculateILSdata creates the three entries on its first call and writes the airport reference
  * point into entry 0.
  */
 public static Location[] cockpitPosition =new Location[3]; //runway, localizer, glideSlope
 private ScaleGestureDetector mScaleDetector;
 /**
  * Filter state for lowPassFilter, indexed by indexClimbRate, indexRateOfTurn and indexAltitude;
  * static, so shared by all instances.
  */
 private static float[] filteredValue=new float[3];
 private Context myContext;
 /**
  * Half-width and half-height of the heading window relative to the dial radius, e.g. radius 400
  * gives a window 560 by 320.
  */
 private static final float compX=0.7f; //relative size of the compass rectangle
 private static final float compY=0.4f;
 /**
  * The tens digit of each id is the page number; onDraw and onTouchEvent use myId/10 to index
  * cockpitInt and toggle, e.g. ID_4_HORI = 42 gives page 4.
  */
 public static final int ID_0_COG=0;   //top level Id of cockpit page 0
 public static final int ID_0_HDG=1;   //top level Id of cockpit page 0
 public static final int ID_1_SOG=10;   //top level Id of cockpit page 1
 public static final int ID_2_ALT=20;   //s.o.
 public static final int ID_3_VAR=30;   //s.o.
 public static final int ID_4_ILS=40;   //s.o.
 public static final int ID_4_HORI=42;   //s.o.
 public static final int ID_5_ROT=50;   //s.o.
 public static final int ID_5_BALL=51;   //s.o.
 /**
  * gravAngle1 is the raw ball angle in degrees, gravAngle2 the offset-corrected value folded into
  * -90..90 and clamped to plus or minus 10.
  */
 private static double gravAngle1,gravAngle2;
 private final String noData="No Data";
 /**
  * Indexed by Act13_Cockpit.withGravitySensor and withRotationSensor; index 0 shows noData.
  */
 private final String[] gravityCase = new String[] {noData,"accelerometer","gravity"};
 private final String[] rotationCase = new String[] {noData,"orientation","rotation"};
 private static long timeDown=0;
 /**
  * A touch held longer than this is handled as a long press, anything shorter as a tap.
  */
 private final static long timeTrigger=300; //ms to detect click
 private static final int indexClimbRate=0;
 private static final int indexRateOfTurn=1;
 private static final int indexAltitude=2;
 /**
  * Each filter call moves the stored value 10 percent toward the input: a jump from 0 to 10 gives
  * 1, 1.9, 2.71 and so on.
  */
 private static final float alfa=0.1f; //damping factor of low passs filter
 /**
  * One 0/1 state per page 0 to 5, also used as index into toggleText.
  */
 private static int[] toggle=new int[6];
 private static final String[] toggleText= new String[] {"OFF","ON"};
 /**
  * Draw and request times in milliseconds, compared by isGraphicComplete.
  */
 private static long timeOnDrawFinish=0;
 private static long timeInvalidate=0;
 /**
  * Each limit maps to full deflection, 0.8 of the radius in plot_4_ils: 500 m or 2.5 degrees
  * reaches the outermost mark, 250 m or 1.25 degrees the middle.
  */
 private static final float limitHoriM=500;   //max deflection of localizer and glideslope in meter
 private static final float limitVertM=500;
 private static final float limitLocDeg=2.5f; //max deflection of localizer and glideslope in degree
 private static final float limitGlsDeg=2.5f;

 //**********************************************************************************************
 public CockpitView(Context context) {
  super(context);
  init(context);
 }
 //--------------------------------------------------------------------------------------------
 public CockpitView(Context context, AttributeSet attrs) {
  super(context, attrs);
  init(context);
 }
 //--------------------------------------------------------------------------------------------
 public CockpitView(Context context, AttributeSet attrs, int defStyle) {
  super(context, attrs, defStyle);
  init(context);
 }
 //--------------------------------------------------------------------------------------------
 public CockpitView(Context context, AttributeSet attrs, View v) {
  super(context, attrs);
 }
 //--------------------------------------------------------------------------------------------
 private void init(Context context) {
  myContext=context;
  mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
  initPaints();
 }
 //.............................................................................
 public final class MessageEvents{
  public static final String ACTION_SNACKBAR = "net.ixbedor.sensorrecording.ACTION_SNACKBAR";
  public static final String EXTRA_TEXT1 = "text1"; //message shown in snackbar
  public static final String EXTRA_TEXT2 = "text2";  //second message
  public static final String EXTRA_DURATION = "duration";
 }
 //--------------------------------------------------------------------------------------------
 private void sendMessageToActivity(String text1, int duration) {
  // Sends no second text; the extra is put as null.
  sendMessageToActivity(text1,null,duration);
 }
  //-------------------------------------------------------------------------------------------
 private void sendMessageToActivity(String text1, String text2, int duration) {
  Intent intent = new Intent(MessageEvents.ACTION_SNACKBAR);
  intent.putExtra(MessageEvents.EXTRA_TEXT1, text1);
  intent.putExtra(MessageEvents.EXTRA_TEXT2, text2);
  intent.putExtra(MessageEvents.EXTRA_DURATION, duration);
  LocalBroadcastManager.getInstance(myContext).sendBroadcast(intent);
 }
 //--------------------------------------------------------------------------------------------
 public static boolean isGraphicComplete(){
  return timeOnDrawFinish>=timeInvalidate;
 }
 //--------------------------------------------------------------------------------------------
 public void setDefaults(float textSize){
  tSize=textSize/2;
  tSize2=2*tSize;
  initPaints();
 }
 //--------------------------------------------------------------------------------------------
 private void initPaints() { //defaults
  PaintAxis.setStrokeWidth(1);
  PaintAxis.setColor(Color.BLACK);
  PaintAxis.setStyle(Paint.Style.FILL);
  PaintAxis.setTextSize(tSize);                   //text size is set by setDefaults
  PaintAxis.setTextAlign(Paint.Align.RIGHT);
  //-------------------------------
  paintText1.setStrokeWidth(2);
  paintText1.setColor(Color.BLACK);
  paintText1.setStyle(Paint.Style.FILL);
  paintText1.setTextSize(1.5f*tSize);
  paintText2.setStrokeWidth(2);
  paintText2.setColor(Color.BLACK);
  paintText2.setStyle(Paint.Style.FILL);
  paintText2.setTextSize(tSize2);                //double size
  //-------------------------------
  paintCircle.setAntiAlias(true);
  paintCircle.setStrokeWidth(2);
  paintCircle.setColor(Color.BLACK);
  paintCircle.setStyle(Paint.Style.STROKE);
  paintNeedle.setAntiAlias(true);
  paintNeedle.setStrokeWidth(4);
  paintNeedle.setColor(Color.BLACK);
  paintNeedle.setStyle(Paint.Style.STROKE);
  paintNeedle2.setAntiAlias(true);
  paintNeedle2.setStrokeWidth(6);
  paintNeedle2.setColor(Color.BLACK);
  paintNeedle2.setStyle(Paint.Style.STROKE);
  paintRed.setAntiAlias(true);
  paintRed.setStrokeWidth(6);
  paintRed.setColor(Color.RED);
  paintRed.setStyle(Paint.Style.STROKE);
  paintBlue.setAntiAlias(true);
  paintBlue.setStrokeWidth(1);
  paintBlue.setColor(Color.BLUE);
  paintBlue.setStyle(Paint.Style.STROKE);
  paintYellow.setAntiAlias(true);
  paintYellow.setStrokeWidth(4);
  paintYellow.setColor(Color.YELLOW);
  paintYellow.setStyle(Paint.Style.FILL_AND_STROKE);
  paint45.setStrokeWidth(3);
  paint45.setColor(Color.BLACK);
  paintBall.setAntiAlias(true);
  paintBall.setStrokeWidth(4);
  paintBall.setColor(Color.BLACK);
  paintBall.setStyle(Paint.Style.FILL_AND_STROKE);
  paintBubble.setAntiAlias(true);
  paintBubble.setStrokeWidth(4);
  paintBubble.setColor(Color.GRAY);
  paintBubble.setStyle(Paint.Style.FILL_AND_STROKE);
  paintCompass.setAntiAlias(true);
  paintCompass.setStrokeWidth(4);
  paintCompass.setColor(Color.BLACK);
  paintCompass.setStyle(Paint.Style.FILL_AND_STROKE);
  paintText3.setStrokeWidth(2);
  paintText3.setColor(Color.WHITE);
  paintText3.setStyle(Paint.Style.FILL_AND_STROKE);
  paintText3.setTextSize(tSize2);        //double size
  paintNeedle3.setAntiAlias(true);
  paintNeedle3.setStrokeWidth(3);
  paintNeedle3.setColor(Color.WHITE);
  paintNeedle3.setStyle(Paint.Style.FILL_AND_STROKE);
 }
 //--------------------------------------------------------------------------------------------
 public void setValue1(int id, double value) { 
  // Ids not listed in the switch, such as ID_4_ILS or ID_5_BALL, only change the page and redraw.
  myId=id;
  switch(id) {
   case ID_0_COG: cog=value;  break;
   case ID_0_HDG: heading=value;  break;
   case ID_1_SOG: sog=value;  break;
   case ID_2_ALT: altitude=value;  break;
   case ID_3_VAR: climbRate=value;  break;
   case ID_5_ROT: rateOfTurn=value;  break;
   default: 
  }
  // Math.max keeps the request stamp from moving back if the clock is adjusted.
  timeInvalidate=Math.max(timeInvalidate,System.currentTimeMillis());
  invalidate();
 }
 //--------------------------------------------------------------------------------------------
 public void setValue2(int id, double value, double value2) { 
  // Pitch and roll are stored whatever the id; the id only selects the page.
  myId=id;
  pitch    = value;
  roll     = value2;
  timeInvalidate=Math.max(timeInvalidate,System.currentTimeMillis());
  invalidate();
 }
 //--------------------------------------------------------------------------------------------
 public void setValue3(int id, double value, double value2, double value3) { 
  // Lateral and longitudinal accelerations feed the turn coordinator ball; the third value is not
  // stored.
  myId=id;
  ax=value;
  ay=value2;
  timeInvalidate=Math.max(timeInvalidate,System.currentTimeMillis());
  invalidate();
 }
 //--------------------------------------------------------------------------------------------
 public void setLocation(int id, Location location) { 
  // Only the reference is kept; plot_4_ils and plot_4_utc call getTime on it, so a location must
  // be set before those pages draw.
  myId=id;
  this.myLocation=location;
  timeInvalidate=Math.max(timeInvalidate,System.currentTimeMillis());
  invalidate();
 }
 //---------------------------------------------------------------------------------------------
 private void plot_0_cog(Canvas canvas) {
  // The rose turns with the course and the aircraft stays upright: for a course of 90, rotate(-90)
  // turns the rose counter-clockwise so E sits at the top.
  float course=(float)cog;
  //--------------------------------
  int delta=10; //degrees  
  float radius1=radius;
  float radius2=radius*0.9f;  //graduation 1
  float radius3=radius*0.8f;  //graduation 2
  int tip=(int)(radius*0.15f); //arrow tip size
  String text;
  // Stack entry 0 must hold at least one value, otherwise the text shows noData while the dial
  // still draws the stored course.
  if(isDataAvailable(0)){
   text="course = "+String.format(Locale.US,"%1.1f",course);
   text+="\u00b0";  //Degree sign
  }
  else{
   text="course = "+noData;
  }
  canvas.drawText(text, tSize, tSize2, paintText2);
  text="GPS";
  canvas.drawText(text, tSize, 2*tSize2, paintText2);
  canvas.translate(x0, y0);      //starting positions (center)
  // The canvas is left rotated into the rose frame; the rose, its arrow and graduations are drawn
  // there and the aircraft in screen frame between the two back-rotations.
  canvas.rotate(-course); 
  //======================== compass rose ==============================================
  canvas.drawCircle(0,0,radius,paintCircle);                     //circle
  canvas.drawLine(-radius1,0,radius1,0,PaintAxis);               //x axis (180)
  canvas.drawLine(0,-radius1,0,radius1,PaintAxis);               //y axis  ( 90)
  //===========================================================
  //--------------------------- darstellung als PFEIL auf darunter liegendes bild ---
  canvas.drawLine(0,-radius1,0,0,paintNeedle);
  canvas.drawLine(0,-radius1,-10,-radius1+tip,paintNeedle);
  canvas.drawLine(0,-radius1,10,-radius1+tip,paintNeedle);
  //-------------------------------------------- bitmap
  canvas.rotate(+course);                   //bild wird mitgedreht
  // Drawn after rotating back by the course, so this line always points straight up on screen.
  canvas.drawLine(0,0,0,-length,paintNeedle);
  // The aircraft bitmap is rescaled on every frame to 37 percent of the smaller side and centred:
  // extent 370 gives col 185.75.
  int extent=(int)(0.37f*Math.min(xsize, ysize));
  Bitmap bitmap=Act13_Cockpit.bitmapAircraft;
  Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, extent, extent, true);
  float col = (extent+0.5f)/2+0.5f;                    //lage der mitte
  canvas.drawBitmap(newBitmap,-col,-col,null);
  //---------------------------------------------
  canvas.rotate(-course);
  //---------------------------------------------
  for(int p=0;p<360;p+=10) {
   canvas.rotate(delta);  //alle 10'
   canvas.drawLine(0,-radius1,0,-radius2,PaintAxis);
  }
  delta=30; //°
  // Marks every 30 degrees: cardinal letters in the large paint, other marks show degrees divided
  // by 10 in the smaller one, e.g. 120 gives "12", centred on the tick by its measured width and
  // placed a quarter text size outside the circle.
  for(int p=0;p<360;p+=delta) {
   Paint paintText=paintText2;
   canvas.drawLine(0,-radius1,0,-radius3,paint45);
   switch(p) {
    case 0:text="N";break;
    case 90: text="E";break;
    case 180: text="S";break;
    case 270:text="W";break;
    default:text=""+p/10;paintText=paintText1;
   }
   Rect rect=getRectangle(text,paintText);
   float w=(rect.right-rect.left); //text width
   float gap=tSize/4;    //space between graduation and text
   canvas.drawText(text,-w/2,-radius1-gap, paintText);
   canvas.rotate(delta);  //alle 30'
  }
 }  
 //--------------------------------------------------------------------------------------------
  private void plot_0_hdg(Canvas canvas) {
   // Heading minus the long-press offset, wrapped into 0..360.
   float course=angleFunctions.normalize360((float)(heading-headingOffset)); //correction with static angle
   int from,to;
   float offset,x;
   String text;
   if(isDataAvailable(3)){
    text="magnetic heading = "+String.format(Locale.US,"%1.1f",course);
    text+="\u00b0";  //Degree sign
   }
   else{
    text="magnetic heading = "+noData;
   }
   canvas.drawText(text, tSize, tSize2, paintText2);
   text=rotationCase[Act13_Cockpit.withRotationSensor];
   canvas.drawText(text, tSize, 2*tSize2, paintText2);
   canvas.translate(x0, y0);      //starting positions (center)
   //---------------------------------------------
   canvas.drawCircle(0,0,radius,paintCircle);   //compass rose
   canvas.drawRect(compass,paintCompass); //compass "window"
   float h=0.4f*radius;
   canvas.drawLine(0,-h,0,+h,paintNeedle3);
   //-------------------------
   int c=(int)(course/5)*5;
   offset=course-c;
   from=c+50+20;  //introduce values outside the window
   to=c-50-20;
   // Angles above the course land left of centre; the cosine squeezes far ticks, so 50 degrees
   // away sits at 0.634 of the radius instead of 0.7, and the 45 tick for course 47.3 sits at
   // +0.032 of the radius.
   float dx=-0.7f*radius/50;
   for(int p=from;p>=to;p-=5){
    //---------------------------
    x=dx*(p-c-offset)*(float)Math.cos((p-c-offset)/2*(Math.PI/180));
    // Long ticks on multiples of 10, short ones otherwise; integer division truncates toward zero,
    // so -20 counts as a multiple and -25 does not.
    float deltaY=(p/10*10==p)?0.18f:0.09f;
    canvas.drawLine(x,radius*0.2f,x,radius*(0.2f-deltaY),paintNeedle3);
    // Adding 360 before the remainder maps negative tick values into range, e.g. -20 becomes 340.
    int angle=(p+360)%360;
    // Labels every 30 degrees as two digits, e.g. 60 gives "06", with letters at the four cardinal
    // points.
    if(angle/30*30==angle){
     text=String.format(Locale.US,"%02d",angle/10); //ok
     if(angle==0){text="N";}
     else if(angle==90){text="E";}
     else if(angle==180){text="S";}
     else if(angle==270){text="W";}
     Rect rect=getRectangle(text,paintText3);
     float w=(rect.right-rect.left); //text width
     canvas.drawText(text,x-w/2,-radius*0.1f, paintText3);
    }
   }
  }
 //--------------------------------------------------------------------------------------------
 private void plot_1_sog(Canvas canvas) {
  // The dial runs from 0 to 300 degrees in 30-degree steps, each step worth value0 speed units.
  int delta=30; //°
  int from=0;   //first gradiation
  int to=300;
   //----------------------------
   float value=(float)sog;
   String text;
   if(isDataAvailable(0)){
    text="speed = " +String.format(Locale.US,"%1.1f",
      Act07_Panel.adaptUnitSpeed(value,FileHandler.panelFlag[5]));
    text+=" "+ TimeView.getSpeedUnit();
   }
   else{
    text="speed = "+noData;
   }
   canvas.drawText(text, tSize, tSize2, paintText2);
   text="GPS";
   canvas.drawText(text, tSize, 2*tSize2, paintText2);
   // A changed speed unit restarts the scale at its initial step so it is rebuilt for the new
   // unit.
   if(FileHandler.panelFlag[5]!=oldSpeedIndex){
    oldSpeedIndex=FileHandler.panelFlag[5];
    value0=value0Init;
   }
   canvas.translate(x0,y0);      //relocate origin (center)
   //-------------------------------------
   float factor=0.2f;
   drawScale(
     canvas,from,to,delta,0,factor); //rotate symbol cc to set to zero (direction=0)
   // Needle angle is speed times 30/value0, then converted to the selected output unit.
   float angle=(float) (value*(30/value0));  //adapt to scale
   angle=Act07_Panel.adaptUnitSpeed(angle,FileHandler.panelFlag[5]);             //adapt to output values
   // While the needle would pass 300 degrees, the step becomes GeoView.raster_1_2_5 of three times
   // the old one and the angle is scaled by old/new; the step is never reduced here, only reset on
   // a unit change.
   while(angle>300){  //adjust scale below max angle
    double value2=(float) GeoView.raster_1_2_5(value0*3);
    angle*=(value0/value2);
    value0=value2;
   }
   // Each 30-degree tick is labelled with angle/(30/value0), e.g. step 5 gives 0, 5, 10 up to 50.
   drawNumbers(canvas,from,to,delta,0,value0); //rotate symbol cc to set to zero (direction=0)
   drawUnit(canvas, TimeView.getSpeedUnit(),  0.25f);         //m or km/h
   drawNeedle(canvas, from,to,0,angle); 
 }
 //--------------------------------------------------------------------------------------------
 private void plot_2_alt(Canvas canvas) { 
  String text;
  // Ten numbers 0 to 9 spaced 36 degrees; drawNumbers with step 1 labels them angle/36.
  int from=0,to=324,delta=36;
  float value=(float)altitude;
  // Filtering runs once per draw, so the smoothing rate follows the redraw rate; feet are derived
  // from the filtered value.
  value=lowPassFilter(indexAltitude,value);
  float valueF=value*3.28084f; //feet
  // The reading is shown when pressure data or stack entry 0 is present; the source line below
  // says which one is used.
  if(Act01_Sensors.pressureDataAvailable||isDataAvailable(0)){
   text="altitude = "+String.format(Locale.US,"%1.1f",
       Act07_Panel.adaptUnitHeight(value,FileHandler.panelFlag[15]));
   text+=" "+TimeView.getAltitudeUnit();
  }
  else {
   text="altitude = "+noData;
  } 
  canvas.drawText(text, tSize,tSize2, paintText2);
  if(!Act01_Sensors.pressureDataAvailable) {  //GPS altitude
   text="GPS";
   canvas.drawText(text, tSize,2*tSize2, paintText2);
  }
  else{
   text="pressure";
   canvas.drawText(text, tSize,2*tSize2, paintText2);
   text="QNH = "+String.format(Locale.US,"%1.2f",
     Act07_Panel.qnh_output(FileHandler.QNHvalue,FileHandler.panelFlag[13]))+" "+TimeView.getPressureUnit();
   // QNH text goes in a framed box near the bottom; these local x0 and y0 shadow the centre fields
   // only inside this block, so the later translate uses the centre.
   Rect rect=getRectangle(text,paintText1);
   float w=(rect.right-rect.left);
   float h=(rect.bottom-rect.top);
   float x0=tSize;
   float y0=ysize-3*h;
   canvas.drawText(text,x0,y0, paintText1);
   canvas.drawRect(x0-5,y0+5+4,x0+w+5+3,y0-h-5,paintCircle);
  }
  canvas.translate(x0, y0);      //starting positions (center)
  drawScale(canvas,from,to,delta,0,0.2f); //rotate symbol cc to set to zero (direction=0)
  drawNumbers(canvas,from,to,delta,0,1); //number for output in hundreds
  drawUnit(canvas,TimeView.getAltitudeUnit()+" x 100",  0.25f);         //m or ft
  // A non-zero height unit flag switches the needles to feet.
  if(FileHandler.panelFlag[15]!=0) value=valueF;  //metric/aviation unit
  // The long needle turns once per 1000 units and the short one once per 10000: 2350 ft puts the
  // long needle at 126 degrees and the short one at 84.6.
  float angle1=value/10;
  float angle2=(float)(value%1000*0.36);
  canvas.rotate(+angle2);
  canvas.drawLine(0,0,0,-length,paintNeedle);
  canvas.rotate(-angle2);
  canvas.rotate(+(float)(angle1*0.36));
  canvas.drawLine(0,0,0,-0.8f*length,paintNeedle2);
 }
 //--------------------------------------------------------------------------------------------
 private void plot_3_var(Canvas canvas) { 
  String text;
  // Scale symmetric around zero; drawScale and drawNumbers with value 90 put zero at 9 o'clock and
  // positive values upward.
  int from=-135,to=135,delta=+45; //from, to, delta, pictureScale
  float value=(float)climbRate;
  boolean ok=(Act01_Sensors.pressureDataAvailable||isDataAvailable(0));
  // Converted to the selected unit before filtering, so after a unit change the filter glides from
  // the old-unit value.
  value=Act07_Panel.getClimbRateValue(value,FileHandler.panelFlag[16]);
  value=lowPassFilter(indexClimbRate,value);
  if(ok){
   String dimension=Act07_Panel.getClimbRateUnit(FileHandler.panelFlag[16]);
   text="climb rate = "+String.format(Locale.US,"%+1.1f",value);
   text+=" "+dimension;
  }
  else{
   text="climb rate = "+noData;
  }
  canvas.drawText(text,tSize,tSize2, paintText2);
  text="derived";
  canvas.drawText(text,tSize,2*tSize2, paintText2);
  canvas.translate(x0, y0);      //starting positions (center)
  float factor=0.2f;
  double value1;
  drawScale(
    canvas,from,to,delta,90,factor); //rotate symbol cc to set to zero (direction=0)
  // Step 3 gives 15 degrees per unit and labels -9 to 9; step 500 gives 0.09 degrees per unit and
  // labels -1500 to 1500. A climb of 2 in the first case points 30 degrees above zero.
  value1=drawNumbers(canvas,from,to,delta,90,FileHandler.panelFlag[16]==0?3:500); //rotate symbol cc to set to zero (direction=0)
  drawUnit(canvas, Act07_Panel.getClimbRateUnit(FileHandler.panelFlag[16]),  0.25f);
  drawNeedle(canvas, from,to,90,value*value1); 
 }
 //--------------------------------------------------------------------------------------------
 private void plot_4_ils(Canvas canvas) {
  // getTime is called on this below, so a location must already have been set.
  Location location=myLocation;
  float h=tSize2;
  // Start of the bottom text block, leaving room for three lines above the lower edge.
  float h3=ysize-tSize-2*tSize2;
   float value;
   String text;
   if(isDataAvailable(0)){
    text=ICAOcode.equals("")?"----":ICAOcode+" ("+pureName+")";
   }
   else {
    text=noData;
   }
   canvas.drawText(text, tSize, h, paintText2);
   h+=tSize2;
   canvas.drawText(runwayId, tSize, h, paintText2);
   h=h3;
   // Bearing and distance lines stay empty until calculateILSdata has found a valid bearing.
   if(bearingValid) {
    text=String.format(Locale.US,"%.1f",bearing)+"\u00b0";
   }
   else{
    text="";
   }
   canvas.drawText(text,tSize,h, paintText2); h+=tSize2;
   if(bearingValid) {           //distance to airport
    text=String.format(Locale.US,"%1.1f",
        Act07_Panel.adaptUnitDistance((float)distanceToCenter,FileHandler.panelFlag[9])
        )+" "+TimeView.getDistanceUnit();  
   }
   else{text="";}
   canvas.drawText(text,tSize,h, paintText2); h+=tSize2;
   long millis1=location.getTime();
   text=timeFunctions.limitString(
      timeFunctions.timeToString(millis1,0),8)+" UTC";
   canvas.drawText(text,tSize,h, paintText2); 
   canvas.translate(x0, y0);      //starting positions (center)
   //---------------------------------------
   // NAV window
   canvas.drawCircle(0,0,radius,paintCircle);   //compass rose
   canvas.drawCircle(0,0,radius*0.1f,paintNeedle);   
   // Short cross ticks every 0.16 of the radius along both axes, five per side, reaching 0.8 of
   // the radius, the full-deflection distance.
   int n=10;
   float h0=radius*0.08f;
   float h1=2*h0;
   for(int i=-n/2;i<=n/2;i++) { //NAV cross 5x5
    value=h1*i;
    if(i!=0)canvas.drawLine(0-h0,value,+h0+0,value,paintNeedle);
    if(i!=0)canvas.drawLine(value,0-h0,value,+h0+0,paintNeedle);
   }
   float riadius6=radius*0.5f;
   float radius7=h1*5;  //full deflection
   double deltaCog;
   // The rim dot shows the bearing to the airport relative to the last valid course over ground,
   // in -180..180; within 90 degrees the airport counts as ahead.
   if(bearingValid){
    deltaCog=angleFunctions.normalize180(bearing-GeoData.lastValidCoG);
    canvas.rotate((float)deltaCog);
    canvas.drawCircle(0,-radius*1.05f,radius*0.05f,paintBall);
    canvas.rotate((float)-deltaCog);
    boolean airportAhead=Math.abs(deltaCog)<=90;
    // Metre deviations are drawn in blue and angular deviations in black or, with the airport
    // behind, red; each is clamped to its limit and scaled so the limit reaches radius7, e.g. 1.25
    // degrees gives 0.4 of the radius.
    if(ILSvalid){
     Paint paint=airportAhead?paintNeedle2:paintRed;
     float x0=(float)Math.min(Math.max(horizontalDistance,-limitHoriM),limitHoriM)*radius7/limitHoriM;
     canvas.drawLine(x0,riadius6, x0,-riadius6, paintBlue);        //Y axis
     float y0=(float)Math.min(Math.max(verticalDistance,-limitVertM),limitVertM)*radius7/limitVertM;
     canvas.drawLine(-riadius6,y0,riadius6,y0, paintBlue);     //X axis
     x0=(float)Math.min(Math.max(dLocalizer,-limitLocDeg),limitLocDeg)*radius7/limitLocDeg;
     canvas.drawLine(x0,riadius6,x0,-riadius6,paint);  //localizer
     y0=(float)Math.min(Math.max(dGlideSlope,-limitGlsDeg),limitGlsDeg)*radius7/limitGlsDeg;
     // The angular glide-slope bar is drawn at -y0, so a positive dGlideSlope sits above centre
     // while the blue metre bar for a positive verticalDistance sits below.
     canvas.drawLine(riadius6,-y0,-riadius6,-y0,paint);    //glideslope
    }
    //arrow "TO"
    Paint paintA=airportAhead?paintBall:paintNeedle;
    Paint paintB=airportAhead?paintNeedle:paintBall;
    value=radius*0.4f;
    float h5=radius*0.2f;
    float tipSize=radius*0.2f;
    float v=radius*0.18f;
    //-----------------------------------------------------------------------------
    drawTriangle(canvas, value,-h5,tipSize,v,false,paintA);
    drawTriangle(canvas, value,+h5,tipSize,v,true,paintB);
    Rect rect2=getRectangle("TO",paintText2);
    float w=(rect2.right-rect2.left); //text width
    canvas.drawText("TO",value+(tipSize-w)/2,-h5-1.3f*v,paintText2);
    rect2=getRectangle("FR",paintText2);
    w=(rect2.right-rect2.left);
    h=(rect2.bottom-rect2.top);
    canvas.drawText("FR",value+(tipSize-w)/2,+h5+1.3f*v+1*h, paintText2);
   }
 }
 //--------------------------------------------------------------------------------------------
 private void plot_4_hori(Canvas canvas) {
  float h=tSize2;
  float h2=1.0f;  //factor for line 2
  // Offsets are removed for the drawing, but the header text shows the raw roll and pitch.
  float valueRoll=(float)angleFunctions.normalize180(roll-rollOffset);
  float valuePitch=(float)angleFunctions.normalize180(pitch-pitchOffset);
  String text="roll = "+String.format(Locale.US,"%+1.1f", roll)+
              ", pitch = "+String.format(Locale.US,"%+1.1f", pitch);
  canvas.drawText(text, tSize,h, paintText2);
  h+=h2*tSize2;
  text=rotationCase[Act13_Cockpit.withRotationSensor];
  canvas.drawText(text, tSize,h, paintText2);
  canvas.translate(x0, y0);      //starting positions (center)
  //----------------------------------------------------------------------------------
  drawScale(canvas,-90,90,30,0,-0.15f);
  int[] p=new int[] {-45,45};
  for(int i=0;i<p.length;i++){
   float h4=radius*-0.10f;
   float angle=p[i];
   canvas.rotate(+angle);  
   canvas.drawCircle(0,-radius+h4/2,radius*0.03f,paintBall);
   canvas.rotate(-angle);
  }
  for(int j=-20;j<=20;j+=10) {
   if(j==0)continue;
   float h4=radius*-0.05f;
   float angle=j;
   canvas.rotate(+angle);  
   canvas.drawCircle(0,-radius+h4/2,radius*0.02f,paintBall);
   canvas.rotate(-angle);
  }
  float baseWidth=radius*0.15f;              //triangle size
  float baseHeight=radius*0.15f;
  // Fixed roll pointer just outside the top of the circle; with up set the apex lies below the
  // base, pointing at the rim.
  drawTriangle(canvas, -baseWidth/2,-(radius+baseHeight),baseWidth,baseHeight,true,paintBall);
  float scale=radius*0.16f;             //x axis
  float scaleV=radius*0.16f;             
  //-------------------------------------------------------------clip on circular area
  Path path=new Path();
  path.addCircle(0,0,radius,Path.Direction.CCW);
  canvas.clipPath(path,Region.Op.INTERSECT);
  // Four times the larger view side, so the shifted and rotated horizon still covers the circle.
  int width=(int)(4*Math.max(xsize, ysize));
  if(firstHori){
   firstHori=false;
   newBitmap = Bitmap.createScaledBitmap(Act13_Cockpit.bitmapHorizon, width, width, true);
  }
  float col = newBitmap.getHeight()/2f;          //lage der mitte
  float row = newBitmap.getWidth()/2f;
  // 0.16 of the radius per 5 degrees of pitch: pitch 10 moves the horizon by 0.32 of the radius.
  float offset=scaleV*valuePitch/5;
  canvas.translate(0,-offset);
  canvas.rotate(valueRoll);
  canvas.drawBitmap(newBitmap,-row,-col,null);
  canvas.drawLine(0,0,radius,radius,paintNeedle3); //upper right
  canvas.drawLine(0,0,-radius,radius,paintNeedle3); //upper left
  //--------------------------------------------- pitch graduation
  for(int j=-30;j<=30;j+=5) { //in 5° steps
   float depth=scaleV*j/5;              //--- depth
   if(j==0)continue;
   if(j/10*10==j){
    text= ""+Math.abs(j);
    Rect rect=getRectangle(text,paintText3);
    int w=(rect.right-rect.left); //text width
    int h3=(rect.bottom-rect.top);
    canvas.drawText(text, 0-w/2,h3/2+depth, paintText3);
    if(j>0){      //positive = down
     canvas.drawLine(0-scale,depth,-depth,depth,paintNeedle3);
     canvas.drawLine(0+scale,depth,depth,depth,paintNeedle3);
    }
    else {
     canvas.drawLine(0-scale,depth,0-2.3f*scale,depth,paintNeedle3);
     canvas.drawLine(0+scale,depth,0+2.3f*scale,depth,paintNeedle3);
    }
   }
   else {
    canvas.drawLine(0-scale,depth,+scale,depth,paintNeedle3);
   }
  }
  // Undoes the roll and pitch moves in reverse order so the yellow reference is drawn fixed at the
  // centre.
  canvas.rotate(-valueRoll);
  canvas.translate(0,offset);
  //-------------------------------------------------fixed part yellow line
  h=0.20f*radius;  //inner end of the leaf
  float h0=0.75f*radius; //outer end of the leaf
  canvas.drawLine(-h,0,-h0,0,paintYellow); //left
  canvas.drawLine(+h,0,+h0,0,paintYellow); //right
  float h1=0.08f*radius;  //tick length
  canvas.drawLine(-h,0,-h,+h1,paintYellow); //left
  canvas.drawLine(+h,0,+h,+h1,paintYellow); //right
  canvas.drawCircle(0,0,radius*0.03f,paintYellow);  //small middle circle 
  //-------------------------------------------------fixed part airplane symbol
  h=0.15f*radius; //width
  h0=0.15f*radius; //high
  // The top triangle turns with the roll against the fixed scale; drawn filled yellow, then
  // outlined in black.
  canvas.rotate(valueRoll);
  drawTriangle(canvas, -h/2,-(radius-h0),h,h0,false,paintYellow);
  drawTriangle(canvas, -h/2,-(radius-h0),h,h0,false,paintNeedle);
  canvas.rotate(-valueRoll);
 }
 //--------------------------------------------------------------------------------------------
 private void drawScale(Canvas canvas,int from,int to, int delta, float value,float factor) {
  canvas.drawCircle(0,0,radius,paintCircle);           //outer circle
  canvas.drawCircle(0,0,0.05f*radius,paintNeedle);     //center
  for(int angle=from;angle<=to;angle+=delta) {
   float length1=radius*factor;
   canvas.rotate(angle-value);  
   canvas.drawLine(0,-radius,0,-radius+length1,paintNeedle);
   canvas.rotate(-(angle-value));
  }
 } 
 //--------------------------------------------------------------------------------------------
 private double drawNumbers(Canvas canvas,int from,int to, int delta, float value,double value0) {
  // Degrees per displayed unit, also returned so callers can turn a value into a needle angle;
  // delta 30 with value0 5 gives 6, so the 150-degree mark reads "25".
  double scale=delta/value0;
  float radius7=0.7f*radius;
  for(int angle=from;angle<=to;angle+=delta) {
   String text=String.format(Locale.US,"%.0f",angle/scale);
   // Labels sit at 0.7 of the radius, angles measured clockwise from the top, since the text is
   // placed at (y1, -x1), centred by its bounds.
   double phi=(angle-value)*(Math.PI/180);
   float x1=(float)(radius7*Math.cos(phi));
   float y1=(float)(radius7*Math.sin(phi));
   Rect rect=getRectangle(text,paintText1);
   float w=(rect.right-rect.left); //text width
   float h=(rect.bottom-rect.top);
   canvas.drawText(text, y1-w/2,-(x1-h/2), paintText1);
  }
  return scale;
 } 
 //--------------------------------------------------------------------------------------------
 private Rect getRectangle(String text,Paint paint) {
  // Also switches the paint to left alignment, which the centring arithmetic in the callers relies
  // on.
  paint.setTextAlign(Paint.Align.LEFT);
  paint.getTextBounds(text,0,text.length(),rect);
  return rect;
 }
 //--------------------------------------------------------------------------------------------
 private void drawUnit(Canvas canvas,String text,float factor) {
  Rect rect2=getRectangle(text,paintText2);
  float w=(rect2.right-rect2.left); //text width
  float h=(rect2.bottom-rect2.top);
  // Centres the text horizontally and places it factor times the radius below the centre.
  canvas.drawText(text,-w/2,-(-factor*radius-h/2), paintText2);  
 }
 //--------------------------------------------------------------------------------------------
 private void drawNeedle(Canvas canvas, int from,int to,float value0,double value) {
  // The needle is clamped to the scale range, rotated by angle minus value0 and the rotation
  // undone.
  float angle=Math.min(Math.max((float)value,from),to);
  canvas.rotate(angle-value0);
  canvas.drawLine(0,0,0,-length,paintNeedle);
  canvas.rotate(-angle+value0);
 }
 //--------------------------------------------------------------------------------------------
 private void drawTriangle(Canvas canvas, float p1x, float p1y, float length,
                           float height, boolean up,Paint paint) {
  // p1 is the left base corner, the base runs `length` to the right, and the apex is mid-base;
  // screen y grows downward, so up=true puts the apex below the base.
  PointF
   p1 = new PointF(p1x   , p1y),
   p2 = new PointF(p1x+length/2, (up?p1y+height:p1y-height)),
   p3 = new PointF(p1x+length, p1y);
  Path path = new Path();
  path.setFillType(Path.FillType.EVEN_ODD);
  path.moveTo(p1.x,p1.y);
  path.lineTo(p2.x,p2.y);
  path.lineTo(p3.x,p3.y);
  path.close();
  canvas.drawPath(path, paint);
 }
 //---------------------------------------------------------------------------------------
 public static void calculateILSdata(Location location){
  // The three Location objects are created once, on the first call.
  if(firstRun1){
   firstRun1=false;
   cockpitPosition[0]=new Location("rwy");
   cockpitPosition[1]=new Location("loc");
   cockpitPosition[2]=new Location("gls");
  }
  //-------------------------------------------  
  AirportData airportData;
  airportData=AirportData.getAirportData(location,false);
  // Without an airport the method ends early and all previous airport and deviation values stay as
  // they were.
  if(airportData==null)return;
  ICAOcode=airportData.ICAOcode;
  pureName=airportData.pureName;
  cockpitPosition[0].setLatitude(airportData.latitude);
  cockpitPosition[0].setLongitude(airportData.longitude);
  cockpitPosition[0].setProvider(ICAOcode+" ("+pureName+")");
  cockpitPositionsValid=1;
  //---------------------------------------------
  double lat0=location.getLatitude();
  double lng0=location.getLongitude(); 
  double corr=DEG2M;
  double dLat,dLng,dist;
  //---------------------- localizer deviation
  double geoOrientation=0,rwyOrientat018=0;
  String subRwy="";
  if(airportData.hasILSdata){
   subRwy=airportData.subRwy;
   geoOrientation=airportData.geoOrientation;
   rwyOrientat018=airportData.rwyOrientat018;
   ILSvalid=true;
   runwayId="RWY "+String.format(Locale.US,"%02d",(int)rwyOrientat018)+subRwy;
  }
  else{
   geoOrientation=0;
   ILSvalid=false;
   runwayId="";
  }
  //---------------------------------- distance airport <-> new location ! center
  double lat1=airportData.latitude;
  double lng1=airportData.longitude;
  dLat=(lat1-lat0)*corr;
  dLng=(lng1-lng0)*corr*airportData.cosLatitude; //isotropic coordinates.
  distanceToCenter=(float)Math.sqrt(dLat*dLat+dLng*dLng);
  // atan2 of east over north gives 0 for north and 90 for east; with zero distance or no valid
  // GPS, bearing keeps its old value and is marked invalid.
  if(distanceToCenter!=0&&Act01_Sensors.globalGpsValid) {
   bearing=(float)(Math.atan2(dLng,dLat)*(180/Math.PI));
   bearing=angleFunctions.normalize360(bearing);
   bearingValid=true;
  }
  else{bearingValid=false;}
  //------------------------------------localizer horizontal deviation in meter
  if(!airportData.hasILSdata) return;
  int factor=1;
  double delta=Math.abs(angleFunctions.normalize180(bearing-geoOrientation));
  // Approaching from the far end, more than 90 degrees off the runway direction, the direction
  // turns by 180, the number by 18 and L and R are swapped: runway 09 at 90 degrees with bearing
  // 260 gives delta 170 and "RWY 27".
  if(delta>90){
   factor=-1;
   geoOrientation+=180;
   rwyOrientat018+=18;
   if(subRwy.equals("L")){subRwy="R";} //swap
   else if (subRwy.equals("R")){subRwy="L";}
   runwayId="RWY "+String.format(Locale.US,"%02d",(int)rwyOrientat018)+subRwy;
  }
  // The localizer point lies half the runway length plus offset from the centre along the runway,
  // factor choosing the side; metres become degrees through M2DEG, longitude divided by the cosine
  // of latitude.
  double lxAir=(airportData.runwayLength/2+airportData.offset)*factor;
  double latitude1=lat1+airportData.cosOrientation*lxAir*M2DEG;
  double longitude1=lng1+airportData.sinOrientation*lxAir*
              M2DEG/airportData.cosLatitude;
  dLat=(latitude1-lat0)*corr;
  dLng=(longitude1-lng0)*corr*airportData.cosLatitude;
  dist=(float)Math.sqrt(dLat*dLat+dLng*dLng);
  // With zero distance or no valid GPS, dLocalizer and horizontalDistance keep their previous
  // values.
  if(dist==0||!Act01_Sensors.globalGpsValid){
  }
  else{
   double bearingLoc=Math.atan2(dLng,dLat)*(180/Math.PI);
   bearingLoc=angleFunctions.normalize360(bearingLoc);
   dLocalizer=angleFunctions.normalize180(bearingLoc-geoOrientation);  
   // Cross-track distance in metres from the runway axis, sign flipped with factor so it keeps its
   // side when the approach direction is reversed.
   horizontalDistance=-factor*(airportData.sinOrientation*dLat-airportData.cosOrientation*dLng); //horizontal distance to NAV axis
  }
  //------------------------------------------------- glideSlope -------------
  lxAir=factor*(airportData.runwayLength/2-airportData.offset); //distance center <-> NAV POS
  latitude1=lat1-airportData.cosOrientation*lxAir*M2DEG;
  longitude1=lng1-airportData.sinOrientation*lxAir*M2DEG/airportData.cosLatitude;
  dLat=(latitude1-lat0)*corr;
  dLng=(longitude1-lng0)*corr*airportData.cosLatitude;
  dist=(float)Math.sqrt(dLat*dLat+dLng*dLng);
  if(dist==0||!Act01_Sensors.globalGpsValid) {
  }
  else {
   double height;
   // Height is the z value of stack entry 6 when pressure data exist, 0 if that entry is empty,
   // otherwise the fix altitude.
   if(Act01_Sensors.pressureDataAvailable){
    int icalt=Act01_Sensors.seStack.getIndex(6);
    if(icalt!=-999&&Act01_Sensors.seStack.getEntry(icalt).numValues>0) {
     height=Act01_Sensors.seStack.getEntry(icalt).timeData.getLast1Values().z;
    }
    else{
     height=0;
    }
   }
   else {
    height=location.getAltitude(); //profit from last GPS altitude
   }
   // Elevation angle above the airport minus the nominal slope; dist 3000 m, 200 m above and a
   // 3-degree slope give 3.81 - 3 = 0.81, so dGlideSlope is -0.81, and with tanGlideSlope 0.0524
   // verticalDistance is 200 - 157 = 43 m.
   double deltaHeight=height-airportData.elevation;
   double directionGlideSlopeDeg=Math.atan2(deltaHeight,dist)*(180/Math.PI);
   directionGlideSlopeDeg-=airportData.glideSlope;
   directionGlideSlopeDeg=angleFunctions.normalize180(directionGlideSlopeDeg);
   dGlideSlope=-directionGlideSlopeDeg; //positive = down!!!
   verticalDistance=deltaHeight-dist*airportData.tanGlideSlope; //vertical distance to NAV axis
  }
 }
 //-------------------------------------------------------------------------------------- 
 private boolean isDataAvailable(int sensor){
  boolean dataAvailable=false;
  // getIndex returns -999 when the sensor has no entry; data count as available only when an entry
  // exists and holds at least one value.
  int index=Act01_Sensors.seStack.getIndex(sensor);
  if (index!=-999&&Act01_Sensors.seStack.getEntry(index).numValues > 0) {
   dataAvailable=true;
  }
  return dataAvailable;
 } 
 //-------------------------------------------------------------------------------------- 
 @Override
 protected void onDraw(Canvas canvas) {
  super.onDraw(canvas);
  // Geometry comes from the current view size: 1080 by 1920 gives radius 432 and needle length
  // 388.8.
  xsize = getWidth();
  ysize=getHeight();
  x0 = xsize/2;                     
  y0 = ysize/2;
  radius = 0.40f * Math.min(xsize,ysize);
  length = radius * 0.9f;
  // The heading window rectangle is rebuilt only when the size changes.
  if(xsize!=oldXsize||ysize!=oldYsize){
   oldXsize=xsize;
   oldYsize=ysize;
   float v1=compY*radius;
   float u1=compX*radius;
   compass=new RectF(-u1,-v1,u1,v1);
  }
  // Integer division gives the page number, e.g. 42 gives 4; pages 0 and 4 choose their plot from
  // the page mode, page 5 passes it on.
  float id=myId/10;
  switch(myId){
   case ID_0_COG: 
   case ID_0_HDG:
                         switch (FileHandler.cockpitInt[(int)id]){
                          case 0: plot_0_cog(canvas);
                                          break;
                          case 1: plot_0_hdg(canvas);
                                          break;
                          default:
                         }          
                         break;
   case ID_1_SOG: plot_1_sog(canvas);
                        break;
   case ID_2_ALT: plot_2_alt(canvas);
                        break;
   case ID_3_VAR: plot_3_var(canvas);
                        break;
   case ID_4_ILS:
   case ID_4_HORI: switch(FileHandler.cockpitInt[(int)id]){
                              case 0: plot_4_utc(canvas);
                                              break;
                              case 1: plot_4_ils(canvas);
                                              break;
                              case 2: plot_4_hori(canvas);
                                              break;
                              default:
                             }
                             break;
   case ID_5_ROT:
   case ID_5_BALL: plot_5_rot(canvas,FileHandler.cockpitInt[(int)id]);
                              break;
   default:
   }
  // Marks the frame as finished for isGraphicComplete.
  timeOnDrawFinish=Math.max(timeOnDrawFinish,System.currentTimeMillis());
 }
 //------------------------------------------------------------------------------------------
private void plot_4_utc(Canvas canvas) {
 Location location=myLocation;
  float h=tSize2;
  String text;
  // The fix time is read even when no data are available.
  long millis1=location.getTime();
  if(isDataAvailable(0)){
   text="time = "+timeFunctions.limitString(
     timeFunctions.timeToString(millis1,0),8)+" UTC";
  }
  else{
   text="time = "+noData;
  }
  canvas.drawText(text, tSize, h, paintText2);
  text="GPS";
  h+=tSize2;
  canvas.drawText(text, tSize, h, paintText2);
  canvas.translate(x0, y0);      //starting positions (center)
  //---------------------------------------
  int delta=90;
  float factor=0.2f;
  // Ticks every 30 degrees; numbers every 90 degrees with step 3 read 3, 6, 9, 12.
  drawScale(canvas,30,360,30,0,factor);                     //scale
  drawNumbers(canvas,delta,360,delta,0,3);                  //numbers
  drawUnit(canvas, "UTC",  0.25f);
  //----------------------------------------
  for (int j=0;j<360;j+=6) { //minute graduation
   float angle=j;
   if(j%30==0) {factor=0.2f;} //5 minutes
   else {factor=0.05f;} 
   float length1=radius*factor;
   canvas.rotate(+angle);
   canvas.drawLine(0,-radius,0,-radius+length1,paintNeedle);
   canvas.rotate(-angle);
  }
  // Time of day from epoch milliseconds, 6 degrees per second or minute and 30 per hour plus the
  // minute fraction: 13:45:30 gives 180, 270 and 412.5, which draws as 52.5.
  long totalSeconds=millis1/1000;
  // Seconds, minutes and hours of the UTC day, taken from the fix time.
  long seconds=(totalSeconds)%60;
  long minutes=(totalSeconds/60)%60;
  long hours=(totalSeconds/3600)%24;
  canvas.rotate((float)(6*seconds));
  canvas.drawLine(0,0,0,-length,paintCircle);
  canvas.rotate(-(float)(6*seconds));
  canvas.rotate((float)(6*minutes));
  canvas.drawLine(0,0,0,-0.8f*length,paintNeedle);
  canvas.rotate(-(float)(6*minutes));
  canvas.rotate((float)(30*(hours+minutes/60.0)));
  canvas.drawLine(0,0,0,-0.6f*length,paintNeedle2);
  canvas.rotate(-(float)(30*(hours+minutes/60.0)));
 }
//======================================================
private void plot_5_rot(Canvas canvas, int mode) {
 String text;
 float value;
 float h=tSize2;
 float h2=1.0f;  //factor for line 2
 value=(float)rateOfTurn;
 // The filtered rate is clamped to plus or minus 9 before unit conversion.
 value=Math.max(Math.min(lowPassFilter(indexRateOfTurn,value),9),-9);
 if(isDataAvailable(3)){
  text="rate of turn = "+String.format(Locale.US,"%+1.1f",
          Act07_Panel.adaptUnitRot(value,FileHandler.panelFlag[8]));
  text+=" "+Act07_Panel.getRotUnit(FileHandler.panelFlag[8]);
 }
 else{
  text="rate of turn = "+noData;
 }
 canvas.drawText(text, tSize,h, paintText2);
 h+=h2*tSize2;
 // Mode 1 adds the ball readings and their source to the header.
 if(mode==1){
   text="ball: ax = "+String.format(Locale.US,"%+1.1f",ax)
                   +", ay = "+String.format(Locale.US,"%+1.1f",ay);
   canvas.drawText(text, tSize,h, paintText2);
   h+=h2*tSize2;
   text=gravityCase[Act13_Cockpit.withGravitySensor];
   canvas.drawText(text, tSize,h, paintText2);
  }
 //-------------------------------------------------------------rot
 if(mode==0){
   canvas.translate(x0, y0);      //starting positions (center)
  //----------------------------
  float factor=-0.15f;
  drawScale(canvas,-135,+135,45,0,factor);                     //scale
  // Step 3 gives 15 degrees per unit and labels -9 to 9; step 200 gives 0.225 degrees per unit and
  // labels -600 to 600.
  double value1=drawNumbers(canvas,-135,+135,45,0,FileHandler.panelFlag[8]==0?3:200); //numbers
  drawUnit(canvas, Act07_Panel.getRotUnit(FileHandler.panelFlag[8])
                           ,  0.25f);
  drawNeedle(canvas, -135,+135,0,Act07_Panel.adaptUnitRot(value,
                                  FileHandler.panelFlag[8])*value1); 
 }
 //-------------------------------------------------------------ball
 else{
  canvas.translate(x0, y0);      //starting positions (center)
  //----------------------------
  float factor=-0.2f;
  // Each call leaves two outward ticks: at plus and minus 90 and at plus and minus 110.
  drawScale(canvas,-90,+90,180,0,factor);
  factor=-0.2f;
  drawScale(canvas,-110,+110,220,0,factor);
  //-----------------------
  float radius7=radius*1.2f;
  // "L" and "R" sit 1.2 radii from the centre, 32 degrees below the horizontal.
  double phi=(20*1.6)*(Math.PI/180);
  float x1=(float)(radius7*Math.cos(phi));
  float y1=(float)(radius7*Math.sin(phi));
  text="L";
  canvas.drawText(text,-x1,y1, paintText2);
  text="R";
  canvas.drawText(text,x1,y1, paintText2);
  //----------------------
  text="2 MIN";
  drawUnit(canvas, text,  0.6f);
  //----------------------
  text="Turn Coordinator";
  Rect rect1=getRectangle(text,paintText2);
  float w=(rect1.right-rect1.left); //text width
  canvas.drawText(text,-w/2,radius*0.4f, paintText2);
  //----------------------
  float angle=value*20/3;
  canvas.rotate(angle);  
  float length1=radius*0.9f; 
  float length2=radius*0.2f;
  canvas.drawLine(-length1,0,length1,0,paintNeedle2);
  canvas.drawLine(0,0,0,-length2,paintNeedle2);
  canvas.drawLine(-length2,-length2/2,length2,-length2/2,paintNeedle2);
  canvas.rotate(-angle);  
  //-----------------------
  float delta=10;  //tilt of the tube ends
  float width=0.12f*radius;
  // The tube is an arc of a circle centred 2 radii above the dial centre, between radius 3r and 3r
  // plus two widths, spanning 80 to 100 degrees at the bottom; both ends are half-circle caps
  // tilted by 10 degrees.
  float radius2=radius*2;                                 //center of the tube arc
  float radius3=radius2+radius;                           //inner tube radius
  float radius4=radius3+2*width;                          //outer tube radius
  float x=0;                                             //center
  canvas.translate(x,-radius2);   
  canvas.drawArc(-radius4,-radius4,radius4,radius4,80,20,false,paintCircle);  //outer
  canvas.drawArc(-radius3,-radius3,radius3,radius3,80,20,false,paintCircle);  //inner
  canvas.rotate(-delta);  
  canvas.drawArc(x-width,radius3,     width,radius4,        -90,180,false,paintCircle);
  canvas.rotate(+delta);  
  canvas.rotate(+delta);  
  canvas.drawArc(x-width,radius3,     width,radius4,        +90,180,false,paintCircle);
  canvas.rotate(-delta);  
  // Accelerations are smoothed with 0.5 for the gravity sensor and 0.2 otherwise; the first pass
  // copies them so the ball starts at the current reading.
  double factor1=(Act13_Cockpit.withGravitySensor==2?0.5:0.2);
  if(firstRun2) {
    firstRun2=false;
    axf=ax;ayf=ay;
  }
  else {
   axf+=(ax-axf)*factor1;
   ayf+=(ay-ayf)*factor1;
  }
  // If either smoothed component is zero the previous angle is kept; the atan2 arguments depend on
  // screen orientation.
  if(axf!=0&&ayf!=0){
   if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT){
    gravAngle1=Math.atan2(-ayf,axf)*(180/Math.PI);
   }
   else{
    gravAngle1= Math.atan2(axf,ayf)*(180/Math.PI);
   }
  }
  double value2=gravAngle1-slipOffset;
  gravAngle2=value2;
  // Folded into -90..90, then clamped to 10 degrees either way: 95 becomes -85 and then -10.
  if(value2>90){value2-=180;}
  if(value2<-90){value2+=180;}
  gravAngle2=Math.max(Math.min(value2,10),-10);
  int color1=Color.LTGRAY;
  int color2=Color.DKGRAY;
  RadialGradient g=new RadialGradient(
   -width/4,-width/2, width,
   color1,color2,
   Shader.TileMode.MIRROR);
  paintBubble.setShader(g);
  // The ball is placed on the tube midline by turning around the arc centre, then turned back so
  // the gradient highlight stays upper left.
  canvas.rotate((float)gravAngle2);  
  canvas.translate(0,radius3+width);   
  canvas.rotate((float)-gravAngle2); 
  canvas.drawCircle(0,0,width*0.90f,paintBubble);
  canvas.rotate((float)gravAngle2);
  canvas.translate(0,-radius3-width);
  canvas.rotate((float)-gravAngle2);
  canvas.drawLine(-1.2f*width, radius4, -1.2f*width, radius3, paintNeedle); 
  canvas.drawLine(1.2f*width, radius4, 1.2f*width, radius3, paintNeedle); 
  canvas.translate(0,radius2);
  }
  }
 //--------------------------------------------------------------------------------------------
 private float lowPassFilter(int index,float value) {
  // Exponential smoothing; the stored value is shared by all instances and updated on every call.
  filteredValue[index]+=alfa*(value-filteredValue[index]);
  return(filteredValue[index]);
 }
 //--------------------------------------------------------------------------------------------------
 private class ScaleListener 
      extends ScaleGestureDetector.SimpleOnScaleGestureListener{
  @Override
  public boolean onScale(ScaleGestureDetector detector ) {
   timeInvalidate=Math.max(timeInvalidate,System.currentTimeMillis());
   invalidate();
   return true;
  }
 }
 //--------------------------------------------------------------------------------------------------
 @Override
 public boolean onTouchEvent(MotionEvent motionEvent) {
  // The pinch detector sees every event before the tap and long-press handling.
  mScaleDetector.onTouchEvent(motionEvent);
  int action = MotionEventCompat.getActionMasked(motionEvent);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                timeDown=System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                long timeUp=System.currentTimeMillis();
                // A long press flips the page's toggle state; the offset is only set or cleared
                // when the page shows the matching mode.
                if(timeUp-timeDown>timeTrigger){ //long click
                    float id=myId/10;
                    toggle[(int)id]=1-toggle[(int)id]; //change state
                    double value=0;
                    switch((int)id){
                        case 0: if(FileHandler.cockpitInt[(int)id]==1) {
                                FileHandler.logEntry(TAG+
                                    "reset compass;cog;"+cog+";heading;"+heading+";variation;"+
                                         FileHandler.windTriangle[6]);
                                sendMessageToActivity("compass offset "
                                     +toggleText[toggle[(int)id]],-1);
                                // Heading offset is heading minus course plus windTriangle[6]:
                                // heading 100, course 95 and 2 give 7, so the compass then shows
                                // 93.
                                headingOffset=toggle[(int)id]!=0?
                                   angleFunctions.normalize180(
                                   heading-cog+FileHandler.windTriangle[6])
                                 :value;
                                }
                                break;
                        case 4: if(FileHandler.cockpitInt[(int)id]==2) {
                                FileHandler.logEntry(TAG+
                                     "reset horizon;roll;"+roll+";pitch;"+pitch);
                                sendMessageToActivity("horizon offset "
                                    +toggleText[toggle[(int)id]],-1);
                                // Current roll and pitch become zero on the horizon; toggling off
                                // restores zero offsets.
                                rollOffset=toggle[(int)id]!=0?roll:value;
                                pitchOffset=toggle[(int)id]!=0?pitch:value;
                                }
                                break;
                        case 5: if(FileHandler.cockpitInt[(int)id]==1) {
                                FileHandler.logEntry(TAG+
                                     "reset bubble level;angle;"+gravAngle1);
                                sendMessageToActivity("slip offset "
                                    +toggleText[toggle[(int)id]],-1);
                                // The current ball angle becomes the slip zero.
                                slipOffset=toggle[(int)id]!=0?gravAngle1:value;
                                }
                                break;
                     }
                }
                else{
                    float id=myId/10;
                    // A tap advances the page mode; on page 4 each disabled ILS or horizon mode
                    // adds one more step, so from mode 0 with both disabled the tap passes modes 1
                    // and 2.
                    FileHandler.cockpitInt[(int)id]=incrementIndex((int)id);
                    if(id==4){
                     if(!FileHandler.withILS&&FileHandler.cockpitInt[(int)id]==1){
                      incrementIndex((int)id);   //no ILS: skip
                     }
                     if(!FileHandler.withHORI&&FileHandler.cockpitInt[(int)id]==2){
                      incrementIndex((int)id);   //no HORI: skip
                     }
                    }
                }
                // The view redraws after either kind of release, and every event is consumed.
                invalidate();
                break;
            default:
    }
  return true;
}
//--------------------------------------------------------------------------------------------------
private int incrementIndex(int id){
   // Wraps at numPictureCase[id], e.g. with 3 cases mode 2 goes to 0; the new mode is stored and
   // returned.
   FileHandler.cockpitInt[id]=
      (FileHandler.cockpitInt[id]+1)%FileHandler.numPictureCase[id];
   return FileHandler.cockpitInt[id];
}
}
