/*
 * Single-method hook the pad uses to hand its action button to the app.
 */
package com.renvalin.flashinputs;

/**
 * Implemented by the app. ControlPad.processActions calls it while a button mapped to 1018 is held.
 */
public interface ActionCallback {

	void onAction();

}
