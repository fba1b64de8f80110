/*
 * Success callback without data; the helper test reads the outcome from the stored token state.
 */
package eu.welvador.sdk4game.market;

public interface OnSuccessListener {
    void onSuccess();
}
