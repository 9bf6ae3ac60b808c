/*
 * Runs the upgrade screen, which sells the one-time product "proversion" through the Play Billing
 * client and keeps the app's pro flag in line with what the user owns. onCreate builds the views,
 * preferences and file handler, then calls initialize, which connects the billing client. When
 * setup succeeds, queryPurchases reads owned one-time purchases and checkForOwnedItems fills the
 * static ownedSKUs array and stores the pro flag through setProVersion. queryOneTimeProducts then
 * fetches details for products not yet owned into productDetails, which the upgrade button uses to
 * launch a purchase flow. Results arrive in onPurchasesUpdated, and handlePurchase acknowledges
 * each new purchase and sets the pro flag once the acknowledgment returns OK.
 */
package net.ixbedor.sensorrecording;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.ixbedor.sensorrecording.functions.Headline;
import net.ixbedor.sensorrecording.functions.MySharedPreferences;
import net.ixbedor.sensorrecording.functions.TimeFunctions;
import net.ixbedor.sensorrecording.handlers.CustomHorizontalScrollView;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.handlers.MenuLine;
import net.ixbedor.sensorrecording.handlers.VolumeControl;
import net.ixbedor.sensorrecording.views.MyMessage;

public class Act96_Upgrade extends Activity implements DialogInterface.OnClickListener, View.OnClickListener, PurchasesUpdatedListener {
    /**
     * Prefix put before every log entry written by this activity, so its lines can be filtered in
     * the log file.
     */
    static final String TAG="A96;";

    private static final String skuProVersion = "proversion";

    private static TimeFunctions tf = new TimeFunctions();

    /**
     * Product IDs this screen queries; ownedSKUs runs in parallel to it, so index i in both arrays
     * refers to the same product.
     */
    private static final String[] mySKUs = {skuProVersion};
    private static final int noOfSkus = mySKUs.length;
    /**
     * Static, so it is shared by every instance of the activity; checkForOwnedItems clears and
     * refills it, and queryOneTimeProducts reads it to skip products already owned.
     */
    private static boolean[] ownedSKUs = new boolean[noOfSkus];

    private final boolean doAcknowledgeForRelease = true;

    // Contains the billing code
    private BillingClient billingClient;
    /**
     * Stays null until the product details query answers, and that query is only sent when some
     * product is not owned, so an owner of every product keeps null here.
     */
    private ProductDetails[] productDetails = null;

    // fields used for data storage
    private MySharedPreferences msp;
    private FileHandler fhand;

    /**
     * Set true on any finished setup, whatever the response code, and false again when the service
     * disconnects.
     */
    private boolean serviceConnected=false;
    private Button keyUpgrade;
    private TextView textUpgrade;

    //dont ask again dialog
    private AlertDialog d2;

    //snackbar replacement
    private  MyMessage myMessage;
    /**
     * Shows messages other components send as local broadcasts; a missing duration extra becomes
     * -1.
     */
    private final BroadcastReceiver snackbarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String text1 = intent.getStringExtra("text1");
            String text2 = intent.getStringExtra("text2");
            int duration = intent.getIntExtra("duration",-1);
            myMessage.showMessage(text1,text2,duration);
        }
    };
    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so broadcast messages are shown only while
        // the activity is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(snackbarReceiver,
                new IntentFilter("net.ixbedor.sensorrecording.ACTION_SNACKBAR"));
    }
    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(snackbarReceiver);
    }

    /**
     * Builds the client with pending one-time purchases and automatic reconnection, and registers
     * this activity as the listener for purchase updates. startConnection returns at once; all
     * querying starts later in onBillingSetupFinished. Must run after msp and the views exist,
     * because the callbacks reach setProVersion and updateBannerAd.
     */
    public void initialize(){
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build()
                )
                .enableAutoServiceReconnection()
                .setListener(this)
                .build();
        FileHandler.logEntry(TAG+"initialize;billingClient");

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                serviceConnected=true;
                int responseCode = billingResult.getResponseCode();
                FileHandler.logEntry(TAG + "onBillingSetupFinished;responseCode;" + responseCode + ";debugMessage;" + billingResult.getDebugMessage());
                // Any other response code ends the chain here: nothing is queried and
                // productDetails stays null.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    FileHandler.logEntry(TAG + "BillingResponseCode.OK");
                    queryPurchases();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                serviceConnected=false;
                FileHandler.logEntry(TAG + "onBillingServiceDisconnected");
            }
        });
    }

    private void queryPurchases(){
        FileHandler.logEntry(TAG + "queryPurchases()");

        if (!billingClient.isReady()){
            FileHandler.logEntry(TAG+"BillingClient is not ready");
        }

        // Only one-time (INAPP) purchases are read; subscriptions are not part of this query.
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        billingClient.queryPurchasesAsync(
                queryPurchasesParams,
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        FileHandler.logEntry(TAG + "onQueryPurchasesResponse;responseCode;" + billingResult.getResponseCode() + ";debugMessage;" + billingResult.getDebugMessage());
                        if (purchases.size()==0){
                            FileHandler.logEntry(TAG+"no owned items found");
                        }else{
                            FileHandler.logEntry(TAG + "onQueryPurchasesResponse();" + getPurchaseText(purchases));
                        }
                        // checkForOwnedItems has to run first, because queryOneTimeProducts
                        // decides from ownedSKUs which products to ask about.
                        checkForOwnedItems(purchases);
                        queryOneTimeProducts();
                    }
                }
        );
    }

    /**
     * Builds log text with one block per purchase, using only the first product ID of each; an
     * empty list gives an empty string.
     */
    private String getPurchaseText(List<Purchase> purchases){
        String ret="";
        for (Purchase purchase : purchases){
            ret+="\n;------ purchase ------;";
            ret+="\n;productId;"+purchase.getProducts().get(0);
            ret+="\n;acknowledged;"+purchase.isAcknowledged();
            ret+="\n;state;"+purchase.getPurchaseState();
            ret+="\n;time;"+tf.getTimeString(purchase.getPurchaseTime(), -2L);
        }
        return ret;
    }

    /**
     * Builds log text with one block per product; the price is read from the one-time purchase
     * offer of each product.
     */
    private String getProductText(List<ProductDetails> productDetailsList){
        String ret="";
        for (ProductDetails details : productDetailsList){
            ret+="\n;------ productDetails ------;";
            ret+="\n;type;"+details.getProductType();
            ret+="\n;productId;"+details.getProductId();
            ret+="\n;name;"+details.getName();
            ret+="\n;description;"+details.getDescription();
            ret+="\n;title;"+details.getTitle();
            ret+="\n;price;"+details.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }
        return ret;
    }

    /**
     * Clears ownedSKUs, then marks each product found in the purchases. Example: one purchase of
     * "proversion" sets ownedSKUs[0] to true and calls setProVersion(true). An empty list leaves
     * every entry false and calls setProVersion(false), which clears the stored pro flag.
     */
    private void checkForOwnedItems(List<Purchase> ownedItems){
        FileHandler.logEntry(TAG+"checkForOwnedItems();ownedItems.size();"+ownedItems.size());

        boolean proVers = false;

        //first set all skus to false
        for(int count = 0; count < noOfSkus; count++)
            ownedSKUs[count] = false;

        if (ownedItems != null) {
            FileHandler.logEntry(TAG+"checkForOwnedItems();getPurchaseText();"+getPurchaseText(ownedItems));

            for(Purchase purchase : ownedItems){
                // Only the first product ID of a purchase is compared with mySKUs.
                String sku = (String)purchase.getProducts().get(0);
                //check which skus are owned, and set proversion, when pro is found
                for(int count = 0; count < noOfSkus; count++) {
                    if(mySKUs[count].equals(sku)){
                        ownedSKUs[count] = true;
                        break;
                    }
                }
                if(sku.equals(skuProVersion))
                    proVers = true;
            }
            setProVersion(proVers);
        }
    }

    /**
     * Asks for details only for products whose ownedSKUs entry is false. Example: with ownedSKUs
     * {false}, one INAPP product "proversion" is queried. With every entry true, no query is sent
     * and productDetails keeps its previous value. The first loop only counts the missing
     * products; the second builds the query list.
     */
    private void queryOneTimeProducts(){
        List <String> skus = new ArrayList<>();;
        for(int i = 0; i < noOfSkus; i++){
            String sku = mySKUs[i];
            if(!ownedSKUs[i]){
                skus.add(sku);
            }
        }
        if(skus.size()>0){
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for(int i = 0; i < noOfSkus; i++){
                if(!ownedSKUs[i]){
                    productList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(mySKUs[i])
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build());
                }
            }

            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();

            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsQueryResult) {
                            FileHandler.logEntry(TAG+"onSkuDetailsResponse();responseCode;"+billingResult.getResponseCode()+";debugMessage;"+billingResult.getDebugMessage());
                            // Replaces productDetails with whatever the query returned; an empty
                            // result makes the upgrade button report that the purchase is not
                            // possible.
                            productDetails = productDetailsQueryResult.getProductDetailsList().toArray(new ProductDetails[0]);
                            FileHandler.logEntry(TAG+"productDetails;to be purchased;"+getProductText(Arrays.asList(productDetails)));
                        }
                    }
            );
        }
    }

    /**
     * Writes the static pro flag, saves preferences, then refreshes the upgrade texts and the
     * headline.
     */
    private void setProVersion(boolean proVers) {
        MySharedPreferences.proVersion = proVers;
        msp.saveData();
        updateBannerAd();
        Headline hl = new Headline(this);
        hl.waitForHeadline(findViewById(R.id.headline),getString(R.string.app_name)+" "+MySharedPreferences.flavorHeadline[MySharedPreferences.getAppFlavor()]+" "+getVersionName(),getResources());
    }

    /**
     * Returns an empty string when the package info cannot be found.
     */
    private String getVersionName(){
        String versName="";
        try { versName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versName;
    }

    private void setBannerAd() {
        //Ad promotion
        updateBannerAd();
    }

    private void updateBannerAd(){
        ((Activity) this).runOnUiThread(new Runnable() {
            public void run() {
                // choose the texts depending on the app flavor
                if (MySharedPreferences.getAppFlavor() == 0) {
                    textUpgrade.setText(R.string.a96_01_01_a);
                    keyUpgrade.setText(R.string.a96_02_01_a);
                } else {
                    textUpgrade.setText(R.string.a96_01_01_b);
                    keyUpgrade.setText(R.string.a96_02_01_b);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        int understood = -1;
        if (extras != null) {
            understood = extras.getInt("upgrade");
            // Only the value 1357 in the "upgrade" extra opens the acknowledge dialog; a missing
            // extra or any other value does not.
            if(understood==1357) {
                FileHandler.logEntry("A96;onCreate;arg;" + understood);
                showAcknowledgeDialog();
            }
        }

        setContentView(R.layout.act96_upgrade);
        View rootView = findViewById(android.R.id.content);
        myMessage = new MyMessage(this,rootView);
        FileHandler.logEntry(TAG+"A96;onCreate");

        keyUpgrade = (Button) findViewById(R.id.KeyUpgrade);keyUpgrade.setOnClickListener(this);
        textUpgrade=(TextView)findViewById(R.id.TextUpgrade);

        //get shared preference handle
        msp = new MySharedPreferences(this, getSharedPreferences("SENSOR_DATA", 0));

        //get file handler/writer
        fhand = new FileHandler(this, rootView);

        Headline hl = new Headline(this);
        hl.waitForHeadline(findViewById(R.id.headline),getString(R.string.app_name)+" "+MySharedPreferences.flavorHeadline[MySharedPreferences.getAppFlavor()]+" "+getVersionName(),getResources());

        //setup menu
        MenuLine menuLine = new MenuLine(this);
        CustomHorizontalScrollView hsv = (CustomHorizontalScrollView) findViewById(R.id.hsv);
        menuLine.setMenuLine(this, this.getLayoutInflater(), hsv, R.id.button96);

        //promotion
        setBannerAd();

        initialize();

        // Keeps the screen on while the sensor service is running, using the helper on
        // Act01_Sensors.
        Act01_Sensors main = new Act01_Sensors();
        main.keepScreenOn(getWindow(), SensorService.serviceIsRunning);
    }

    @Override
    protected void onResume(){
        super.onResume();

        FileHandler.logEntry(TAG+"onResume");

    }

    /**
     * With flavor 0 it starts one billing flow for each entry in productDetails. If productDetails
     * is still null, because the query has not answered yet or was never sent, the click does
     * nothing. Any other flavor gets the not-required message.
     */
    private void upgradeAppButtonClicked() {
        if (MySharedPreferences.getAppFlavor() == 0) {
                FileHandler.logEntry(TAG+"Upgrade button clicked, launching purchase flow for upgrade.");
                if(productDetails!=null) {
                    if (productDetails.length == 0) {
                        FileHandler.logEntry(TAG + "Upgrade button clicked;productDetails.length == 0");
                        myMessage.showMessage(getString(R.string.notPossible),-1);
                    }
                    else {
                        for (ProductDetails productDetail:productDetails) {
                            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                    Collections.singletonList(
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    .setProductDetails(productDetail)
                                                    .build()
                                    );

                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build();

                            // Launch the billing flow
                            billingClient.launchBillingFlow(this, billingFlowParams);
                        }
                    }
                }

        } else {
            FileHandler.logEntry(TAG+"Upgrade button clicked, but Pro version is already in place.");
            myMessage.showMessage(getString(R.string.notRequired),-1);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        FileHandler.logEntry(TAG + "onPurchasesUpdated;responseCode;" + responseCode + ";debugMessage;" + billingResult.getDebugMessage());
        if (purchases != null) {
            FileHandler.logEntry(TAG + "onPurchasesUpdated();" + getPurchaseText(purchases));
            for (final Purchase purchase : purchases) {
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    handlePurchase(purchase);
                }
            }
        }
    }
    private void handlePurchase(final Purchase purchase) {
        // Only PURCHASED items are handled, so pending purchases are skipped here. A purchase
        // already acknowledged does not set the pro flag here; it is picked up by the next
        // queryPurchases.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                FileHandler.logEntry(TAG + "onAcknowledgePurchaseResponse(1);responseCode;" + billingResult.getResponseCode() + ";debugMessage;" + billingResult.getDebugMessage());
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    // The pro flag is set only after the acknowledgment returns OK
                                    // and the first product of the purchase is "proversion".
                                    if((purchase.getProducts().get(0)).equals(skuProVersion))
                                        setProVersion(true);
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Compares the view reference with the upgrade button; other views are ignored.
        if (v == keyUpgrade) {
            upgradeAppButtonClicked();
        }
    }

    public void onDestroy(){
        super.onDestroy();
        FileHandler.logEntry(TAG+"onDestroy");
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
    }
    /**
     * Builds the dialog from the act96_acknowledge layout. The negative button stores dontAskAgain
     * and saves preferences, while the positive button only closes the dialog.
     */
    private void showAcknowledgeDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.act96_acknowledge, null);
        builder.setView(dialogView);

        builder.setNegativeButton(getString(R.string.dontAskAgain), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                MySharedPreferences.dontAskAgain = true;
                msp.saveData();
                dialog.cancel();
            }});
        builder.setPositiveButton(this.getString(R.string.buttonLater), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }});
        d2 = builder.create();
        // The dialog is not shown while the activity is finishing, and then it is not styled.
        if (!this.isFinishing())
            d2.show();
        //dialog background difference from rest of page
        int mainTextColor = getResources().getColor(R.color.grey60);
        // the color is forced to be opaque
        d2.getWindow().getDecorView().getBackground().setColorFilter(new LightingColorFilter(0xFF000000, mainTextColor|255<<24));
        // These calls override the cancelable setting of the builder, so only the two buttons can
        // close the dialog.
        d2.setCancelable(false);
        d2.setCanceledOnTouchOutside(false);
        // The buttons are fetched and styled only when the activity is not finishing, which is
        // also the only case in which the dialog was shown.
        if (this.isFinishing()) return;
        Button bNegative = d2.getButton(DialogInterface.BUTTON_NEGATIVE);
        bNegative.setBackgroundResource(R.drawable.buttonno);
        // Change text color
        bNegative.setTextAppearance(this, R.style.ModeKey);
        bNegative.setAllCaps(false);
        Button bPositive = d2.getButton(DialogInterface.BUTTON_POSITIVE);
        bPositive.setBackgroundResource(R.drawable.buttonyes);
        // Change text color
        bPositive.setTextAppearance(this, R.style.ModeKey);
        bPositive.setAllCaps(false);
    }

    //write current settings to preferences and file
    private void doWriteSettings(){
        try {
            fhand.writeSettings(this);
        }
        catch (Exception e)
        {
            myMessage.showMessage(getString(R.string.writeFailed),0);
            e.printStackTrace();
        }
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        // Resets the file handler's consumer ID to 0 before settings are written; onResume here
        // does not set it again.
        FileHandler.consumerId=0;

        doWriteSettings();
    }

    /**
     * This is a volume key listener, the keys are handled by the volume control
     */
    private boolean replaySpeedChanged=false;
    private final VolumeControl volumeControl = new VolumeControl();
    /**
     * Calls super first so the default key handling always runs, then lets the volume control
     * handle the key; the result is true when either one handled it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean superHandled = super.onKeyDown(keyCode, event);
        boolean handled = volumeControl.handleKeyCode(this,myMessage,keyCode);
        replaySpeedChanged|=handled;
        return handled || superHandled;
    }

}
