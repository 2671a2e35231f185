/*
 * Robolectric tests of what the game page can ask of Nizikano. Each test builds the activity
 * against a fresh local server and feeds URLs straight to its WebViewClient. It then checks the
 * effects through private fields read by reflection, the shadowed WebView, the sound players,
 * alarms, notifications and preferences. The tests cover Live2D avatar loading, partial changes,
 * motions, state saving and cache trimming; voice, SE and BGM playback with their volume rules and
 * page callbacks; the volume dialog; the return to Title for downloads; local push; and the cookie
 * hand-off to billing.
 */
package jp.ne.obbelor.googleplay_nizikano2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.SeekBar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;

import javax.microedition.khronos.opengles.GL10;

import jp.live2d.android.Live2DModelAndroid;
import jp.live2d.motion.MotionQueueManager;
import jp.ne.obbelor.iab.IabManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** What the game page asks of the app through Nizikano's WebViewClient. */
@RunWith(RobolectricTestRunner.class)
public class GamePageTest {
    /**
     * The smallest load request, used by most avatar tests: fourteen avatar_data values, two ckey
     * values, and pose, group, height and skin all set to 1.
     */
    static final String LOAD = "app://live2d_load?avatar_data=1,1,1,1,1,1,1,1,1,1,1,1,1,1&ckey=a,b&pose=1&group=1&height=1&skin=1";

    private Nizikano game;
    private WebView page;
    private SampleGLSurfaceView avatar;

    @Before
    public void setUp() throws Exception {
        Host.soundDevice();
        Host.startServer();
        // setup() runs create, start and resume, so onCreate has filled the static fields read
        // next.
        game = Robolectric.buildActivity(Nizikano.class).setup().get();
        page = Nizikano.getWebview();
        avatar = game.findViewById(R.id.sampleGLSurfaceView1);
    }

    private boolean open(String url) {
        // Calls the client directly; true means the app handled the URL and false leaves it to the
        // WebView.
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    private <T> T field(Object owner, String name) {
        // Reads private fields by name, so a renamed field fails only when the test runs.
        return ReflectionHelpers.getField(owner, name);
    }

    /** The page asks for the avatar; waits until it is built. Gives the surface's GL. */
    private GL10 loadAvatar(String url) {
        // The surface gets a 480x800 size before the request; loading counts as done when schedule
        // drops back to 0.
        GL10 gl = Host.surfaceReady(avatar, 480, 800);
        assertTrue(open(url));
        Host.idleUntil(() -> (int) field(avatar, "schedule") == 0);
        return gl;
    }

    private TreeSet<Integer> requestedTypes() {
        TreeSet<Integer> types = new TreeSet<Integer>();
        for (String request : Host.requests("GET /img/php/live2d/app_get_resouce2.php")) {
            // Keeps the digits after type=, so a request containing "&type=11&key1=4&" gives 11;
            // the set drops repeats and sorts them.
            types.add(Integer.parseInt(request.replaceAll(".*[?&]type=(\\d+).*", "$1")));
        }
        return types;
    }

    @Test
    public void otherUrlsLoadInThePage() {
        // A normal http URL is not taken, and the last loaded URL is still the start page built in
        // onCreate.
        assertFalse(open("http://app.avatar-service.example/mypage.php"));
        assertEquals("http://app.avatar-service.example/index.php?start=" + Title._nextStart + Top.getIndexParam(),
                shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void live2dLoadBuildsTheAvatarFromTheServersPartsAndPlaysEmotionOne() {
        loadAvatar(LOAD);

        // LOAD asks the server for 22 distinct resource types.
        assertEquals(22, requestedTypes().size());
        Live2DModelAndroid model = field(avatar, "live2DModel");
        assertNotNull(model);
        assertEquals(1.0f, model.getPartsOpacity("PARTS_TROPHY"), 0);
        assertEquals(0.0f, model.getPartsOpacity("PARTS_BODY_ACC1"), 0);
        assertEquals(1.0f, model.getPartsOpacity("PARTS_BODY_ACC1_OFF"), 0);
        // A successful load reports 1 and starts on emotion 1.
        assertEquals(1, avatar.getLoadResult());
        assertEquals(1, (int) field(avatar, "_emotionType"));
        SparseArray<String[]> emotions = field(avatar, "_emotionList");
        SparseArray<byte[]> motions = field(avatar, "_motionList");
        assertEquals(2, emotions.size());
        assertEquals("$fps=30\nPARAM_MOUTH_OPEN_Y=0,1,0.5,0\n", new String(motions.get(2)));
        // Motion 1 begins with a comment line of multi-byte characters, and its bytes must still
        // decode as UTF-8 up to the $fps line.
        assertTrue("a motion keeps its bytes past a multi-byte comment",
                new String(motions.get(1), StandardCharsets.UTF_8).startsWith("# \u5f85\u6a5f\n$fps=30"));
        // A motion is queued right after loading.
        assertFalse(((MotionQueueManager) field(avatar, "motionManager")).isFinished());
        // The progress bar shown at load start is hidden again once loading ends.
        assertEquals(View.GONE, game.findViewById(R.id.progressBar).getVisibility());

        String[] cached = new File(game.getFilesDir(), "live2d/resource").list();
        assertEquals(4, cached.length);
        int[] textures = field(avatar, "texs");
        // Textures are filled later on the GL side, so the test waits for slot 19 before checking
        // the others.
        Host.idleUntil(() -> textures[19] != 0);
        assertTrue("a part the server lacks gets transparent_dot.png", textures[0] != 0 && textures[6] != 0);
    }

    @Test
    public void theRequestListSkipsAbsentPartsAndCarriesLightStateAndCacheKeys() {
        loadAvatar("app://live2d_load?avatar_data=0,2,1,1,1,1,1,1,1,1,1,1,3,4,5,4&ckey=k0,k1&img_light_state=1&pose=7&group=1&height=1&skin=1");

        // A first avatar_data value of 0 means no type 0 request at all.
        assertFalse(requestedTypes().contains(0));
        String front = Host.requests("GET /img/php/live2d/app_get_resouce2.php?key5=0,2,1,1,1,1,1,1,1,1,1,1,3,4,5,4&type=1&").get(0);
        // The front request carries key1 and key2 taken from avatar_data, flg1=_s because
        // img_light_state=1, and the second ckey value.
        assertTrue(front, front.endsWith("&type=1&key1=2&key2=1&flg1=_s&ckey=k1&nochache_live2d="));
        assertTrue(Host.requests("GET").stream().anyMatch(r -> r.contains("&type=9&key1=1&key2=1&key3=4_5&")));
        // pose=7 goes out padded to four digits as 0007.
        assertTrue(Host.requests("GET").stream().anyMatch(r -> r.contains("&type=1000&key1=0007&")));
        assertTrue("the back hair takes HairEx", Host.requests("GET").stream().anyMatch(r -> r.contains("&type=11&key1=4&")));
        assertTrue(Host.requests("GET").stream().anyMatch(r -> r.contains("&type=6&key1=3&")));
    }

    @Test
    public void live2dChangeRequestsOnlyTheChangedParts() throws Exception {
        loadAvatar(LOAD);
        // The server is restarted so the request log holds only what the change triggers.
        Host.startServer();

        open("app://live2d_change?hair=2");
        Host.idleUntil(() -> (int) field(avatar, "schedule") == 0);

        // Changing the hair asks for types 6 and 11 and nothing else.
        assertEquals("[6, 11]", requestedTypes().toString());
    }

    @Test
    public void live2dMotionPlaysTheNumberedEmotion() {
        loadAvatar(LOAD);

        open("app://live2d_motion?number=2&cheek_1=1");

        // Number 2 with cheek_1=1 sets emotion 2 and shows PARTS_SHY_001.
        assertEquals(2, (int) field(avatar, "_emotionType"));
        Live2DModelAndroid model = field(avatar, "live2DModel");
        assertEquals(1.0f, model.getPartsOpacity("PARTS_SHY_001"), 0);
    }

    @Test
    public void aMotionNumberMissingFromTheEmotionListFallsBackToEmotionOne() {
        GL10 gl = loadAvatar(LOAD);
        GLSurfaceView.Renderer renderer = field(avatar, "mRenderer");

        // State 1 keeps the timer running; number 9 is not among the two loaded emotions.
        open("app://live2d_state?state=1");
        open("app://live2d_motion?number=2");
        open("app://live2d_motion?number=9");
        Host.sleep(300);
        renderer.onDrawFrame(gl);
        // After 300 ms and one drawn frame, the unknown number has fallen back to emotion 1.
        assertEquals(1, (int) field(avatar, "_emotionType"));

        byte[] withEffects = "moc\n\u0081\b\u0081\tPARTS_EFFECT_0\n".getBytes(StandardCharsets.ISO_8859_1);
        // With a model built from bytes naming PARTS_EFFECT_0, number 9 is taken as it is.
        ReflectionHelpers.setField(avatar, "live2DModel", Live2DModelAndroid.loadModel(withEffects));
        open("app://live2d_motion?number=9");
        assertEquals(9, (int) field(avatar, "_emotionType"));
    }

    @Test
    public void live2dStatePausesAndResumesAndIsSaved() throws Exception {
        loadAvatar(LOAD);
        File state = new File(game.getFilesDir(), "live2d/state.txt");

        open("app://live2d_state?state=0");
        // The state is written to live2d/state.txt as text; state 0 clears the timer.
        assertEquals("0", new String(Files.readAllBytes(state.toPath())));
        assertNull(field(avatar, "timer"));

        open("app://live2d_state?state=1&img_light_state=");
        assertEquals("1", new String(Files.readAllBytes(state.toPath())));
        // State 1 sets a timer again, and loadState reads the saved 1 back.
        assertNotNull(field(avatar, "timer"));
        assertEquals(1, avatar.loadState());
    }

    @Test
    public void live2dCacheKeepsTheNewestFilesWithinTheSizeAndForgetsLoadedParts() throws Exception {
        Host.surfaceReady(avatar, 480, 800);
        File dir = new File(game.getFilesDir(), "live2d/resource");
        dir.mkdirs();
        // Three 100-byte files with modification times of 1e6, 2e6 and 3e6 ms, so part3 is the
        // newest.
        for (int i = 1; i <= 3; i++) {
            File f = new File(dir, "part" + i);
            Files.write(f.toPath(), new byte[100]);
            f.setLastModified(1000000L * i);
        }
        // Entry 10 stands for a part already loaded into memory.
        ReflectionHelpers.<SparseArray<String>>getField(avatar, "_keep").put(10, "loaded");

        open("app://live2d_cache?size=250");

        // size=250 keeps files newest first while the total fits: part3 and part2 make 200, and
        // part1 would make 300, so it is deleted.
        assertEquals("[part2, part3]", new TreeSet<String>(List.of(dir.list())).toString());
        // Trimming the cache resets loaded-part entries to "", so those parts are fetched again.
        assertEquals("", ReflectionHelpers.<SparseArray<String>>getField(avatar, "_keep").get(10));
    }

    private void download(String name) throws Exception {
        // Copies the server's file into app storage the way DownloadService saves it.
        Files.copy(Host.WWW.resolve(name), game.getFileStreamPath(name).toPath());
    }

    @Test
    public void twoVoicesPlayInOrderWithTheBgmLoweredThenCallBack() throws Exception {
        download("voice_dl_1.ogg");
        open("app://bgm?name=bgm_01");
        BGMMng bgm = Nizikano.getBGMMng();
        VoiceMng voice = Nizikano.getVoiceMng();

        // Each entry is name:wait:level. The assertions show that the level sets BGM to tenths
        // while that voice plays, and that the wait separates the voice's end from the next voice.
        open("app://voice?data=title_1.ogg:200:2,voice_dl_1.ogg:0:3&multi=1");
        assertTrue(voice._mp.isPlaying());
        assertEquals(0.2f, bgm._vol, 0.001);

        // After the first voice ends, nothing plays during the 200 ms wait.
        Host.advance(Host.SOUND_MS + 50);
        assertFalse(voice._mp.isPlaying());
        Host.advance(200);
        assertTrue(voice._mp.isPlaying());
        // The second voice applies its own level, 3, which gives 0.3.
        assertEquals(0.3f, bgm._vol, 0.001);

        Host.advance(Host.SOUND_MS + 50);
        assertNull(voice._mp);
        // When the list is done the player is released, BGM returns to the stored default 5 (0.5),
        // and the page is called back with 1.
        assertEquals(0.5f, bgm._vol, 0.001);
        assertEquals("javascript:callbackVoicePlayRes(1)", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aMissingVoiceCallsBackTwoAndVoiceStopStopsAndRestores() throws Exception {
        open("app://voice?data=nothing.ogg:0:2&multi=0");
        // A voice file that cannot be found calls back with 2.
        assertEquals("javascript:callbackVoicePlayRes(2)", shadowOf(page).getLastLoadedUrl());

        open("app://bgm?name=bgm_01");
        open("app://voice?data=title_2.ogg:0:1&multi=0");
        // A level of 1 lowers BGM to 0.1.
        assertEquals(0.1f, Nizikano.getBGMMng()._vol, 0.001);
        open("app://voice_stop");
        assertNull(Nizikano.getVoiceMng()._mp);
        // voice_stop releases the voice player and restores the stored BGM volume.
        assertEquals(0.5f, Nizikano.getBGMMng()._vol, 0.001);
    }

    @Test
    public void seAndBgmPlayByNameFromRawOrDownloadedFilesAtTheStoredVolumes() throws Exception {
        download("voice_dl_1.ogg");
        // Stored levels of 3 and 7 become player volumes of 0.3 and 0.7.
        PreferenceManager.getDefaultSharedPreferences(game).edit().putInt("SEVol", 3).putInt("BGMVol", 7).commit();

        open("app://se?name=voice_dl_1.ogg");
        open("app://bgm?name=bgm_01");

        assertTrue(Nizikano.getSEMng()._mp.isPlaying());
        assertEquals(0.3f, Nizikano.getSEMng()._vol, 0.001);
        assertTrue(Nizikano.getBGMMng()._mp.isPlaying());
        assertTrue(Nizikano.getBGMMng()._mp.isLooping());
        assertEquals(0.7f, Nizikano.getBGMMng()._vol, 0.001);

        open("app://bgm_stop");
        assertNull(Nizikano.getBGMMng()._mp);
    }

    @Test
    public void soundVolumesScaleFromTenStepsAndClamp() {
        SoundMng sound = new SoundMng(game);
        sound.setVol(5);
        // setVol before any playSound leaves the volume at 0.
        assertEquals(0.0f, sound._vol, 0);

        // Levels scale by tenths and clamp to 0..1: 15 gives 1.0, -2 gives 0 and 4 gives 0.4.
        sound.playSound(R.raw.se_01, false, 15);
        assertEquals(1.0f, sound._vol, 0);
        sound.setVol(-2);
        assertEquals(0.0f, sound._vol, 0);
        sound.setVol(4);
        assertEquals(0.4f, sound._vol, 0.001);
    }

    private void release(Dialog dialog, int bar, int progress) {
        SeekBar seekBar = dialog.findViewById(bar);
        seekBar.setProgress(progress);
        // Volumes are stored on release, so after setting the progress the helper fires
        // onStopTrackingTouch.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    @Test
    public void volumeOpensTheSeekDialogWhoseBarsStoreAndApplyTheVolumes() {
        open("app://bgm?name=bgm_01");
        open("app://volume?cast=3");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        release(dialog, R.id.bgmVol, 8);
        release(dialog, R.id.seVol, 2);
        release(dialog, R.id.VoiceVol, 6);

        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(game);
        assertEquals(8, prefs.getInt("BGMVol", 0));
        assertEquals(2, prefs.getInt("SEVol", 0));
        assertEquals(6, prefs.getInt("VoiceVol", 0));
        assertEquals(0.8f, Nizikano.getBGMMng()._vol, 0.001);
        assertEquals(0.2f, Nizikano.getSEMng()._vol, 0.001);
        // Releasing the voice bar plays a voice sample at the new level.
        assertTrue(Nizikano.getVoiceMng()._mp.isPlaying());
        assertEquals(0.6f, Nizikano.getVoiceMng()._vol, 0.001);

        dialog.findViewById(R.id.buttonFin).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void soundsTheDeviceCannotPrepareAreSkippedAndTheVoiceCallsBackThree() throws Exception {
        download("voice_dl_1.ogg");
        // A null media info makes every prepare fail on the shadowed player.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null);

        open("app://voice?data=voice_dl_1.ogg:0:1&multi=0");
        assertNull(Nizikano.getVoiceMng()._mp);
        // A voice that cannot be prepared calls back with 3 and keeps no player.
        assertEquals("javascript:callbackVoicePlayRes(3)", shadowOf(page).getLastLoadedUrl());

        open("app://volume?cast=3");
        Dialog dialog = ShadowDialog.getLatestDialog();
        release(dialog, R.id.seVol, 2);
        release(dialog, R.id.VoiceVol, 6);
        // The SE and voice sample players are skipped as well, not kept half-built.
        assertNull(Nizikano.getSEMng()._mp);
        assertNull(Nizikano.getVoiceMng()._mp);
    }

    @Test
    public void downloadReturnsToTitleWhichResumesTheDownloadWithoutATap() throws Exception {
        open("app://download");

        assertEquals(1, Nizikano.getDlState());
        assertTrue(game.isFinishing());
        Title title = (Title) Host.startNextActivity();
        TitleTest.awaitReply(title);
        Intent next = shadowOf(Host.app()).getNextStartedService();
        // Title starts the download service once its reply arrives, with no tap.
        assertEquals("text", next.getStringExtra("text"));
    }

    @Test
    public void pushSchedulesABroadcastWhoseReceiverPostsTheNotificationOpeningTop() {
        open("app://push?id=5&msg=Hello&num=3&sec=60");

        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The one-second tolerance allows for the time between scheduling and this check.
        assertEquals(System.currentTimeMillis() + 60000, alarm.triggerAtTime, 1000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The receiver is called by hand with the intent saved in the alarm.
        new PushReceiver().onReceive(game, fired);

        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // The push id 5 becomes the notification id.
        Notification notification = shadowOf(manager).getNotification(5);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, notification.number);
        assertEquals(Top.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pageFinishedHandsTheCookiesToTheSession() {
        String url = "http://app.avatar-service.example/index.php";
        CookieManager.getInstance().setCookie(url, "P=abc123");

        shadowOf(page).getWebViewClient().onPageFinished(page, url);

        // The whole cookie string becomes the billing session id.
        assertEquals("P=abc123", ReflectionHelpers.getField(IabManager.commonInstance(), "_sessionId"));
    }
}
