/*
 * Test helper shared by every Robolectric test class. It starts the local backend process once per
 * JVM and then acts for the user and the device: it sends HTTP calls to that backend, sets up wifi
 * and a back camera, drives dialogs and activities, and idles the main looper. freshProcess ties
 * this together before each test: it starts the server, resets the server's carrier number and
 * latest version, then puts SharedInfo's static fields and the session back to their declared
 * values. Helpers idle the main looper after acting, so posted callbacks have run before the test
 * checks anything.
 */
package com.vellelia.hcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.Session;
import com.vellelia.hcamera.activities.CheckSystemActivity;
import com.vellelia.hcamera.activities.SettingsActivity;
import com.vellelia.hcamera.utils.SharedInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Starts the backend stand-in (java stubs/server/Backend.java PORT) once per test JVM, on the
 * port of SharedInfo.SERVER, and makes the test's own calls to it (what a user or device does).
 */
public final class StandIn {

    public static synchronized void start() throws Exception {
        // SharedInfo.SERVER must name its port, since URI.getPort gives -1 when it has none.
        int port = URI.create(SharedInfo.SERVER).getPort();
        // Anything already accepting connections on that port, such as the server started for an
        // earlier test class, is reused.
        if (answers(port)) {
            return;
        }
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/Backend.java", "" + port).inheritIO().start();
        // The hook stops the server only when the test JVM exits, so the server serves every test
        // class in between.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls every 100 ms, 300 times, which is about 30 s.
        for (int i = 0; i < 300 && !answers(port); i++) {
            Thread.sleep(100);
        }
        if (!answers(port)) {
            throw new IllegalStateException("the stand-in does not answer on port " + port + " after 30 s");
        }
    }

    private static boolean answers(int port) {
        // A successful TCP connect counts as ready, and the socket is closed at once.
        try (Socket ignored = new Socket("localhost", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Connects the device to wifi, or disconnects it, naming it as a device does (Robolectric's have no type name). */
    public static void wifi(boolean connected) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, connected,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // The wifi info is registered under TYPE_WIFI either way. Only a connected network also
        // becomes the active one, so disconnecting leaves no active network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
    }

    /** Posts a form (or GETs when form is null) and returns the body. */
    public static String call(String path, String form) throws Exception {
        // The path is appended to SERVER as given, so it has to start with a slash.
        HttpURLConnection c = (HttpURLConnection) new URL(SharedInfo.SERVER + path).openConnection();
        if (form != null) {
            // setDoOutput turns the request into a POST. The form is sent as given, so callers
            // must encode its values themselves.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Error statuses are read from the error stream, so the caller gets the body whatever the
        // status.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        return body.toString("UTF-8");
    }

    /** Idles the main looper until done holds (background work included); fails after 30 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            // Each round first runs everything posted to the main looper, so results posted back
            // from background threads are seen by done.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not done in 30 s");
    }

    /**
     * The user signs in as name on the MyLife login page of the SettingsActivity that caller started
     * for a result (the page answers app://<login JSON>); Settings' result goes back to caller.
     */
    public static void signInMyLife(Activity caller, String name) throws Exception {
        // The caller must already have started an activity for result; that intent is taken and
        // used to build SettingsActivity.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        WebView page = (WebView) settings.findViewById(R.id.webview);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "app://" + call("/accounts/login", "username=" + name));
        await(settings::isFinishing);
        // Settings' result code and data are delivered to the caller for the original request.
        shadowOf(caller).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    /** Sets the number the carrier's MSISDN lookup answers; "" for none. */
    public static void setSubscriber(String number) throws Exception {
        // The number is posted without encoding, and an empty string leaves the lookup with no
        // number.
        call("/msisdn", "number=" + number);
    }

    /**
     * What a new app process on a new device starts with (one JVM serves every test class): SharedInfo's
     * fields as it declares them, no Facebook session or user named, and a stand-in whose carrier gate
     * knows no number and whose latest version is 1.0.
     */
    public static void freshProcess() {
        try {
            // The server comes first, and its state is reset before the app's statics. Any failure
            // is rethrown unchecked, so @Before methods need no throws clause.
            start();
            setSubscriber("");
            call("/update", "version=1.0");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Statics outlive a test because the JVM is shared, so each field is set back here; a
        // field left out here keeps the previous test's value.
        SharedInfo.cacheRandom = "";
        SharedInfo.ACCESS_TOKEN = "";
        SharedInfo.SSO_ID = "";
        SharedInfo.TOKEN_STATUS = 0;
        SharedInfo.USERContest = "";
        SharedInfo.PSWContest = "";
        SharedInfo.graphUser = null;
        SharedInfo.mTwitter = null;
        SharedInfo.requestToken = null;
        SharedInfo.is_restoreTwitterSession = false;
        SharedInfo.isFacebookConnected = false;
        SharedInfo.isTwitterConnected = false;
        SharedInfo.APP_VERSION = 1.0f;
        SharedInfo.CURRENT_LOCALE = "en";
        SharedInfo.SCREEN_WIDTH = 0;
        SharedInfo.SCREEN_HEIGHT = 0;
        SharedInfo.SCREEN_DENSITY = 1f;
        SharedInfo.SCREEN_ORIENTATION = 0;
        SharedInfo.focusPositionX = 0;
        SharedInfo.focusPositionY = 0;
        SharedInfo.amountOfContests = 0;
        SharedInfo.PATH_STICKERS = null;
        SharedInfo.PATH_FRAMES = null;
        SharedInfo.PATH_FRAMES_11 = null;
        SharedInfo.PATH_FRAMES_43 = null;
        SharedInfo.frameItems = null;
        SharedInfo.frameItems11 = null;
        SharedInfo.frameItems43 = null;
        SharedInfo.stickerItems = null;
        Session.setActiveSession(null);
        System.clearProperty("hcamera.facebook.user");
    }

    /** The device's one back camera. */
    public static void backCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is the only one registered.
        ShadowCamera.addCameraInfo(0, back);
    }

    /** The launcher sends start (MAIN/LAUNCHER when null) to CheckSystemActivity; returns it once it has opened the next screen. */
    public static CheckSystemActivity launch(Intent start) throws InterruptedException {
        Intent intent = start != null ? start : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The component is always set to CheckSystemActivity, even on a given intent.
        intent.setClassName(RuntimeEnvironment.getApplication(), CheckSystemActivity.class.getName());
        CheckSystemActivity check = Robolectric.buildActivity(CheckSystemActivity.class, intent).setup().get();
        // peekNextStartedActivity leaves the intent in place, so the caller can still take it with
        // getNextStartedActivity.
        await(() -> shadowOf(check).peekNextStartedActivity() != null);
        return check;
    }

    /** The user presses a button of the latest dialog; returns that dialog. */
    public static AlertDialog press(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Idling after the click runs whatever the click handlers posted before the caller checks
        // the dialog.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }
}
