/*
 * Drives the pickup-requests screen against the stub server. It lists and confirms requests as a
 * courier, and falls back to login on a session the server never issued. It also shows an empty
 * table when the server is down, and opens the list from a push notification after logout.
 */
package net.raltavo.intellitrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PickupRequestsActivityTest extends ServerTest {

    /**
     * Each table child is a row layout whose first child is the request's button, and index counts
     * rows from the top.
     */
    private static Button row(PickupRequestsActivity activity, int index) {
        LinearLayout table = (LinearLayout) activity.findViewById(R.id.requestsTable);
        return (Button) ((LinearLayout) table.getChildAt(index)).getChildAt(0);
    }

    /**
     * Clicks the row, confirms the dialog it opens with the positive button, then idles so the
     * answer to that server call reaches the screen.
     */
    private static void confirm(PickupRequestsActivity activity, int index) {
        row(activity, index).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void acceptAndCompleteRequests() {
        MainActivity main = home("courier", "courier1");
        main.findViewById(R.id.requestsButton).performClick();
        PickupRequestsActivity requests = next(main, PickupRequestsActivity.class);
        // The list load starts with the screen, and idle delivers its result before the rows are
        // counted.
        idle();
        assertEquals(2, ((LinearLayout) requests.findViewById(R.id.requestsTable)).getChildCount());
        assertEquals("10:30  ООО Ромашка", row(requests, 0).getText().toString());
        assertEquals("12:00  Забрать конверт у пр...", row(requests, 1).getText().toString());

        // The stub server accepts a request only from status 4, moving it to 2; the accepted row
        // then turns dark green, rgb(0, 102, 51).
        confirm(requests, 0);
        assertEquals("2", server.requests.get("1").get("status"));
        assertEquals(Color.rgb(0, 102, 51), ((ColorDrawable) row(requests, 0).getBackground()).getColor());

        // The same row, still first, is confirmed again: completing moves status 2 to 3 and opens
        // the scanner for customer 1 in multi-scan take-package mode.
        confirm(requests, 0);
        assertEquals("3", server.requests.get("1").get("status"));
        Intent scanner = shadowOf(requests).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        assertEquals(1, scanner.getIntExtra("customer-id", 0));
        assertTrue(ScreenInfo.isMultiScan());
        assertEquals(ScreenInfo.SCREEN_TAKE_PACKAGE, ScreenInfo.getCurrentScreen());

        confirm(requests, 1);
        next(requests, TakePackageActivity.class);
    }

    @Test
    public void unknownSessionGoesBackToLogin() {
        // This connector is given a session id the server never issued, so the list call gets
        // status 401 and the screen sends the user to login.
        new ITRConnector(app, true, "ТП Центральный", "never-given");
        PickupRequestsActivity requests = Robolectric.buildActivity(PickupRequestsActivity.class).setup().get();
        idle();
        next(requests, LoginActivity.class);
        // the session is gone: the call is not sent
        assertEquals(-1, new ITRConnector(app).deliverPackage("", "", "RA100001")[0]);
    }

    @Test
    public void unreachableServerShowsNoRequests() {
        login("courier", "courier1");
        // With the server stopped before the screen is built, the list call cannot connect and the
        // table gets no rows.
        server.stop();
        PickupRequestsActivity requests = Robolectric.buildActivity(PickupRequestsActivity.class).setup().get();
        idle();
        assertEquals(0, ((LinearLayout) requests.findViewById(R.id.requestsTable)).getChildCount());
    }

    @Test
    public void pushOpensRequestsWithSavedSession() {
        login("courier", "courier1");
        // After logout() the list below still loads, through the notification's intent alone.
        ITRConnector.logout();
        Bundle data = new Bundle();
        data.putString("message", "Новая заявка");
        Robolectric.setupService(PushListenerService.class).onMessageReceived("server", data);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Новая заявка", shadowOf(notification).getContentText().toString());
        // The intent the PendingIntent wraps starts the screen as a tap on the notification would.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        PickupRequestsActivity requests = start(PickupRequestsActivity.class, intent);
        idle();
        assertEquals(2, ((LinearLayout) requests.findViewById(R.id.requestsTable)).getChildCount());
    }
}
