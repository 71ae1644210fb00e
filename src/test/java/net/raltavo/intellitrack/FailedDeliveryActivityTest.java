/*
 * Checks that the failed-delivery form's choices reach the server together with the scanned
 * package. Both spinners are set to position 1 and a reason is typed, one code is scanned, and the
 * package's last history entry is read back.
 */
package net.raltavo.intellitrack;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class FailedDeliveryActivityTest extends ServerTest {

    @Test
    public void failedDeliveryIsRecorded() {
        MainActivity main = home("courier", "courier1");
        main.findViewById(R.id.failedDeliveryButton).performClick();
        FailedDeliveryActivity failed = next(main, FailedDeliveryActivity.class);
        ((Spinner) failed.findViewById(R.id.failed_visit_spinner)).setSelection(1);
        ((Spinner) failed.findViewById(R.id.failed_kind_spinner)).setSelection(1);
        ((EditText) failed.findViewById(R.id.failed_reason_text)).setText("Никого нет дома");
        failed.doScan(null);
        // One code is enough, because the scanner is in single-scan mode here.
        scan(next(failed, CaptureActivity.class), "RA100002");

        assertEquals("Сохранено: 1\nНе сохранено: 0", dialogMessage());
        List<Map<String, String>> history = server.transitions.get("RA100002");
        Map<String, String> last = history.get(history.size() - 1);
        // Position 1 gives visit number 2 from the item's text, and kind 2 from the position plus
        // one.
        assertEquals("2", last.get("failedVisitNum"));
        assertEquals("2", last.get("failedTransitionType"));
        assertEquals("Никого нет дома", last.get("failedReason"));
    }
}
