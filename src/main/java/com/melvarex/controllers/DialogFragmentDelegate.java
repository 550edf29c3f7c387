package com.melvarex.controllers;

/**
 * Told when a dialog fragment shown over the host activity appears and goes away, so the host
 * (MainActivity) knows whether one is on screen.
 */
public interface DialogFragmentDelegate {

    /**
     * Called when the dialog is shown.
     */
    void onShowDialog();

    /**
     * Called when the dialog is dismissed.
     */
    void onDismissDialog();
}
