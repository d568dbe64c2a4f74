/*
 * Connects to Google Play Billing when constructed and loads the price text and launch parameters
 * of five in-app products into two maps keyed by product id, which getPrezzo and purchaseSub read.
 * Purchases the store reports arrive in onPurchasesUpdated: every product but LIFETIME is consumed
 * first, then handlePurchase acknowledges it and records the "abbonato" flag and a "scadenza"
 * timestamp in the "check_timestamp" preferences and in the Firestore "users" document named by
 * the stored androidId. checkPurchases queries owned products and clears that state, remotely and
 * then locally, when none are owned or the remembered product is no longer PURCHASED. The maps are
 * filled only by the asynchronous query after setup, and the activity passed in must be a
 * SettingsActivity because handlePurchase casts it.
 */
package it.zaldetro.publicprivacy.money;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import it.zaldetro.publicprivacy.SettingsActivity;
import it.zaldetro.publicprivacy.db.ShareData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager implements PurchasesUpdatedListener {

  /**
   * Supplies the context for the billing client, the preferences and the purchase screen, and is
   * cast to SettingsActivity once a purchase is acknowledged.
   */
  private Activity activity;
  private BillingClient billingClient;
  /**
   * Price string per product id, as returned by the store; empty until the product query in the
   * setup callback succeeds.
   */
  private HashMap<String,String> prezzi;
  /**
   * Ready-built launch parameters per product id, filled alongside prezzi and read by purchaseSub.
   */
  private HashMap<String,BillingFlowParams> billingFlowParams;
  /**
   * Product ids queried at setup and matched in handlePurchase to pick the length of access; every
   * one except LIFETIME is consumed after purchase.
   */
  public static final String ONEMONTH = "one_month";
  public static final String THREEMONTH = "three_months";
  public static final String SIXMONTH = "six_months";
  public static final String TWELVEMONTH = "twelve_months";
  public static final String LIFETIME = "lifetime";

  public BillingManager(Activity a){
    activity = a;
    // setListener(this) routes purchase results to onPurchasesUpdated.
    billingClient = BillingClient.newBuilder(activity).enablePendingPurchases()
          .setListener(this).build();
    prezzi = new HashMap<String, String>();
    billingFlowParams = new HashMap<>();

    // The connection is asynchronous, so the constructor returns before any price or launch
    // parameter is available.
    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        // Products are queried only when setup succeeds; any other result leaves both maps empty.
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
          List<String> skuList = new ArrayList<> ();
          skuList.add(ONEMONTH);
          skuList.add(THREEMONTH);
          skuList.add(SIXMONTH);
          skuList.add(TWELVEMONTH);
          skuList.add(LIFETIME);
          SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
          // All five ids are queried as INAPP one-time products, including the time-limited ones,
          // which is why those are consumed rather than left owned.
          params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
          billingClient.querySkuDetailsAsync(params.build(),
              new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult,
                   List<SkuDetails> skuDetailsList) {
                  // An id the store doesn't return gets no entry, so getPrezzo yields null for it
                  // and purchaseSub finds no parameters for it.
                  if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                      String sku = skuDetails.getSku();
                      String price = skuDetails.getPrice();
                      prezzi.put(sku,price);
                      billingFlowParams.put(sku,BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
                    }
                  }
                }
              });
        }
      }
      @Override
      public void onBillingServiceDisconnected() {
      }
    });



  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
      for (Purchase purchase : purchases) {
        // Pending or otherwise unfinished purchases are skipped here.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
          continue;
        }
        // Consuming a time-limited product lets the same product be bought again later;
        // handlePurchase runs only once the consume succeeds.
        if(!purchase.getSku().equals(LIFETIME)) {
          ConsumeParams consumeParams =
              ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
          billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @Nullable String s) {
              if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                handlePurchase(purchase);
              }
              else{
                SharedPreferences prefs = activity.getSharedPreferences("check_timestamp", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("abbonato", false);
                editor.putLong("scadenza",Calendar.getInstance().getTimeInMillis());
                editor.apply();
                SharedPreferences pref = activity.getSharedPreferences("settings",0);
                FirebaseFirestore db = FirebaseFirestore.getInstance();
                Map<String, Object> data = new HashMap<>();
                data.put("abbonato",false);
                data.put("scadenza",Calendar.getInstance().getTimeInMillis());
                // The Firestore document id is the androidId kept in the "settings" preferences.
                db.collection("users").document(pref.getString("androidId","")).update(data);
              }
            }
          });
        }
        else{
          // l'acquisto a vita non si consuma, va solo confermato
          handlePurchase(purchase);
        }
      }
    }
  }

  /**
   * Acknowledges a completed purchase, computes the end time from the product id and stores it
   * with the product id locally and in Firestore, then refreshes the settings screen.
   */
  private void handlePurchase(Purchase purchase) {
    AcknowledgePurchaseParams acknowledgePurchaseParams =
        AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken())
            .build();
    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
      @Override
      public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        if(purchase.getSku().equals(LIFETIME)){
          Calendar c = Calendar.getInstance();
          c.setTime(c.getTime());
          // Lifetime access is stored as an end time 100 years from now, so a purchase made in
          // year Y expires in year Y+100.
          c.add(Calendar.YEAR,100);
          long scadenza = c.getTimeInMillis();
          SharedPreferences prefs = activity.getSharedPreferences("check_timestamp", 0);
          SharedPreferences.Editor editor = prefs.edit();
          editor.putBoolean("abbonato", true);
          editor.putLong("scadenza", scadenza);
          editor.putString("purchase", purchase.getSku());
          editor.apply();
          SharedPreferences pref = activity.getSharedPreferences("settings",0);
          FirebaseFirestore db = FirebaseFirestore.getInstance();
          Map<String, Object> data = new HashMap<>();
          data.put("abbonato",true);
          data.put("scadenza",scadenza);
          db.collection("users").document(pref.getString("androidId","")).update(data);
          // nascondo tasto acquisto
          ((SettingsActivity)activity).hidePurchaseButton();
          ((SettingsActivity)activity).updateDaysLeft();
        }
        else{
          Calendar c = Calendar.getInstance();
          c.setTime(c.getTime());
          long scadenza;
          // Calendar.add moves by calendar months and clamps the day, so ONEMONTH bought on 31
          // January ends on the last day of February.
          switch (purchase.getSku()){
            case ONEMONTH:
              c.add(Calendar.MONTH,1);
              scadenza = c.getTimeInMillis();
              break;
            case THREEMONTH:
              c.add(Calendar.MONTH,3);
              scadenza = c.getTimeInMillis();
              break;
            case SIXMONTH:
              c.add(Calendar.MONTH,6);
              scadenza = c.getTimeInMillis();
              break;
            case TWELVEMONTH:
              c.add(Calendar.YEAR,1);
              scadenza = c.getTimeInMillis();
              break;
            // Any id outside these four cases stores 0 as the end time.
            default:
              scadenza = 0;
          }
          // Local state also keeps the product id under "purchase", which checkPurchases later
          // compares against the store.
          SharedPreferences prefs = activity.getSharedPreferences("check_timestamp", 0);
          SharedPreferences.Editor editor = prefs.edit();
          editor.putBoolean("abbonato", true);
          editor.putLong("scadenza", scadenza);
          editor.putString("purchase",purchase.getSku());
          editor.apply();
          SharedPreferences pref = activity.getSharedPreferences("settings",0);
          FirebaseFirestore db = FirebaseFirestore.getInstance();
          Map<String, Object> data = new HashMap<>();
          data.put("abbonato",true);
          data.put("scadenza",scadenza);
          db.collection("users").document(pref.getString("androidId","")).update(data);
          // nascondo tasto acquisto
          ((SettingsActivity)activity).hidePurchaseButton();
          ((SettingsActivity)activity).updateDaysLeft();
        }
      }
    });
  }

  /**
   * Opens the store purchase screen for a product id loaded at setup and returns only the launch
   * response code; the purchase itself arrives later in onPurchasesUpdated.
   */
  public int purchaseSub(String subscriptionId) {
    BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams.get(subscriptionId));
    int response = result.getResponseCode();
    return response;
  }

  /**
   * Returns the store's price text for the id, or null when that id hasn't been loaded.
   */
  public String getPrezzo(String idSub){
    return prezzi.get(idSub);
  }


  /**
   * Reads the INAPP purchases the billing client reports and resets the stored access state when
   * nothing is owned or the remembered product is no longer in PURCHASED state.
   */
  public void checkPurchases() {
    // controllo se sono iscritto ancora
    Purchase.PurchasesResult queryPurchase = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
    List<Purchase> queryPurchases = queryPurchase.getPurchasesList();
    if (queryPurchases != null && queryPurchases.size() > 0) {
      SharedPreferences pref = activity.getSharedPreferences("check_timestamp",0);
      String purchaseId = pref.getString("purchase",null);
      for(Purchase purchase: queryPurchases){
        // State is cleared only when a returned purchase matches the remembered id and isn't
        // PURCHASED; for example, a remembered "three_months" with a PENDING three_months purchase
        // clears it, while no remembered id, or one with no matching purchase, changes nothing.
        if(purchaseId != null && purchaseId.equals(purchase.getSku()) && purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED){
          // nessun acquisto
          Log.e("PURCHASES","NO");
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            ShareData shareData = new ShareData(activity);
            // manageAndroidId runs before shareData.androidId is read as the document id.
            shareData.manageAndroidId();
            Map<String, Object> data = new HashMap<>();
            data.put("abbonato", false);
            // FieldValue.delete removes the scadenza field from the document instead of writing a
            // value.
            data.put("scadenza", FieldValue.delete());
            db.collection("users").document(shareData.androidId).update(data)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                  @Override
                  public void onSuccess(Void v) {
                    SharedPreferences prefs = activity
                        .getSharedPreferences("check_timestamp", 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("abbonato", false);
                    editor.remove("scadenza");
                    editor.remove("purchase");
                    editor.apply();
                  }
                });

        }
      }
    }
    else {
      // nessun acquisto
      Log.e("PURCHASES","NO");
      // With no owned products at all, the same reset runs unconditionally.
      FirebaseFirestore db = FirebaseFirestore.getInstance();
      ShareData shareData = new ShareData(activity);
      shareData.manageAndroidId();
      Map<String, Object> data = new HashMap<>();
      data.put("abbonato", false);
      data.put("scadenza", FieldValue.delete());
      db.collection("users").document(shareData.androidId).update(data)
          .addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void v) {
              SharedPreferences prefs = activity
                  .getSharedPreferences("check_timestamp", 0);
              SharedPreferences.Editor editor = prefs.edit();
              editor.putBoolean("abbonato", false);
              editor.remove("scadenza");
              editor.remove("purchase");
              editor.apply();
            }
          });
    }
  }
}
