package it.lorlalin.RMI;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import it.lorlalin.RMI.activity.LoginActivity;
import it.lorlalin.RMI.activity.WebAppViewerActivity2;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import stubs.WebServiceStandIn;

/**
 * Test rule: starts the stand-in of stubs/ on a free port, points the JVM's proxy settings at it
 * (so the app's host names reach it), and starts the app the way its launcher does.
 */
public class StandIn extends ExternalResource {

    private static final String[] PROXY_KEYS = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};
    private final String[] saved = new String[PROXY_KEYS.length];
    public WebServiceStandIn server;

    @Override
    protected void before() throws Throwable {
        server = new WebServiceStandIn(Paths.get("stubs/webapp"));
        int port = server.start(0);
        for (int i = 0; i < PROXY_KEYS.length; i++) {
            saved[i] = System.getProperty(PROXY_KEYS[i]);
            System.setProperty(PROXY_KEYS[i], PROXY_KEYS[i].endsWith("Host") ? "127.0.0.1" : String.valueOf(port));
        }
    }

    @Override
    protected void after() {
        server.stop();
        for (int i = 0; i < PROXY_KEYS.length; i++) {
            if (saved[i] == null) System.clearProperty(PROXY_KEYS[i]);
            else System.setProperty(PROXY_KEYS[i], saved[i]);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1500) throw new AssertionError("condition not met in time");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The launcher's start: the manifest's MAIN/LAUNCHER activity, created by Robolectric. */
    public static LoginActivity startApp() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return (LoginActivity) Robolectric.buildActivity(launcher, launch).setup().get();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Signs in from the form and returns the intent of the screen that the sign-in starts. */
    public static Intent signIn(LoginActivity login, String username, String password) {
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        login.findViewById(R.id.sign_in_button).performClick();
        idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return nextStarted();
    }

    /** Signs in from the launcher and opens the main screen, once it has loaded its first page. */
    public static ActivityController<WebAppViewerActivity2> mainScreen(String username, String password) throws Exception {
        Intent intent = signIn(startApp(), username, password);
        ActivityController<WebAppViewerActivity2> main = Robolectric.buildActivity(WebAppViewerActivity2.class, intent).setup();
        idleUntil(() -> shadowOf(webView(main.get())).getLastLoadDataWithBaseURL() != null);
        return main;
    }

    /** A message from a page, sent on a thread of its own as the WebView's bridge does. */
    public static void callFromJs(WebAppViewerActivity2 main, String message) throws Exception {
        WebAppViewerActivity2.WebAppInterface bridge = (WebAppViewerActivity2.WebAppInterface) shadowOf(webView(main)).getJavascriptInterface("Android");
        Thread thread = new Thread(() -> bridge.callFromJs(message));
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static WebView webView(Activity main) {
        return (WebView) main.findViewById(R.id.webAppViewer);
    }

    public static String page(Activity main) {
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView(main)).getLastLoadDataWithBaseURL();
        assertNotNull(loaded);
        return loaded.data;
    }

    public static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
