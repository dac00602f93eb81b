/*
 * Robolectric tests of the launcher's LoginActivity against the server started by the StandIn
 * rule. They cover field checks, failed and refused sign-ins, demo mode, kept login, the policy
 * links, and the web-app files and strings that a sign-in downloads. Each test starts the app
 * through StandIn.startApp. Results are read from the _MyApplication session, the preferences
 * through Utils.getPreference, the files in the app's files directory, and the server's request
 * log.
 */
package it.lorlalin.RMI;

import static it.lorlalin.RMI.StandIn.app;
import static it.lorlalin.RMI.StandIn.idleUntil;
import static it.lorlalin.RMI.StandIn.nextStarted;
import static it.lorlalin.RMI.StandIn.signIn;
import static it.lorlalin.RMI.StandIn.startApp;
import static it.lorlalin.RMI.StandIn.type;
import static it.lorlalin.RMI.StandIn.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.EditText;

import it.lorlalin.RMI.activity.LoginActivity;
import it.lorlalin.RMI.activity.WebAppViewerActivity2;

import java.io.File;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    private static String error(LoginActivity login, int id) {
        CharSequence error = ((EditText) login.findViewById(id)).getError();
        // Returns null when the field shows no error, so tests can assert its absence directly.
        return error == null ? null : error.toString();
    }

    private static String pref(String key) {
        // A missing key reads as an empty string, which is what the tests compare against after
        // credentials are cleared.
        return Utils.getPreference(app(), key, "");
    }

    private long requestsFor(String name) {
        // Counts recorded requests whose path ends with the name; rising counts show a page was
        // downloaded again.
        return standIn.server.requests.stream().filter(r -> r.endsWith(name)).count();
    }

    @Test
    public void signInKeepsTheSessionAndOpensTheMainScreen() throws Exception {
        Intent main = signIn(startApp(), "mario", "Mario#2026");

        assertEquals(WebAppViewerActivity2.class.getName(), main.getComponent().getClassName());
        _MyApplication myApp = (_MyApplication) app();
        // The stored guid must be a live session key on the server, not just any non-empty value.
        assertTrue(standIn.server.sessions.containsKey(myApp.getGuidSessione()));
        assertEquals("3", myApp.getInitialUserId());
        assertEquals("Milano Office", myApp.get_siteName());
        assertEquals("Rossi", myApp.get_userSurname());
        assertEquals("support-1@hvac-portal.example", pref("pref_contact_email"));
        assertEquals("1.0", pref("pref_version_text"));
        // Sign-ins in these tests run over a plain connection.
        assertFalse(myApp.getIsSecureConnection());
    }

    @Test
    public void emptyFieldIsRequiredAndNothingIsSent() throws Exception {
        LoginActivity login = startApp();
        type(login, R.id.username, "mario");
        login.findViewById(R.id.sign_in_button).performClick();

        // An empty password is flagged locally, the username gets no error, and no request reaches
        // the server.
        assertEquals("This field is required", error(login, R.id.password));
        assertNull(error(login, R.id.username));
        assertTrue(visible(login, R.id.login_form));
        assertTrue(standIn.server.requests.isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheFailureAndTheFormAgain() throws Exception {
        LoginActivity login = startApp();
        type(login, R.id.username, "mario");
        type(login, R.id.password, "wrong");
        login.findViewById(R.id.sign_in_button).performClick();
        // The form is hidden right after the click, while the sign-in request is still running.
        assertFalse(visible(login, R.id.login_form));

        idleUntil(() -> visible(login, R.id.login_form));
        assertEquals("Sign-in failed", error(login, R.id.username));
        assertEquals("Sign-in failed", error(login, R.id.password));
        assertNull(nextStarted());
        // A failed sign-in leaves the session guid empty.
        assertEquals("", ((_MyApplication) app()).getGuidSessione());
    }

    @Test
    public void termsNotAcceptedShowTheNewTermsMessage() throws Exception {
        LoginActivity login = startApp();
        type(login, R.id.username, "luigi");
        type(login, R.id.password, "Luigi#2026");
        login.findViewById(R.id.sign_in_button).performClick();

        // Credentials are accepted, but with terms not accepted the app shows a dialog with the
        // new-terms message and stays on the form without starting a screen.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.msg_newterms), shadowOf(dialog).getMessage().toString());
        assertTrue(visible(login, R.id.login_form));
        assertNull(nextStarted());
    }

    @Test
    public void demoModeFillsTheDemoUserAndUsesTheDemoAddresses() throws Exception {
        LoginActivity login = startApp();
        login.findViewById(R.id.ButtonDEMO).performClick();

        EditText username = login.findViewById(R.id.username);
        assertEquals("demo", username.getText().toString());
        // Demo mode fills in the username, disables that field, and sets the demo flag in the
        // application.
        assertFalse(username.isEnabled());
        assertTrue(_MyApplication.getIsDEMO(app()));

        login.findViewById(R.id.sign_in_button).performClick();
        idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertTrue(standIn.server.requests.contains("POST http://demo.hvac-portal.example/rmiservice/rmicontrol.svc/DoLogin"));
        // In demo mode every request goes to the demo host and none goes to the main host.
        assertTrue(standIn.server.requests.stream().noneMatch(r -> r.contains("//hvac-portal")));
        assertEquals("1", ((_MyApplication) app()).getInitialUserId());
    }

    @Test
    public void keepLoginSignsInByItselfAtTheNextStart() throws Exception {
        LoginActivity login = startApp();
        login.findViewById(R.id.tbKeepLogin).performClick();
        signIn(login, "mario", "Mario#2026");
        assertEquals("mario", pref("pref_username_text"));

        // a new process starts with getDoLogin() true
        ((_MyApplication) app()).setDoLogin(true);
        LoginActivity next = startApp();
        // The saved password is restored into the field, and the sign-in starts on its own without
        // a click.
        assertEquals("Mario#2026", ((EditText) next.findViewById(R.id.password)).getText().toString());
        idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(WebAppViewerActivity2.class.getName(), nextStarted().getComponent().getClassName());

        // Turning keep-login off and starting again clears both stored credentials.
        next.findViewById(R.id.tbKeepLogin).performClick();
        startApp();
        assertEquals("", pref("pref_username_text"));
        assertEquals("", pref("pref_password_text"));
    }

    @Test
    public void privacyAndCookieButtonsOpenThePoliciesForTheLanguage() throws Exception {
        LoginActivity login = startApp();

        login.findViewById(R.id.ButtonPrivacy).performClick();
        Intent privacy = nextStarted();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // The policy file name carries the current language.
        assertTrue(privacy.getDataString().endsWith("/CookiePrivacyDoc/privacy-en.html"));

        login.findViewById(R.id.ButtonCookie).performClick();
        assertTrue(nextStarted().getDataString().endsWith("/CookiePrivacyDoc/cookies-en.html"));
    }

    @Test
    public void signInUpdatesTheWebAppOnlyWhenTheServerHasNewerPages() throws Exception {
        // pagesDate is the date the server gives for its pages; an update happens only when it is
        // later than the stored last update.
        standIn.server.pagesDate = "01/01/2020";
        signIn(startApp(), "mario", "Mario#2026");

        File files = app().getFilesDir();
        // Each downloaded page name has the v5_ prefix and the language suffix.
        for (String name : new String[]{"COMMANDSBYBLOCK", "SITELIST", "DASHBOARD", "PERMISSION", "TIMER", "ELECTRICCONS", "ALARMS"})
            assertTrue(name, new File(files, "v5_" + name + "-en.HTML").exists());
        for (String name : new String[]{"js/TOTALE.JS", "TOTALE.CSS", "Resource_Android.zip", "values/strings.xml", "values-it/strings.xml", "img/logo.png"})
            assertTrue(name, new File(files, name).exists());
        // The last update is stored as the current date in dd/MM/yyyy form.
        assertEquals(DateFormat.format("dd/MM/yyyy", Calendar.getInstance().getTime()).toString(), pref("pref_lastupdate_text"));
        String block = ((_MyApplication) app()).get_intStorage_HTMLBlock();
        // The placeholder in the stored HTML block is replaced with a file URL into the files
        // directory.
        assertTrue(block.contains("href=\"file://" + files.getAbsolutePath() + "/TOTALE.CSS\""));
        assertFalse(block.contains("@FILEASSETS@"));

        signIn(startApp(), "mario", "Mario#2026");
        // At the second sign-in the server's date is not later than the stored last update, so the
        // page is not requested again and the count stays at 1.
        assertEquals(1, requestsFor("/webapp/v5_SITELIST-en.HTML"));

        standIn.server.pagesDate = "01/01/2099";
        signIn(startApp(), "mario", "Mario#2026");
        // A later server date forces the download again, so the count becomes 2.
        assertEquals(2, requestsFor("/webapp/v5_SITELIST-en.HTML"));

        // The stored language now differs from the current one, which forces a download even
        // though the server's date is older; the count becomes 3.
        Utils.setPreference(app(), "pref_last_lang", "it");
        standIn.server.pagesDate = "01/01/2020";
        signIn(startApp(), "mario", "Mario#2026");
        assertEquals(3, requestsFor("/webapp/v5_SITELIST-en.HTML"));
    }

    @Test
    public void downloadedStringsOverrideTheAppsOwn() throws Exception {
        signIn(startApp(), "mario", "Mario#2026");

        _MyApplication myApp = (_MyApplication) app();
        // Strings downloaded at sign-in take precedence over the app's own, including the value
        // "-".
        assertEquals("Choose a site", myApp.getStringResources().getString("title_sel_site"));
        assertEquals("Alarms", myApp.getStringResources().getString("menu_alarms"));
        assertEquals("-", myApp.getStringResources().getString("web_only_title"));
    }
}
