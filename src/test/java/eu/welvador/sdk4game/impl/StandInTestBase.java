/*
 * Shared fixture for the SignInActivity tests. Before each test it starts a SignInApiStandIn on a
 * free loopback port, writes its address into the default preferences under the API and web view
 * base URL keys, and builds a plain Activity to act as the game. The helpers then play the host:
 * signIn makes the game call Sdk4GameHelper, and startRequested launches SignInActivity with the
 * intent the game started for result. waitFor idles the main looper until a condition holds. After
 * each test the server is stopped and static SDK state is reset.
 */
package eu.welvador.sdk4game.impl;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import eu.welvador.sdk4game.AuthType;
import eu.welvador.sdk4game.Sdk4GameHelper;
import eu.welvador.sdk4game.ViewType;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.SignInApiStandIn;

/**
 * Starts the API stand-in for each test and points the API and web view settings at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {
    /**
     * Also the app segment in the expected sign-in code path /users/1/apps/42/sign-in-codes.
     */
    static final String APP_ID = "42";

    SignInApiStandIn standIn;
    Context context;
    Activity game;

    /** The stand-in's token lifetime; a test class may shorten it. */
    long tokenLifetimeSeconds() {
        // Passed to SignInApiStandIn.start; tokens expire this many seconds after they are issued.
        return 3600;
    }

    @Before
    public void startStandIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which getBaseUrl reads back.
        standIn = SignInApiStandIn.start(0, tokenLifetimeSeconds());
        // commit stores the URLs before it returns, so they are in place before any SDK code reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("4GAME_BASE_API_URL", standIn.getBaseUrl())
                .putString("4GAME_BASE_WEB_VIEW_URL", standIn.getBaseUrl())
                .commit();
        // setup takes the game Activity through create, start and resume, so it can start
        // activities for result.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopStandIn() {
        standIn.stop();
        // Static values a test may change; they are reset so they do not carry into the next test.
        SignInActivity.IS_4GAME_APP = false;
        Sdk4GameAirKostyl.setListener(null);
    }

    /** Gets a token that the stand-in issued for user "1"; the device keeps none. */
    String standInToken() throws InterruptedException {
        // A one-element array lets the lambda set the flag.
        final boolean[] done = {false};
        new Sdk4GameHelperImpl(context, APP_ID).embryoMarketLogIn(() -> done[0] = true, null);
        waitFor(() -> done[0]);
        String token = Sdk4GameInnerProperties.getAccessToken(context);
        Sdk4GameInnerProperties.clearAccessTokenInfo(context);
        return token;
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds from now. fail throws, which is what ends the loop on timeout.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs callbacks posted to the main looper on this thread; without it, results
            // posted from background work would never arrive.
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            // The short sleep gives background threads, such as HTTP calls, time to progress
            // between checks.
            Thread.sleep(10);
        }
    }

    /** The game calls Sdk4GameHelper.signIn, and the host starts SignInActivity. */
    ActivityController<SignInActivity> signIn(AuthType authType, ViewType viewType) {
        new Sdk4GameHelper(game, APP_ID).signIn(authType, viewType);
        return startRequested();
    }

    /** The game calls the one-argument signIn, which shows the sign-in page. */
    SignInActivity startWebSignIn() {
        new Sdk4GameHelper(game, APP_ID).signIn(AuthType.Any);
        return startRequested().get();
    }

    /** As the host, starts SignInActivity with the intent that the game started for result. */
    ActivityController<SignInActivity> startRequested() {
        // Takes the next intent started for result. If the game started none, started is null and
        // reading its fields throws.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        // Checks that the game used the SDK's request code.
        assertEquals(Sdk4GameHelper.SIGN_IN_REQUEST_CODE, started.requestCode);
        // setup creates and resumes SignInActivity before the controller is returned.
        return Robolectric.buildActivity(SignInActivity.class, started.intent).setup();
    }

    /** Signs in and waits for SignInActivity to finish. */
    SignInActivity signInAndFinish(AuthType authType, ViewType viewType) throws InterruptedException {
        final SignInActivity activity = signIn(authType, viewType).get();
        waitFor(activity::isFinishing);
        return activity;
    }

    static FrameLayout webViews(SignInActivity activity) {
        return activity.findViewById(activity.getResId("webViewsContainer", "id"));
    }

    static WebView topWebView(SignInActivity activity) {
        // The last child is the most recently added web view.
        return (WebView) webViews(activity).getChildAt(webViews(activity).getChildCount() - 1);
    }

    /** Calls the page bridge of the top web view, as the page's script would. */
    static void callBridge(SignInActivity activity, String name, String... args) throws Exception {
        Object bridge = shadowOf(topWebView(activity)).getJavascriptInterface("NativeBridge");
        // Every public method with this name is invoked with the given strings. A name with no
        // match does nothing, and a method whose parameters do not fit the arguments throws from
        // invoke.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // setAccessible lets invoke reach public methods on a bridge class that is not
                // itself public.
                method.setAccessible(true);
                method.invoke(bridge, (Object[]) args);
            }
        }
        // Runs work that the bridge method posted to the main looper before the caller checks the
        // outcome.
        shadowOf(getMainLooper()).idle();
    }

    static String lastUrl(SignInActivity activity) {
        return shadowOf(topWebView(activity)).getLastLoadedUrl();
    }
}
