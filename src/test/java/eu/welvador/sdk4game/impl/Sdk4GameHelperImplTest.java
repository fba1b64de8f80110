/*
 * Drives Sdk4GameHelperImpl against the standIn server from StandInTestBase. It checks what ends
 * up stored, read through AccessTokenInfo and Sdk4GameInnerProperties. Each test records the
 * callbacks in the three fields and waits until one of them fires. It then compares the logged
 * requests and the token state. The cases cover a first log-in, renewal when the token is due, an
 * unknown token, a refused or unreachable server, and sign-out.
 */
package eu.welvador.sdk4game.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.api.client.http.HttpResponseException;

import eu.welvador.sdk4game.market.OnFailListener;
import eu.welvador.sdk4game.market.OnSuccessListener;

import java.util.Arrays;
import java.util.EnumSet;

import org.junit.Test;

public class Sdk4GameHelperImplTest extends StandInTestBase {
    /**
     * Written by the listeners below; JUnit makes a new instance for each test, so these start as
     * false and null.
     */
    private boolean succeeded;
    private Exception failure;
    private EnumSet<WebViewState> failureStates;

    private final OnSuccessListener onSuccess = () -> succeeded = true;
    private final OnFailListener onFail = (exception, states) -> {
        failure = exception;
        failureStates = states;
    };

    /**
     * Each call builds a fresh helper. Anything one log-in leaves for the next must therefore go
     * through stored properties, which the second test relies on.
     */
    private Sdk4GameHelperImpl helper() {
        return new Sdk4GameHelperImpl(context, APP_ID);
    }

    /**
     * Resets succeeded so a second log-in in the same test waits for its own success; failure is
     * not reset.
     */
    private void logInAndWait() throws InterruptedException {
        succeeded = false;
        helper().embryoMarketLogIn(onSuccess, onFail);
        waitFor(() -> succeeded || failure != null);
    }

    @Test
    public void logInWithoutTokenRegistersAndAuthenticates() throws Exception {
        // Before any log-in nothing is stored, which reads as both null and expired.
        AccessTokenInfo token = new AccessTokenInfo(context);
        assertTrue(token.isNull());
        assertTrue(token.isExpired());

        logInAndWait();

        assertTrue(succeeded);
        // The standIn log shows the order: a token request, a user registration, then a second
        // token request.
        assertEquals(Arrays.asList("POST /tokens", "POST /users", "POST /tokens"), standIn.getRequests());
        assertFalse(token.isNull());
        assertFalse(token.isExpired());
        assertFalse(token.isNeedsToBeRefreshed());
        // With no registered user involved, the stored token belongs to the embryo user, with user
        // id "1" from the standIn.
        assertTrue(token.isBelongsToEmbryo());
        assertEquals("1", token.getUserId());
    }

    @Test
    public void logInPastRefreshTimeRenewsAndWithFreshTokenSucceedsAtOnce() throws Exception {
        logInAndWait();
        String first = Sdk4GameInnerProperties.getAccessToken(context);
        // Rewrites the stored info with an expiry 1000 ms in the past, keeping user 1 and the
        // embryo flag, so the next log-in must renew.
        Sdk4GameInnerProperties.setAccessTokenInfo(context, "1", first, System.currentTimeMillis() - 1000, true);
        assertTrue(new AccessTokenInfo(context).isNeedsToBeRefreshed());

        logInAndWait();

        assertTrue(succeeded);
        // Three requests from the first log-in plus exactly one for the renewal give 4.
        assertEquals(4, standIn.getRequests().size());
        assertNotEquals(first, Sdk4GameInnerProperties.getAccessToken(context));
        assertFalse(new AccessTokenInfo(context).isNeedsToBeRefreshed());

        succeeded = false;
        // There is no waitFor here: with a fresh token the success callback runs before
        // embryoMarketLogIn returns. The count stays at 4, so no request was made.
        helper().embryoMarketLogIn(onSuccess, onFail);
        assertTrue(succeeded);
        assertEquals(4, standIn.getRequests().size());
    }

    @Test
    public void refreshWithUnknownTokenFails() throws Exception {
        // The standIn does not know this token, which stays valid for another 60000 ms, so expiry
        // is not the cause of the failure.
        Sdk4GameInnerProperties.setAccessTokenInfo(context, "1", "unknown", System.currentTimeMillis() + 60000, true);

        helper().refreshToken(onSuccess, onFail);
        waitFor(() -> failure != null);

        // The server's 401 arrives as an HttpResponseException with no implied page states, and a
        // failed refresh leaves the stored token as it was.
        assertEquals(401, ((HttpResponseException) failure).getStatusCode());
        assertTrue(failureStates.isEmpty());
        assertEquals("unknown", Sdk4GameInnerProperties.getAccessToken(context));
    }

    @Test
    public void refusedDeviceFailsWithNoEmbryo() throws Exception {
        // The standIn refuses this device's vendor identifier, so embryo registration is turned
        // down.
        standIn.refuseDevice(Sdk4GameInnerProperties.getIdentifierForVendor(context));

        logInAndWait();

        // That refusal maps to NoEmbryo, and no token gets stored.
        assertEquals(EnumSet.of(WebViewState.NoEmbryo), failureStates);
        assertTrue(new AccessTokenInfo(context).isNull());
    }

    @Test
    public void noServerFailsWithEmbryoRegistrationFailed() throws Exception {
        // With the standIn stopped, no request gets an answer, and that maps to
        // EmbryoRegistrationFailed rather than NoEmbryo.
        standIn.stop();

        logInAndWait();

        assertEquals(EnumSet.of(WebViewState.EmbryoRegistrationFailed), failureStates);
    }

    @Test
    public void signOutForgetsTheToken() throws Exception {
        logInAndWait();

        // signOut runs synchronously. Afterwards the stored info reads as empty: null token and
        // user id, expired, and isBelongsToEmbryo true.
        helper().signOut();

        AccessTokenInfo token = new AccessTokenInfo(context);
        assertTrue(token.isNull());
        assertNull(token.getUserId());
        assertTrue(token.isBelongsToEmbryo());
        assertTrue(token.isExpired());
    }
}
