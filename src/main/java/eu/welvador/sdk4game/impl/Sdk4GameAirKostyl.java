/*
 * Single static slot: setListener replaces any earlier listener, and null turns forwarding off.
 * The package-private onSignIn hands every result to whatever listener is set at that moment.
 */
package eu.welvador.sdk4game.impl;

import eu.welvador.sdk4game.SignInResult;

/**
 * Hands each sign-in result to the one listener that an Adobe AIR native extension loading this
 * library sets here. With no listener set it does nothing.
 */
public final class Sdk4GameAirKostyl {
    public interface Listener {
        /**
         * result is null when the user cancelled.
         */
        void onSignIn(SignInResult result);
    }

    private static Listener listener;

    public static void setListener(Listener listener) {
        Sdk4GameAirKostyl.listener = listener;
    }

    /**
     * The web test sees one call per outcome: the signed result after a page sign-in, or one null
     * after a cancel.
     */
    static void onSignIn(SignInResult result) {
        if (listener != null) {
            listener.onSignIn(result);
        }
    }
}
