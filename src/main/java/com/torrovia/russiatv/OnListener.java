/*
 * Declares two no-argument callbacks, onConnect and onDisconnect, for implementers to handle.
 */
package com.torrovia.russiatv;

public interface OnListener {
    void onConnect();

    void onDisconnect();
}
