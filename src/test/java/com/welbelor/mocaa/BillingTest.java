/*
 * Exercises the billing flow through the SDK's public calls: choosing a store, listing its
 * products, buying, recording, consuming and force-consuming purchases. Three helpers turn
 * callback calls into return values by capturing the listener's argument in an AtomicReference and
 * passing it to await. Every test calls startSdk first and then setStore, because product queries,
 * purchases and consumption all act on the billing's current store. The store client classes are
 * primed with setPaidPurchase before buying; a product that was not primed comes back as
 * USER_CANCELED.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.billingclient.api.BillingClient;
import com.gaa.sdk.iap.PurchaseClient;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaResult;

import org.json.JSONArray;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Billing stores, products, purchases and consuming. */
public class BillingTest extends SdkTestBase {

    /**
     * Switches the current store and returns the result given to the listener; the same string is
     * what getCurrentStore().getStoreType() reports afterwards.
     */
    private MocaaResult setStore(String store) {
        AtomicReference<MocaaResult> set = new AtomicReference<>();
        MocaaSDK.setBillingStore(activity, store, set::set);
        return await(set);
    }

    /**
     * The developer payload is built from the order code, so order "order-1" sends
     * "payload-order-1"; the order code comes back in the recorded purchase as order_code.
     */
    private MocaaBillingResult purchase(String product, String order) {
        AtomicReference<MocaaBillingResult> got = new AtomicReference<>();
        MocaaSDK.purchaseItem(activity, product, order, "payload-" + order, got::set);
        return await(got);
    }

    /**
     * Only the purchase list passed to the listener is kept; its result argument is discarded, so
     * callers see the list alone.
     */
    private List<MocaaBillingResult> unconsumed() {
        AtomicReference<List<MocaaBillingResult>> got = new AtomicReference<>();
        MocaaSDK.queryUnconsumed(activity, (result, purchases) -> got.set(purchases));
        return await(got);
    }

    @Test
    public void setBillingStoreForEachStoreAndRefuseUnknown() {
        startSdk();
        assertTrue(setStore("playstore").isSuccess());
        assertEquals("playstore", MocaaSDK.getSdk().getBilling().getCurrentStore().getStoreType());
        assertTrue(setStore("onestore").isSuccess());
        assertEquals("onestore", MocaaSDK.getSdk().getBilling().getCurrentStore().getStoreType());
        // An unknown store type is refused synchronously with a RuntimeException rather than
        // through the listener, which is why the listener itself calls fail.
        try {
            MocaaSDK.setBillingStore(activity, "appstore", r -> fail("no store to set up"));
            fail("an unknown store type throws");
        } catch (RuntimeException e) {
            assertEquals("Invalid StoreType:appstore", e.getMessage());
        }
        // The failed switch still removed the onestore set just before: the current store is
        // cleared before the new type is checked, so a bad type leaves no store at all.
        assertNull("the old store is dropped first", MocaaSDK.getSdk().getBilling().getCurrentStore());
    }

    @Test
    public void queryProductsOfTheCurrentStore() throws Exception {
        startSdk();
        setStore("playstore");
        AtomicReference<MocaaApiResult> play = new AtomicReference<>();
        MocaaSDK.queryProducts(activity, play::set);
        // The product list sits under "products" in the API response; playstore returns three
        // entries with svc032.gem_60 first.
        JSONArray products = await(play).getResponse().getJSONArray("products");
        assertEquals(3, products.length());
        assertEquals("svc032.gem_60", products.getJSONObject(0).getString("product_code"));

        setStore("onestore");
        AtomicReference<MocaaApiResult> one = new AtomicReference<>();
        MocaaSDK.queryProducts(activity, one::set);
        // The same query after switching stores reaches the other store's catalogue, which has one
        // product fewer.
        assertEquals("onestore sells no monthly pass", 2, await(one).getResponse().getJSONArray("products").length());
    }

    @Test
    public void paidPurchaseIsRecordedThenConsumed() throws Exception {
        startSdk();
        setStore("playstore");
        // Marks the product as paid so the following purchaseItem completes instead of being
        // cancelled, as the unpaid test below shows.
        BillingClient.setPaidPurchase("svc032.gem_330");
        MocaaBillingResult bought = purchase("svc032.gem_330", "order-1");
        assertTrue(bought.toResultDescription(), bought.isSuccess());
        assertEquals("order-1", bought.getPurchase().getString("order_code"));
        assertTrue(bought.getPurchase().getInt("purchase_no") > 0);
        // A successful purchase is recorded on the server exactly once, and the record's
        // purchase_no is positive.
        assertEquals(1, countRequests("/billing/purchase"));
        // Recording does not consume: the purchase, matched by its token, stays listed as
        // unconsumed until consumeItem runs.
        assertEquals(bought.getPurchaseToken(), unconsumed().get(0).getPurchaseToken());

        AtomicReference<MocaaBillingResult> consumed = new AtomicReference<>();
        MocaaSDK.consumeItem(activity, bought, consumed::set);
        assertTrue(await(consumed).isSuccess());
        assertEquals(0, unconsumed().size());

        // Consuming the same result a second time fails with FAILED because the store no longer
        // owns that purchase.
        AtomicReference<MocaaBillingResult> again = new AtomicReference<>();
        MocaaSDK.consumeItem(activity, bought, again::set);
        assertEquals("a consumed purchase is no longer owned", MocaaBillingResult.FAILED, await(again).getResultCode());
    }

    @Test
    public void forceConsumeAllOnOneStore() {
        startSdk();
        setStore("onestore");
        PurchaseClient.setPaidPurchase("svc032.gem_60");
        PurchaseClient.setPaidPurchase("svc032.gem_330");
        assertTrue(purchase("svc032.gem_60", "o-1").isSuccess());
        assertTrue(purchase("svc032.gem_330", "o-2").isSuccess());
        assertEquals(2, unconsumed().size());

        AtomicReference<MocaaResult> all = new AtomicReference<>();
        // forceConsumeAll consumes every unconsumed purchase of the current store in one call,
        // here both gem purchases.
        MocaaSDK.forceConsumeAll(activity, all::set);
        assertTrue(await(all).isSuccess());
        assertEquals(0, unconsumed().size());
    }

    @Test
    public void unpaidPurchaseIsCancelledAndNothingRecorded() {
        startSdk();
        setStore("playstore");
        // No setPaidPurchase for this product, so the store cancels it; nothing is sent to
        // /billing/purchase and nothing stays owned.
        assertEquals(MocaaBillingResult.USER_CANCELED, purchase("svc032.gem_60", "o-3").getResultCode());
        assertEquals(0, countRequests("/billing/purchase"));
        assertEquals(0, unconsumed().size());
    }

    @Test
    public void purchaseTheServerRefusesStaysUnconsumed() {
        startSdk();
        setStore("onestore");
        PurchaseClient.setPaidPurchase("svc032.monthly_pass");
        // The store took payment, so FAILED comes from the recording step; the purchase is still
        // held as unconsumed afterwards.
        assertEquals(MocaaBillingResult.FAILED, purchase("svc032.monthly_pass", "o-4").getResultCode());
        assertEquals(1, unconsumed().size());
        // forceConsumeAll also consumes purchases the server never recorded.
        AtomicReference<MocaaResult> all = new AtomicReference<>();
        MocaaSDK.forceConsumeAll(activity, all::set);
        assertTrue(await(all).isSuccess());
    }
}
