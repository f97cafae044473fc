/*
 * Example activity that wires up the library. onCreate copies the pad images, installs the key
 * table and the 800 by 480 reference size, then builds the FlashInputView with itself as input
 * listener and action callback. onResume and onPause pass on to the view. Every event is logged
 * under TAG as fixed text, which PadActivityTest reads back.
 */
package com.renvalin.flashinputs.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.renvalin.flashinputs.ActionCallback;
import com.renvalin.flashinputs.AssetCache;
import com.renvalin.flashinputs.FlashInputView;
import com.renvalin.flashinputs.InputListener;
import com.renvalin.flashinputs.PadLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * An app's use of the library: the pad laid over the screen, its keys and touches logged.
 */
public class PadActivity extends Activity implements InputListener, ActionCallback {

	static final String TAG = "PadActivity";

	/** PadLayout index -> key code: none, the D-pad's eight directions, L, R, A, B, X, Y, Start, scale, toggle */
	static final int[] KEY_MAP = { 0,
		KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT,
		KeyEvent.KEYCODE_DPAD_UP_LEFT, KeyEvent.KEYCODE_DPAD_UP_RIGHT,
		KeyEvent.KEYCODE_DPAD_DOWN_LEFT, KeyEvent.KEYCODE_DPAD_DOWN_RIGHT,
		KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1,
		KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y,
		KeyEvent.KEYCODE_BUTTON_START, 0, 0, 1018, 0, 0, 0, 1022 };

	/**
	 * Base names; installImages adds .png both to the file name and to the resource path under
	 * /inputs.
	 */
	private static final String[] IMAGES = { "btn_a", "btn_b", "btn_x", "btn_y", "btn_p", "btn_l", "btn_r",
		"btn_scale", "btn_a_pressed", "btn_b_pressed", "btn_x_pressed", "btn_y_pressed", "btn_p_pressed",
		"btn_l_pressed", "btn_r_pressed", "btn_scale_pressed", "keyboard_normal", "keyboard_pressed",
		"toparrow", "leftarrow", "bottomarrow", "rightarrow", "dpad_unselected", "dpad_selected" };

	private FlashInputView view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		installImages();
		// The table is static for the whole process: index 18 holds 1018, and a 0 entry leaves
		// that button out, as the test shows by zeroing index 12, button B.
		PadLayout.setKeyCodes(KEY_MAP);
		AssetCache.referenceWidth = 800;
		AssetCache.referenceHeight = 480;
		this.view = new FlashInputView(this, null);
		this.view.setListener(this);
		this.view.getControlPad().setCallback(this);
		setContentView(this.view);
	}

	// Copies the library's art that is missing into <external storage>/.zzcs/inputs
	private void installImages() {
		try {
			// An IOException here or in any copy ends the loop, so no image after the failed one
			// is copied.
			File dir = new File(Environment.getExternalStorageDirectory().getCanonicalPath(), ".zzcs/inputs");
			dir.mkdirs();
			for (String name : IMAGES) {
				File file = new File(dir, name + ".png");
				// Files already present are kept, and the check also stops Files.copy from
				// throwing on an existing target.
				if (!file.exists()) {
					try (InputStream in = FlashInputView.class.getResourceAsStream("/inputs/" + name + ".png")) {
						Files.copy(in, file.toPath());
					}
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "images not installed", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.view.onResume();
	}

	@Override
	protected void onPause() {
		this.view.onPause();
		super.onPause();
	}

	@Override
	public void onKeyEvent(KeyEvent event) {
		// The text reads key down or key up, then the code, for example key down 96 for button A.
		Log.i(TAG, "key " + (event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + event.getKeyCode());
	}

	@Override
	public void onMotionEvent(MotionEvent event) {
		// The masked action goes in as a number (0 down, 1 up, 2 move), then the position
		// truncated to ints.
		Log.i(TAG, "motion " + event.getActionMasked() + " " + (int) event.getX() + "," + (int) event.getY());
	}

	@Override
	public void onAction() {
		Log.i(TAG, "action");
	}

}
