package jp.ne.obbelor.googleplay_nizikano2d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.android.vending.billing.InAppBillingService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric, for the example and the tests: what a device, its store app
 * and Play services would do and Robolectric does not.
 */
public final class Host {
    /**
     * Rebuilt from stubs/server/www by restoreAnswers; answer() edits it while the server runs, so
     * a test changes what the server says without restarting it.
     */
    static final Path WWW = Paths.get("target/www");
    /** Longer than the frames (15 ms each) that Robolectric's clock runs on while a view animates. */
    static final int SOUND_MS = 3000;

    /**
     * Filled by the reader thread of startServer and read by tests on their own thread, hence
     * synchronized.
     */
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Kept across tests in the same JVM: the server starts once and is destroyed by a shutdown
     * hook.
     */
    private static Process server;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The audio device: every data source is a sound of SOUND_MS. */
    static void soundDevice() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
    }

    /** Starts the game server stand-in on port 80 once, serving target/www, a fresh copy of stubs/server/www. */
    static void startServer() throws Exception {
        // Answers and the request log are reset before the early return, so every test starts from
        // the stubs' answers and an empty log even when the server already runs.
        restoreAnswers();
        requests.clear();
        if (server != null) {
            return;
        }
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Error output is merged into the same stream, so it ends up in requests and in the
        // failure message below.
        server = new ProcessBuilder(java, "stubs/server/GameServer.java", "80", WWW.toString())
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        CountDownLatch ready = new CountDownLatch(1);
        // Every line but the ready line is a request. The latch is also counted down when the
        // output ends, so a server that dies at start does not hold the await for 60 s; isAlive
        // then tells the two cases apart.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.startsWith("GameServer on")) {
                        ready.countDown();
                    } else {
                        requests.add(line);
                    }
                }
            } catch (IOException e) {
                // the server ended
            }
            ready.countDown();
        });
        // Daemon, so a blocked read never keeps the JVM from exiting.
        reader.setDaemon(true);
        reader.start();
        if (!ready.await(60, TimeUnit.SECONDS) || !server.isAlive()) {
            // Cleared so a later startServer tries again instead of returning early.
            server = null;
            throw new IllegalStateException("the game server stand-in did not start (is port 80 in use?): " + requests);
        }
    }

    static void restoreAnswers() throws IOException {
        if (Files.exists(WWW)) {
            try (Stream<Path> files = Files.walk(WWW)) {
                // Reverse order puts each directory's entries before the directory itself, which
                // can be deleted only once empty.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Path from = Paths.get("stubs/server/www");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk gives each directory before its contents, so the root's copy creates WWW
            // and every directory exists before its files arrive. Copying onto existing targets
            // would fail, which is why WWW is emptied first.
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, WWW.resolve(from.relativize(p).toString()));
            }
        }
    }

    /** The game server answers path with body from now on; null makes it answer 404. */
    static void answer(String path, String body) throws IOException {
        // path is relative to WWW, e.g. "app_iab_conf.php" becomes target/www/app_iab_conf.php.
        Path file = WWW.resolve(path);
        if (body == null) {
            Files.deleteIfExists(file);
        } else {
            Files.write(file, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The requests the game server has seen since startServer, each "METHOD URI [BODY]". */
    static List<String> requests() {
        synchronized (requests) {
            // Copied under the list's lock: iterating while the reader thread adds would otherwise
            // fail.
            return new ArrayList<String>(requests);
        }
    }

    /**
     * Requests starting with start, e.g. "POST /app_iab_conf.php", in the order the server logged
     * them.
     */
    static List<String> requests(String start) {
        List<String> found = new ArrayList<String>();
        for (String request : requests()) {
            if (request.startsWith(start)) {
                found.add(request);
            }
        }
        return found;
    }

    /** Runs the main looper, and lets background threads work, until done (at most 30 s). */
    static void idleUntil(BooleanSupplier done) {
        // idle() only runs what is due on the main looper; the 20 ms sleep gives worker threads
        // real time. 1500 rounds of 20 ms make the 30 s.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i > 1500) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Advances the clock, running what falls due on the main looper. */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Delivers the next activity that the app started, or null. */
    @SuppressWarnings("unchecked")
    static Activity startNextActivity() throws ClassNotFoundException {
        // An intent without an explicit component also yields null; either way it has been taken
        // off the queue.
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible; window focus is then given
        // as a device would.
        return Robolectric.buildActivity(type, next).setup().windowFocusChanged(true).get();
    }

    /** Runs the next service that the app started. */
    @SuppressWarnings("unchecked")
    static Service runNextService() throws ClassNotFoundException {
        Intent next = shadowOf(app()).getNextStartedService();
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
        // startId 1 as for a first start, with flags 0.
        return Robolectric.buildService(type, next).create().startCommand(0, 1).get();
    }

    static void tap(Activity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one time and point, so the pair reads as a tap at x, y in window
        // coordinates.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The GL surface appears: the renderer's surface callbacks, with a GL10 that draws nothing. */
    static GL10 surfaceReady(GLSurfaceView view, int width, int height) {
        // int methods answer 0, since a proxy cannot return null where a primitive is expected;
        // the others answer null.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        // Created before changed, in the order a device calls them; there is no EGL config, so
        // null is passed.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, width, height);
        return gl;
    }

    /** The device draws one frame of an AnimeView's surface (Robolectric's surface gives no canvas). */
    static void drawFrame(AnimeView view, Canvas canvas) {
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(view, "_runnable"), "draw",
                ReflectionHelpers.ClassParameter.from(Canvas.class, canvas));
    }

    /** The store runs the buy flow that the activity started, and hands its result back. */
    static void storeBuyFlow(Activity buyer) throws Exception {
        ShadowActivity.IntentSenderRequest request = shadowOf(buyer).getLastIntentSenderRequest();
        // Sending the request starts the store's activity, which startNextActivity then runs to
        // its result.
        request.send();
        Activity store = startNextActivity();
        // The result goes back under the request code the buyer used.
        shadowOf(buyer).callOnActivityResult(request.requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
    }

    /** Hands the result that a finished activity set to the activity that started it. */
    static void returnResult(Activity from, Activity to, int requestCode) {
        shadowOf(to).callOnActivityResult(requestCode, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** The device's process list: the app runs with the given importance. */
    static void appRuns(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app().getPackageName();
        process.importance = importance;
        // Replaces the process list with this one process.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
    }

    /** Google Play services are installed. */
    static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        // Only the package record is installed; nothing of Play services runs.
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** The store app is installed: its billing service resolves and binds. */
    static void installStore() {
        InAppBillingService.reset();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = InAppBillingService.class.getName();
        // Lets a query for the bind action in the store's package find the service.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(bind, info);
        InAppBillingService store = Robolectric.setupService(InAppBillingService.class);
        // Binding that component hands back the binder of the service instance set up here.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store.onBind(bind));
    }
}
