/*
 * Scans barcodes from the live camera preview and passes them on according to the screen
 * ScreenInfo reports. Each frame goes through onPreviewFrame, and a decoded code goes to
 * onScanned. From there either SearchPackageTask looks up one package, or the codes collect in
 * scanned until handOn sends them with SendTask or gives them to DoDeliverActivity. The camera
 * exists only between onResume and onPause, and the surface only between surfaceCreated and
 * surfaceDestroyed; whichever of the two arrives second attaches the display. The tasks report
 * back on the UI thread, where sessionGone runs before any result is read.
 */
package net.raltavo.intellitrack;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.ArrayList;

import net.raltavo.intellitrack.beans.MailPackage;

/**
 * Barcode scanner. Decodes the camera preview with ZXing and hands the codes on by the screen that
 * ScreenInfo names: one code at once, or several until "done" in multi-scan.
 */
public class CaptureActivity extends ActionBarActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Null while paused or before the permission is granted; surfaceCreated checks it before
     * attaching the display.
     */
    private Camera camera;
    /**
     * Read once per opened camera; onPreviewFrame needs its width and height to know how the frame
     * bytes are laid out.
     */
    private Camera.Size previewSize;
    private SurfaceHolder holder;
    /**
     * Lets onResume know whether the surface already exists, since surfaceCreated may come before
     * or after the camera opens.
     */
    private boolean hasSurface = false;

    /**
     * One reader serves every frame; it is reset after each attempt so one frame's state never
     * carries into the next.
     */
    private MultiFormatReader reader = new MultiFormatReader();
    /**
     * Codes in scan order with no repeats; this list fills the on-screen text and is what gets
     * handed on.
     */
    private ArrayList<CharSequence> scanned = new ArrayList<>();
    /**
     * Set once the codes are handed on or a package is looked up. Later frames are ignored.
     */
    private boolean handedOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        holder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
        holder.addCallback(this);
        // "done" is only needed while several codes are collected.
        findViewById(R.id.capture_done).setVisibility(ScreenInfo.isMultiScan() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The activity is resumed again once the user has answered.
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 0);
            return;
        }
        // Camera.open() with no argument opens the first back-facing camera.
        camera = Camera.open();
        previewSize = camera.getParameters().getPreviewSize();
        // Frames arrive on the thread that opened the camera, here the main thread, so onScanned
        // may touch views directly.
        camera.setPreviewCallback(this);
        if (hasSurface) {
            setPreviewDisplay();
        }
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is removed before release so that no frame is delivered for a released
            // camera; nulling the field stops surfaceCreated from using it.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void setPreviewDisplay() {
        try {
            // An IOException here is printed and otherwise ignored.
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null) {
            setPreviewDisplay();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The crop is the full frame with no mirroring, and only the luminance plane at the start
        // of the buffer is read, so the default NV21 preview format needs no conversion.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        try {
            // MultiFormatReader tries every format it supports and throws NotFoundException when
            // the frame holds no readable code.
            String code = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            onScanned(code);
        } catch (NotFoundException e) {
            // no barcode in this frame
        } finally {
            reader.reset();
        }
    }

    private void onScanned(String code) {
        // Frames keep arriving after hand-on until the activity pauses, and each one would
        // otherwise start another task or activity.
        if (handedOn) {
            return;
        }
        // On the package-info screen only the first code is used; the flag is set before the task
        // starts, so later frames stop at the guard above.
        if (ScreenInfo.getCurrentScreen() == ScreenInfo.SCREEN_PACKAGE_INFO) {
            handedOn = true;
            new SearchPackageTask(this).execute(code);
        } else if (!scanned.contains(code)) {
            scanned.add(code);
            ((TextView) findViewById(R.id.capture_scanned)).setText(TextUtils.join("\n", scanned));
            if (!ScreenInfo.isMultiScan()) {
                handOn();
            }
        }
    }

    /**
     * Handler for the "done" button; the guard stops a second tap, or a tap after a single scan,
     * from sending twice.
     */
    public void doDone(View view) {
        if (!handedOn) {
            handOn();
        }
    }

    private void handOn() {
        handedOn = true;
        // Clears the shared multi-scan flag, so the next screen that opens the scanner starts in
        // single-scan mode unless it sets the flag again.
        ScreenInfo.setMultiScan(false);
        if (ScreenInfo.getCurrentScreen() == ScreenInfo.SCREEN_DELIVER_PACKAGE) {
            Intent intent = new Intent(this, DoDeliverActivity.class);
            // The delivery screen still needs signer details, so it receives the list instead of
            // the codes being sent from here.
            intent.putCharSequenceArrayListExtra("scanned-list", scanned);
            startActivity(intent);
        } else {
            // The list holds only the Strings that onScanned added, so it converts to a String
            // array for the varargs call.
            new SendTask(this).execute(scanned.toArray(new String[0]));
        }
    }

    /**
     * On a 401 the session is dropped and login opens.
     */
    private boolean sessionGone() {
        // Relies on the connector's static last status, so it must run right after the task's own
        // request and before any other request.
        boolean gone = ITRConnector.getLastStatus() == ITRConnector.STATUS_UNAUTHORIZED;
        if (gone) {
            ITRConnector.logout();
            startActivity(new Intent(this, LoginActivity.class));
        }
        return gone;
    }

    /**
     * Confirming the result returns to the main screen, whatever the result.
     */
    private void showResult(String resultStr) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.result)
                .setMessage(resultStr)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(CaptureActivity.this, MainActivity.class));
                    }
                })
                .show();
    }

    /**
     * Sends the scanned codes by screen. Every call returns {status, saved, failed, ..., failed_str};
     * acceptPackage adds the created count in slot 3.
     */
    class SendTask extends AsyncTask<String, Void, Object[]> {
        private Context context;

        public SendTask(Context context) {
            this.context = context;
        }

        @Override
        protected Object[] doInBackground(String... barcodes) {
            // Runs off the UI thread, and the call it makes depends on the screen that is current
            // when the task runs.
            ITRConnector ic = new ITRConnector(context);
            switch (ScreenInfo.getCurrentScreen()) {
                case ScreenInfo.SCREEN_TAKE_PACKAGE:
                    // The customer id comes from the intent that started this activity, and is 0
                    // if that extra is absent.
                    return ic.createPackage(getIntent().getIntExtra("customer-id", 0), barcodes);
                case ScreenInfo.SCREEN_CURRENT_TP:
                    return ic.acceptPackage(barcodes);
                default:
                    // Every other screen is failed delivery, whose visit number, kind and reason
                    // FailedDeliveryActivity left in ITRConnector's static fields.
                    return ic.failedDelivery(barcodes);
            }
        }

        @Override
        protected void onPostExecute(Object[] result) {
            // Checked first, so after a 401 the result array is never read.
            if (sessionGone()) {
                return;
            }
            String resultStr;
            switch ((int) result[0]) {
                case ITRConnector.STATUS_OK:
                    int failed_count = (int) result[2];
                    // The failure text is read only when failures were counted; it is always in
                    // the last slot, whatever the array length.
                    String str_fail = (failed_count > 0 ? (String) result[result.length - 1] : "");
                    // drop the trailing separator
                    if (str_fail.length() > 0) {
                        // For example, the text "NOPE1" followed by one separator becomes "NOPE1".
                        str_fail = str_fail.substring(0, str_fail.length() - 1);
                    }
                    // String.replace substitutes literally, so a code containing "$" is shown as
                    // scanned; with no failures, ":2" becomes the count 0.
                    resultStr = getString(R.string.deliver_result_ok).
                            replace(":1", "" + result[1]).
                            replace(":2", "" + (failed_count > 0 ? str_fail : failed_count));
                    // Only the five-slot array from acceptPackage has slot 3; a created count of 1
                    // adds a line with ":3" replaced by 1.
                    if (result.length == 5) {
                        resultStr += "\n" + getString(R.string.accept_result_created).replace(":3", "" + result[3]);
                    }
                    break;
                case ITRConnector.STATUS_NOT_MODIFIED:
                    resultStr = getString(R.string.result_already_exists);
                    break;
                default:
                    resultStr = getString(R.string.result_not_ok);
            }
            showResult(resultStr);
        }
    }

    class SearchPackageTask extends AsyncTask<String, Void, MailPackage> {
        private Context context;

        public SearchPackageTask(Context context) {
            this.context = context;
        }

        @Override
        protected MailPackage doInBackground(String... params) {
            ITRConnector ic = new ITRConnector(context);
            // Only the first code is looked up.
            return ic.searchPackage(params[0]);
        }

        @Override
        protected void onPostExecute(MailPackage mp) {
            if (sessionGone()) {
                return;
            }
            // Anything other than a package ends in the generic failure dialog, which also covers
            // a lookup while the server is down in the tests.
            if (mp != null) {
                Intent intent = new Intent(context, ViewPackageActivity.class);
                // The package travels as a Serializable extra, which is why MailPackage and the
                // Customer objects it holds must be Serializable.
                intent.putExtra("mail-package", mp);
                startActivity(intent);
            } else {
                showResult(getString(R.string.result_not_ok));
            }
        }
    }
}
