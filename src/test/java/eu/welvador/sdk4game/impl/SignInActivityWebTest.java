/*
 * Drives the web side of SignInActivity under Robolectric. It covers the URL and headers of the
 * first page, and what each NativeBridge call from the page does. It also covers how stacked web
 * views and the navigation bar behave, and how offline mode, error text and screen size are
 * handled. Bridge calls go through callBridge as if the page made them. Results are read from the
 * shadow activity, the last URL a web view loaded and the stored token state.
 */
package eu.welvador.sdk4game.impl;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import eu.welvador.sdk4game.AuthType;
import eu.welvador.sdk4game.Sdk4GameHelper;
import eu.welvador.sdk4game.SignInResult;
import eu.welvador.sdk4game.ViewType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SignInActivityWebTest extends StandInTestBase {

    /**
     * Looks views up by resource name through getResId, so the tests can refer to them by name.
     */
    private static View view(SignInActivity activity, String id) {
        return activity.findViewById(activity.getResId(id, "id"));
    }

    @Test
    public void webSignInLoadsThePageForANewUser() {
        SignInActivity activity = startWebSignIn();

        // A normal start shows the action bar with the fixed title text.
        assertEquals(View.VISIBLE, view(activity, "actionBar").getVisibility());
        assertEquals("4game", ((TextView) view(activity, "title")).getText().toString());
        // The page URL carries, in this order: the platform, this device's vendor identifier and
        // the locale's country. Then come the context list (newUser when nothing is stored) and
        // sdkVersion=2.
        assertEquals(standIn.getBaseUrl() + "/apps/42?platform=Android&deviceId="
                + Sdk4GameInnerProperties.getIdentifierForVendor(context) + "&country=" + Locale.getDefault().getCountry()
                + "&context=newUser&sdkVersion=2", lastUrl(activity));
        // The device language reaches the page through the Accept-Language header rather than a
        // URL parameter.
        assertEquals(Locale.getDefault().getLanguage(),
                shadowOf(topWebView(activity)).getLastAdditionalHttpHeaders().get("Accept-Language"));
    }

    @Test
    public void pageContextTellsRegisteredAndExpiredToken() {
        // Registered for a new user lists two states, joined by a comma, each in getParameterName
        // form.
        assertTrue(lastUrl(signIn(AuthType.Registered, ViewType.Default).get()).contains("&context=newUser,noEmbryo&"));

        // A stored embryo token that expired 1000 ms ago switches the context to
        // accessTokenExpired alone, without newUser.
        Sdk4GameInnerProperties.setAccessTokenInfo(context, "1", "old", System.currentTimeMillis() - 1000, true);
        assertTrue(lastUrl(startWebSignIn()).contains("&context=accessTokenExpired&"));
    }

    @Test
    public void pageSignedInStoresTheTokenAndFinishesWithACode() throws Exception {
        String token = standInToken();
        final List<SignInResult> results = new ArrayList<SignInResult>();
        // Collects what Sdk4GameAirKostyl forwards, so the signature handed out there can be
        // compared with the one in the result intent.
        Sdk4GameAirKostyl.setListener(results::add);
        SignInActivity activity = startWebSignIn();

        // The page reports user 1, the token and a lifetime of 3600.
        callBridge(activity, "signedIn", "1", token, "3600");
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // 3600 becomes an expiry more than 3500000 ms ahead, so the lifetime counts in seconds.
        // 3600 s is 3600000 ms, which leaves 100000 ms of slack for the time the test takes.
        assertTrue(Sdk4GameInnerProperties.getAccessTokenExpirationTime(context) > System.currentTimeMillis() + 3500000);
        // A page sign-in stores a registered user, not an embryo.
        assertFalse(new AccessTokenInfo(context).isBelongsToEmbryo());
        Intent data = shadowOf(activity).getResultIntent();
        // The same signature reaches both the result intent and the listener, and it equals the
        // standIn's signature of the code JSON.
        assertEquals(data.getStringExtra(SignInActivity.SIGNATURE_EXTRA), results.get(0).getSignature());
        assertEquals(standIn.sign(results.get(0).getSignInCodeJson()), results.get(0).getSignature());
    }

    @Test
    public void pageDoEmbryoSignInFinishesWithACode() throws Exception {
        SignInActivity activity = startWebSignIn();

        // doEmbryoSignIn takes no arguments and signs in as an embryo user.
        callBridge(activity, "doEmbryoSignIn");
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(new AccessTokenInfo(context).isBelongsToEmbryo());
    }

    @Test
    public void pageTryLoginUsesATokenStoredMeanwhile() throws Exception {
        SignInActivity activity = startWebSignIn();
        // The token is stored only after the page has loaded, so tryLogin must read storage again
        // at call time to find it.
        Sdk4GameInnerProperties.setAccessTokenInfo(context, "1", standInToken(), System.currentTimeMillis() + 3600000, true);

        callBridge(activity, "tryLogin");
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void stackedWebViewsAndNavigationThenCancel() throws Exception {
        final List<SignInResult> results = new ArrayList<SignInResult>();
        Sdk4GameAirKostyl.setListener(results::add);
        SignInActivity activity = startWebSignIn();
        String page = lastUrl(activity);
        String terms = standIn.getBaseUrl() + "/terms", help = standIn.getBaseUrl() + "/help";

        // openWebView stacks a second web view on top and keeps the first in the stack as
        // INVISIBLE; back and close buttons appear.
        callBridge(activity, "openWebView", terms);
        assertEquals(2, webViews(activity).getChildCount());
        assertEquals(terms, lastUrl(activity));
        assertEquals(View.INVISIBLE, webViews(activity).getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, view(activity, "backBtn").getVisibility());
        assertEquals(View.VISIBLE, view(activity, "closeBtn").getVisibility());

        // closeWebView and the close button both pop the top view. With one view left, it is
        // visible again and the close button is hidden.
        callBridge(activity, "closeWebView");
        assertEquals(1, webViews(activity).getChildCount());
        callBridge(activity, "openWebView", terms);
        view(activity, "closeBtn").performClick();
        assertEquals(1, webViews(activity).getChildCount());
        assertEquals(View.VISIBLE, topWebView(activity).getVisibility());
        assertEquals(View.GONE, view(activity, "closeBtn").getVisibility());

        // A link in the page: SignInActivity loads it, and the web view records both pages.
        shadowOf(topWebView(activity)).getWebViewClient().shouldOverrideUrlLoading(topWebView(activity), help);
        assertEquals(help, lastUrl(activity));
        // The history is pushed by hand so that back and forward have entries to move between.
        shadowOf(topWebView(activity)).pushEntryToHistory(page);
        shadowOf(topWebView(activity)).pushEntryToHistory(help);
        // updateNavigationBar shows the current URL as the title and shows back now that an
        // earlier page exists.
        callBridge(activity, "updateNavigationBar");
        assertEquals(help, ((TextView) view(activity, "title")).getText().toString());
        assertEquals(View.VISIBLE, view(activity, "backBtn").getVisibility());

        view(activity, "backBtn").performClick();
        assertEquals(page, topWebView(activity).getUrl());
        view(activity, "forwardBtn").performClick();
        assertEquals(help, topWebView(activity).getUrl());

        // The first back press steps the web view back from help to page. The second, with no
        // earlier entry, cancels the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // A cancel reaches the Sdk4GameAirKostyl listener exactly once, as null.
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    @Test
    public void pageOpensTheBrowserAndPostsMessages() throws Exception {
        SignInActivity activity = startWebSignIn();

        // openBrowser hands the URL to an external ACTION_VIEW activity instead of loading it in a
        // web view.
        callBridge(activity, "openBrowser", "https://example.com/help");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/help", browser.getDataString());

        callBridge(activity, "openWebView", standIn.getBaseUrl() + "/terms");
        // postMessageToWebView passes the message name as a quoted string and the data verbatim as
        // a JavaScript literal. After 600 ms of looper time the call shows up as the last loaded
        // URL.
        callBridge(activity, "postMessageToWebView", "hello", "{\"a\":1}");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("javascript:receiveMessageFromWebView(\"hello\", {\"a\":1})", lastUrl(activity));
    }

    @Test
    public void pagesFromOtherOriginsGetNoBridge() throws Exception {
        SignInActivity activity = startWebSignIn();
        WebView page = topWebView(activity);

        // A page from another origin opened through openWebView gets no NativeBridge interface.
        callBridge(activity, "openWebView", "http://127.0.0.1/terms");
        assertNull(shadowOf(topWebView(activity)).getJavascriptInterface("NativeBridge"));
        // Navigating that view to the standIn's base URL gives it the bridge again.
        shadowOf(topWebView(activity)).getWebViewClient().shouldOverrideUrlLoading(topWebView(activity), standIn.getBaseUrl() + "/back");
        assertNotNull(shadowOf(topWebView(activity)).getJavascriptInterface("NativeBridge"));

        // The first page loses its bridge when it navigates off the standIn origin.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/ad");
        assertNull(shadowOf(page).getJavascriptInterface("NativeBridge"));
    }

    @Test
    public void errorDescriptionComesFromTheResult() {
        Sdk4GameHelper helper = new Sdk4GameHelper(game, APP_ID);
        // getError reads ERROR_DESCRIPTION_EXTRA and returns an empty string, never null, for a
        // missing extra or a null intent.
        assertEquals("offline", helper.getError(new Intent().putExtra(SignInActivity.ERROR_DESCRIPTION_EXTRA, "offline")));
        assertEquals("", helper.getError(new Intent()));
        assertEquals("", helper.getError(null));
    }

    @Test
    public void offlinePageUntilTheConnectionComesBack() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network when the activity starts.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        SignInActivity activity = startWebSignIn();

        // The activity loads inline offline HTML instead of any URL and hides the action bar.
        assertTrue(shadowOf(topWebView(activity)).getLastLoadData().data.contains("No Internet connection"));
        assertNull(lastUrl(activity));
        assertEquals(View.GONE, view(activity, "actionBar").getVisibility());

        // Restoring the network and broadcasting CONNECTIVITY_ACTION makes the activity load the
        // sign-in page; idle() runs the queued receiver on the main looper.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();

        assertTrue(lastUrl(activity).startsWith(standIn.getBaseUrl() + "/apps/42?"));
    }

    @Test
    public void smallScreensAreLockedToPortrait() {
        // Default-size screens are locked to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, startWebSignIn().getRequestedOrientation());

        // On an xlarge screen the orientation is left unspecified.
        RuntimeEnvironment.setQualifiers("xlarge");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, startWebSignIn().getRequestedOrientation());
    }
}
