/*
 * Exercises SignInActivity's native sign-in paths under Robolectric. These are a token from a
 * device account, and the IS_4GAME_APP flag that makes the activity return its token to the
 * caller. They also include VK and Facebook logins, whose outcome reaches the page's JavaScript
 * callback. Tests start the activity through StandInTestBase helpers, push bridge calls with
 * callBridge and feed activity results through the shadow activity. They then advance the main
 * looper and read the last URL the top web view loaded. Loading about:blank between steps clears
 * that last URL, so each assertion sees only the newest callback.
 */
package eu.welvador.sdk4game.impl;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import eu.welvador.sdk4game.AuthType;
import eu.welvador.sdk4game.ViewType;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class SignInActivityNativeTest extends StandInTestBase {
    /**
     * What the page's callback cb gets when VK sign-in yields no token: when no app is there, on a
     * cancel, and on a result without access_token.
     */
    private static final String VK_ERROR = "javascript:cb({'error': '404', 'provider': 'vk'})";
    /**
     * Same error shape for Facebook; the page gets it when no app answers, for ServiceDisabled and
     * for a failed profile request, but not for a user cancel.
     */
    private static final String FB_ERROR = "javascript:cb({'error': '404', 'provider': 'fb'})";

    /** What the page's callback got last, after the delay before native sign-in results. */
    private static String callbackAfterDelay(SignInActivity activity) {
        // 600 ms of main-looper time is enough for the delayed callback to run, and every native
        // test relies on that.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        return lastUrl(activity);
    }

    /**
     * Registers a handler for exactly the intent VkontakteLogin builds, so resolveActivity finds
     * it and the login starts instead of returning false.
     */
    private void installVkApp() {
        ResolveInfo vk = new ResolveInfo();
        vk.activityInfo = new ActivityInfo();
        vk.activityInfo.packageName = "com.vkontakte.android";
        vk.activityInfo.name = "com.vkontakte.android.AuthActivity";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.vkontakte.android.action.SDK_AUTH").setPackage("com.vkontakte.android"), vk);
    }

    @Test
    public void deviceAccountTokenSignsIn() throws Exception {
        String token = standInToken();
        // An account of SignInActivity.ACCOUNT_TYPE holding a serialized AuthToken for user 1,
        // valid for an hour (3600000 ms).
        Account account = new Account("player", SignInActivity.ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(context);
        shadowOf(accountManager).addAccount(account);
        accountManager.setAuthToken(account, SignInActivity.ACCOUNT_TYPE,
                new AuthToken(token, System.currentTimeMillis() + 3600000, "1").serialize());

        SignInActivity activity = startWebSignIn();
        // The activity finishes on its own with that token, without any call from the page.
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The account token counts as a registered user and is stored as the current access token.
        assertFalse(new AccessTokenInfo(context).isBelongsToEmbryo());
        assertEquals(token, Sdk4GameInnerProperties.getAccessToken(context));
    }

    @Test
    public void is4GameAppHandsTheStoredOrSignedInTokenBack() throws Exception {
        // With IS_4GAME_APP set, a stored registered token goes straight back as AuthToken JSON
        // under KEY_AUTHTOKEN.
        SignInActivity.IS_4GAME_APP = true;
        long expiresAt = System.currentTimeMillis() + 3600000;
        // User 7, embryo flag false, valid for an hour.
        Sdk4GameInnerProperties.setAccessTokenInfo(context, "7", "stored", expiresAt, false);

        SignInActivity activity = startWebSignIn();

        // The result is there as soon as the activity starts: no waitFor and no page call were
        // needed.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        AuthToken token = AuthToken.deserialize(shadowOf(activity).getResultIntent().getStringExtra(AccountManager.KEY_AUTHTOKEN));
        assertEquals("stored", token.getAccessToken());
        assertEquals(expiresAt, token.getExpiresAt());
        assertEquals("7", token.getUserId());

        // With nothing stored, the page's signedIn call supplies the token, which goes back the
        // same way.
        Sdk4GameInnerProperties.clearAccessTokenInfo(context);
        activity = startWebSignIn();
        callBridge(activity, "signedIn", "8", "fromPage", String.valueOf(expiresAt));
        token = AuthToken.deserialize(shadowOf(activity).getResultIntent().getStringExtra(AccountManager.KEY_AUTHTOKEN));
        assertEquals("fromPage", token.getAccessToken());
        assertEquals("8", token.getUserId());
        // Neither path contacted the standIn server.
        assertEquals(0, standIn.getRequests().size());
    }

    @Test
    public void vkAppTokenReachesThePage() throws Exception {
        installVkApp();
        SignInActivity activity = startWebSignIn();

        // The page asks for VK with app id 5123 and names cb as the callback that receives the
        // outcome.
        callBridge(activity, "nativeSignIn", "vk", "5123", "cb");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The started intent carries request code 61992 and the app id parsed to an int.
        assertEquals(61992, started.requestCode);
        assertEquals("com.vkontakte.android.action.SDK_AUTH", started.intent.getAction());
        assertEquals(5123, started.intent.getIntExtra("client_id", 0));

        // The VK app's reply: a token containing a single quote and an int user id.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "vk'token").putExtra("user_id", 77));

        // The callback gets a JavaScript object literal in single quotes. The quote in the token
        // is escaped as \', user_id 77 becomes the string '77', and email is null since the reply
        // had none.
        assertEquals("javascript:cb({\n    'provider': 'vk',\n    'token': 'vk\\'token',\n    'userId': '77',\n    'email': null\n})",
                callbackAfterDelay(activity));
    }

    @Test
    public void vkWithoutAppCancelOrTokenGivesThePageAnError() throws Exception {
        SignInActivity activity = startWebSignIn();
        // No VK app is registered yet, so tryNativeLogin finds no handler and the page gets the
        // error.
        callBridge(activity, "nativeSignIn", "vk", "5123", "cb");
        assertEquals(VK_ERROR, callbackAfterDelay(activity));

        installVkApp();
        callBridge(activity, "nativeSignIn", "vk", "5123", "cb");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        // Resetting to about:blank makes the next assertion see a new callback rather than the
        // earlier error left as the last URL.
        topWebView(activity).loadUrl("about:blank");
        assertEquals(VK_ERROR, callbackAfterDelay(activity));

        callBridge(activity, "nativeSignIn", "vk", "5123", "cb");
        started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_OK without access_token still counts as a failure.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("user_id", 77));
        topWebView(activity).loadUrl("about:blank");
        assertEquals(VK_ERROR, callbackAfterDelay(activity));
    }

    @Test
    public void facebookResultsReachThePage() throws Exception {
        SignInActivity activity = startWebSignIn();
        // Asking for Facebook here ends in the error callback without any activity result.
        callBridge(activity, "nativeSignIn", "fb", "1", "cb");
        assertEquals(FB_ERROR, callbackAfterDelay(activity));

        topWebView(activity).loadUrl("about:blank");
        // These results arrive under request code 64206 with Facebook status extras. UserCanceled
        // and PermissionDenied send nothing to the page, so the last URL stays about:blank.
        shadowOf(activity).callOnActivityResult(64206, Activity.RESULT_CANCELED,
                new Intent().putExtra("com.facebook.platform.status.ERROR_TYPE", "UserCanceled"));
        shadowOf(activity).callOnActivityResult(64206, Activity.RESULT_CANCELED,
                new Intent().putExtra("com.facebook.platform.status.ERROR_TYPE", "PermissionDenied"));
        assertEquals("about:blank", callbackAfterDelay(activity));

        // ServiceDisabled, unlike those two, produces the error callback.
        shadowOf(activity).callOnActivityResult(64206, Activity.RESULT_CANCELED,
                new Intent().putExtra("com.facebook.platform.status.ERROR_TYPE", "ServiceDisabled"));
        assertEquals(FB_ERROR, callbackAfterDelay(activity));
    }

    @Test
    public void facebookTokenWhoseMeRequestFailsGivesThePageAnError() throws Exception {
        // MeRequest's fixed https URL goes to a closed port here, so nothing leaves this machine.
        int closedPort;
        // Binding port 0 picks a free port; closing the socket at once leaves that port with no
        // listener, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Routing https through that port makes the profile request fail on connect.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(closedPort));
        try {
            SignInActivity activity = startWebSignIn();
            callBridge(activity, "nativeSignIn", "fb", "1", "cb");
            topWebView(activity).loadUrl("about:blank");

            // A native login result with a token. The activity then runs MeRequest with that
            // token; the request fails, and the activity turns the failure into the error
            // callback.
            shadowOf(activity).callOnActivityResult(64206, Activity.RESULT_OK,
                    new Intent().putExtra("com.facebook.platform.extra.ACCESS_TOKEN", "fbToken"));
            // The request runs asynchronously, so the check repeats until the error arrives.
            waitFor(() -> FB_ERROR.equals(callbackAfterDelay(activity)));
        } finally {
            // Cleared in finally so the proxy setting cannot reach later tests, even when the wait
            // fails.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    public void callbackNameSurvivesRecreation() throws Exception {
        ActivityController<SignInActivity> controller = signIn(AuthType.Any, ViewType.Default);
        // The callback name is given to the first instance, and 600 ms of looper time lets
        // anything that call scheduled run before recreation.
        callBridge(controller.get(), "nativeSignIn", "vk", "5123", "savedCallback");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));

        // recreate() destroys the activity and builds a new one from its saved state, as on a
        // configuration change.
        SignInActivity recreated = controller.recreate().get();
        // The VK result reaches only the new instance, which can answer only if it restored
        // savedCallback.
        shadowOf(recreated).callOnActivityResult(61992, Activity.RESULT_CANCELED, null);

        assertTrue(callbackAfterDelay(recreated).startsWith("javascript:savedCallback({'error'"));
    }
}
