/*
 * Launches the app through StandIn.startApp and checks that the first screen is a LoginActivity
 * running under _MyApplication, with the sign-in form's hints, button labels and two toggle
 * buttons in place.
 */
package it.lorlalin.RMI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import it.lorlalin.RMI.activity.LoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: the launcher's activity, with _MyApplication as the Application. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * JUnit applies this rule around each test, so whatever StandIn prepares is in place before
     * startApp runs.
     */
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void launcherShowsTheSignInForm() throws Exception {
        LoginActivity login = StandIn.startApp();

        assertTrue(login.getApplication() instanceof _MyApplication);
        // Hints and labels are compared as English text, so the test expects the default-locale
        // strings.
        assertEquals("Username", ((EditText) login.findViewById(R.id.username)).getHint().toString());
        assertEquals("Password", ((EditText) login.findViewById(R.id.password)).getHint().toString());
        assertEquals("Sign in", ((Button) login.findViewById(R.id.sign_in_button)).getText().toString());
        assertEquals("Privacy policy", ((Button) login.findViewById(R.id.ButtonPrivacy)).getText().toString());
        assertEquals("Cookie policy", ((Button) login.findViewById(R.id.ButtonCookie)).getText().toString());
        assertTrue(login.findViewById(R.id.ButtonDEMO) instanceof ToggleButton);
        assertTrue(login.findViewById(R.id.tbKeepLogin) instanceof ToggleButton);
    }
}
