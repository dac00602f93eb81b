/*
 * Drives the main screen, WebAppViewerActivity2, under Robolectric after signing in through
 * StandIn's helpers. It checks what the screen loads into its WebView, its title and top-bar
 * state, its drawer rows, and the dialogs and toasts it shows. Which user signs in decides the
 * first page: mario's start opens straight on a site's block page, while admin's opens on the site
 * list. A page is read back as the HTML last handed to the WebView, and messages from the page are
 * fed in with callFromJs. Outcomes that arrive later, such as finishing or a reload, are awaited
 * with idleUntil rather than asserted at once.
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
import static it.lorlalin.RMI.StandIn.visible;
import static it.lorlalin.RMI.StandIn.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.SearchView;
import android.widget.TextView;

import it.lorlalin.RMI.activity.PopupActivity;
import it.lorlalin.RMI.activity.SettingsActivity;
import it.lorlalin.RMI.activity.WebAppViewerActivity2;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebAppViewerActivity2Test {

    /**
     * These are the script calls each page embeds: BLOCK marks a site's block page and SITE_LIST
     * the site list. A test tells the two pages apart by which call the loaded HTML contains.
     */
    private static final String BLOCK = "loadGroups()", SITE_LIST = "loadSites()";

    /**
     * Kept as an instance rather than used only through static helpers, because tests read its
     * server field to inspect or clear the sessions the server holds.
     */
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * The outTitle text shows a site name, a group name or a page name such as "Select site" or
     * "Permissions".
     */
    private static String title(WebAppViewerActivity2 main) {
        return ((TextView) main.findViewById(R.id.outTitle)).getText().toString();
    }

    /**
     * row is a view id such as R.id.llAlarms, and isEnabled is read rather than visibility, so a
     * row that is shown but disabled reads false.
     */
    private static boolean enabled(WebAppViewerActivity2 main, int row) {
        return main.findViewById(row).isEnabled();
    }

    /**
     * The top button keeps its level in its tag: "1" on a site's block page, "2" on a group, and
     * "3" on a page opened from a group, such as Timer or Permissions.
     */
    private static String topTag(WebAppViewerActivity2 main) {
        return main.findViewById(R.id.outButTop).getTag().toString();
    }

    /**
     * This is the latest script the screen evaluated in its WebView, as ShadowWebView records it.
     * Only the last one is kept, so each assertion must directly follow the action that produced
     * it.
     */
    private static String lastScript(WebAppViewerActivity2 main) {
        return shadowOf(webView(main)).getLastEvaluatedJavascript();
    }

    /**
     * admin starts on the site list. The message is then delivered as if the page had chosen a
     * site, in the form #MySelectedSite<id|name>.
     */
    private static WebAppViewerActivity2 adminOnSite(String message) throws Exception {
        WebAppViewerActivity2 main = mainScreen("admin", "Admin#2026").get();
        callFromJs(main, message);
        return main;
    }

    @Test
    public void startWithOneSiteShowsItsBlocksWithTheRowsItsFeaturesAllow() throws Exception {
        // mario's start lands on Milano Office's block page. The three page rows are enabled and
        // the site-selection row is disabled.
        WebAppViewerActivity2 main = mainScreen("mario", "Mario#2026").get();

        assertEquals("Milano Office", title(main));
        assertTrue(page(main).contains(BLOCK));
        assertTrue(enabled(main, R.id.llDashboard));
        assertTrue(enabled(main, R.id.llAlarms));
        assertTrue(enabled(main, R.id.llApportioning));
        assertFalse(enabled(main, R.id.llSelSite));
    }

    @Test
    public void startWithSeveralSitesShowsTheSiteList() throws Exception {
        WebAppViewerActivity2 main = mainScreen("admin", "Admin#2026").get();

        assertEquals("Select site", title(main));
        assertTrue(page(main).contains(SITE_LIST));
    }

    @Test
    public void startRestoresTheLastSiteEvenLastOnTheList() throws Exception {
        // Both preferences are written before mainScreen starts the activity, because the site is
        // chosen at start. LASTSITE makes the start reopen site 3 from LAST_SITE instead of the
        // list; 3 is the last of admin's sites.
        Utils.setPreference(app(), "pref_defaultSite", "LASTSITE");
        Utils.setPreference(app(), "LAST_SITE", 3);
        WebAppViewerActivity2 main = mainScreen("admin", "Admin#2026").get();

        assertEquals("Torino Lab", title(main));
        assertTrue(page(main).contains(BLOCK));
        assertTrue(page(main).contains("site: 3,"));
        // Torino Lab's dashboard and apportioning rows are disabled, unlike Milano Office's for
        // mario.
        assertFalse(enabled(main, R.id.llDashboard));
        assertFalse(enabled(main, R.id.llApportioning));
    }

    @Test
    public void pageHasEveryPlaceholderFilledFromSessionSiteAndSettings() throws Exception {
        // The settings are given in seconds and reach the page in milliseconds, so 45 becomes
        // refreshMs: 45000 and 5 becomes sendDataMs: 5000.
        Utils.setPreference(app(), "pref_secstorefresh_text", 45);
        Utils.setPreference(app(), "pref_secstosenddata_text", 5);
        WebAppViewerActivity2 main = mainScreen("mario", "Mario#2026").get();
        _MyApplication myApp = (_MyApplication) app();

        String html = page(main);
        // Any leftover @WORD@ token would mean a placeholder was not replaced. (?s) lets .* cross
        // the page's newlines, and the HTML itself serves as the failure message.
        assertFalse(html, html.matches("(?s).*@[A-Z]+@.*"));
        assertTrue(html.contains("guid: '" + myApp.getGuidSessione() + "'"));
        assertTrue(html.contains("http: 'http', guid"));
        // '3' is mario's user id, paired with his username.
        assertTrue(html.contains("user: 'mario', userId: '3'"));
        assertTrue(html.contains("site: 1,"));
        assertTrue(html.contains("sendDataMs: 5000, refreshMs: 45000"));
        // The HTML is loaded with loadDataWithBaseURL under the web-app URL, so relative paths in
        // the page resolve against the server's webapp folder.
        assertEquals("http://hvac-portal.example/webapp/", shadowOf(webView(main)).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void apportioningPageReportsTheContractsEnergyNotItsDownload() throws Exception {
        WebAppViewerActivity2 main = mainScreen("mario", "Mario#2026").get();
        main.findViewById(R.id.llApportioning).performClick();

        assertEquals("Apportioning", title(main));
        assertTrue(page(main).contains("<h2>Apportioning</h2>"));
        // energy: 0 is the value the page must carry from the contract's energy setting, not from
        // its download setting.
        assertTrue(page(main).contains("energy: 0,"));
    }

    @Test
    public void drawerRowsOpenTheirPagesAndScreens() throws Exception {
        // The controller is kept so that after logout the activity can be driven through pause,
        // stop and destroy.
        ActivityController<WebAppViewerActivity2> controller = mainScreen("mario", "Mario#2026");
        WebAppViewerActivity2 main = controller.get();

        main.findViewById(R.id.llDashboard).performClick();
        assertTrue(page(main).contains("<h2>Dashboard</h2>"));
        main.findViewById(R.id.llAlarms).performClick();
        assertTrue(page(main).contains("<h2>Alarms</h2>"));
        // llSelSite switches to the site list even with one site, and llManSite brings back Milano
        // Office's block page.
        main.findViewById(R.id.llSelSite).performClick();
        assertEquals("Select site", title(main));
        assertTrue(page(main).contains(SITE_LIST));
        main.findViewById(R.id.llManSite).performClick();
        assertEquals("Milano Office", title(main));
        assertTrue(page(main).contains(BLOCK));

        main.findViewById(R.id.llContacts).performClick();
        // Contacts starts a chooser that wraps an email intent; the address checked is the first
        // of its EXTRA_EMAIL array.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support-1@hvac-portal.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        main.findViewById(R.id.llSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Logout finishes the activity. The test runs the lifecycle to destroy, then waits until
        // the server holds no sessions, and only then expects the application's guid to be empty.
        main.findViewById(R.id.llLogout).performClick();
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();
        idleUntil(() -> standIn.server.sessions.isEmpty());
        assertEquals("", ((_MyApplication) app()).getGuidSessione());
    }

    @Test
    public void alarmsWithNoSiteChosenAskForASiteAndKeepThePage() throws Exception {
        // admin is still on the site list, so no site is chosen. The same LoadDataWithBaseURL
        // object afterwards (assertSame) proves nothing new was loaded.
        WebAppViewerActivity2 main = mainScreen("admin", "Admin#2026").get();
        ShadowWebView.LoadDataWithBaseURL before = shadowOf(webView(main)).getLastLoadDataWithBaseURL();
        main.findViewById(R.id.llAlarms).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select a site first.", shadowOf(dialog).getMessage().toString());
        assertSame(before, shadowOf(webView(main)).getLastLoadDataWithBaseURL());
    }

    @Test
    public void bridgeMessagesSelectSiteGroupAndTimer() throws Exception {
        // With LASTSITE set, the site chosen from the page is saved to LAST_SITE, read back here
        // as "2".
        Utils.setPreference(app(), "pref_defaultSite", "LASTSITE");
        WebAppViewerActivity2 main = adminOnSite("#MySelectedSite<2|Roma Depot>");
        assertEquals("Roma Depot", title(main));
        assertTrue(page(main).contains(BLOCK));
        assertTrue(page(main).contains("site: 2,"));
        assertEquals("2", Utils.getPreference(app(), "LAST_SITE", ""));
        assertFalse(enabled(main, R.id.llDashboard));

        // #MyGroup carries a JSON array of Name/Val pairs. groupName becomes the title, and the
        // top button moves to tag "2" with the permission button shown.
        callFromJs(main, "#MyGroup<[{\"Name\":\"mnetid\",\"Val\":3},{\"Name\":\"numEc\",\"Val\":1},{\"Name\":\"groupid\",\"Val\":3},{\"Name\":\"groupName\",\"Val\":\"Main\"}]>");
        assertEquals("Main", title(main));
        assertEquals("2", topTag(main));
        assertTrue(visible(main, R.id.outButPermission));

        // #MyTimer<id|code> opens the Timer page with both values and moves the top button to tag
        // "3".
        callFromJs(main, "#MyTimer<7|WEEK7>");
        assertEquals("3", topTag(main));
        assertTrue(page(main).contains("<h2>Timer</h2>"));
        assertTrue(page(main).contains("weekCodeId: 7, weekCode: 'WEEK7'"));

        // Malformed messages are ignored: a non-numeric timer id and a site message without its
        // |name part leave the very same page string and tag "3".
        String timerPage = page(main);
        callFromJs(main, "#MyTimer<seven|WEEK7>");
        callFromJs(main, "#MySelectedSite<2>");
        assertSame(timerPage, page(main));
        assertEquals("3", topTag(main));
    }

    @Test
    public void topBarButtonGoesBackAndOpensTheDrawer() throws Exception {
        WebAppViewerActivity2 main = adminOnSite("#MySelectedSite<1|Milano Office>");
        callFromJs(main, "#MyGroup<[{\"Name\":\"groupid\",\"Val\":2},{\"Name\":\"groupName\",\"Val\":\"South\"}]>");

        // From the group, Permissions opens at tag "3". Each top-button press then steps back one
        // level: 3 to the group (2), 2 to the site (1), and at 1 the press runs fnsidebartoggle
        // and opens the drawer.
        main.findViewById(R.id.outButPermission).performClick();
        assertEquals("Permissions", title(main));
        assertEquals("3", topTag(main));
        assertTrue(page(main).contains("<h2>Permissions</h2>"));

        main.findViewById(R.id.outButTop).performClick();
        assertEquals("South", title(main));
        assertEquals("2", topTag(main));
        // The group page is the block page again, now carrying group: 2 from the #MyGroup message.
        assertTrue(page(main).contains(BLOCK) && page(main).contains("group: 2, mobileCall: true"));

        main.findViewById(R.id.outButTop).performClick();
        assertEquals("Milano Office", title(main));
        assertEquals("1", topTag(main));
        assertEquals("javascript:fnsidebartoggle();", lastScript(main));

        // The drawer opens with an animation, so each pass draws the decor view and advances the
        // main looper 16 ms. This runs for up to 100 frames (1.6 s) until isDrawerOpen turns true.
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) main.getFragmentManager().findFragmentById(R.id.navigation_drawer);
        main.findViewById(R.id.outButTop).performClick();
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(); i++) {
            main.getWindow().getDecorView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue(drawer.isDrawerOpen());
    }

    @Test
    public void searchFiltersGroupsOnTheBlockPageAndSitesElsewhere() throws Exception {
        WebAppViewerActivity2 main = mainScreen("mario", "Mario#2026").get();
        SearchView search = main.findViewById(R.id.searchView);

        // On the block page a submitted query runs SearchGroup and brings back the top bar.
        // Clearing the text without submitting still sends SearchGroup(''), so text changes reach
        // the page too.
        main.findViewById(R.id.outButSearch).performClick();
        assertTrue(visible(main, R.id.searchBar));
        search.setQuery("North", true);
        assertEquals("javascript:SearchGroup('North');", lastScript(main));
        assertTrue(visible(main, R.id.topBar));
        search.setQuery("", false);
        assertEquals("javascript:SearchGroup('');", lastScript(main));

        main.findViewById(R.id.llSelSite).performClick();
        // After switching to the site list the same view calls SearchSite instead. A quote in the
        // query is escaped with a backslash so the JavaScript string literal stays whole: O'Neil
        // becomes 'O\'Neil'.
        search.setQuery("O'Neil", true);
        assertEquals("javascript:SearchSite('O\\'Neil');", lastScript(main));

        main.findViewById(R.id.outButSearch).performClick();
        // Cancel hides the search bar as INVISIBLE, not GONE, and shows the top bar again.
        main.findViewById(R.id.outButCancelSearch).performClick();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.searchBar).getVisibility());
        assertTrue(visible(main, R.id.topBar));
    }

    @Test
    public void linksOpenThePopupOrAnEmail() throws Exception {
        WebAppViewerActivity2 main = mainScreen("mario", "Mario#2026").get();
        WebView webView = webView(main);

        // shouldOverrideUrlLoading returns true for links the screen handles itself. An http(s)
        // page opens in PopupActivity, whose content's first child is a WebView loading that URL;
        // mailto: opens an email chooser.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://hvac-portal.example/manual.html"));
        Intent popup = nextStarted();
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        ViewGroup shown = Robolectric.buildActivity(PopupActivity.class, popup).setup().get().findViewById(android.R.id.content);
        assertEquals("https://hvac-portal.example/manual.html", shadowOf((WebView) shown.getChildAt(0)).getLastLoadedUrl());

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:support@hvac-portal.example"));
        Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@hvac-portal.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // An asset file returns false, so the WebView loads it itself.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/img/logo.png"));
    }

    @Test
    public void javascriptAlertAndConfirmShowDialogs() throws Exception {
        WebAppViewerActivity2 main = mainScreen("mario", "Mario#2026").get();
        WebView webView = webView(main);
        AtomicBoolean confirmed = new AtomicBoolean();
        // The receiver runs when the result is resolved, whether confirmed or cancelled, so
        // waiting on it checks that pressing OK resolves the alert.
        JsResult alertResult = new JsResult(r -> confirmed.set(true));

        // onJsAlert returning true means the screen shows its own dialog and owns the result.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "ON sent", alertResult));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ON sent", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(confirmed::get);

        JsResult confirmResult = new JsResult(null);
        assertTrue(shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "", "Send ON?", confirmResult));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send ON?", shadowOf(confirm).getMessage().toString());
        // The negative button must cancel the confirm's result, which ShadowJsResult records as
        // wasCancelled.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> shadowOf(confirmResult).wasCancelled());

        JsResult dismissedResult = new JsResult(null);
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "", "Send OFF?", dismissedResult);
        // Backing out of a confirm dialog also cancels its result.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        idleUntil(() -> shadowOf(dismissedResult).wasCancelled());
    }

    @Test
    public void aFailingStartClosesTheMainScreen() throws Exception {
        // The sign-in intent is taken first, then every server session is dropped so the screen's
        // start-up calls fail. The screen must finish, hide the latest dialog and show the
        // session-timeout toast.
        Intent intent = signIn(startApp(), "mario", "Mario#2026");
        standIn.server.sessions.clear();
        WebAppViewerActivity2 main = Robolectric.buildActivity(WebAppViewerActivity2.class, intent).setup().get();
        idleUntil(main::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app().getString(R.string.session_timeout), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumeReloadsThePageWhileTheSessionIsValid() throws Exception {
        ActivityController<WebAppViewerActivity2> controller = mainScreen("mario", "Mario#2026");
        ShadowWebView shadow = shadowOf(webView(controller.get()));
        ShadowWebView.LoadDataWithBaseURL before = shadow.getLastLoadDataWithBaseURL();

        // A pause-resume cycle reloads the page later, so the test waits for a new
        // LoadDataWithBaseURL object, compared by identity, before checking that it is the block
        // page.
        controller.pause().resume();
        idleUntil(() -> shadow.getLastLoadDataWithBaseURL() != before);
        assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains(BLOCK));
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void resumeClosesTheScreenWhenTheSessionHasEnded() throws Exception {
        ActivityController<WebAppViewerActivity2> controller = mainScreen("mario", "Mario#2026");
        // With the sessions cleared, the resume's session check fails and the screen finishes with
        // the expiry toast.
        standIn.server.sessions.clear();

        controller.pause().resume();
        idleUntil(() -> controller.get().isFinishing());
        assertEquals("Session expired: sign in again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksBeforeClosing() throws Exception {
        WebAppViewerActivity2 main = mainScreen("mario", "Mario#2026").get();
        // Back only shows a confirmation; the activity finishes only after the positive button is
        // pressed.
        main.onBackPressed();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Close the app?", shadowOf(dialog).getMessage().toString());
        assertFalse(main.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(main::isFinishing);
    }
}
