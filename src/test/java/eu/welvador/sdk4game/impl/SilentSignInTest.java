/*
 * Drives the silent sign-in path (AuthType.Any with ViewType.TryWithoutUI) from start to finish
 * against a new SignInApiStandIn for each test. Each test checks the result the game receives, the
 * exact HTTP calls in order, and the token info left in storage. Later tests first sign in once
 * and then compare only the calls made after that, by index. The last test makes the device's
 * token request fail and checks that SignInActivity stays open on the web page.
 */
package eu.welvador.sdk4game.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import eu.welvador.sdk4game.AuthType;
import eu.welvador.sdk4game.Sdk4GameHelper;
import eu.welvador.sdk4game.SignInResult;
import eu.welvador.sdk4game.ViewType;

import com.google.api.client.http.HttpTransport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class SilentSignInTest extends StandInTestBase {

    @Test
    public void newDeviceRegistersAndGetsASignInCode() throws Exception {
        // Synchronized because log records may be published from the HTTP client's thread while
        // the test thread reads the list later.
        final List<String> transportLog = Collections.synchronizedList(new ArrayList<String>());
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { transportLog.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        // The handler is on the global HttpTransport logger only around the sign-in and is removed
        // right after, so it does not stay attached into other tests.
        Logger.getLogger(HttpTransport.class.getName()).addHandler(handler);
        SignInActivity activity = signInAndFinish(AuthType.Any, ViewType.TryWithoutUI);
        Logger.getLogger(HttpTransport.class.getName()).removeHandler(handler);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        SignInResult result = new Sdk4GameHelper(game, APP_ID).getSignInResult(data);
        assertTrue(result.getSignInCodeJson().contains("\"appId\":\"" + APP_ID + "\""));
        assertEquals(standIn.sign(result.getSignInCodeJson()), result.getSignature());
        assertEquals(Arrays.asList("POST /tokens", "POST /users", "POST /tokens", "GET /users/1/accounts",
                "POST /users/1/accounts", "POST /users/1/apps/42/sign-in-codes"), standIn.getRequests());
        AccessTokenInfo token = new AccessTokenInfo(context);
        assertFalse(token.isNull());
        assertTrue(token.isBelongsToEmbryo());
        assertEquals("1", token.getUserId());
        // The stored access token must not appear in any message the HTTP transport logged.
        assertFalse(transportLog.toString().contains(Sdk4GameInnerProperties.getAccessToken(context)));
    }

    @Test
    public void returningUserGoesStraightToAccountsAndCode() throws Exception {
        signInAndFinish(AuthType.Any, ViewType.TryWithoutUI);
        // The first sign-in's requests are skipped by index, so only the second sign-in's calls
        // are compared.
        int before = standIn.getRequests().size();

        SignInActivity activity = signInAndFinish(AuthType.Any, ViewType.TryWithoutUI);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // There is no token or registration call: the stored token is reused, and the account that
        // the first sign-in created is found.
        assertEquals(Arrays.asList("GET /users/1/accounts", "POST /users/1/apps/42/sign-in-codes"),
                standIn.getRequests().subList(before, standIn.getRequests().size()));
    }

    @Test
    public void tokenPastRefreshTimeIsRenewedAndStored() throws Exception {
        signInAndFinish(AuthType.Any, ViewType.TryWithoutUI);
        String old = Sdk4GameInnerProperties.getAccessToken(context);
        Sdk4GameInnerProperties.setAccessTokenInfo(context, "1", old, System.currentTimeMillis() + 3000, true);
        waitFor(() -> Sdk4GameInnerProperties.isAccessTokenNeedsToBeRefreshed(context));
        int before = standIn.getRequests().size();

        SignInActivity activity = signInAndFinish(AuthType.Any, ViewType.TryWithoutUI);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList("GET /users/1/accounts", "POST /tokens", "POST /users/1/apps/42/sign-in-codes"),
                standIn.getRequests().subList(before, standIn.getRequests().size()));
        assertNotEquals(old, Sdk4GameInnerProperties.getAccessToken(context));
        assertFalse(new AccessTokenInfo(context).isNeedsToBeRefreshed());
    }

    @Test
    public void failedSilentSignInFallsBackToThePage() throws Exception {
        // From here on, POST /tokens answers 403 for this device id.
        standIn.refuseDevice(Sdk4GameInnerProperties.getIdentifierForVendor(context));

        SignInActivity activity = signIn(AuthType.Any, ViewType.TryWithoutUI).get();
        // Nothing waits for a finish here; the test waits until a web view has been added.
        waitFor(() -> webViews(activity).getChildCount() > 0);

        // The fallback page is loaded with a noEmbryo context, and the activity stays open.
        assertTrue(lastUrl(activity).contains("&context=noEmbryo&"));
        assertFalse(activity.isFinishing());
    }
}
