/*
 * Receives key events from the pad and the touches it does not handle.
 */
package com.renvalin.flashinputs;

import android.view.KeyEvent;
import android.view.MotionEvent;

public interface InputListener {

	void onKeyEvent(KeyEvent event);
	void onMotionEvent(MotionEvent event);
	
}
