/*
 * Drives the app from its launcher activity through splash, title, file download, the game page, a
 * purchase and a push message, all in one test. Each stage waits on state the app leaves behind,
 * such as a started activity, a preference, a field or a view's visibility, rather than on fixed
 * delays. The screens reached are written to SCREENS as PNGs. Host's sound, Play services and
 * store setups come first, so they are in place before any activity is built.
 */
package jp.ne.obbelor.googleplay_nizikano2d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: the app from its launcher activity, with Robolectric as Android and the Host doing
 * the device's part, against the game server stand-in (start it first:
 * java stubs/server/GameServer.java). Each screen reached is saved as a PNG under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws Exception {
        Host.soundDevice();
        Host.installPlayServices();
        Host.installStore();
        SCREENS.mkdirs();

        Activity top = Robolectric.buildActivity(Top.class).setup().get();
        save(top, "1-splash");
        // Each poll advances the clock by 100 ms until Top has started its next activity; peek
        // leaves the intent queued, so startNextActivity below can still take it.
        Host.idleUntil(() -> {
            Host.advance(100);
            return shadowOf(Host.app()).peekNextStartedActivity() != null;
        });

        Title title = (Title) Host.startNextActivity();
        TitleTest.awaitReply(title);
        save(title, "2-title");
        System.out.println("Launch: version checked, title BGM and voice playing");

        // Every sound lasts SOUND_MS, so advancing 3100 ms lets the title's sounds finish before
        // the tap.
        Host.advance(Host.SOUND_MS + 100);
        Host.tap(title, 10, 10);
        // The tap must have started a service; with none queued, the next intent is null and this
        // call fails.
        Host.runNextService();
        AnimeView anime = title.findViewById(R.id.animeView);
        // The first-run flag turning false and then _downloadFin turning true mark the end of the
        // download.
        Host.idleUntil(() -> !PreferenceManager.getDefaultSharedPreferences(title).getBoolean("FIRST_FLG", true));
        Host.idleUntil(() -> ReflectionHelpers.<Boolean>getField(anime, "_downloadFin"));
        save(title, "3-download");
        System.out.println("Launch: files downloaded: " + String.join(", ", title.fileList()));

        // Tapping the centre of the view's touch-next area moves on to the game activity.
        Host.tap(title, anime.getTouchNextArea().centerX(), anime.getTouchNextArea().centerY());
        Nizikano game = (Nizikano) Host.startNextActivity();
        // The renderer gets its surface callbacks at 480x800 with a GL10 whose calls draw nothing.
        Host.surfaceReady(game.findViewById(R.id.sampleGLSurfaceView1), 480, 800);
        WebView page = Nizikano.getWebview();
        System.out.println("Launch: game page " + shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "app://live2d_load?avatar_data=1,1,1,1,1,1,1,1,1,1,1,1,1,1&ckey=a,b&pose=1&group=1&height=1&skin=1");
        // The progress bar turning visible and then gone brackets the avatar load, so the screen
        // is saved while it is showing.
        Host.idleUntil(() -> game.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE);
        save(game, "4-game");
        Host.idleUntil(() -> game.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        System.out.println("Launch: avatar loaded");

        Host.idleUntil(() -> !PreferenceManager.getDefaultSharedPreferences(game).getString("jp.ne.obbelor.gcm_reg_id", "").isEmpty());
        System.out.println("Launch: GCM registration id "
                + PreferenceManager.getDefaultSharedPreferences(game).getString("jp.ne.obbelor.gcm_reg_id", ""));

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "iab-inapp:item1");
        Activity purchase = Host.startNextActivity();
        Host.idleUntil(() -> shadowOf(purchase).getLastIntentSenderRequest() != null);
        // The result code is read only after the store's flow has handed its result back to the
        // purchase screen.
        Host.storeBuyFlow(purchase);
        System.out.println("Launch: purchase of item1 ended " + (shadowOf(purchase).getResultCode() == Activity.RESULT_CANCELED ? "cancelled" : "bought"));

        // The user leaves the game: the app runs in the background when the message arrives.
        Host.appRuns(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Game").putExtra("text", "A message").putExtra("ticker", "A message").putExtra("id", "1");
        // The message goes straight into GcmService as its start intent; the test then waits for
        // notification id 1.
        Robolectric.buildService(GcmService.class, message).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.idleUntil(() -> shadowOf(notifications).getNotification(1) != null);
        System.out.println("Launch: push message shown: " + shadowOf(notifications).getNotification(1).tickerText);
        System.out.println("Launch: screens saved in " + SCREENS.getAbsolutePath());
    }

    /** Saves the activity's window, with an AnimeView's surface drawn where it stands. */
    private static void save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // What a device's frame does: the animations are drawn at the current time.
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"),
                "mDrawingTime", android.os.SystemClock.uptimeMillis());
        // The window is drawn into a bitmap of its own size; the AnimeView's surface content is
        // not part of that drawing.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        AnimeView anime = activity.findViewById(R.id.animeView);
        if (anime != null && anime.getVisibility() == View.VISIBLE) {
            Bitmap frame = Bitmap.createBitmap(anime.getWidth(), anime.getHeight(), Bitmap.Config.ARGB_8888);
            // The surface frame is drawn separately and laid over the screen at the view's
            // position in the window.
            Host.drawFrame(anime, new Canvas(frame));
            int[] at = new int[2];
            anime.getLocationInWindow(at);
            canvas.drawBitmap(frame, at[0], at[1], null);
        }
        try (FileOutputStream out = new FileOutputStream(new File(SCREENS, name + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
