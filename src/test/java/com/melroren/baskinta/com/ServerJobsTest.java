/*
 * Drives AppsBuilderApplication's server-backed jobs against AppServer, acting through the
 * activity's views as a user would. Each test checks both the app's state and the forms AppServer
 * recorded. Callbacks report into the shared result slot, and tests reset it to null before a
 * later phase so that an assertion sees only that phase's report. Some tests change AppServer.data
 * or the app JSON partway through to reach the no-message, missing-app and disabled branches.
 */
package com.melroren.baskinta.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import appserver.AppServer;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.Session;
import com.facebook.SessionState;
import com.melroren.baskinta.com.AppsBuilderApplication.ABResult;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class ServerJobsTest extends AppTest {

    /**
     * Slot the job callbacks write their ABResult into; null means nothing has been reported yet,
     * which the tests use to show a job is still waiting on the user.
     */
    private final ABResult[] result = new ABResult[1];

    /**
     * Fills both fields and presses yes, so the app's own checks and its request to AppServer's
     * auth route run as they would for a user.
     */
    private static void login(AppsBuilderMain main, String username, String password) {
        ((EditText) main.findViewById(R.id.username)).setText(username);
        ((EditText) main.findViewById(R.id.password)).setText(password);
        main.findViewById(R.id.yes).performClick();
    }

    @Test
    public void pushServicesStartWithTheRegisteredInfos() throws Exception {
        // Clears the stub's shared Urban Airship instance, so the first onCreate can be shown to
        // start no push before registration has stored the infos.
        UAirship.land();
        app.onCreate();
        assertEquals("", Parse.getApplicationId());
        assertFalse(UAirship.isFlying());

        final AppsBuilderMain main = launchQuiet();
        // AppServer answers device/register with the parse and urbanairship objects of its data;
        // the wait ends once the app holds the latter.
        Utilities.registerDevice(main);
        waitFor(() -> app.getUrbanairshipInfo(main).has("gcm_sender"));
        // Running onCreate again makes the app read the stored infos, so Parse and Urban Airship
        // now get the served keys.
        app.onCreate();
        assertEquals("parse-app", Parse.getApplicationId());
        assertEquals("parse-key", Parse.getClientKey());
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        assertTrue(installation.getList("appsbuilderid").contains(AppsBuilderApplication.getAppsBuilderId(main)));
        // AppServer has no special answer for device/service and accepts it with {}; the posted id
        // must be the Parse installation's.
        waitFor(() -> AppServer.received("device/service").size() == 1);
        assertEquals(installation.getInstallationId(), AppServer.received("device/service").get(0).get("id"));
        assertEquals("ua-key", UAirship.shared().getAirshipConfigOptions().developmentAppKey);
        assertEquals("ua-secret", UAirship.shared().getAirshipConfigOptions().developmentAppSecret);
        assertTrue(UAirship.shared().getPushManager().getUserNotificationsEnabled());
        assertEquals(0, UAirship.shared().getAirshipConfigOptions().additionalGCMSenderIds.length);
    }

    @Test
    public void imagesAreDownloadedOnceThenTakenFromTheCache() throws Exception {
        AppsBuilderMain main = launchQuiet();
        final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley's ImageLoader first calls onResponse at once with a null bitmap while the
                // download runs, so only real bitmaps are counted.
                if (response.getBitmap() != null) {
                    bitmaps.add(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                fail(error.toString());
            }
        };
        String url = app.getServer() + "files/logo.png";

        AppsBuilderApplication.getImageLoader(main).get(url, listener);
        waitFor(() -> bitmaps.size() == 1);
        assertEquals(8, bitmaps.get(0).getWidth());
        // The second get calls onResponse before returning, so no wait is needed, and assertSame
        // shows it is the very same Bitmap rather than a fresh decode.
        AppsBuilderApplication.getImageLoader(main).get(url, listener);
        assertEquals(2, bitmaps.size());
        assertSame(bitmaps.get(0), bitmaps.get(1));
    }

    @Test
    public void logoutTellsTheServerAndForgetsTheLogin() throws Exception {
        AppsBuilderMain main = launchQuiet();
        // A fixed id lets the test check the appsbuilderid posted to auth/logout; the timeout and
        // logout buttons are set so that logout has state to clear.
        AppsBuilderApplication.setAppsBuilderId(main, "device-42");
        app.setTimeoutAuthentication(main);
        app.setButtonLogout(main, true, true);
        final String[] answer = new String[1];

        app.logout(main, response -> answer[0] = response._result);
        waitFor(() -> answer[0] != null);
        assertEquals("{}", answer[0]);
        assertEquals("device-42", AppServer.received("auth/logout").get(0).get("appsbuilderid"));
        assertEquals(-1, app.getTimeoutAuthentication(main));
        assertFalse(app.getButtonLogoutEnabled(main));
        assertFalse(app.isButtonMenuLogoutHome(main));
    }

    @Test
    public void appLoginLetsTheRightPasswordInForTheTimeout() throws Exception {
        final AppsBuilderMain main = launchQuiet();
        // The first child of the content view is the activity's own page, which the login view
        // must hide until the check passes.
        View page = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        AppsBuilderApplication.setJsonApp(main, served());

        // Login is asked for at once; result stays unset until AppServer's auth route answers auth
        // true for the entered pair.
        app.checkAuthApp(main, page, served(), r -> result[0] = r, false);
        assertTrue(shown(main, R.id.password));
        assertEquals("Members only", text(main.findViewById(R.id.login), R.id.message));
        assertFalse(page.isShown());
        login(main, "member", "secret");
        waitFor(() -> result[0] == ABResult.SUCCESS);
        assertTrue(page.isShown());
        assertFalse(shown(main, R.id.login));
        assertTrue(app.getButtonLogoutEnabled(main));
        assertFalse(app.isButtonMenuLogoutHome(main));

        // Right after a success, the same check reports SUCCESS before returning and shows no
        // login view.
        result[0] = null;
        app.checkAuthApp(main, page, served(), r -> result[0] = r, true);
        assertEquals(ABResult.SUCCESS, result[0]);
        assertFalse(shown(main, R.id.login));
    }

    @Test
    public void appLoginRefusesMissingAndWrongPasswordsAndNoFails() throws Exception {
        final AppsBuilderMain main = launchQuiet();
        View page = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        app.setButtonLogout(main, true, true);
        AppsBuilderApplication.setJsonApp(main, new JSONObject("{\"pageoption\":{}}"));
        // A pageoption without auth must turn the logout button off, even though it was enabled
        // just before.
        app.checkForAuth(main);
        assertFalse(app.getButtonLogoutEnabled(main));

        AppsBuilderApplication.setJsonApp(main, served().put("pageoption", new JSONObject("{\"auth\":{\"timeout\":1}}")));
        // The stored auth_timeout is put 61000 ms in the past against a timeout of 1, so the check
        // below asks for a login again.
        main.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).edit()
                .putLong("auth_timeout", System.currentTimeMillis() - 61000).commit();
        app.checkAuthApp(main, page, AppsBuilderApplication.getJsonApp(main), r -> result[0] = r, true);
        assertEquals("Login", text(main.findViewById(R.id.login), R.id.message));
        // An empty password is refused before any reply could arrive, since the message is read
        // without waiting.
        login(main, "member", "");
        assertEquals("Insert username and password", bar(main));
        // A wrong password reaches AppServer, which answers auth false; the refusal leaves the
        // login shown and reports nothing.
        login(main, "member", "wrong");
        waitFor(() -> "Wrong username or password".equals(bar(main)));
        assertTrue(shown(main, R.id.login));
        assertNull(result[0]);
        main.findViewById(R.id.no).performClick();
        assertEquals(ABResult.FAILED, result[0]);
    }

    @Test
    public void mailingListRegistersAValidEmail() throws Exception {
        final AppsBuilderMain main = launchQuiet();
        AppsBuilderApplication.setJsonApp(main, served());

        app.mailingList(main, r -> result[0] = r);
        assertEquals("Join our mailing list", text(main.findViewById(R.id.login), R.id.message));
        ((EditText) main.findViewById(R.id.email)).setText("not an email");
        // An address the app rejects is refused on the device: the message shows at once and the
        // email field stays.
        main.findViewById(R.id.yes).performClick();
        assertEquals("Please insert a valid email.", bar(main));
        assertTrue(shown(main, R.id.email));

        ((EditText) main.findViewById(R.id.email)).setText("rita@example.com");
        main.findViewById(R.id.yes).performClick();
        // A valid address closes the view and marks the list joined before AppServer's reply,
        // which is only waited for afterwards.
        assertFalse(shown(main, R.id.login));
        assertTrue(app.getMailingListRegistered());
        waitFor(() -> AppServer.received("mailing_list/register").size() == 1);
        assertEquals("rita@example.com", AppServer.received("mailing_list/register").get(0).get("email"));
        assertEquals("Thank you for joining", bar(main));
        // The job reports SUCCESS only once the thank-you bar is clicked.
        assertNull(result[0]);
        clickBar(main);
        assertEquals(ABResult.SUCCESS, result[0]);
    }

    @Test
    public void mailingListDeclinedDisabledOrAnsweredGoesOn() throws Exception {
        AppsBuilderMain main = launchQuiet();
        AppsBuilderApplication.setJsonApp(main, served());
        app.mailingList(main, r -> result[0] = r);
        // Declining also counts as registered, so the next mailingList call succeeds at once
        // without showing the view.
        main.findViewById(R.id.no).performClick();
        assertEquals(ABResult.SUCCESS, result[0]);
        assertTrue(app.getMailingListRegistered());

        result[0] = null;
        app.mailingList(main, r -> result[0] = r);
        assertEquals(ABResult.SUCCESS, result[0]);
        assertFalse(shown(main, R.id.login));

        // With the flag cleared, disabling mailing_list.enable in the served JSON must still skip
        // the view.
        app.setMailingListRegistered(false);
        served().getJSONObject("mailing_list").put("enable", false);
        result[0] = null;
        app.mailingList(main, r -> result[0] = r);
        assertEquals(ABResult.SUCCESS, result[0]);
        assertFalse(shown(main, R.id.login));
    }

    @Test
    public void promoPopupShowsTheServersMessage() throws Exception {
        final AppsBuilderMain main = launchQuiet();
        app.promoPopup(main, r -> result[0] = r);
        waitFor(() -> shown(main, R.id.promopopupContainer));

        // The popup's WebView gets AppServer's promo text as data, with the server as base URL, so
        // relative links in the message resolve against it.
        ShadowWebView.LoadDataWithBaseURL load = shadowOf((WebView) main.findViewById(R.id.content)).getLastLoadDataWithBaseURL();
        assertEquals(AppServer.data.getString("promo"), load.data);
        assertEquals(app.getServer(), load.baseUrl);
        assertNull(result[0]);
        main.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
        assertEquals(ABResult.SUCCESS, result[0]);
        assertFalse(shown(main, R.id.promopopupContainer));
    }

    @Test
    public void promoPopupWithoutMessageOrAnswerGoesOn() throws Exception {
        final AppsBuilderMain main = launchQuiet();
        AppServer.data.put("promo", "");
        app.promoPopup(main, r -> result[0] = r);
        waitFor(() -> result[0] == ABResult.SUCCESS);

        result[0] = null;
        // Without app 1 in the data, AppServer's {id} routes for that id no longer match and
        // answer 404, so this covers a failed promo request.
        AppServer.data.getJSONObject("apps").remove("1");
        app.promoPopup(main, r -> result[0] = r);
        waitFor(() -> result[0] == ABResult.SUCCESS);
        assertNull(main.findViewById(R.id.promopopupContainer));
    }

    @Test
    public void facebookLoginRegistersTheTokenAndLogoutClosesTheSession() throws Exception {
        final AppsBuilderMain main = launchQuiet();
        // The stub keeps the active session in a static field that outlives earlier tests, so it
        // is reset first.
        Session.setActiveSession(null);
        app.onClickLogout(main);
        // The stub session opens at once on this thread with a new token, so the result can be
        // checked without waiting.
        app.facebookLoginClicked(main, "fb-app", null, r -> result[0] = r);
        Session first = Session.getActiveSession();
        assertEquals(ABResult.SUCCESS, result[0]);
        assertTrue(app.getFacebookAuthenticate());
        // The app posts the token to AppServer's facebook route, whose user_profile echoes it
        // back; the wait ends when the app holds that profile.
        waitFor(() -> app.enabledUserProfile(main));
        assertEquals(first.getAccessToken(), AppServer.received("facebook/1").get(0).get("token"));
        assertEquals(first.getAccessToken(), new JSONObject(app.getUserProfile(main)).getString("token"));

        // A second login builds a new Session, but the stub reloads the token it saved under the
        // same application id.
        app.facebookLoginClicked(main, "fb-app", null, r -> result[0] = r);
        Session later = Session.getActiveSession();
        assertTrue(later != first && later.isOpened());
        assertEquals(first.getAccessToken(), later.getAccessToken());

        app.onClickLogout(main);
        assertTrue(later.isClosed());
        assertFalse(app.getFacebookAuthenticate());
    }

    @Test
    public void facebookLoginWithoutNetworkOpensNothing() throws Exception {
        AppsBuilderMain main = launchQuiet();
        // With no active network, the job must only warn, never call back, and leave the session
        // merely CREATED.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.facebookLoginClicked(main, "fb-app", null, r -> fail());
        assertEquals("Check your internet connection", bar(main));
        assertEquals(SessionState.CREATED, Session.getActiveSession().getState());
    }
}
