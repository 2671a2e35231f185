/*
 * Tests the rules inside IabManager's shared instance. They cover reading response codes from
 * Bundles and Intents, paging purchases by continuation token, keeping the session cookie, and
 * posting forms to a backend. Each test starts from a torn-down and re-initialised singleton. The
 * paging tests put a scripted billing service into its private _service field, so getPurchases
 * answers fixed pages without any binding. The backend test posts to the local server that Host
 * starts and checks the requests that server logged.
 */
package jp.ne.obbelor.googleplay_nizikano2d;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ne.obbelor.iab.IabManager;
import jp.ne.obbelor.iab.IabPurchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The rules beneath the purchase flows. */
@RunWith(RobolectricTestRunner.class)
public class IabManagerTest {
    private final IabManager iab = IabManager.commonInstance();

    @Before
    public void setUp() {
        // The instance is shared across tests, so it is torn down first; initialize must come
        // after onDestroy so that one test's session or service does not reach the next.
        iab.onDestroy();
        iab.initialize(Host.app(), "agent");
    }

    @Test
    public void responseCodesAreReadAsIntegerOrLongElseBad() {
        Bundle bundle = new Bundle();
        assertEquals(IabManager.RESPONSE_RESULT_BAD, iab.getResponseCodeFromBundle(bundle));
        // Each put replaces the earlier value under "RESPONSE_CODE", so the int 7, then the long
        // 3, then the string "0" are each read alone; a string is not parsed and gives BAD.
        bundle.putInt("RESPONSE_CODE", 7);
        assertEquals(7, iab.getResponseCodeFromBundle(bundle));
        bundle.putLong("RESPONSE_CODE", 3L);
        assertEquals(3, iab.getResponseCodeFromBundle(bundle));
        bundle.putString("RESPONSE_CODE", "0");
        assertEquals(IabManager.RESPONSE_RESULT_BAD, iab.getResponseCodeFromBundle(bundle));

        // Intents follow the same rule: a long extra 5 reads as 5, and a missing "RESPONSE_CODE"
        // gives BAD.
        assertEquals(5, iab.getResponseCodeFromIntent(new Intent().putExtra("RESPONSE_CODE", 5L)));
        assertEquals(IabManager.RESPONSE_RESULT_BAD, iab.getResponseCodeFromIntent(new Intent().putExtra("other", 1)));
    }

    /**
     * Builds one getPurchases answer: id "a" gives data with purchaseToken "t-a" and signature
     * "s-a". Ids starting with "untokened" get data with no purchaseToken. next is the
     * continuation token, and null marks the last page.
     */
    private static Bundle page(int code, String next, String... productIds) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String id : productIds) {
            items.add(id);
            data.add("{\"productId\":\"" + id + "\"" + (id.startsWith("untokened") ? "" : ",\"purchaseToken\":\"t-" + id + "\"") + "}");
            signatures.add("s-" + id);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        bundle.putString("INAPP_CONTINUATION_TOKEN", next);
        return bundle;
    }

    /** A store whose getPurchases answers the given pages in turn, recording the tokens it is asked with. */
    private List<String> store(Bundle... pages) {
        List<String> tokens = new ArrayList<String>();
        // Replacing _service directly means no store needs to be installed or bound for these
        // tests.
        ReflectionHelpers.setField(iab, "_service", new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return 0;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                return null;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                return null;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                tokens.add(token);
                // The n-th call gets pages[n-1], so the first call, made with a null token, gets
                // the first page.
                return pages[tokens.size() - 1];
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String token) {
                return 0;
            }
        });
        return tokens;
    }

    private List<String> products() {
        List<String> found = new ArrayList<String>();
        for (IabPurchase purchase : iab.getPurchases("inapp")) {
            found.add(purchase.getProductId() + "/" + purchase.getSignature());
        }
        return found;
    }

    /**
     * Trace: the call with token null gets "a" and "untokened" and the token "next". "untokened"
     * is dropped for lacking a purchaseToken. The call with "next" gets "b" and a null token,
     * which ends the paging, giving a/s-a, b/s-b.
     */
    @Test
    public void purchasesArePagedByContinuationTokenAndThoseWithoutATokenDropped() {
        List<String> tokens = store(page(0, "next", "a", "untokened"), page(0, null, "b"));

        assertEquals(Arrays.asList("a/s-a", "b/s-b"), products());
        assertEquals(Arrays.asList(null, "next"), tokens);
    }

    @Test
    public void aBadPageEndsPagingKeepingEarlierPages() {
        // The second page has code 6, not 0, so its "b" is discarded and paging stops, but "a"
        // from the first page stays.
        store(page(0, "next", "a"), page(6, null, "b"));

        assertEquals(Arrays.asList("a/s-a"), products());
    }

    @Test
    public void theSessionIdIsTheFirstPCookieAndOtherwiseKept() {
        // Of the two P cookies only the first, P=abc123, is kept; a later header with no P cookie
        // leaves it unchanged.
        iab.setSessionId("a=1; P=abc123; P=zzz");
        assertEquals("P=abc123", ReflectionHelpers.getField(iab, "_sessionId"));
        iab.setSessionId("a=1; Q=2");
        assertEquals("P=abc123", ReflectionHelpers.getField(iab, "_sessionId"));
    }

    @Test
    public void connectToBackendPostsTheFormWithTheSessionAndReturnsTheHandlersAnswer() throws Exception {
        // startServer also restores the server's answer files and clears its recorded requests, so
        // only this test's POSTs are listed below.
        Host.startServer();
        iab.setSessionId("P=abc123");
        String url = "http://app.avatar-service.example/app_iab_conf.php";

        // The handler's boolean gives 1 or 0. An unreachable port gives -3, and that request never
        // reaches the server, so only two POSTs are recorded. Form values are URL-encoded ("{"
        // becomes %7B, an "=" inside a value becomes %3D), and the session is appended as
        // &P=abc123.
        assertEquals(1, iab.connectToBackend(url, "purchase={\"a\":1}&signature=x=y", response -> true));
        assertEquals(0, iab.connectToBackend(url, "dev_payload=p", response -> false));
        assertEquals(-3, iab.connectToBackend("http://localhost:1/none", "dev_payload=p", response -> true));

        assertEquals(Arrays.asList(
                "POST /app_iab_conf.php purchase=%7B%22a%22%3A1%7D&signature=x%3Dy&P=abc123",
                "POST /app_iab_conf.php dev_payload=p&P=abc123"), Host.requests("POST"));
    }
}
