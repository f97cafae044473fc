/*
 * Posts a key down for each held key to the view's keyHandler every 100 ms, from its own thread.
 * running is read once per pass, so a pass that is under way finishes after running turns false;
 * an interrupt during the sleep ends the thread at once.
 */
package com.renvalin.flashinputs;

import android.view.KeyEvent;

/**
 * Sends a KEY_DOWN for every pending key of the view, again each repeat interval, until the view
 * stops running.
 */
final class RefreshThread extends Thread {

	private static final int REPEAT_DELAY = 100; // milliseconds
	private final FlashInputView view;

	RefreshThread(FlashInputView view) {
		this.view = view;
	}

	@Override
	public void run() {
		while (this.view.running) {
			// Sent under the lock, so a key up that removes its code also drops its messages.
			synchronized (this.view.pendingKeys) {
				for (int keyCode : this.view.pendingKeys) {
					KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
					this.view.keyHandler.sendMessage(
						this.view.keyHandler.obtainMessage(FlashInputView.SEND_KEY, key));
				}
			}
			try {
				Thread.sleep(REPEAT_DELAY);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

}
