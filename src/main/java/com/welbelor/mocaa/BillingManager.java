/*
 * Owns the single active store billing provider and forwards Activity lifecycle callbacks and
 * purchase requests to it. setStoreType must run before any purchase call: it destroys any
 * previous provider, creates one for "playstore" or "onestore" and initializes it with the
 * caller's listener. Lifecycle forwarding is skipped while no provider exists, but the purchase
 * and consumption methods call the provider directly. The one-store provider is loaded by
 * reflection, so its library is needed only when that store is selected.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;

import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.lang.reflect.Constructor;

public class BillingManager {

    private final MocaaSDKImp sdk;

    /**
     * Null until setStoreType runs, and replaced on each later call.
     */
    private MocaaBillingProvider billingProvider;

    public BillingManager(MocaaSDKImp sdk) {
        this.sdk = sdk;
    }

    /**
     * Empty: no provider exists yet here, since one is made only by setStoreType.
     */
    public void initialize(Activity activity) {

    }

    public void onStart(Activity activity) {
        if (billingProvider != null)
            billingProvider.onStart(activity);
    }

    public void onResume(Activity activity) {
        if (billingProvider != null)
            billingProvider.onResume(activity);
    }

    public void onPause(Activity activity) {
        if (billingProvider != null)
            billingProvider.onPause(activity);
    }

    public void onStop(Activity activity) {
        if (billingProvider != null)
            billingProvider.onStop(activity);
    }

    public void onDestroy(Activity activity) {
        if (billingProvider != null)
            billingProvider.onDestroy(activity);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (billingProvider != null)
            billingProvider.onActivityResult(activity, requestCode, resultCode, data);
    }

    public MocaaBillingProvider getCurrentStore() {
        return billingProvider;
    }

    public void setStoreType(Activity activity, String storeType, MocaaListener.SetBillingStoreListener listener) {
        // The old provider gets onDestroy before it is dropped, so switching stores tears down the
        // previous store first.
        if (billingProvider != null) {
            billingProvider.onDestroy(activity);
            billingProvider = null;
        }

        billingProvider = createProviderForStore(activity,storeType);
        // The listener is handed to the new provider's initialize and is not stored here.
        billingProvider.initialize(activity, listener);
    }

    /**
     * Requires a provider, since billingProvider is null until setStoreType has run.
     */
    public void unconsumedItems(Activity activity,
                                MocaaListener.UnconsumedListener listener) {
        billingProvider.unconsumedItems(activity, listener);

    }

    public void forceConsumeAllItems(Activity activity,
                                     MocaaListener.ForceConsumeAllProductsListener listener) {
        billingProvider.forceConsumeAllItems(activity, listener);
    }

    public void purchaseItem(Activity activity,
                             String productCode,
                             String orderCode,
                             String payload,
                             MocaaListener.PurchaseListener listener) {
        billingProvider.purchaseItem(activity, productCode, orderCode, payload, listener);
    }

    public void consumedItem(Activity activity,
                             MocaaBillingResult purchaseItem,
                             MocaaListener.PurchaseListener listener) {
        billingProvider.consumedItem(activity, purchaseItem, listener);

    }

    private MocaaBillingProvider createProviderForStore(Activity activity, String storeType) {
        MocaaBillingProvider result = null;

        // The match is exact and case-sensitive, so "PlayStore" or "ONESTORE" is rejected here.
        if (storeType.equals("playstore")) {
            result = createPlayStoreProvider();
        }
        else if (storeType.equals("onestore")) {
            result = createOneStoreProvider(activity);
        }
        else {
            throw new RuntimeException("Invalid StoreType:" + storeType);
        }

        return result;
    }

    private MocaaBillingProvider createPlayStoreProvider() {
        return new PlayStoreBillingProvider();
    }

    private MocaaBillingProvider createOneStoreProvider(Activity activity) {
        MocaaBillingProvider provider = null;

        SdkConfig config = sdk.getConfig();

        try {
            ApplicationInfo ai = activity.getApplicationInfo();
            Bundle metaData = ai.metaData;

            final String appId = config.getStoreInfo("onestore").getString("ONESTORE_APP_ID");
            final String publicKey = config.getStoreInfo("onestore").getString("ONESTORE_PUBLIC_KEY");

            String serverMode = config.getServerMode();
            // Any mode other than SERVER_LIVE, such as SERVER_ALPHA or SERVER_DEV, turns debug
            // mode on.
            boolean debugMode = !serverMode.equals("SERVER_LIVE");

            //Use Reflection For option libraries.
            Class<?> clazz = Class.forName("com.welbelor.mocaa.billing.onestore.Provider");
            // The loaded class must expose a public constructor taking (String, String, boolean),
            // which receives appId, publicKey and debugMode.
            Constructor<?> ctor = clazz.getConstructor(String.class, String.class, boolean.class);

            provider = (MocaaBillingProvider) ctor.newInstance(appId, publicKey,debugMode);

        } catch (Exception e) {
            Log.e("Mocaa", e.toString());
        }

        return provider;
    }
}
