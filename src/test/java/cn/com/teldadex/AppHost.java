package cn.com.teldadex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import contentserver.ContentServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The phone's part, which Robolectric leaves to whoever drives the app: the permissions the
 * manifest asks for (granted at install for its target SDK), a mounted SD card, and following
 * each started activity into a built one and each started service into a running one.
 */
public final class AppHost {
    /** The services running in the application of the current test, by class name. */
    private static final Map<String, ServiceController<? extends Service>> services =
            new HashMap<String, ServiceController<? extends Service>>();
    /**
     * The application the services map was filled for. Each test gets a new application, so
     * serve() empties the map when this differs and no service outlives its test.
     */
    private static Application servicesOf;

    /**
     * Weak keys, so an activity of a finished test is not kept alive by its controller. Only
     * activities built through open() have an entry here.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<Activity, ActivityController<?>>();

    private AppHost() {
    }

    /** Builds and shows the activity an intent names, as the system does on startActivity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        // This runs on every open() because Robolectric resets shadow state between tests. It has
        // to happen before the activity is built, so that its onCreate already finds storage
        // mounted and the permissions granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        try {
            // The intent has to name its component explicitly; an implicit intent has none here
            // and fails with a NullPointerException.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, postCreate, resume and visible.
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            T activity = controller.get();
            controllers.put(activity, controller);
            // Runs what onCreate and onResume posted, so the caller sees the screen settled.
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T extends Activity> T open(Class<T> cls) {
        return open(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Waits for the app to start its next activity and opens it. */
    public static <T extends Activity> T follow() {
        // A one-slot array, because the anonymous class can only read effectively final locals.
        final Intent[] next = new Intent[1];
        waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                // Each call takes the intent off the queue, so a started activity is followed only
                // once.
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return open(next[0]);
    }

    /**
     * The back key as the phone takes it: onBackPressed, and an activity that is not the task's root
     * then leaves through its own finish() (the system asks it to; Robolectric only marks it finished).
     */
    public static void back(Activity activity) {
        activity.onBackPressed();
        if (activity.isFinishing()) {
            activity.finish();
        }
        idle();
    }

    /**
     * Back to an activity left open under the ones that finished: it goes through the pause and stop
     * it had when the next one opened, then comes to the front again (onRestart, onStart, onResume).
     */
    public static void returnTo(Activity activity) {
        // Only for an activity opened through open(); any other has no controller and this throws
        // a NullPointerException.
        controllers.get(activity).pause().stop().restart().start().resume();
        idle();
    }

    /** The system's end of an activity that finished, once the next one shows: pause, stop, destroy. */
    public static void destroy(Activity activity) {
        controllers.get(activity).pause().stop().destroy();
        idle();
    }

    /**
     * Does a WebView's part, attached or not: fetches the page it was last given from the content
     * server (the app names the server's loopback address at its own port) and tells its clients the
     * page has loaded.
     */
    public static String load(WebView view) throws IOException {
        String url = shadowOf(view).getLastLoadedUrl();
        // Only the path and query of the page's URL are kept, and the host and port are the
        // server's. For example, a page given as .../pages/a.html?x=1 is fetched as the server's
        // URL plus "/pages/a.html?x=1".
        try (InputStream in = new URL(ContentServer.shared().url() + new URL(url).getFile()).openStream()) {
            // With "\A" as delimiter the whole stream is one token. An empty page makes next()
            // throw NoSuchElementException.
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            if (shadowOf(view).getWebChromeClient() != null) {
                // 100 is a fully loaded page.
                shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
            }
            if (shadowOf(view).getWebViewClient() != null) {
                shadowOf(view).getWebViewClient().onPageFinished(view, url);
            }
            return page;
        }
    }

    /**
     * Delivers the services the app has started, in order, as the system does on startService: the
     * class the manifest names for the intent (by its action when implicit), created on its first
     * start and kept running, then onStartCommand. What the services post waits for the next idle.
     */
    public static void serve() {
        Application app = RuntimeEnvironment.getApplication();
        // Identity, not equality: a new application means the controllers in the map belong to a
        // test that has ended.
        if (servicesOf != app) {
            services.clear();
            servicesOf = app;
        }
        // This drains the queue. A service that starts another from onStartCommand has it
        // delivered within the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
            // An intent that no manifest service matches leaves resolveService null, and this
            // throws a NullPointerException.
            String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            ServiceController<? extends Service> service = services.get(name);
            try {
                if (service == null) {
                    // Only the first start creates the service. Later starts of the same class
                    // reach this same instance, as with a running service.
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Flags and start id are both 0, and the returned start mode is ignored.
            service.get().onStartCommand(intent, 0, 0);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper, as it does on the phone (delayed messages, timers). */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper while the app's own threads work, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        // 400 rounds of 25 ms looper time and 25 ms of sleep: about 10 s on the looper's clock and
        // at least 10 s of real time before the test fails.
        for (int i = 0; i < 400; i++) {
            // The looper goes first, so that results the app's threads posted to the main thread
            // are handled before the condition is read.
            pass(25);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The real sleep gives the app's background threads time to work; the looper's
                // clock alone does not move them.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("the app did not get there in time");
    }
}
