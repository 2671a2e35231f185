/*
 * Drives Title's version check against the local game server and covers each outcome: normal
 * start, maintenance, retry and update. checkVersion creates the activity and gives its window
 * focus. awaitReply then runs the queued service and waits until the private progress dialog
 * hides, which the tests take as the reply being handled. dialog checks the title of the newest
 * showing dialog. Tests read private fields by name, so renaming _progressDialog, _bgm or _se_nizi
 * in Title breaks them.
 */
package jp.ne.obbelor.googleplay_nizikano2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.TextView;

import jp.ne.obbelor.OggPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The version check against the game server. */
@RunWith(RobolectricTestRunner.class)
public class TitleTest {

    @Before
    public void setUp() throws Exception {
        Host.soundDevice();
        Host.startServer();
    }

    /** Starts Title and runs its version check against the game server until the reply arrives. */
    static Title checkVersion() throws Exception {
        Title title = Robolectric.buildActivity(Title.class).setup().windowFocusChanged(true).get();
        awaitReply(title);
        return title;
    }

    /**
     * The spinner is read before the wait, so the field must already be set once the service has
     * run; a null field would throw inside the poll.
     */
    static void awaitReply(Title title) throws Exception {
        Host.runNextService();
        ProgressDialog spinner = ReflectionHelpers.getField(title, "_progressDialog");
        Host.idleUntil(() -> !spinner.isShowing());
    }

    static CustomDialog dialog(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.custom_title)).getText().toString());
        return (CustomDialog) dialog;
    }

    @Test
    public void theExpectedVersionStartsTitleBgmAndVoice() throws Exception {
        Title title = checkVersion();

        OggPlayer bgm = ReflectionHelpers.getField(title, "_bgm");
        MediaPlayer voice = ReflectionHelpers.getField(title, "_se_nizi");
        assertTrue(bgm.isPlaying());
        assertTrue(voice.isPlaying());
        // Inner and anonymous classes of Title have names that start with Title's name, so this
        // checks that none of Title's receivers stays registered.
        assertTrue(shadowOf(Host.app()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.broadcastReceiver.getClass().getName().startsWith(Title.class.getName())));
        assertEquals(1, Host.requests("GET /app_ver.php").size());
    }

    @Test
    public void maintenanceGoesStraightToTheGame() throws Exception {
        Host.answer("app_ver.php", "2,maintenance");
        Title title = checkVersion();

        assertEquals(Nizikano.class.getName(), shadowOf(title).getNextStartedActivity().getComponent().getClassName());
        assertTrue(title.isFinishing());
        // _bgm stays null, so no title music was created on this path.
        assertEquals(null, ReflectionHelpers.getField(title, "_bgm"));
    }

    @Test
    public void anErrorOrAFailedRequestShowsRetryWhoseButtonChecksAgain() throws Exception {
        Host.answer("app_ver.php", "99");
        Title title = checkVersion();
        String retry = "\u203b \u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f \u203b";
        CustomDialog first = dialog(retry);

        // With no answer at all the request fails, which gives the same retry dialog, but as a new
        // instance.
        Host.answer("app_ver.php", null);
        first.getButton().performClick();
        assertFalse(first.isShowing());
        awaitReply(title);
        CustomDialog second = dialog(retry);
        assertNotSame(first, second);

        Host.restoreAnswers();
        second.getButton().performClick();
        awaitReply(title);
        assertTrue(((OggPlayer) ReflectionHelpers.getField(title, "_bgm")).isPlaying());
        // Three requests: the first check and one for each retry click.
        assertEquals(3, Host.requests("GET /app_ver.php").size());
    }

    @Test
    public void anotherVersionShowsUpdateWhoseButtonOpensTheMarket() throws Exception {
        // Code 1 with a version name other than the app's own leads to the update dialog.
        Host.answer("app_ver.php", "1,NIZIKANO_2D_ver24");
        Title title = checkVersion();

        dialog("\u203b \u30a2\u30c3\u30d7\u30c7\u30fc\u30c8 \u203b").getButton().performClick();

        Intent market = shadowOf(title).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=jp.ne.obbelor.googleplay_nizikano2d", market.getDataString());
        assertTrue(title.isFinishing());
    }
}
