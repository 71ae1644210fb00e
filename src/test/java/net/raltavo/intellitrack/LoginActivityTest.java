/*
 * Robolectric tests for LoginActivity against ServerTest's server. They cover what a successful
 * login stores on the device and on the server, and check that failed logins keep the user on the
 * form.
 */
package net.raltavo.intellitrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.EditText;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends ServerTest {

    /**
     * Builds a fresh login screen, fills both fields, submits and waits for the task to finish.
     */
    private LoginActivity signIn(String login, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_login)).setText(login);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.doLogin(null);
        idle();
        return activity;
    }

    @Test
    public void loginKeepsSessionAndSwitchesPushByRole() {
        next(signIn("courier", "courier1"), MainActivity.class);
        // A courier login sets the connector's static role and default transition point, and saves
        // both to the "gcm-params" preferences along with a session id.
        assertTrue(ITRConnector.IS_DELIVERY_BOY);
        assertEquals("ТП Центральный", ITRConnector.DEFAULT_TP);
        SharedPreferences prefs = app.getSharedPreferences("gcm-params", 0);
        assertTrue(prefs.getBoolean("is_delivery_boy", false));
        assertEquals("ТП Центральный", prefs.getString("default_tp", null));
        String token = prefs.getString("gcm-token", null);
        Map<String, String> courier = server.users.get("courier");
        // The push token saved on the device is registered on the server for this user and marked
        // active.
        assertEquals(token, courier.get("token"));
        assertEquals("true", courier.get("tokenActive"));
        assertTrue(prefs.getString("session_id", "").length() > 0);

        next(signIn("clerk", "clerk1"), MainActivity.class);
        assertFalse(ITRConnector.IS_DELIVERY_BOY);
        // A second login on the same device keeps the same token; it is registered for the clerk
        // too, but marked inactive, so push stays with the courier role.
        assertEquals(token, prefs.getString("gcm-token", null));
        Map<String, String> clerk = server.users.get("clerk");
        assertEquals(token, clerk.get("token"));
        assertEquals("false", clerk.get("tokenActive"));
    }

    @Test
    public void wrongPasswordStaysOnTheForm() {
        LoginActivity activity = signIn("courier", "wrong");
        assertEquals(app.getString(R.string.error_login_failed),
                ((EditText) activity.findViewById(R.id.login_password)).getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With the server stopped, correct credentials get the same error as a wrong password and
        // still open nothing.
        server.stop();
        activity = signIn("courier", "courier1");
        assertEquals(app.getString(R.string.error_login_failed),
                ((EditText) activity.findViewById(R.id.login_password)).getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
