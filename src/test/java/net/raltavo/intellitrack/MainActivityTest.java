/*
 * Checks the home screen by role against the stub server. A delivery-boy login shows the deliver
 * and take buttons and a point label ending in the point name, and the exit menu item returns to
 * login. Another login hides both buttons, and pressing back then neither finishes the screen nor
 * starts another.
 */
package net.raltavo.intellitrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class MainActivityTest extends ServerTest {

    @Test
    public void deliveryBoySeesHisButtonsAndExitLogsOut() {
        MainActivity main = home("courier", "courier1");
        assertEquals(View.VISIBLE, main.findViewById(R.id.deliverButton).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.takeButton).getVisibility());
        assertTrue(((TextView) main.findViewById(R.id.current_tp_text_view)).getText().toString().endsWith("ТП Центральный"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
        // next fails the test unless LoginActivity was the last activity the exit item started.
        next(main, LoginActivity.class);
        // no session: the call is not sent
        assertEquals(-1, new ITRConnector(app).deliverPackage("", "", "RA100001")[0]);
    }

    @Test
    public void othersDoNotDeliverOrTake() {
        MainActivity main = home("clerk", "clerk1");
        assertEquals(View.GONE, main.findViewById(R.id.deliverButton).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.takeButton).getVisibility());
        main.onBackPressed();
        assertTrue(!main.isFinishing() && shadowOf(main).getNextStartedActivity() == null);
    }
}
