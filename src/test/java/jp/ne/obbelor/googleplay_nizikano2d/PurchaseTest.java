/*
 * Covers the purchase screen that a page URL beginning with "iab-inapp:" opens, against the local
 * game server and the store Host can install. Before each test, setUp resets the shared IabManager
 * and restores the server's answers; a test can then change an answer or mark an item bought.
 * buy() waits until the screen has sent its buy request, finished or shown an error, and the tests
 * then check dialogs, result codes, server requests and how many purchases remain owned.
 */
package jp.ne.obbelor.googleplay_nizikano2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingService;

import jp.ne.obbelor.iab.IabActivity;
import jp.ne.obbelor.iab.IabManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** In-app purchases that the game page starts with iab-inapp:. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * The URL the server's default confirmation answer sends the page to; it is checked after both
     * a fresh buy and the owned-item flow.
     */
    private static final String BOUGHT_URL = "http://app.avatar-service.example/index.php?bought=1";

    private ActivityController<Nizikano> controller;
    private Nizikano game;

    @Before
    public void setUp() throws Exception {
        Host.soundDevice();
        Host.startServer();
        // IabManager is a singleton, so a purchase or setup from an earlier test is cleared here.
        IabManager.commonInstance().onDestroy();
    }

    private void startGame() {
        controller = Robolectric.buildActivity(Nizikano.class).setup();
        game = controller.get();
    }

    private void startGameWithStore() {
        // The store is installed before the activity is built so the game's setup can bind it; the
        // wait ends once the ENV_SETUP_DONE bit is set in getEnv.
        Host.installStore();
        startGame();
        Host.idleUntil(() -> (IabManager.commonInstance().getEnv() & IabManager.ENV_SETUP_DONE) != 0);
    }

    /** The page asks to buy item1: the purchase screen opens and asks the game server for a payload. */
    private IabActivity buy() throws Exception {
        WebView page = Nizikano.getWebview();
        // True means the client takes over this URL rather than letting the page load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "iab-inapp:item1"));
        IabActivity purchase = (IabActivity) Host.startNextActivity();
        // Any of three outcomes ends the wait, so each caller checks for the one it expects.
        Host.idleUntil(() -> shadowOf(purchase).getLastIntentSenderRequest() != null || purchase.isFinishing()
                || errorDialog() != null);
        return purchase;
    }

    private static AlertDialog errorDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is a subclass of AlertDialog, so the latest dialog may be a progress
        // spinner; that one is ignored and only an error dialog is returned.
        return dialog instanceof ProgressDialog ? null : dialog;
    }

    private static void assertError(int code) {
        AlertDialog dialog = errorDialog();
        // The expected title is the fixed escaped text followed by ":" and the code, for example
        // ":1004".
        assertEquals("\u30a8\u30e9\u30fc\u30b3\u30fc\u30c9:" + code, shadowOf(dialog).getTitle().toString());
    }

    /**
     * The number of inapp purchases still owned at the store, so 0 means consumed.
     */
    private static int owned() {
        return IabManager.commonInstance().getPurchases("inapp").size();
    }

    @Test
    public void withoutTheStoreThePurchaseScreenShowsError1004() throws Exception {
        startGame();
        buy();
        assertError(1004);
    }

    @Test
    public void aFailedPayloadRequestShowsError3001() throws Exception {
        startGameWithStore();
        // A null body deletes the answer file, so the payload request gets 404 and the screen
        // shows 3001.
        Host.answer("app_iab_payload_create.php", null);
        buy();
        assertError(3001);
    }

    @Test
    public void aCancelledBuyDeletesThePayloadAndFinishesCancelled() throws Exception {
        startGameWithStore();
        IabActivity purchase = buy();

        Host.storeBuyFlow(purchase);

        assertTrue(purchase.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
        // The delete request may reach the server after the screen finishes, so the test waits for
        // it before reading the payload posted.
        Host.idleUntil(() -> !Host.requests("POST /app_iab_payload_delete.php").isEmpty());
        assertEquals("POST /app_iab_payload_delete.php dev_payload=payload-0001",
                Host.requests("POST /app_iab_payload_delete.php").get(0));
    }

    @Test
    public void aBoughtItemIsConfirmedConsumedReportedAndThePageLoadsTheAnsweredUrl() throws Exception {
        startGameWithStore();
        // Trace: 120000000 is the price divided by one million, so both logs show 120.0.
        InAppBillingService.markBought("item1", 120000000L);
        IabActivity purchase = buy();

        Host.storeBuyFlow(purchase);
        Host.idleUntil(purchase::isFinishing);

        String confirmation = Host.requests("POST /app_iab_conf.php").get(0);
        // The purchase JSON arrives URL-encoded, its "{" as %7B, together with a signature field.
        assertTrue(confirmation, confirmation.contains("purchase=%7B%22orderId%22") && confirmation.contains("signature="));
        assertEquals(0, owned());
        assertTrue(ShadowLog.getLogsForTag("Tapjoy").stream().anyMatch(l -> l.msg.equals("purchase item1 JPY 120.0 ")));
        assertTrue(ShadowLog.getLogsForTag("AppsFlyerLib").stream().anyMatch(l -> l.msg.contains("af_revenue=120.0")));

        // The game receives the purchase screen's result and loads the URL it carries.
        Host.returnResult(purchase, game, IabManager.REQUEST_CODE);
        assertEquals(BOUGHT_URL, shadowOf(Nizikano.getWebview()).getLastLoadedUrl());
    }

    /** The item is bought but the game server answers NO: it stays owned. */
    private void buyAnsweredNo() throws Exception {
        InAppBillingService.markBought("item1", 120000000L);
        // The "NO|" answer makes the screen finish OK without consuming; restoreAnswers afterwards
        // puts the default answer back for the next buy.
        Host.answer("app_iab_conf.php", "NO|http://app.avatar-service.example/index.php?kept=1");
        IabActivity purchase = buy();
        Host.storeBuyFlow(purchase);
        Host.idleUntil(purchase::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
        assertEquals(1, owned());
        Host.restoreAnswers();
    }

    @Test
    public void noFinishesWithoutConsumingAndTheNextBuyGoesToTheOwnedItemFlow() throws Exception {
        startGameWithStore();
        buyAnsweredNo();

        // The second buy finds item1 still owned, confirms it again (hence two confirmation
        // POSTs), consumes it and returns BOUGHT_URL from the restored answer.
        IabActivity again = buy();
        Host.idleUntil(again::isFinishing);

        assertEquals(0, owned());
        assertEquals(BOUGHT_URL, shadowOf(again).getResultIntent().getStringExtra("loadUrl"));
        assertEquals(2, Host.requests("POST /app_iab_conf.php").size());
        Host.idleUntil(() -> !Host.requests("POST /app_iab_payload_delete.php").isEmpty());
    }

    @Test
    public void purchasesLeftUnconsumedAreReplayedToTheGameServerAtSetup() throws Exception {
        startGameWithStore();
        buyAnsweredNo();
        // The game is fully torn down; the new game's setup finds the unconsumed purchase,
        // confirms it a second time and consumes it.
        controller.pause().stop().destroy();

        startGame();

        Host.idleUntil(() -> owned() == 0);
        assertEquals(2, Host.requests("POST /app_iab_conf.php").size());
    }
}
