/*
 * Drives the ad-removal purchase through the app's screens against the billing client's test
 * hooks. Each test builds an AppRun, in most cases with the store offering "remove_ad", and sets
 * the next purchase state or the acknowledgement answer. It then clicks the ad button or the
 * settings buy entry. The billing client answers through a main-looper Handler, so each click is
 * followed by run.settle() before anything is asserted. assertAdsShown checks that the two ad
 * views and the stored "remove_ad" flag agree.
 */
package jp.ne.norverio.android.gchorda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.preference.Preference;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ne.norverio.android.gchord4.R;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static AppRun withProduct() {
        // querySkuDetailsAsync returns only products whose sku is in the requested list, so the
        // app must ask for exactly "remove_ad" to see this offer.
        return new AppRun(() -> BillingClient.offerProduct("remove_ad", "$1.99"));
    }

    private static Preference buyEntry(AppRun run) {
        run.select(R.id.navigation_settings);
        // findPreference gives null when the screen holds no such key, which is how tests check
        // that the entry is gone.
        return ((PrefFragment) run.shown()).findPreference("prf_buyPaidVersion");
    }

    private static void assertAdsShown(AppRun run, boolean shown) {
        int visibility = shown ? View.VISIBLE : View.GONE;
        assertEquals(visibility, run.activity.findViewById(R.id.btn_ads).getVisibility());
        assertEquals(visibility, run.activity.findViewById(R.id.adView).getVisibility());
        // The stored flag is true exactly when the ads are hidden; the false default covers a key
        // never written.
        assertEquals(!shown, run.prefs().getBoolean("remove_ad", false));
    }

    @Test
    public void withoutAProductTheEntryGoesAndNoFlowStarts() {
        AppRun run = new AppRun();
        assertNull(buyEntry(run));
        // Fewer details than products leaves the manager disconnected: the ad button starts nothing.
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        run.activity.findViewById(R.id.btn_ads).performClick();
        run.settle();
        assertFalse(RemoveAdProduct.getRemoveAdInstance().isRemoveAdReady());
        assertAdsShown(run, true);
    }

    @Test
    public void theEntryShowsThePriceAndTheAdButtonBuysAndHidesTheAds() {
        AppRun run = withProduct();
        assertEquals("Remove the ads: $1.99", buyEntry(run).getSummary().toString());
        // A cancelled flow changes nothing.
        run.activity.findViewById(R.id.btn_ads).performClick();
        run.settle();
        assertAdsShown(run, true);
        // launchBillingFlow resets this state to UNSPECIFIED after one use, so each purchase needs
        // its own call.
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        run.activity.findViewById(R.id.btn_ads).performClick();
        run.settle();
        assertTrue(RemoveAdProduct.getRemoveAdInstance().isRemoveAdReady());
        assertAdsShown(run, false);
        assertNull(buyEntry(run));
    }

    @Test
    public void aPendingPurchaseFromTheEntryShowsPending() {
        AppRun run = withProduct();
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PENDING);
        buyEntry(run).performClick();
        run.settle();
        // The entry's summary switches from the price to a pending notice, while the ads stay.
        assertEquals("Purchase pending", buyEntry(run).getSummary().toString());
        assertAdsShown(run, true);
    }

    @Test
    public void aFailedAcknowledgementLeavesTheItemUnbought() {
        AppRun run = withProduct();
        // acknowledgePurchase then leaves the purchase unacknowledged and posts response code 6.
        BillingClient.setAcknowledgeResponse(BillingClient.BillingResponseCode.ERROR);
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        buyEntry(run).performClick();
        run.settle();
        assertFalse(RemoveAdProduct.getRemoveAdInstance().isRemoveAdReady());
        assertFalse(RemoveAdProduct.getRemoveAdInstance().isRemoveAdPending());
        assertAdsShown(run, true);
    }
}
