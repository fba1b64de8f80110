/*
 * Runs the sign-in flow as a game would write it, while the test plays the host. GameActivity asks
 * Sdk4GameHelper for a silent sign-in in onCreate and reads the outcome in onActivityResult. The
 * test starts a SignInApiStandIn, points the SDK's base URLs at it, and launches SignInActivity
 * with the intent the game started. It then idles the main looper until SignInActivity finishes
 * and hands the result back to the game. Nothing is asserted; the outcome is only printed.
 */
package example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import eu.welvador.sdk4game.AuthType;
import eu.welvador.sdk4game.Sdk4GameHelper;
import eu.welvador.sdk4game.SignInResult;
import eu.welvador.sdk4game.ViewType;
import eu.welvador.sdk4game.impl.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SignInApiStandIn;

/**
 * The README's example: a game Activity signs in silently through Sdk4GameHelper against the API
 * stand-in in stubs/. Robolectric is the host: it hands the intent that the game started to
 * SignInActivity and SignInActivity's result back to the game.
 *
 * Run: mvn -q test -Dtest=SignInExample
 */
@RunWith(RobolectricTestRunner.class)
public class SignInExample {

    /** The game's side. */
    public static class GameActivity extends Activity {
        private Sdk4GameHelper sdk4Game;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            sdk4Game = new Sdk4GameHelper(this, "42");
            // Called from onCreate, so building the activity with setup already issues the sign-in
            // request.
            sdk4Game.signIn(AuthType.Any, ViewType.TryWithoutUI);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Results for any other request code are ignored.
            if (requestCode != Sdk4GameHelper.SIGN_IN_REQUEST_CODE) {
                return;
            }
            if (resultCode == RESULT_OK) {
                SignInResult result = sdk4Game.getSignInResult(data);
                System.out.println("Sign-in code: " + result.getSignInCodeJson());
                System.out.println("Signature:    " + result.getSignature());
            } else {
                // Any result code other than RESULT_OK is reported through getError on the
                // returned intent.
                System.out.println("No sign-in: " + sdk4Game.getError(data));
            }
        }
    }

    @Test
    public void run() throws Exception {
        SignInApiStandIn standIn = SignInApiStandIn.start(0, 3600);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("4GAME_BASE_API_URL", standIn.getBaseUrl())
                .putString("4GAME_BASE_WEB_VIEW_URL", standIn.getBaseUrl())
                .commit();

        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        // The host's part: start SignInActivity with the game's intent, wait until it finishes ...
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        // The intent comes from the game's startActivityForResult call, so SignInActivity receives
        // exactly what Sdk4GameHelper put in it.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, started).setup().get();
        long deadline = System.currentTimeMillis() + 10000;
        // Unlike waitFor in the tests, this loop gives up after ten seconds without failing, and
        // the result is handed back either way.
        while (!signIn.isFinishing() && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // ... and hand its result back to the game.
        shadowOf(game).receiveResult(started, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        standIn.stop();
    }
}
