/*
 * Robolectric tests that drive the settings screen, the account list and its three detail
 * fragments through real clicks, against the server started by the StandIn rule. They check both
 * the views and the server's stored users and sessions. The helpers chain screens: each click
 * records a started intent, which nextStarted takes off the queue and Robolectric.buildActivity
 * turns into the next activity, so a helper must run right after the click that starts its screen.
 * On a phone each part opens in AccountDetailActivity; on a large screen the part replaces the
 * pane inside the list activity.
 */
package it.lorlalin.RMI;

import static it.lorlalin.RMI.StandIn.app;
import static it.lorlalin.RMI.StandIn.callFromJs;
import static it.lorlalin.RMI.StandIn.idleUntil;
import static it.lorlalin.RMI.StandIn.mainScreen;
import static it.lorlalin.RMI.StandIn.nextStarted;
import static it.lorlalin.RMI.StandIn.page;
import static it.lorlalin.RMI.StandIn.signIn;
import static it.lorlalin.RMI.StandIn.startApp;
import static it.lorlalin.RMI.StandIn.type;
import static it.lorlalin.RMI.StandIn.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import it.lorlalin.RMI.activity.AccountDetailActivity;
import it.lorlalin.RMI.activity.AccountListActivity;
import it.lorlalin.RMI.activity.FragmentAnagraphic;
import it.lorlalin.RMI.activity.FragmentDisableAccount;
import it.lorlalin.RMI.activity.FragmentPasswordChange;
import it.lorlalin.RMI.activity.LoginActivity;
import it.lorlalin.RMI.activity.SettingsActivity;
import it.lorlalin.RMI.activity.WebAppViewerActivity2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountAndSettingsTest {

    /**
     * The rule runs around each test, so users, sessions and recorded requests never carry over
     * from one test to the next.
     */
    @Rule
    public StandIn standIn = new StandIn();

    /** The drawer's Settings row, from the main screen. */
    @SuppressWarnings("deprecation")
    private static SettingsActivity settings(WebAppViewerActivity2 main) {
        // The click starts SettingsActivity by intent; nextStarted must take that intent before
        // anything else is started, or the wrong activity would be built.
        main.findViewById(R.id.llSettings).performClick();
        return Robolectric.buildActivity(SettingsActivity.class, nextStarted()).setup().get();
    }

    /** The settings' account entry, after a sign-in. */
    @SuppressWarnings("deprecation")
    private static ActivityController<AccountListActivity> accountScreen(String username, String password) throws Exception {
        SettingsActivity settings = settings(mainScreen(username, password).get());
        // Clicking the account entry starts AccountListActivity, which is then built from the
        // intent that was queued.
        settings.findPreference("pref_account").performClick(settings.getPreferenceScreen());
        return Robolectric.buildActivity(AccountListActivity.class, nextStarted()).setup();
    }

    /** On a phone: the account button's detail screen, with the fragment it shows. */
    private static AccountDetailActivity detail(AccountListActivity account, int button) {
        account.findViewById(button).performClick();
        return Robolectric.buildActivity(AccountDetailActivity.class, nextStarted()).setup().get();
    }

    /**
     * Both AccountDetailActivity and, on a large screen, AccountListActivity place their part in
     * item_detail_container; the result is null when no fragment is attached there.
     */
    private static Fragment pane(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
    }

    private static void waitForToast(String text) {
        // The tasks show their toast from onPostExecute on the main looper, so the wait keeps
        // idling that looper until the latest toast has the expected text.
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void failsToSignIn(String username, String password) throws Exception {
        LoginActivity login = startApp();
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        login.findViewById(R.id.sign_in_button).performClick();
        // The form is hidden while the sign-in runs, so the wait needs both the password error and
        // the form visible again; the null check then confirms that no screen was started.
        idleUntil(() -> ((EditText) login.findViewById(R.id.password)).getError() != null && visible(login, R.id.login_form));
        assertNull(nextStarted());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsChangeTheTimingsAndTheSiteAtStart() throws Exception {
        ActivityController<WebAppViewerActivity2> main = mainScreen("admin", "Admin#2026");
        SettingsActivity settings = settings(main.get());
        ((EditTextPreference) settings.findPreference("pref_secstorefresh_text")).setText("45");
        ((EditTextPreference) settings.findPreference("pref_secstosenddata_text")).setText("5");
        ((ListPreference) settings.findPreference("pref_defaultSite")).setValue("LASTSITE");

        // The text of the currently loaded page is kept so that the reload triggered by resume can
        // be detected.
        String before = page(main.get());
        main.pause().resume();
        // This compares references with !=, so any newly loaded string counts as a change, even
        // one with the same content.
        idleUntil(() -> page(main.get()) != before);
        // The preference values are seconds and the page receives milliseconds: 5 becomes 5000 and
        // 45 becomes 45000.
        assertTrue(page(main.get()).contains("sendDataMs: 5000, refreshMs: 45000"));

        // The page's message selects site 2; with the default site set to LASTSITE, the next
        // sign-in opens on that site and shows its name in the title.
        callFromJs(main.get(), "#MySelectedSite<2|Roma Depot>");
        WebAppViewerActivity2 next = mainScreen("admin", "Admin#2026").get();
        assertEquals("Roma Depot", ((TextView) next.findViewById(R.id.outTitle)).getText().toString());
    }

    @Test
    public void accountScreenShowsTheUserAndOpensEachPart() throws Exception {
        AccountListActivity account = accountScreen("mario", "Mario#2026").get();
        assertEquals("mario", ((TextView) account.findViewById(R.id.lblUser)).getText().toString());
        assertEquals("MANAGER", ((TextView) account.findViewById(R.id.lblRole)).getText().toString());
        assertEquals("User data", ((TextView) account.findViewById(R.id.btnAnagraphic).findViewById(R.id.btnLbl)).getText().toString());

        // Each detail call clicks again on the same list activity and builds a fresh detail
        // activity from the intent that click started.
        assertTrue(pane(detail(account, R.id.btnAnagraphic)) instanceof FragmentAnagraphic);
        assertTrue(pane(detail(account, R.id.btnPasswordChange)) instanceof FragmentPasswordChange);
        assertTrue(pane(detail(account, R.id.btnDisableAccount)) instanceof FragmentDisableAccount);

        account.findViewById(R.id.btnUseCondition).performClick();
        // The terms address contains the user's role and the language; for the privacy and cookie
        // pages only the language-specific file name is checked.
        assertEquals("https://hvac-portal.example/tcdoc/MANAGER/tc_en_web.html", nextStarted().getDataString());
        account.findViewById(R.id.btnPrivacy).performClick();
        assertTrue(nextStarted().getDataString().endsWith("privacy-en.html"));
        account.findViewById(R.id.btnCookie).performClick();
        assertTrue(nextStarted().getDataString().endsWith("cookies-en.html"));

        account.findViewById(R.id.btnBack).performClick();
        // The back button finishes the list activity rather than starting another screen.
        assertTrue(account.isFinishing());
    }

    @Test
    @Config(qualifiers = "large")
    public void accountScreenOnALargeScreenShowsEachPartBeside() throws Exception {
        ActivityController<AccountListActivity> controller = accountScreen("mario", "Mario#2026");
        AccountListActivity account = controller.get();
        // On a large screen the first part is shown beside the list without any click.
        idleUntil(() -> pane(account) instanceof FragmentAnagraphic);

        account.findViewById(R.id.btnPasswordChange).performClick();
        idleUntil(() -> pane(account) instanceof FragmentPasswordChange);
        // Here a click swaps the pane in place, so no activity is started.
        assertNull(nextStarted());

        // After recreation the restored fragment must still be the one last chosen, and a single
        // child shows that no second copy was added on top of it.
        controller.recreate();
        assertTrue(pane(controller.get()) instanceof FragmentPasswordChange);
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.item_detail_container)).getChildCount());
    }

    @Test
    public void userDataIsSavedAtTheServiceAndInTheSession() throws Exception {
        AccountDetailActivity detail = detail(accountScreen("mario", "Mario#2026").get(), R.id.btnAnagraphic);
        assertEquals("Rossi", ((EditText) detail.findViewById(R.id.txtSurname)).getText().toString());
        type(detail, R.id.txtSurname, "Rossini");
        type(detail, R.id.txtName, "Niccolò");
        detail.findViewById(R.id.btnSave).performClick();

        // The toast comes only after the service call succeeds, so the server record and the
        // session can be checked once it appears.
        waitForToast("Saved");
        assertEquals("Rossini", standIn.server.users.get("3").cognome);
        assertEquals("Niccolò", standIn.server.users.get("3").nome);
        assertEquals("Rossini", ((_MyApplication) app()).get_userSurname());
    }

    @Test
    public void passwordChangeTakesEffectAtTheNextSignIn() throws Exception {
        AccountDetailActivity detail = detail(accountScreen("mario", "Mario#2026").get(), R.id.btnPasswordChange);
        type(detail, R.id.txtOldPassword, "Mario#2026");
        type(detail, R.id.txtNewPassword, "Better#2027");
        detail.findViewById(R.id.btnChangePassword).performClick();

        // Once the change is confirmed, the old password must fail and the new one must open the
        // main screen.
        waitForToast("Password changed");
        failsToSignIn("mario", "Mario#2026");
        assertEquals(WebAppViewerActivity2.class.getName(), signIn(startApp(), "mario", "Better#2027").getComponent().getClassName());
    }

    @Test
    public void passwordChangeRefusesAWeakNewOneAndAWrongOldOne() throws Exception {
        AccountDetailActivity detail = detail(accountScreen("mario", "Mario#2026").get(), R.id.btnPasswordChange);
        type(detail, R.id.txtOldPassword, "Mario#2026");
        // This password lacks a symbol, so it is refused locally and no ChangeUserPassword request
        // reaches the server.
        type(detail, R.id.txtNewPassword, "better2027");
        detail.findViewById(R.id.btnChangePassword).performClick();
        assertEquals(app().getString(R.string.error_invalid_password), ((EditText) detail.findViewById(R.id.txtNewPassword)).getError().toString());
        assertTrue(standIn.server.requests.stream().noneMatch(r -> r.endsWith("/ChangeUserPassword")));

        type(detail, R.id.txtOldPassword, "Mario#2025");
        type(detail, R.id.txtNewPassword, "Better#2027");
        detail.findViewById(R.id.btnChangePassword).performClick();
        // With a wrong old password the service refuses the change, which gives a different
        // message and leaves the stored password as it was.
        waitForToast("The old password is wrong");
        assertEquals("Mario#2026", standIn.server.users.get("3").password);
    }

    @Test
    public void disabledAccountNoLongerSignsIn() throws Exception {
        Activity detail = detail(accountScreen("mario", "Mario#2026").get(), R.id.btnDisableAccount);
        detail.findViewById(R.id.btnDisable).performClick();
        // The request is sent only from the dialog's positive button, which is pressed through the
        // latest dialog shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitForToast("Account disabled");
        assertTrue(standIn.server.users.get("3").disabled);
        // Disabling the account also ends the server's sessions, so the sign-in that follows has
        // no session left to reuse.
        assertTrue(standIn.server.sessions.isEmpty());
        failsToSignIn("mario", "Mario#2026");
    }
}
