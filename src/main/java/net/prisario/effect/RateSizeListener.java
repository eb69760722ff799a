/*
 * Callbacks RateHelper.switchRate makes, one for each ratio it steps to.
 */
package net.prisario.effect;

public interface RateSizeListener {
    void onSquare();

    void onRect();

    void onFull();
}
