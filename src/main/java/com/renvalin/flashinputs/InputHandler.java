package com.renvalin.flashinputs;

import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

/**
 * Runs on the looper of the thread that built the view, so the listener is called on that thread.
 */
final class InputHandler extends Handler {
	
	 private FlashInputView view;
	
	 InputHandler(FlashInputView view) {
		  this.view = view;
	 }
	 
	 /**
	  * Handle message
	  * 
	  * SEND_KEY delivers the key event in msg.obj to the listener
	  */
	 @Override
	 public final void handleMessage(Message msg) {
		  switch (msg.what) {
		  // Deliver queued key event
		  case FlashInputView.SEND_KEY:
			   // msg.obj must be a KeyEvent, and the view's listener must be set.
			   this.view.listener.onKeyEvent((KeyEvent)msg.obj);
			   break;
		  }
		  super.handleMessage(msg);
	 }

}
