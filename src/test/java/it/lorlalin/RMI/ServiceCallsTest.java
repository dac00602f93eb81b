/*
 * Calls Utils service methods directly for operations that no screen triggers, and checks the
 * parsed results. Each call uses the guid, impersonated user id and connection flag from a real
 * sign-in made through the launcher. That sign-in has to happen first so the session values exist.
 */
package it.lorlalin.RMI;

import static it.lorlalin.RMI.StandIn.app;
import static it.lorlalin.RMI.StandIn.nextStarted;
import static it.lorlalin.RMI.StandIn.signIn;
import static it.lorlalin.RMI.StandIn.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import it.lorlalin.RMI.activity.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service calls that no screen makes, through Utils with the session of a sign-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCallsTest {

    @Rule
    public StandIn standIn = new StandIn();

    private static _MyApplication signedIn(String username, String password) throws Exception {
        // The sign-in stores the session in the application object, which is returned so its
        // getters can feed the calls.
        signIn(startApp(), username, password);
        return (_MyApplication) app();
    }

    @Test
    public void getMnetsGivesTheSitesMnetsAndAnExtraEntryWhenThereAreSeveral() throws Exception {
        _MyApplication myApp = signedIn("admin", "Admin#2026");

        // Site 1 has two mnets, so three entries come back: the two mnets plus an extra entry with
        // id -1 and a null EC list.
        ArrayList<Classes.AvailableMnetEc> several = Utils.GetMnets(myApp, myApp.getGuidSessione(), myApp.getImpersonateUserId(), 1, myApp.getIsSecureConnection());
        assertEquals(3, several.size());
        // toString gives the mnet name followed by its id in parentheses.
        assertEquals("North (1)", several.get(0).toString());
        assertEquals(3, several.get(0).getEcList().length());
        assertEquals("South (2)", several.get(1).toString());
        assertEquals(-1, several.get(2).getMnetId());
        assertNull(several.get(2).getEcList());

        // Site 2 has a single mnet, so no extra entry is added.
        ArrayList<Classes.AvailableMnetEc> one = Utils.GetMnets(myApp, myApp.getGuidSessione(), myApp.getImpersonateUserId(), 2, myApp.getIsSecureConnection());
        assertEquals(1, one.size());
        assertEquals("Main (3)", one.get(0).toString());
    }

    @Test
    public void getMyUsersGivesTheUsersOfTheCallersSites() throws Exception {
        _MyApplication myApp = signedIn("mario", "Mario#2026");

        List<Classes.UserHolder> users = Utils.GetMyUsers(myApp, myApp.getGuidSessione(), myApp.getIsSecureConnection());
        // Users of the caller's sites come back in the server's order; getUserId is a string and
        // getIdUserHolder an int, and they differ even for the same entry.
        assertEquals(3, users.size());
        assertEquals("demo", users.get(0).getUserName());
        assertEquals("3", users.get(2).getUserId());
        assertEquals(2, users.get(2).getIdUserHolder());
    }

    @Test
    public void getWWWHelpOpensAnEmailChooser() throws Exception {
        LoginActivity login = startApp();
        // getWWWHelp starts a chooser that wraps an ACTION_SEND email.
        Utils.getWWWHelp(login, (_MyApplication) app());

        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The recipient is the first element of the EXTRA_EMAIL array.
        assertEquals("helpdesk@service.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Information request", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
