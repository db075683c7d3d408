package tw.com.gartavan.app.scss12.schapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import schoolserver.SchoolServer;

/**
 * Runs the program as the phone would: starts the school server stand-in, launches MainActivity,
 * follows every activity that is started (and hands results back), and does the user's steps.
 * Shared by the start command (Launch) and the tests.
 */
public class AppDriver {
    public static final int HTTP_PORT = 18080;
    public static final int HTTPS_PORT = 18443;

    private static SchoolServer server;
    private final Deque<Screen> stack = new ArrayDeque<>();
    /** Told of each screen as it opens (the start prints them). */
    public java.util.function.Consumer<AppDriver> onScreenOpened = app -> { };

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private static Object serverApplication;
    private static final List<AppDriver> LIVE = new ArrayList<>();

    private void closeAll() {
        while (!stack.isEmpty()) {
            Screen done = stack.pop();
            try {
                close(done);
            } catch (RuntimeException e) {
                // A screen of the old process that can't close cleanly is dropped all the same.
            }
        }
    }

    /**
     * The stand-in of this test: started from stubs/school-server/seed.json when the test first asks
     * (each test has an Application of its own), the same one after that.
     */
    public static synchronized SchoolServer server() {
        if (server == null || serverApplication != RuntimeEnvironment.getApplication()) {
            // A test class in a sandbox of its own (@Config) has its own copy of this class: the stand-in
            // holding the ports is stopped through a stopper kept JVM-wide, whichever sandbox started it.
            Object running = System.getProperties().get("schoolserver.stop");
            try {
                if (running instanceof AutoCloseable) ((AutoCloseable) running).close();
            } catch (Exception e) {
                throw new IllegalStateException("the running stand-in did not stop", e);
            }
            restartServer();
            System.getProperties().put("schoolserver.stop", (AutoCloseable) () -> {
                synchronized (AppDriver.class) {
                    if (server != null) server.stop();
                    server = null;
                }
            });
        }
        return server;
    }

    /** Starts the stand-in again from the seed: what it stored is gone, tokens included. */
    public static synchronized SchoolServer restartServer() {
        if (server != null) server.stop();
        try {
            server = SchoolServer.start(HTTP_PORT, HTTPS_PORT, Paths.get("stubs/school-server/seed.json"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("school server stand-in did not start", e);
        }
        serverApplication = RuntimeEnvironment.getApplication();
        trustServerCertificate();
        return server;
    }

    /**
     * The phone trusts the school server's certificate and the platform hosts' (PlatformFront: the EII
     * build's, the guide's), as it trusts their real publicly issued ones: the stand-in's self-signed
     * certificates go into the default trust store.
     */
    private static void trustServerCertificate() {
        try {
            java.security.cert.CertificateFactory x509 = java.security.cert.CertificateFactory.getInstance("X.509");
            java.security.cert.Certificate cert = x509
                    .generateCertificate(new ByteArrayInputStream(server.certPem().getBytes(StandardCharsets.US_ASCII)));
            java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("school-server", cert);
            store.setCertificateEntry("platform", x509.generateCertificate(new ByteArrayInputStream(
                    schoolserver.PlatformFront.start(server).certPem().getBytes(StandardCharsets.US_ASCII))));
            File file = File.createTempFile("school-server-trust", ".p12");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                store.store(out, "changeit".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (Exception e) {
            throw new IllegalStateException("could not trust the stand-in's certificate", e);
        }
    }

    /** Launches the launcher activity the way the home screen does; the user has allowed the app's permissions. */
    public AppDriver launch() {
        // -Dlaunch.app_flag=N: the start runs that county build; -Dlaunch.activity=<class>: another build's launcher
        return launch(Integer.getInteger("launch.app_flag", 0), System.getProperty("launch.activity", MainActivity.class.getName()));
    }

    /** Launches a county build: the one whose app_config.json has this app_flag (0: the default build). */
    public AppDriver launch(int appFlag) {
        return launch(appFlag, MainActivity.class.getName());
    }

    /** The same, from this launcher activity (another build's launcher, such as the EII platform's login). */
    public AppDriver launch(int appFlag, String launcher) {
        // the old process's screens close before the assets change under them
        for (AppDriver old : LIVE) old.closeAll();
        LIVE.clear();
        installBuild(appFlag);
        return launch0(launcher);
    }

    /**
     * The county builds differ only in assets/app_config.json's app_flag: the app's assets get that
     * build's file (the same file with this app_flag), laid over the packaged one, before the app starts.
     */
    private static void installBuild(int appFlag) {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        res.clearLoaders();
        if (appFlag == 0) return;
        try {
            String config;
            try (InputStream in = res.getAssets().open("app_config.json")) {
                config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            config = config.replaceFirst("\"app_flag\"\\s*:\\s*\\d+", "\"app_flag\": " + appFlag);
            File apk = File.createTempFile("build-" + appFlag + "-", ".apk");
            apk.deleteOnExit();
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new FileOutputStream(apk))) {
                zip.putNextEntry(new java.util.zip.ZipEntry("assets/app_config.json"));
                zip.write(config.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            android.content.res.ApkAssets assets = android.content.res.ApkAssets.loadFromPath(apk.getPath(), android.content.res.ApkAssets.PROPERTY_LOADER);
            java.lang.reflect.Constructor<android.content.res.loader.ResourcesProvider> provider =
                    android.content.res.loader.ResourcesProvider.class.getDeclaredConstructor(android.content.res.ApkAssets.class);
            provider.setAccessible(true);
            android.content.res.loader.ResourcesLoader loader = new android.content.res.loader.ResourcesLoader();
            loader.addProvider(provider.newInstance(assets));
            res.addLoaders(loader);
        } catch (java.io.IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("no build with app_flag " + appFlag, e);
        }
    }

    private AppDriver launch0(String launcher) {
        // A launch is a new process on the phone: the app's global state starts empty (Robolectric
        // keeps static fields between tests and launches).
        // The old process is gone: its screens are closed and its requests dropped undelivered.
        for (AppDriver old : LIVE) old.closeAll();
        LIVE.clear();
        LIVE.add(this);
        try {
            java.lang.reflect.Field instance = app.core.AppGlobals.class.getDeclaredField("instance");
            instance.setAccessible(true);
            app.core.AppGlobals globals = (app.core.AppGlobals) instance.get(null);
            if (globals != null) {
                for (Object queue : globals.getMenuCache().values()) {
                    if (queue instanceof com.android.volley.RequestQueue) {
                        ((com.android.volley.RequestQueue) queue).cancelAll(request -> true);
                        ((com.android.volley.RequestQueue) queue).stop();
                    }
                }
            }
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        try {
            android.content.pm.PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The phone's id, and it is on a network with internet access.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5c1a7e0d2b9f4e63");
        android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // It has NFC, switched on.
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        shadowOf(android.nfc.NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        // the platform hosts (the EII build's portal.example, ..., the guide's www.campus-portal.example) reach the stand-in through its front
        try {
            schoolserver.PlatformFront.start(server());
        } catch (java.io.IOException e) {
            throw new IllegalStateException("platform front did not start", e);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), launcher);
        return open(intent);
    }

    public AppDriver open(Intent intent) {
        push(intent, -1);
        settle();
        return this;
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            // as on the phone, the screen below pauses before the new one starts and stops once it shows
            Screen below = stack.isEmpty() || current().isFinishing() ? null : stack.peek();
            if (below != null) below.controller.pause();
            stack.push(new Screen(c, intent, requestCode));
            c.setup();
            if (below != null) {
                below.controller.stop();
                below.stopped = true;
            }
            onScreenOpened.accept(this);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity " + intent.getComponent(), e);
        }
    }

    private static void close(Screen screen) {
        if (screen.stopped) screen.controller.destroy();
        else screen.controller.pause().stop().destroy();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /**
     * Runs the main looper, a frame at a time, until the app's requests are answered and delivered and
     * nothing is left to run: no screen to open or close, no request in flight (Volley queues, OkHttp
     * calls, the app's own threads, the stand-in's open exchanges), no task due on the main looper.
     * The phone's clock passes at least a few frames, and no faster than the real one while requests run.
     */
    public AppDriver settle() {
        return settle(MIN_SETTLE_MS);
    }

    private static final long MIN_SETTLE_MS = 160;
    private static final long QUIET_NANOS = 20_000_000;
    /** A user's taps are at least this far apart (the app ignores a tap within 500 ms of the one before). */
    private static final long TAP_GAP_MS = 600;
    private long lastTapAt = Long.MIN_VALUE / 2;

    private AppDriver settle(long minMillis) {
        long until = android.os.SystemClock.uptimeMillis() + minMillis;
        settleStartedAt = System.currentTimeMillis();
        long deadline = settleStartedAt + 60000;
        long frameMs = 16;
        long last = System.nanoTime();
        int quiet = 0;
        long quietSince = 0;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frameMs));
            if (frameMs > 0) drawFrame();
            frameMs = 16;
            if (follow()) {
                quiet = 0;
                until = Math.max(until, android.os.SystemClock.uptimeMillis() + MIN_SETTLE_MS);
                continue;
            }
            if (busy()) {
                quiet = 0;
                until = Math.max(until, android.os.SystemClock.uptimeMillis() + MIN_SETTLE_MS);
                pause(1);
                // while the app waits for an answer, its clock runs no faster than the real one
                long now = System.nanoTime();
                frameMs = Math.min(16, (now - last) / 1_000_000);
                last = now;
                continue;
            }
            last = System.nanoTime();
            long now = android.os.SystemClock.uptimeMillis();
            if (now < until) continue;
            // an animation runs on (its next frame is due): its frames pass too, up to a second
            long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            if (next > 0 && next - now <= 20 && now < until + 1000) continue;
            // idle on every look for a while: work just handed to another thread shows by then
            if (quiet++ == 0) quietSince = System.nanoTime();
            if (quiet >= 3 && System.nanoTime() - quietSince >= QUIET_NANOS) return this;
            pause(5);
        }
        System.err.println("AppDriver.settle: still busy after 60 s on " + (current() == null ? "(no screen)"
                : current().getClass().getSimpleName()) + ": " + busyThreads());
        return this;
    }

    /** Lets the phone's time pass since the last tap as between a user's taps. */
    private void pace() {
        long wait = lastTapAt + TAP_GAP_MS - android.os.SystemClock.uptimeMillis();
        if (wait > 0) settle(wait);
        lastTapAt = android.os.SystemClock.uptimeMillis();
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** True while the app has work running or due: a task on the main looper, a request in flight. */
    private static boolean busy() {
        if (!shadowOf(Looper.getMainLooper()).isIdle()) return true;
        if (server != null && server.openExchanges() > 0) return true;
        if (volleyInFlight() > 0) return true;
        if (okHttpInFlight() > 0) return true;
        return !busyThreads().isEmpty();
    }

    /**
     * Calls enqueued on the OkHttp clients that ApiRequest keeps per host and not yet answered: a call
     * handed to one of their idle pool threads shows in no thread's stack until that thread runs.
     */
    private static int okHttpInFlight() {
        int n = 0;
        try {
            java.lang.reflect.Field cache = api.client.ApiRequest.class.getDeclaredField("clientCache");
            cache.setAccessible(true);
            for (Object client : ((Map<?, ?>) cache.get(null)).values()) {
                okhttp3.Dispatcher d = ((okhttp3.OkHttpClient) client).dispatcher();
                n += d.runningCallsCount() + d.queuedCallsCount();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return n;
    }

    /** Requests added to the app's Volley queues (AppGlobals' cache) and not yet delivered. */
    private static int volleyInFlight() {
        int n = 0;
        try {
            java.lang.reflect.Field instance = app.core.AppGlobals.class.getDeclaredField("instance");
            instance.setAccessible(true);
            app.core.AppGlobals globals = (app.core.AppGlobals) instance.get(null);
            if (globals == null) return 0;
            java.lang.reflect.Field current = com.android.volley.RequestQueue.class.getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            for (Object queue : new ArrayList<>(globals.getMenuCache().values())) {
                if (!(queue instanceof com.android.volley.RequestQueue)) continue;
                java.util.Set<?> set = (java.util.Set<?>) current.get(queue);
                synchronized (set) {
                    n += set.size();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return n;
    }

    /** The threads doing the app's work now: a Volley dispatcher with a request, an OkHttp call, a Glide load, the app's own code. */
    private static List<String> busyThreads() {
        List<String> busy = new ArrayList<>();
        ThreadGroup system = Thread.currentThread().getThreadGroup();
        while (system.getParent() != null) system = system.getParent();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            if (t == Thread.currentThread() || !t.isAlive() || t.getThreadGroup() == system || t.getThreadGroup() == null) continue;
            if (working(t, e.getValue())) busy.add(t.getName());
        }
        return busy;
    }

    private static boolean working(Thread t, StackTraceElement[] stack) {
        if (t instanceof com.android.volley.NetworkDispatcher || t instanceof com.android.volley.CacheDispatcher) {
            return !waitsIn(stack, "take") || !queueEmpty(t);
        }
        if (t.getClass().getName().equals("java.util.TimerThread") && t.getState() == Thread.State.TIMED_WAITING
                && timerTaskDueSoon(t)) return true;
        String name = t.getName();
        // a worker just started, before its first frame
        if (stack.length == 0) return name.startsWith("OkHttp") || name.startsWith("glide-") || name.startsWith("Thread-");
        boolean call = false;
        boolean socketReader = false;
        for (StackTraceElement f : stack) {
            String c = f.getClassName();
            // the app's own code, an OkHttp call, an image Glide loads for the screen
            if (appClass(c) || c.startsWith("okhttp3.internal.connection.RealCall") || c.startsWith("com.bumptech.glide.load.engine.DecodeJob")) call = true;
            // a WebSocket's reader waits for the server's next message
            if (c.equals("okhttp3.internal.ws.RealWebSocket") && f.getMethodName().equals("loopReader")) socketReader = true;
        }
        if (call && !socketReader) return true;
        // the WebSocket reader, OkHttp's task runner (the WebSocket writer) and the stand-in's own threads
        // work while they are not waiting for bytes or for a task
        if (socketReader || name.startsWith("OkHttp") || name.startsWith("school-server") || name.startsWith("HTTP-Dispatcher")) {
            return !waiting(stack[0]);
        }
        return false;
    }

    /** A frame where a thread waits: for bytes on a socket, a connection, a lock, a task, or a time. */
    private static boolean waiting(StackTraceElement top) {
        String m = top.getMethodName();
        return m.equals("read0") || m.equals("poll") || m.equals("accept") || m.equals("accept0") || m.equals("wait")
                || m.equals("wait0") || m.equals("park") || m.equals("sleep") || m.equals("sleep0") || m.equals("socketRead0")
                || m.equals("epollWait");
    }

    private static boolean waitsIn(StackTraceElement[] stack, String method) {
        for (StackTraceElement f : stack) {
            if (f.getMethodName().equals(method) && f.getClassName().startsWith("java.util.concurrent.")) return true;
        }
        return false;
    }

    private static boolean queueEmpty(Thread dispatcher) {
        try {
            java.lang.reflect.Field f = dispatcher.getClass().getDeclaredField(
                    dispatcher instanceof com.android.volley.CacheDispatcher ? "mCacheQueue" : "mQueue");
            f.setAccessible(true);
            return ((java.util.Collection<?>) f.get(dispatcher)).isEmpty();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A java.util.Timer with a one-off task due within a few seconds (a screen that closes after its
     * animation, say). Where the JVM doesn't open java.util to the driver, a waiting timer counts for
     * the first second of a settle.
     */
    private static boolean timerTaskDueSoon(Thread timer) {
        try {
            Object queue = field(timer, "queue");
            synchronized (queue) {
                Object[] tasks = (Object[]) field(queue, "queue");
                int size = (Integer) field(queue, "size");
                for (int i = 1; i <= size && i < tasks.length; i++) {
                    long period = (Long) field(tasks[i], "period");
                    long next = (Long) field(tasks[i], "nextExecutionTime");
                    if (period == 0 && next - System.currentTimeMillis() < 3000) return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return System.currentTimeMillis() - settleStartedAt < 1000;
        }
    }

    private static long settleStartedAt;

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // a field of the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static final Map<String, Boolean> APP_CLASSES = new java.util.concurrent.ConcurrentHashMap<>();

    /** A class of the app's own code (its source is under src/main/java). */
    private static boolean appClass(String name) {
        int inner = name.indexOf('$');
        String top = inner < 0 ? name : name.substring(0, inner);
        return APP_CLASSES.computeIfAbsent(top, n -> Files.exists(APP_SOURCES.resolve(n.replace('.', '/') + ".java")));
    }

    /** The app's sources, beside the stand-in's stubs (linked into the start's working directory). */
    private static final Path APP_SOURCES = appSources();

    private static Path appSources() {
        try {
            return Paths.get("stubs").toRealPath().resolveSibling("src/main/java");
        } catch (java.io.IOException e) {
            return Paths.get("src/main/java");
        }
    }

    private Bitmap frame;

    /** Draws the screen once, as the display does each frame (animations advance as they draw). */
    private void drawFrame() {
        if (current() == null) return;
        View v = root();
        if (v.getWidth() <= 0 || v.getHeight() <= 0) return;
        if (frame == null || frame.getWidth() != v.getWidth() || frame.getHeight() != v.getHeight()) {
            frame = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        }
        // the frame's time, as ViewRootImpl sets it before it draws: a view's animation runs on it (frozen, a
        // fill-after animation never ends and asks for the next frame forever)
        try {
            Object attachInfo = field(v, "mAttachInfo");
            if (attachInfo != null) {
                java.lang.reflect.Field time = attachInfo.getClass().getDeclaredField("mDrawingTime");
                time.setAccessible(true);
                time.setLong(attachInfo, android.os.SystemClock.uptimeMillis());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        endScrollBarFades(v, android.os.SystemClock.uptimeMillis());
        v.draw(new Canvas(frame));
    }

    private static java.lang.reflect.Field scrollCache, fadeState, fadeStart, fadeDuration;

    /**
     * A scroll bar's fade ends at its time, as the platform's native Interpolator ends it: Robolectric's
     * Interpolator never reports the end, so a fading scroll bar would ask for the next frame forever.
     */
    private static void endScrollBarFades(View v, long now) {
        try {
            if (scrollCache == null) {
                scrollCache = View.class.getDeclaredField("mScrollCache");
                scrollCache.setAccessible(true);
                Class<?> c = Class.forName("android.view.View$ScrollabilityCache");
                fadeState = c.getDeclaredField("state");
                fadeStart = c.getDeclaredField("fadeStartTime");
                fadeDuration = c.getDeclaredField("scrollBarFadeDuration");
                for (java.lang.reflect.Field f : new java.lang.reflect.Field[] {fadeState, fadeStart, fadeDuration}) f.setAccessible(true);
            }
            Object cache = scrollCache.get(v);
            // 2: FADING, 0: OFF
            if (cache != null && fadeState.getInt(cache) == 2 && now >= fadeStart.getLong(cache) + fadeDuration.getInt(cache)) {
                fadeState.setInt(cache, 0);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) endScrollBarFades(((ViewGroup) v).getChildAt(i), now);
        }
    }

    /** Opens started activities and pops finished ones; true when the screen changed. */
    private boolean follow() {
        boolean changed = false;
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            // Each start is also recorded with its request code: a screen opened here takes its record
            // along; a picker's or chooser's start (no component) keeps its record, so that a later
            // result can be handed back as the system's picker would.
            if (started.getComponent() != null) {
                push(started, takeRequestCode(started));
                return true;
            }
        }
        while (!stack.isEmpty() && current().isFinishing()) {
            Screen done = stack.pop();
            ShadowActivity s = shadowOf(done.controller.get());
            close(done);
            Screen top = stack.isEmpty() ? null : stack.peek();
            // a screen that finished below the top is closed next, not shown again
            boolean back = top != null && !current().isFinishing();
            if (back && top.stopped) {
                top.controller.restart();
                top.stopped = false;
            }
            if (top != null && done.requestCode >= 0) {
                shadowOf(current()).receiveResult(done.intent, s.getResultCode(), s.getResultIntent());
            }
            if (back) top.controller.resume();
            changed = true;
        }
        return changed;
    }

    /** Takes the start record of this intent off the list of starts for a result; its request code, or -1. */
    @SuppressWarnings("unchecked")
    private static int takeRequestCode(Intent started) {
        try {
            Object instrumentation = org.robolectric.shadow.api.Shadow.extract(
                    ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
            java.lang.reflect.Field f = instrumentation.getClass().getDeclaredField("startedActivitiesForResults");
            f.setAccessible(true);
            List<ShadowActivity.IntentForResult> records = (List<ShadowActivity.IntentForResult>) f.get(instrumentation);
            synchronized (records) {
                for (int i = 0; i < records.size(); i++) {
                    if (records.get(i).intent.filterEquals(started)) return records.remove(i).requestCode;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return -1;
    }

    private View root() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.getWindow() != null) return d.getWindow().getDecorView();
        return current().getWindow().getDecorView();
    }

    /**
     * The open windows, top-down: the dialogs and popups showing over the screen (the last shown
     * first, a picker's form behind it next), then the screen itself.
     */
    private List<View> windows() {
        View screen = current().getWindow().getDecorView();
        List<View> below = new ArrayList<>();
        for (Screen s : stack) below.add(s.controller.get().getWindow().getDecorView());
        List<View> out = new ArrayList<>();
        List<View> all = android.view.WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = all.size() - 1; i >= 0; i--) {
            View w = all.get(i);
            Activity owner = ownerOf(w);
            if (!below.contains(w) && w.isShown() && (owner == null || owner == current())) out.add(w);
        }
        out.add(screen);
        return out;
    }

    /** The screen a window's context belongs to (null for none). */
    private static Activity ownerOf(View w) {
        for (android.content.Context c = w.getContext(); c != null; ) {
            if (c instanceof Activity) return (Activity) c;
            if (!(c instanceof android.content.ContextWrapper)) return null;
            android.content.Context base = ((android.content.ContextWrapper) c).getBaseContext();
            if (base == c) return null;
            c = base;
        }
        return null;
    }

    private View byIdName(String name) {
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
        if (id == 0) id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "android");
        View v = null;
        for (View w : windows()) {
            if (v == null && id != 0) v = w.findViewById(id);
        }
        if (v == null && id != 0) v = current().findViewById(id);
        if (v == null) throw new IllegalStateException("no view #" + name + " on " + describe());
        return v;
    }

    public AppDriver tap(String idName) {
        pace();
        reachable(byIdName(idName), "#" + idName).performClick();
        return settle();
    }

    /**
     * The view, scrolled into sight as the user scrolls, if a user can tap it: shown, with a size, and some part
     * of it on the screen inside the views that hold it; else the test fails, saying so.
     */
    private View reachable(View v, String what) {
        if (v.isShown()) {
            v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true);
            settle();
        }
        android.graphics.Rect r = new android.graphics.Rect();
        if (!v.isShown() || v.getWidth() == 0 || v.getHeight() == 0 || !v.getGlobalVisibleRect(r) || r.isEmpty()) {
            throw new IllegalStateException(what + " isn't shown on the screen (" + (v.isShown() ? "at " + r
                    + ", " + v.getWidth() + "x" + v.getHeight() : "hidden") + ") on " + describe());
        }
        return v;
    }

    /** Taps the image that shows this drawable (an icon the code looks up by no id), in the open windows top-down. */
    public AppDriver tapIcon(int drawable) {
        pace();
        View v = null;
        for (View w : windows()) {
            if (v == null) v = icon(w, drawable);
        }
        if (v == null) throw new IllegalStateException("no icon " + drawable + " on " + describe());
        reachable(v, "icon " + drawable);
        // the touch reaches the view that takes it: the image's own listener, else the tile drawn around it
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        return settle();
    }

    private static View icon(View v, int drawable) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = icon(((ViewGroup) v).getChildAt(i), drawable);
            if (found != null) return found;
        }
        return null;
    }

    public AppDriver type(String idName, String text) {
        ((EditText) byIdName(idName)).setText(text);
        return settle();
    }

    /** Taps the list row (or any clickable view) that shows this text. */
    public AppDriver row(String text) {
        pace();
        View v = null;
        for (View w : windows()) {
            if (v == null) v = findText(w, text);
        }
        if (v == null) throw new IllegalStateException("no \"" + text + "\" on " + describe());
        reachable(v, "\"" + text + "\"");
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                return settle();
            }
            if (c.getParent() instanceof RecyclerView && c.hasOnClickListeners()) {
                c.performClick();
                return settle();
            }
            if (c.isClickable() && c.hasOnClickListeners()) {
                c.performClick();
                return settle();
            }
        }
        v.performClick();
        return settle();
    }

    /**
     * The browser's part for a page of the stand-in shown in a WebView of the screen or of a dialog over
     * it: posts the form fields to the page last loaded there and hands the answer to its WebView clients.
     */
    public AppDriver webForm(Map<String, String> fields) throws Exception {
        WebView web = null;
        for (View w : windows()) {
            if (web == null) web = find(w, WebView.class);
        }
        if (web == null) throw new IllegalStateException("no web page on " + describe());
        String url = shadowOf(web).getLastLoadedUrl();
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> f : fields.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(f.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(f.getValue(), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (c instanceof javax.net.ssl.HttpsURLConnection && !"127.0.0.1".equals(c.getURL().getHost())) {
            ((javax.net.ssl.HttpsURLConnection) c).setSSLSocketFactory(platformTls());
        }
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        String html = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        if (status >= 300 && status < 400) {
            String location = c.getHeaderField("Location");
            if (!web.getWebViewClient().shouldOverrideUrlLoading(web, location)) web.loadUrl(location);
        } else {
            if (status >= 400) {
                web.getWebViewClient().onReceivedHttpError(web, mainFrame(url), new WebResourceResponse("text/html", "utf-8",
                        status, c.getResponseMessage(), Collections.emptyMap(), new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8))));
            }
            web.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
            Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(html);
            if (title.find() && web.getWebChromeClient() != null) web.getWebChromeClient().onReceivedTitle(web, title.group(1));
            web.getWebViewClient().onPageFinished(web, url);
        }
        return settle();
    }

    /**
     * The phone's browser trusts the platform's certificate (PlatformFront, the EII build's hosts), as it
     * trusts its real, publicly issued one.
     */
    private static javax.net.ssl.SSLSocketFactory platformTls() throws Exception {
        java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("platform", java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(schoolserver.PlatformFront.start(server()).certPem().getBytes(StandardCharsets.US_ASCII))));
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        return tls.getSocketFactory();
    }

    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "POST"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T f = find(g.getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Seed accounts of the stand-in (stubs/school-server/seed.json): teacher, school admin, parent, student. */
    /** Today's school year (of the Republic) and term, as the seed's {{seyear}} and {{sesem}} give them. */
    public static final String SEYEAR, SESEM;

    static {
        java.time.LocalDate today = java.time.LocalDate.now();
        int month = today.getMonthValue();
        SEYEAR = String.valueOf((month >= 8 ? today.getYear() : today.getYear() - 1) - 1911);
        SESEM = month >= 8 || month == 1 ? "1" : "2";
    }

    public static final String[] TEACHER = {"teacher01", "teacher123"};
    public static final String[] ADMIN = {"admin01", "admin123"};
    public static final String[] PARENT = {"parent01", "parent123"};
    public static final String[] STUDENT = {"student01", "student123"};

    /** Starts the stand-in and the program, and signs in at the seed's school as this account. */
    public static AppDriver signedIn(String[] account) {
        return signedIn(account, Integer.getInteger("launch.app_flag", 0));
    }

    /** The same on a county build: the one whose app_config.json has this app_flag. */
    public static AppDriver signedIn(String[] account, int appFlag) {
        server();
        AppDriver app = new AppDriver().launch(appFlag);
        try {
            app.signIn("青山縣", "青山市", "青山國小", account[0], account[1], null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return app;
    }

    /**
     * Signs in through the program's own screens: school chooser, login page, role choice, and the
     * SMS check when the role asks for it (the account's phone and the code the stand-in sent).
     */
    public AppDriver signIn(String county, String town, String school, String account, String password, String role) throws Exception {
        if (county != null) row(county);
        if (town != null) row(town);
        row(school);
        Map<String, String> form = new LinkedHashMap<>();
        form.put("account", account);
        form.put("password", password);
        webForm(form);
        if (current() instanceof tw.com.gartavan.app.scss12.schapp.account.AccountRoleSmsVerifyActivity) {
            String phone = "";
            for (Map<String, Object> a : server.rows("account")) {
                if (account.equals(a.get("account"))) phone = String.valueOf(a.get("phone"));
            }
            type("phoneText", phone).tap("sendBtn");
            type("codeText", server.lastSmsCode(phone)).tap("nextBtn");
        }
        if (role != null) row(role);
        return this;
    }

    /**
     * Opens a module from the homepage as the user does: closes a notice showing over it (its OK
     * button), goes to the apps tab ("首頁") when the item is not in sight, scrolls the app grid
     * to the item showing this program name and taps it.
     */
    public AppDriver openModule(String programName) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            android.widget.Button ok = d instanceof android.app.AlertDialog
                    ? ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                    : d instanceof androidx.appcompat.app.AlertDialog
                    ? ((androidx.appcompat.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE) : null;
            if (ok != null) ok.performClick();
            else d.cancel();
            settle();
        }
        View screen = current().getWindow().getDecorView();
        if (findText(screen, programName) == null && findText(screen, "首頁") != null) row("首頁");
        // The app grid is the list #recyclerView in the homepage's content container #container.
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        View content = current().findViewById(res.getIdentifier("container", "id", pkg));
        View list = content == null ? null : content.findViewById(res.getIdentifier("recyclerView", "id", pkg));
        RecyclerView grid = list instanceof RecyclerView ? (RecyclerView) list : null;
        while (findText(current().getWindow().getDecorView(), programName) == null && grid != null && grid.canScrollVertically(-1)) {
            grid.scrollBy(0, -Math.max(1, grid.getHeight() / 2));
            settle();
        }
        while (findText(current().getWindow().getDecorView(), programName) == null && grid != null && grid.canScrollVertically(1)) {
            grid.scrollBy(0, Math.max(1, grid.getHeight() / 2));
            settle();
        }
        return row(programName);
    }

    public AppDriver back() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) d.cancel();
        else current().onBackPressed();
        return settle();
    }

    /**
     * Settles until the answer a test checks has come (a stored row, a text on the screen, the progress
     * dialog gone), for up to a minute of a busy machine's time; the test's assertion then tells what it sees.
     */
    public AppDriver until(java.util.function.BooleanSupplier answered) {
        for (long end = System.currentTimeMillis() + 60000; !answered.getAsBoolean() && System.currentTimeMillis() < end; pause(20)) {
            settle(0);
        }
        return this;
    }

    public AppDriver waitMillis(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return settle();
    }

    /**
     * Whether the user can see the whole view showing this text: its scroll view is scrolled to it first, as the
     * user scrolls, and then no part of it lies outside the screen or outside the views that hold it.
     */
    public boolean seen(String text) {
        View v = null;
        for (View w : windows()) {
            if (v == null) v = findText(w, text);
        }
        if (v == null) return false;
        v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true);
        settle();
        android.graphics.Rect r = new android.graphics.Rect();
        return v.getHeight() > 0 && v.getGlobalVisibleRect(r) && r.width() == v.getWidth() && r.height() == v.getHeight();
    }

    private static View findText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findText(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The visible texts of the screen (and of a showing dialog). */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        if (current() == null) return out;
        collect(current().getWindow().getDecorView(), out);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.getWindow() != null) collect(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    public String describe() {
        Activity a = current();
        return (a == null ? "(no screen)" : a.getClass().getSimpleName()) + " " + texts();
    }

    /** Writes the screen as a PNG; false where this machine can't draw (no native graphics). */
    public boolean screenshot(Path png) {
        try {
            View v = root();
            Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            Files.createDirectories(png.getParent());
            try (FileOutputStream out = new FileOutputStream(png.toFile())) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return new File(png.toString()).length() > 0;
        } catch (Throwable e) {
            return false;
        }
    }
}
