/*
 * Result callback: onShow when an ad appears, onError when a network gives up.
 */
package com.torrovia.russiatv.ads;

public interface IAdsEvent {
    void onShow();
    void onError();
}
