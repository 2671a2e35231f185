/*
 * Robolectric tests of the title screen's download step. After the version check and the title
 * voice, a tap runs DownloadService, which saves the listed files. The game then opens when the
 * start area is tapped on a first run, or by itself on later runs. The tests also cover a failed
 * file with its retry dialog, a pause between the check and the tap, and the takeover button.
 */
package jp.ne.obbelor.googleplay_nizikano2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The download of the listed files after the title voice, and the way into the game. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh sound device and server, so request counts start from zero.
        Host.soundDevice();
        Host.startServer();
    }

    /** Checks the version, lets the title voice end and taps: the download starts. */
    static Title tapToDownload() throws Exception {
        Title title = TitleTest.checkVersion();
        // Waits out the title voice plus 100 ms before the tap.
        Host.advance(Host.SOUND_MS + 100);
        Host.tap(title, 10, 10);
        // The tap queues the service; this runs it.
        Host.runNextService();
        return title;
    }

    private static boolean downloaded(String name) {
        return Host.app().getFileStreamPath(name).exists();
    }

    @Test
    public void onTheFirstRunTheFilesDownloadAndTheStartButtonOpensTheGame() throws Exception {
        Title title = tapToDownload();
        AnimeView anime = title.findViewById(R.id.animeView);
        // FIRST_FLG defaults to true; the test waits until the end of the download clears it.
        Host.idleUntil(() -> !PreferenceManager.getDefaultSharedPreferences(title).getBoolean("FIRST_FLG", true));

        assertTrue(downloaded("app_dl_img_all.php"));
        assertTrue(downloaded("voice_dl_1.ogg"));
        // On a first run nothing opens until the start area is tapped.
        assertNull(shadowOf(title).getNextStartedActivity());

        // The start area's left edge is negative until a drawn frame places it, so frames are
        // drawn into an off-screen bitmap until it is set.
        Host.idleUntil(() -> {
            Host.drawFrame(anime, new Canvas(Bitmap.createBitmap(anime.getWidth(), anime.getHeight(), Bitmap.Config.ARGB_8888)));
            return anime.getTouchNextArea().left >= 0;
        });
        RectF start = anime.getTouchNextArea();
        Host.tap(title, start.centerX(), start.centerY());

        Intent game = shadowOf(title).getNextStartedActivity();
        assertEquals(Nizikano.class.getName(), game.getComponent().getClassName());
        // A normal start passes 0 to the game page.
        assertEquals(0, Title._nextStart);
    }

    @Test
    public void onALaterRunTheGameOpensAsSoonAsTheDownloadEnds() throws Exception {
        // A stored false marks a later run, and then the title closes by itself after the
        // download.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("FIRST_FLG", false).commit();
        Title title = tapToDownload();
        Host.idleUntil(() -> title.isFinishing());

        assertEquals(Nizikano.class.getName(), shadowOf(title).getNextStartedActivity().getComponent().getClassName());
        assertTrue(downloaded("voice_dl_1.ogg"));
    }

    @Test
    public void aFailureShowsRetryWhoseButtonDownloadsAgain() throws Exception {
        // A null answer makes the second file's fetch fail after the first is saved.
        Host.answer("voice_dl_1.ogg", null);
        Title title = tapToDownload();
        String retry = "\u203b \u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f \u203b";
        Host.idleUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof CustomDialog);
        // Finds the dialog whose text equals the string in retry.
        CustomDialog dialog = TitleTest.dialog(retry);
        assertTrue(downloaded("app_dl_img_all.php"));
        assertFalse(downloaded("voice_dl_1.ogg"));

        Host.restoreAnswers();
        dialog.getButton().performClick();
        Host.runNextService();
        Host.idleUntil(() -> downloaded("voice_dl_1.ogg"));
        // Only one request for the first file across both runs, because the retry skips files
        // already saved.
        assertEquals(1, Host.requests("GET /app_dl_img_all.php").size());
    }

    @Test
    public void aPauseAfterTheVersionCheckLeavesTheTapsSoundReady() throws Exception {
        ActivityController<Title> screen = Robolectric.buildActivity(Title.class).setup().windowFocusChanged(true);
        Title title = screen.get();
        TitleTest.awaitReply(title);
        MediaPlayer push = ReflectionHelpers.getField(title, "_se_push");
        // ASSERT makes any MediaPlayer call in an invalid state fail the test, so pause and resume
        // must leave the player usable.
        shadowOf(push).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);

        screen.pause().resume();
        Host.tap(title, 10, 10);

        assertTrue(push.isPlaying());
        // The same tap plays the sound and starts the service with the extra text set to "text".
        assertEquals("text", shadowOf(Host.app()).getNextStartedService().getStringExtra("text"));
    }

    @Test
    public void theTakeoverButtonOpensTheGameAsTakeover() throws Exception {
        Title title = TitleTest.checkVersion();

        title.findViewById(R.id.imageButtonHikitsugi).performClick();

        assertEquals(Nizikano.class.getName(), shadowOf(title).getNextStartedActivity().getComponent().getClassName());
        // The takeover button passes 1 as the start value.
        assertEquals(1, Title._nextStart);
    }
}
