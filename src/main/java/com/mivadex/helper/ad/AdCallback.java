/*
 * Three outcomes reach the game: a refused request, a reward, or a close that carries a flag.
 */
package com.mivadex.helper.ad;

/**
 * Tells the game how an ad request ended. The game implements it.
 */
public interface AdCallback {
    void noSupportAd();

    void onReward();

    void onClose(boolean isShow);
}
