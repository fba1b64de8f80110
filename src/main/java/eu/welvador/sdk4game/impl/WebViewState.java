/*
 * Reasons the sign-in page is opened with, and several can apply at once. In the web test,
 * AuthType.Registered for a new user sends context=newUser,noEmbryo.
 */
package eu.welvador.sdk4game.impl;

/**
 * States passed to the sign-in page in its URL's context list.
 */
public enum WebViewState {
    NewUser,
    AccessTokenExpired,
    NoEmbryo,
    EmbryoRegistrationFailed,
    SignInCodeFailed;

    /**
     * The name with a lower-case first letter, e.g. NewUser gives newUser.
     */
    public String getParameterName() {
        return Character.toLowerCase(name().charAt(0)) + name().substring(1);
    }
}
