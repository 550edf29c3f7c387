package com.melvarex.views.widget;

/**
 * Action a layout runs when its back control is pressed (FullscreenFragment passes its own
 * dismiss).
 */
public interface BackPressedCallback {

    void onBackPressed();
}
