/*
 * Checks how the game screen registers with GCM and how GcmService turns remote messages into
 * notifications. Registration tests seed or leave empty the default preferences and start Nizikano
 * through Robolectric. They then poll with Host.idleUntil until the stored id, the version or the
 * POST list shows the outcome. Tests that expect nothing to happen use settle instead.
 * Notification tests set the process importance first, since posting depends on it.
 */
package jp.ne.obbelor.googleplay_nizikano2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** GCM registration at the game screen's start, and remote notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String REG_ID = "jp.ne.obbelor.gcm_reg_id";
    private static final String REG_VER = "jp.ne.obbelor.gcm_reg_ver";
    /**
     * What the GoogleCloudMessaging stub's register returns for this one sender: the sender ids
     * joined by commas, then a colon, then the package name.
     */
    private static final String NEW_ID = "YOUR_GCM_SENDER_ID:jp.ne.obbelor.googleplay_nizikano2d";

    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Host.soundDevice();
        Host.startServer();
        prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    private static List<String> posts() {
        return Host.requests("POST /app_gcm_regist.php");
    }

    private static void startGame() {
        Robolectric.buildActivity(Nizikano.class).setup();
    }

    /** Lets the registration's background task end. */
    private static void settle() {
        for (int i = 0; i < 10; i++) {
            Host.advance(50);
            Host.sleep(50);
        }
    }

    @Test
    public void theFirstStartRegistersPostsAndStoresTheIdWithTheVersionCode() {
        Host.installPlayServices();
        startGame();

        Host.idleUntil(() -> !prefs.getString(REG_ID, "").isEmpty());
        assertEquals(NEW_ID, prefs.getString(REG_ID, ""));
        // 25 is the version code recorded beside the id; a stored value that differs leads to a
        // new registration, as aChangedVersionCodeRegistersAgain shows.
        assertEquals(25, prefs.getInt(REG_VER, 0));
        // The colon in the id goes out form-encoded as %3A.
        assertEquals(Arrays.asList("POST /app_gcm_regist.php reg_id=YOUR_GCM_SENDER_ID%3Ajp.ne.obbelor.googleplay_nizikano2d"), posts());
    }

    @Test
    public void anAnswerNotStartingWithOkStoresNothing() throws Exception {
        Host.answer("app_gcm_regist.php", "NG");
        Host.installPlayServices();
        startGame();

        Host.idleUntil(() -> !posts().isEmpty());
        // Seeing the POST is not enough, because the reply is handled afterwards by the background
        // task; settle gives it time before the check that no id was stored.
        settle();
        assertEquals("", prefs.getString(REG_ID, ""));
    }

    @Test
    public void aLaterStartReSendsTheStoredId() {
        // An id stored under the current version code 25 is sent again as it is, with no new
        // registration.
        prefs.edit().putString(REG_ID, "stored").putInt(REG_VER, 25).commit();
        Host.installPlayServices();
        startGame();

        Host.idleUntil(() -> !posts().isEmpty());
        assertEquals("POST /app_gcm_regist.php reg_id=stored", posts().get(0));
        assertEquals("stored", prefs.getString(REG_ID, ""));
    }

    @Test
    public void aChangedVersionCodeRegistersAgain() {
        // Version 24 differs from 25, so the stored id is replaced; waiting for the version to
        // become 25 marks the end of the new registration.
        prefs.edit().putString(REG_ID, "stored").putInt(REG_VER, 24).commit();
        Host.installPlayServices();
        startGame();

        Host.idleUntil(() -> prefs.getInt(REG_VER, 0) == 25);
        assertEquals(NEW_ID, prefs.getString(REG_ID, ""));
    }

    @Test
    public void withoutPlayServicesNothingIsRegistered() {
        // Play services are not installed here, so the availability check fails and there is
        // neither a POST nor a stored id.
        startGame();

        settle();
        assertTrue(posts().isEmpty());
        assertEquals("", prefs.getString(REG_ID, ""));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Bundle message(String title, String text, String ticker) {
        Bundle message = new Bundle();
        message.putString("title", title);
        message.putString("text", text);
        message.putString("ticker", ticker);
        // Given as a string, yet the notification is expected under id 9.
        message.putString("id", "9");
        return message;
    }

    @Test
    public void aMessageInTheBackgroundPostsANotificationWithItsIdOpeningTop() {
        // A cached process counts as background, the case in which the service posts.
        Host.appRuns(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        Intent received = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(message("Title", "Text", "Ticker"));

        // Delivers the message as a RECEIVE intent through onStartCommand, with flags 0 and start
        // id 1.
        Robolectric.buildService(GcmService.class, received).create().startCommand(0, 1);

        Host.idleUntil(() -> shadowOf(notifications()).getNotification(9) != null);
        Notification notification = shadowOf(notifications()).getNotification(9);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ticker", notification.tickerText.toString());
        assertEquals(Top.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aMessageLackingAFieldOrArrivingInTheForegroundPostsNothing() {
        GcmService service = Robolectric.setupService(GcmService.class);
        Host.appRuns(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        service.onRemoteNotification(message(null, "Text", "Ticker"));
        service.onRemoteNotification(message("Title", "", "Ticker"));
        service.onRemoteNotification(message("Title", "Text", null));

        // In the foreground even a complete message gives no notification.
        Host.appRuns(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        service.onRemoteNotification(message("Title", "Text", "Ticker"));

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
