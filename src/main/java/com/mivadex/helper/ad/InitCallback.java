/*
 * Init has two outcomes; a failure passes the SDK's code and message joined into one string.
 */
package com.mivadex.helper.ad;

/**
 * Tells the game how the ad SDK's init ended. The game implements it.
 */
public interface InitCallback {
    void onInitSuccess();

    void onInitFailed(String msg);
}
