/*
 * Robolectric tests that drive the scanner screens end to end against ServerTest's server. Each
 * test starts from a home screen after login or from a screen built directly. It feeds codes
 * through scan, lets background tasks finish with idle, and then checks the dialog text and what
 * the server recorded. next follows the app to the activity each step opened, so the steps run in
 * the order a user would take them.
 */
package net.raltavo.intellitrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CaptureActivityTest extends ServerTest {

    /**
     * Fills the signer fields, submits and waits for the delivery task, then returns the dialog
     * message; the signer values are checked on the server record afterwards.
     */
    private String deliver(DoDeliverActivity activity) {
        ((EditText) activity.findViewById(R.id.deliver_package_signed_by)).setText("Петров");
        ((EditText) activity.findViewById(R.id.deliver_package_signed_by_position)).setText("директор");
        activity.doDeliver(null);
        idle();
        return dialogMessage();
    }

    /**
     * Starts DoDeliverActivity directly from an intent carrying one code, skipping the scanner, so
     * results can be checked for codes in a known state.
     */
    private String deliverAgain(String code) {
        ArrayList<CharSequence> codes = new ArrayList<>(List.of(code));
        return deliver(start(DoDeliverActivity.class,
                new Intent(app, DoDeliverActivity.class).putCharSequenceArrayListExtra("scanned-list", codes)));
    }

    @Test
    public void deliverScannedPackage() {
        MainActivity main = home("courier", "courier1");
        main.findViewById(R.id.deliverButton).performClick();
        CaptureActivity capture = next(main, CaptureActivity.class);
        // The deliver screen is single-scan, so one code hands on to DoDeliverActivity without a
        // "done" tap.
        scan(capture, "RA100001");
        DoDeliverActivity doDeliver = next(capture, DoDeliverActivity.class);
        assertEquals("[RA100001]", doDeliver.getIntent().getCharSequenceArrayListExtra("scanned-list").toString());

        assertEquals("Сохранено: 1\nНе сохранено: 0", deliver(doDeliver));
        assertEquals("Петров", server.packages.get("RA100001").get("signedby"));
        assertEquals("директор", server.packages.get("RA100001").get("signedbyposition"));
        // Confirming the dialog must lead back to the home screen.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        next(doDeliver, MainActivity.class);

        // Unknown codes are reported by name in the failure line; the second call checks that a
        // "$" in a code is shown literally.
        assertEquals("Сохранено: 0\nНе сохранено: NOPE1", deliverAgain("NOPE1"));
        assertEquals("Сохранено: 0\nНе сохранено: NOPE$1", deliverAgain("NOPE$1"));
        // Delivering the same package again gives the already-exists message instead of the
        // counts.
        assertEquals(app.getString(R.string.result_already_exists), deliverAgain("RA100001"));
    }

    @Test
    public void takeFromCustomer() {
        MainActivity main = home("courier", "courier1");
        main.findViewById(R.id.takeButton).performClick();
        TakePackageActivity take = next(main, TakePackageActivity.class);
        AutoCompleteTextView customer = (AutoCompleteTextView) take.findViewById(R.id.take_package_customer);
        customer.setText("Рома");
        // Lets the customer search finish so the suggestions are filled.
        idle();
        ListAdapter matches = customer.getAdapter();
        assertTrue(customer.isPopupShowing());
        assertEquals(2, matches.getCount());
        assertEquals("ООО Ромашка", matches.getItem(0));
        // Choosing a suggestion by its text gives the take screen a known customer.
        customer.setText((String) matches.getItem(0));
        take.doTake(null);
        CaptureActivity capture = next(take, CaptureActivity.class);
        // The take screen puts the scanner into multi-scan, so codes collect until doDone.
        assertTrue(ScreenInfo.isMultiScan());

        scan(capture, "NEW-1");
        scan(capture, "NEW-2");
        // The repeated code must be neither listed nor sent twice.
        scan(capture, "NEW-1");
        assertEquals("NEW-1\nNEW-2", ((TextView) capture.findViewById(R.id.capture_scanned)).getText().toString());
        capture.doDone(null);
        idle();
        assertEquals("Сохранено: 2\nНе сохранено: 0", dialogMessage());
        // Both packages are created for the customer chosen from the suggestions.
        assertEquals("1", server.packages.get("NEW-1").get("customer"));
        assertEquals("1", server.packages.get("NEW-2").get("customer"));
    }

    @Test
    public void takeNeedsAKnownCustomer() {
        MainActivity main = home("courier", "courier1");
        main.findViewById(R.id.takeButton).performClick();
        TakePackageActivity take = next(main, TakePackageActivity.class);
        AutoCompleteTextView customer = (AutoCompleteTextView) take.findViewById(R.id.take_package_customer);
        // Text that matches no suggestion must stop the take screen with an error and start
        // nothing.
        customer.setText("Нет такого клиента");
        take.doTake(null);
        assertEquals(app.getString(R.string.error_need_customer), customer.getError().toString());
        assertNull(shadowOf(take).getNextStartedActivity());
    }

    @Test
    public void customerSearchAfterSessionLossLeavesTheFieldUsable() {
        // Prepares a session that the server refuses, so the customer search below ends on the
        // login screen.
        new ITRConnector(app, true, "ТП Центральный", "never-given");
        TakePackageActivity take = Robolectric.buildActivity(TakePackageActivity.class).setup().get();
        AutoCompleteTextView customer = (AutoCompleteTextView) take.findViewById(R.id.take_package_customer);
        customer.setText("Рома");
        idle();
        next(take, LoginActivity.class);
        // After the search is cut short, the field must still be usable and the progress bar
        // hidden.
        assertTrue(customer.isEnabled());
        assertEquals(View.GONE, take.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void acceptAtCurrentTransitPoint() {
        MainActivity main = home("clerk", "clerk1");
        main.findViewById(R.id.currentTpButton).performClick();
        PreIncomingActivity preIncoming = next(main, PreIncomingActivity.class);
        ((EditText) preIncoming.findViewById(R.id.courier_code_text)).setText("77");
        preIncoming.doScan(null);
        // The same scanner intent is reused for three fresh CaptureActivity instances, each
        // sending one code.
        Intent scanner = shadowOf(preIncoming).getNextStartedActivity();

        scan(start(CaptureActivity.class, scanner), "RA100002");
        // Accept results carry a third line for created packages, because acceptPackage returns
        // five slots.
        assertEquals("Сохранено: 1\nНе сохранено: 0\nСоздано: 0", dialogMessage());
        scan(start(CaptureActivity.class, scanner), "NEW-3");
        // An unknown code is created rather than counted as a failure.
        assertEquals("Сохранено: 0\nНе сохранено: 0\nСоздано: 1", dialogMessage());
        scan(start(CaptureActivity.class, scanner), "RA100002");
        // Accepting the same package a second time puts it in the failure line.
        assertEquals("Сохранено: 0\nНе сохранено: RA100002\nСоздано: 0", dialogMessage());

        List<Map<String, String>> history = server.transitions.get("NEW-3");
        assertEquals("77", history.get(0).get("courierCode"));
        // The created package's first history entry records the courier code typed on the previous
        // screen and the clerk's transition point.
        assertEquals("ТП Северный", history.get(0).get("transitionPoint"));
    }

    @Test
    public void packageInfo() {
        MainActivity main = home("clerk", "clerk1");
        main.findViewById(R.id.packageInfoButton).performClick();
        CaptureActivity capture = next(main, CaptureActivity.class);
        scan(capture, "RA100001");
        // On the info screen the first scan opens the package view directly.
        ViewPackageActivity view = next(capture, ViewPackageActivity.class);
        idle();
        assertEquals("RA100001", ((TextView) view.findViewById(R.id.view_package_barcode)).getText().toString());
        assertEquals("ООО Ромашка", ((TextView) view.findViewById(R.id.view_package_sender)).getText().toString());
        assertEquals("Иван Петров", ((TextView) view.findViewById(R.id.view_package_receiver)).getText().toString());
        LinearLayout history = (LinearLayout) view.findViewById(R.id.history_layout);
        // This package has two history rows, and in each row the second child holds the transition
        // point.
        assertEquals(2, history.getChildCount());
        LinearLayout row = (LinearLayout) history.getChildAt(1);
        assertEquals("ТП Центральный", ((TextView) row.getChildAt(1)).getText().toString());

        main.findViewById(R.id.packageInfoButton).performClick();
        capture = next(main, CaptureActivity.class);
        scan(capture, "NOPE2");
        // An unknown code ends in the generic failure dialog and opens no view.
        assertEquals(app.getString(R.string.result_not_ok), dialogMessage());
        assertNull(shadowOf(capture).getNextStartedActivity());

        // With the server stopped, the package view shows no history, and a new lookup fails the
        // same way as an unknown code.
        server.stop();
        view = start(ViewPackageActivity.class, view.getIntent());
        idle();
        assertEquals(0, ((LinearLayout) view.findViewById(R.id.history_layout)).getChildCount());
        capture = start(CaptureActivity.class, capture.getIntent());
        scan(capture, "RA100001");
        assertEquals(app.getString(R.string.result_not_ok), dialogMessage());
    }
}
