// Stand-in for Play Billing, a billing service that is not rebuilt here: there is no store, so it
// answers unpaid. Setup ends unavailable (so no prices), a purchase flow answers unavailable and no
// purchase is owned; only a test's own call to answerForTest changes what setup and purchase flows
// answer. Consume and acknowledge answer OK for a purchase with a token, as for one a test hands in.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static int answer = BillingResponseCode.BILLING_UNAVAILABLE;

    /** For tests only: the answer of setup and of purchase flows from now on. */
    public static void answerForTest(int responseCode) {
        answer = responseCode;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new BillingResult(answer));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<SkuDetails>());
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(answer);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<Purchase>());
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        listener.onConsumeResponse(result(params.purchaseToken), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(result(params.purchaseToken));
    }

    private static BillingResult result(String purchaseToken) {
        return new BillingResult(purchaseToken == null ? BillingResponseCode.DEVELOPER_ERROR : BillingResponseCode.OK);
    }
}
