// Stand-in for Play Billing, a billing service that is not rebuilt here (see BillingClient): with no
// store there is no product to describe, so nothing makes one.
package com.android.billingclient.api;

public abstract class SkuDetails {

    public abstract String getSku();

    public abstract String getPrice();
}
