/*
 * Public entry point that hands sign-in and sign-out to the implementation helper. Its instance
 * helpers turn the Intent delivered back to the caller into a SignInResult or an error text.
 */
package eu.welvador.sdk4game;

import android.app.Activity;
import android.content.Intent;

import eu.welvador.sdk4game.impl.Sdk4GameHelperImpl;
import eu.welvador.sdk4game.impl.SignInActivity;

public final class Sdk4GameHelper {
    private Sdk4GameHelperImpl impl;

    public Sdk4GameHelper(Activity context, String appId) {
        impl = new Sdk4GameHelperImpl(context, appId);
    }

    /**
     * Uses ViewType.Default when the caller does not choose a view.
     */
    public void signIn(AuthType neededAuthType) {
        impl.signIn(neededAuthType, ViewType.Default);
    }

    public void signIn(AuthType neededAuthType, ViewType viewType) {
        impl.signIn(neededAuthType, viewType);
    }

    public void signOut() {
        impl.signOut();
    }

    public static final int SIGN_IN_REQUEST_CODE = 7196;

    public SignInResult getSignInResult(Intent intent) {
        return new SignInResult(
                (String)intent.getSerializableExtra(SignInActivity.SIGN_IN_CODE_JSON_EXTRA),
                (String)intent.getSerializableExtra(SignInActivity.SIGNATURE_EXTRA));
    }

    /**
     * Returns an empty string, not null, when the Intent is null or carries no error description.
     */
    public String getError(Intent data) {
        if(data != null && data.hasExtra(SignInActivity.ERROR_DESCRIPTION_EXTRA)) {
            return data.getStringExtra(SignInActivity.ERROR_DESCRIPTION_EXTRA);
        }
        return "";
    }
}
