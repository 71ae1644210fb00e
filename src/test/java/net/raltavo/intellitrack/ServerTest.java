/*
 * Sets up each Robolectric test with a new TrackingServer on the port named by the itr.url system
 * property, an inline AsyncTask executor, the camera permission and multi-scan off, and stops the
 * server afterwards. Subclasses log in through login or home, follow screens with next, feed
 * barcodes to the scanner with scan, and read dialogs with dialog and dialogMessage.
 */
package net.raltavo.intellitrack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import itrserver.TrackingServer;

import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs each test against a fresh stub tracking server on the port of "itr.url". AsyncTasks run
 * their background part inline; idle() then delivers their results.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected TrackingServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // itr.url must name its port explicitly, since getPort gives -1 otherwise, and a missing
        // property makes new URL throw.
        server = new TrackingServer(new URL(System.getProperty("itr.url")).getPort());
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        // the app's static state outlives a test, as it outlives an activity
        ScreenInfo.setMultiScan(false);
    }

    @After
    public void stopServer() {
        // Stopping frees the port, so the next test's server can bind the same one.
        server.stop();
    }

    protected void login(String login, String password) {
        // Fails the test at once on any other status; the screens built afterwards depend on the
        // session this login leaves.
        assertEquals(ITRConnector.STATUS_OK, new ITRConnector(app).login(login, password));
    }

    /** Logs in through ITRConnector and opens the home screen, as LoginActivity does. */
    protected MainActivity home(String login, String password) {
        login(login, password);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that the given one started last, checking its class. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity also takes the intent off the queue, so each started activity can
        // be followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** Feeds the scanner's camera one preview frame showing the code as a Code 128 barcode. */
    static void scan(CaptureActivity capture, String code) {
        int w = 640, h = 480;
        // A YUV 4:2:0 frame holds a w*h luma plane followed by w*h/2 bytes of interleaved chroma,
        // 460800 bytes for 640x480; luma 0xEB is light and chroma 128 is neutral.
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, 0, w * h, (byte) 0xEB);
        Arrays.fill(frame, w * h, frame.length, (byte) 128);
        BitMatrix bars = new Code128Writer().encode(code, BarcodeFormat.CODE_128, 400, 160);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, y)) {
                    // Dark bar pixels go into the luma plane, shifted 120 columns and 160 rows.
                    // Bar (0,0) lands at 160*640+120 = 102520, and a 400x160 code ends at column
                    // 520 and row 320, inside 640x480.
                    frame[(160 + y) * w + 120 + x] = 0x10;
                }
            }
        }
        // Reads CaptureActivity's private field named camera by reflection, so renaming that field
        // breaks this helper.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        shadowOf(camera).invokePreviewCallback(frame);
        idle();
    }

    static AlertDialog dialog() {
        // Returns the latest dialog shown anywhere in the test, not only by one activity.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }
}
