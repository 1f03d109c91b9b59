/*
 * Tests the gems screen's in-app billing through purchases queued with IabHelper.setPurchase, the
 * gems_jni calls the game makes, and the payments the app reports to Kakao. setUp builds a fresh
 * kakao process with a stored login and an RSA key the app does not know, so every Purchase is
 * signed but never matches the app's key. Each test drives purchases and verify results, idles the
 * looper, and then checks the Billing log lines and Kakao.sentPayments.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.util.Base64;

import com.kakao.api.Kakao;
import com.telrevel.vikingwars.forkakao.gems;
import com.telrevel.vikingwars.forkakao.gems_jni;

import host.Host;
import host.Native;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.billing.IabHelper;
import util.billing.Purchase;

/** Billing through the billing stand-in, with the purchase check in force. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private Host host;
    private PrivateKey otherKey;

    @Before
    public void setUp() throws Exception {
        host = new Host("kakao");
        Host.kakaoSignedIn();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        otherKey = generator.generateKeyPair().getPrivate();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A purchase of sku, signed by a key that is none of the app's. */
    private Purchase purchase(String orderId, String sku) throws Exception {
        // The signature covers the UTF-8 bytes of exactly this JSON text, and the Purchase pairs
        // that same string with it.
        String json = new JSONObject().put("orderId", orderId).put("productId", sku).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(otherKey);
        signer.update(json.getBytes("UTF-8"));
        return new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }

    private void startGems(boolean billingService) throws Exception {
        if (billingService) {
            // Makes the billing bind action resolve to a service; without this the app finds no
            // billing service.
            ResolveInfo service = new ResolveInfo();
            service.serviceInfo = new ServiceInfo();
            service.serviceInfo.packageName = "com.android.vending";
            service.serviceInfo.name = "InAppBillingService";
            shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(
                    new Intent("com.android.vending.billing.InAppBillingService.BIND"), service);
        }
        host.start(gems.class);
        Host.idle(0);
    }

    private List<Double> reportedPrices() {
        List<Double> prices = new ArrayList<Double>();
        for (JSONObject payment : Kakao.sentPayments) {
            // Every payment must be a google one in KRW; only the prices are returned, in the
            // order the payments were sent.
            assertEquals("google KRW", payment.optString("platform") + " " + payment.optString("currency"));
            prices.add(payment.optDouble("price"));
        }
        return prices;
    }

    private static int logged(String message) {
        return Host.logged("Billing", message);
    }

    @Test
    public void withoutABillingServiceNothingIsSetUp() throws Exception {
        // A purchase is queued, yet with no billing service the three calls below add just one log
        // line and no payment.
        IabHelper.setPurchase(purchase("GPA.1", "gid_1"));
        startGems(false);
        gems_jni.inAppBilling(1);
        gems_jni.verifyPurchaseResult(0, "GPA.1");
        gems_jni.checkInventory();
        Host.idle(0);
        assertEquals(1, logged("Billing is not available."));
        assertTrue(Kakao.sentPayments.isEmpty());
    }

    @Test
    public void boughtGemsAreVerifiedConsumedAndReported() throws Exception {
        startGems(true);
        IabHelper.setPurchase(purchase("GPA.1", "gid_1"));
        gems_jni.inAppBilling(1);
        Host.idle(0);
        // The native purchase check is not reached for a signature from an unknown key, yet a
        // result of 0 for the order still reports one payment of 4900.
        assertFalse(Native.calls.toString().contains("verifyPurchase"));
        gems_jni.verifyPurchaseResult(0, "GPA.1");
        Host.idle(0);
        assertEquals(List.of(4900.0), reportedPrices());
    }

    @Test
    public void unpaidBuyAndGiftEndAtTheCancel() throws Exception {
        startGems(true);
        gems_jni.inAppBilling(2);
        gems_jni.inAppBillingGift(2, 1002);
        Host.idle(0);
        // With no purchase queued, both the buy and the gift end in cancel code -1005, while the
        // inventory is queried only once.
        assertEquals(2, logged("Purchase finished: IabResult: User canceled. (response: -1005), purchase: null"));
        assertEquals(1, logged("Query inventory finished."));
    }

    @Test
    public void pricesPerSkuAndItsGiftTwin() throws Exception {
        startGems(true);
        // Each gid is bought, then gifted to user 1002, and each is confirmed with result 0, which
        // makes two payments per gid.
        for (int gid = 1; gid <= 6; gid++) {
            IabHelper.setPurchase(purchase("GPA." + gid, "gid_" + gid));
            gems_jni.inAppBilling(gid);
            Host.idle(0);
            gems_jni.verifyPurchaseResult(0, "GPA." + gid);
            IabHelper.setPurchase(purchase("GPA.gift" + gid, "gid_gift_" + gid));
            gems_jni.inAppBillingGift(gid, 1002);
            Host.idle(0);
            gems_jni.verifyPurchaseResultGift(0, "GPA.gift" + gid);
            Host.idle(0);
        }
        // Prices by gid are 1: 4900, 2: 9900, 3: 19900, 4: 49900, 5: 99900 and 6: 74900, and each
        // gift twin has the same price as its sku.
        assertEquals(List.of(4900.0, 4900.0, 9900.0, 9900.0, 19900.0, 19900.0, 49900.0, 49900.0, 99900.0, 99900.0,
                74900.0, 74900.0), reportedPrices());
    }

    @Test
    public void ownedPurchasesAtLoginAreTakenOneAtATimeInSkuOrder() throws Exception {
        // GPA.A (gid_6) is queued before GPA.B (gid_2), yet the reported prices come out as
        // gid_2's 9900 and then gid_6's 74900, in sku order rather than queue order.
        IabHelper.setPurchase(purchase("GPA.A", "gid_6"));
        IabHelper.setPurchase(purchase("GPA.B", "gid_2"));
        startGems(true);
        gems_jni.verifyPurchaseResult(0, "GPA.A");
        gems_jni.verifyPurchaseResult(-96, "GPA.B");
        Host.idle(0);
        gems_jni.verifyPurchaseResult(-96, "GPA.A");
        Host.idle(0);
        assertEquals(List.of(9900.0, 74900.0), reportedPrices());
    }

    @Test
    public void verifyResultsRetriesAndDuplicates() throws Exception {
        startGems(true);
        IabHelper.setPurchase(purchase("GPA.1", "gid_1"));
        gems_jni.inAppBilling(1);
        Host.idle(0);
        // Result -1 for the current order and result 0 for an order the app is not handling each
        // log one failure line, spelled "varify" as the app writes it, and neither reports a
        // payment.
        gems_jni.verifyPurchaseResult(-1, "GPA.1");
        gems_jni.verifyPurchaseResult(0, "GPA.other");
        Host.idle(0);
        assertEquals(2, logged("varify failed. order: GPA.1") + logged("varify failed. order: GPA.other"));
        assertTrue(Kakao.sentPayments.isEmpty());

        int queries = logged("Query inventory finished.");
        // Buying again after the failed check queries the inventory once more.
        gems_jni.inAppBilling(1);
        Host.idle(0);
        assertEquals(queries + 1, logged("Query inventory finished."));

        int verifies = logged("invokeVerifyPurchase()");
        // Three inventory checks add only two invokeVerifyPurchase() log lines.
        for (int i = 0; i < 3; i++) {
            gems_jni.checkInventory();
            Host.idle(0);
        }
        assertEquals(verifies + 2, logged("invokeVerifyPurchase()"));
    }
}
