package com.renvalin.flashinputs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.microedition.khronos.opengles.GL10;

/**
 * The soft control pad. It owns the buttons, lays them out from screen size and preferences,
 * hit-tests touches, and turns presses into key events and actions.
 */
final public class ControlPad {

    private boolean initialized = false;
    private float alpha = 1.0f;
    /**
     * Holds only the buttons registered by layout, with keyboardPad last. Before the first layout
     * it is empty, so hit testing and drawing do nothing.
     */
    public ArrayList<PadButton> buttons = new ArrayList<>();
    
    private boolean wideHitboxes = false;
    public boolean visible = false;
    private int score = 0;
	private int mode = 0;
	private ActionCallback callback = null;
	/**
	 * Rebuilt by collectKeyEvents on every pad touch and read by the view right after.
	 */
	public CopyOnWriteArraySet<KeyEvent> pendingEvents = new CopyOnWriteArraySet<>();
	private int pendingCount = 0;
	private int layoutMode = 1;
	private int dpadMode = 1;
	
	
    public PadButton buttonA;
    public PadButton buttonB;
    public PadButton buttonStart;
    public PadButton buttonX;
    public PadButton buttonY;
    public PadButton buttonL;
    public PadButton buttonR;
    public PadButton buttonScale;
    public PadButton keyboardButton;
	public KeyboardPad keyboardPad;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	
	public ControlPad(Context context) {
		// This is the "appcenter_prefs" file. layout reads user size and alpha from the default
		// preferences instead.
		this.prefs = context.getSharedPreferences("appcenter_prefs", Context.MODE_PRIVATE);
		this.prefsEditor = this.prefs.edit();
		
		this.buttonA = new PadButton(context);
		this.buttonB = new PadButton(context);
		this.buttonStart = new PadButton(context);
		this.buttonX = new PadButton(context);
		this.buttonY = new PadButton(context);
		this.buttonL = new PadButton(context);
		this.buttonR = new PadButton(context);
		this.buttonScale = new PadButton(context);
		// One-shot with no key events: this button reports its index to processActions once per
		// press and never queues a KeyEvent.
		this.buttonScale.setOneShot();
		this.buttonScale.keyEnabled = false;
		
		this.keyboardButton = new PadButton(context);
		this.keyboardButton.setOneShot();
		this.keyboardButton.keyEnabled = false;
		this.keyboardPad = new KeyboardPad(context);
	}
	
	/**
	 * Mode 0 activates every button except the keyboard toggle; mode 1 deactivates them. Other
	 * values change nothing. The toggle stays usable so the mode can be switched back.
	 */
	private void applyDpadMode() {
		switch (this.dpadMode) {
			case 0:
				// Enable all buttons except the keyboard toggle
				for (int iButton=0; iButton < this.buttons.size(); iButton++) {
					PadButton button = this.buttons.get(iButton);
					if (button == this.keyboardButton) { // Skip the keyboard toggle
						continue;
					}
					button.setActive(true);
				}
				break;
			case 1:
				// Disable all buttons except the keyboard toggle
				for (int iButton=0; iButton < this.buttons.size(); iButton++) {
					PadButton button = this.buttons.get(iButton);
					if (button == this.keyboardButton) { // Skip the keyboard toggle
						continue;
					}
					button.setActive(false);
				}
				break;
		}
	}
	
	/**
	 * A down event stays in its button until an up replaces it, so a held button reports down on
	 * every touch until it is released.
	 */
	final public void collectKeyEvents() {
		// Reset our pending events and send generated one for each button
		this.pendingEvents.clear();
		for (int iButton=0; iButton< this.buttons.size(); iButton++) {
			PadButton button = buttons.get(iButton);
			KeyEvent action = button.pollEvent();
			if (action != null) {
				this.pendingEvents.add(action);
			}
		}
	}
    
    final public void layout(Context context, int screenWidth, int screenHeight) {

    	float userScale = 1f;
    	
    	// Grab user scale
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// Stored in tenths: 10 means 1.0, and 15 scales buttons by 1.5.
    	if (prefs.getInt("vkey_size", 10) != 10) {
    		userScale = prefs.getInt("vkey_size", 10) / 10f;
    	}
    	
    	// Grab user alpha
    	this.alpha = 1.0f; 
    	// Also in tenths: 7 draws the pad at 0.7 opacity.
    	if (prefs.getInt("vkey_alpha", 10) != 10) {
    		this.alpha = prefs.getInt("vkey_alpha", 10) / 10f;
    	}

    	// Grab user D-Pad
		AssetCache.dpadDefault = prefs.getString("dpad_options", AssetCache.dpadKey1);

    	// Zero-out click events
    	for (int iButton = 0; iButton < this.buttons.size(); iButton++) {
    		PadButton button = this.buttons.get(iButton);
			button.pointerId = -1;
    	}
    	
    	// Start, L and R are never enabled here. Only A, B, X, Y, scale, keyboard and the keyboard
    	// pad can be registered below.
    	PadLayout.buttonAEnabled = false;
		PadLayout.buttonBEnabled = false;
		PadLayout.buttonStartEnabled = false;
		PadLayout.buttonXEnabled = false;
		PadLayout.buttonYEnabled = false;
		PadLayout.buttonLEnabled = false;
		PadLayout.buttonREnabled = false;
    	
    	PadLayout.defaultLayoutFlag = true;
    	PadLayout.alternateLayoutFlag = true;
    	PadLayout.extraEnabled = true;
    	PadLayout.keyboardEnabled = true;
    	PadLayout.scaleEnabled = true;
    	PadLayout.extraLEnabled = true;
		
		// Face buttons are shown when they have a key mapping
		if (PadLayout.getKeyCode(11) != 0) PadLayout.buttonAEnabled = true;
		if (PadLayout.getKeyCode(12) != 0) PadLayout.buttonBEnabled = true;
		if (PadLayout.getKeyCode(13) != 0) PadLayout.buttonXEnabled = true;
		if (PadLayout.getKeyCode(14) != 0) PadLayout.buttonYEnabled = true;
		
		// If any face button is unmapped, the mapped ones use the wide band hitbox instead of the
		// circle.
		if ((PadLayout.buttonAEnabled && PadLayout.buttonBEnabled && PadLayout.buttonXEnabled && PadLayout.buttonYEnabled))  {
			this.wideHitboxes = false;
		} else {
			this.wideHitboxes = true;	
		}
		
    	
    	//
    	// Calculate new resolution-dependent scale factor
    	//
    	float resFix = AssetCache.referenceDpi / DisplayMetrics.DENSITY_HIGH;
    	// The base scale is referenceDpi/240, so 240 gives 1.0 and 320 about 1.33. On screens
    	// wider than 960 px it is at least 1.2.
    	if (screenWidth > 960) {
    		if (1.2f > AssetCache.referenceDpi / DisplayMetrics.DENSITY_HIGH) {
    			// Minimum scale on wide screens
    			resFix = 1.2f;
    		} else {
	    		resFix = AssetCache.referenceDpi / DisplayMetrics.DENSITY_HIGH;
    		}
    	}
    	
    	//
    	// Calculate positions from the screen edges
    	//
   		int menuOffset = screenHeight >= AssetCache.referenceHeight ? (int)(120f * resFix) : (int)(140f * resFix);
   		// y counts down from the top in pixels. The menu sits 120*resFix above the bottom edge, or
   		// 140*resFix when the screen is shorter than referenceHeight.
   		PadLayout.menuPosition = new Point((int)(120f * resFix), screenHeight - menuOffset);
    	PadLayout.menuSize = (int)(90f * resFix * userScale);
    	PadLayout.smallButtonSize = (int)(50f * resFix * userScale);
    	PadLayout.menuHeight = (int)(190f * resFix);
    	
    	PadLayout.buttonRadius = (int)(50f * resFix * userScale);
    	PadLayout.largeButtonSize = (int)(102f * resFix);
    	PadLayout.mediumButtonSize = (int)(48f * resFix);

    	// Offsets are from the bottom-right corner. At resFix 1.0 on 800x480, A is centred at
    	// (740, 360) and B at (644, 420).
    	PadLayout.buttonAPosition = new Point(screenWidth - (int)(60f * resFix), screenHeight - (int)(120f * resFix));
    	PadLayout.buttonBPosition = new Point(screenWidth - (int)(156f * resFix), screenHeight - (int)(60f * resFix));
    	
    	PadLayout.buttonXPosition = new Point(screenWidth - (int)(156f * resFix), screenHeight - (int)(180f * resFix));
    	PadLayout.buttonYPosition = new Point(screenWidth - (int)(252f * resFix), screenHeight - (int)(120f * resFix));
    	
    	PadLayout.buttonLPosition = new Point(screenWidth - (int)(252f * resFix), screenHeight - (int)(220f * resFix));
    	PadLayout.buttonRPosition = new Point(screenWidth - (int)(60f * resFix), screenHeight - (int)(220f * resFix));

    	PadLayout.buttonStartPosition = new Point(screenWidth - (int)(262f * resFix), screenHeight - (int)(60f * resFix));
    	PadLayout.leftPosition = new Point((int)(60f * resFix), (int)(60f * resFix));
    	PadLayout.rightPosition = new Point((int)(60f * resFix), (int)(120f * resFix));

    	PadLayout.topPosition = new Point(screenWidth - (int)(130f * resFix), (int)(50f * resFix));
    	PadLayout.topSize = (int)(20f * resFix);

    	PadLayout.keyboardPosition = new Point(screenWidth - (int)(60f * resFix), (int)(50f * resFix));
    	PadLayout.keyboardSize = (int)(30f * resFix);

    	PadLayout.dpadLeftPosition = new Point(screenWidth - (int)(400f * resFix), (int)(50f * resFix));
    	PadLayout.dpadLeftSize = (int)(30f * resFix);

    	PadLayout.dpadRightPosition = new Point(screenWidth - (int)(320f * resFix), (int)(50f * resFix));
    	PadLayout.dpadRightSize = (int)(30f * resFix);

    	PadLayout.scaleButtonPosition = new Point(screenWidth - (int)(60f * resFix), (int)(120f * resFix));
    	PadLayout.scaleButtonSize = (int)(30f * resFix);

    	// Keyboard pad
    	this.keyboardPad.latched = true;
    	
    	// The keyboard pad is placed at 1.2x the menu x and 0.9x the menu y, and is 1.5x the menu
    	// size wide.
    	Point adjustPosition = new Point((int)(PadLayout.menuPosition.x * 1.2), (int)(PadLayout.menuPosition.y * 0.9));
    	this.keyboardPad.setPadLayout(adjustPosition, (int)(PadLayout.menuSize * 1.5), PadLayout.menuHeight);

    	//
    	// Place buttons: center point and radius
    	//
    	this.buttonA.setLayout(PadLayout.buttonAPosition, PadLayout.buttonRadius);
    	this.buttonA.wideHitbox = this.wideHitboxes;
    	this.buttonB.setLayout(PadLayout.buttonBPosition, PadLayout.buttonRadius);
    	this.buttonB.wideHitbox = this.wideHitboxes;
    	this.buttonX.setLayout(PadLayout.buttonXPosition, PadLayout.buttonRadius);
    	this.buttonX.wideHitbox = this.wideHitboxes;
    	this.buttonY.setLayout(PadLayout.buttonYPosition, PadLayout.buttonRadius);
    	this.buttonY.wideHitbox = this.wideHitboxes;
    	this.buttonStart.setLayout(PadLayout.buttonStartPosition, PadLayout.buttonRadius );
    	this.buttonStart.wideHitbox = this.wideHitboxes;
    	// L and R use a radius 10 px smaller than the face buttons.
    	this.buttonL.setLayout(PadLayout.buttonLPosition, PadLayout.buttonRadius - 10);
    	this.buttonL.enableDrawing();
    	this.buttonR.setLayout(PadLayout.buttonRPosition, PadLayout.buttonRadius - 10);
    	this.buttonR.enableDrawing();
    	this.buttonScale.setLayout(PadLayout.scaleButtonPosition, PadLayout.scaleButtonSize);
    	this.keyboardButton.setLayout(PadLayout.keyboardPosition, PadLayout.keyboardSize);

		// Scrap the array
		this.buttons.clear();
		
		// Register enabled buttons
		if (PadLayout.buttonAEnabled) this.buttons.add(this.buttonA);
		if (PadLayout.buttonBEnabled) this.buttons.add(this.buttonB);
		if (PadLayout.buttonStartEnabled) this.buttons.add(this.buttonStart);
		if (PadLayout.buttonXEnabled) this.buttons.add(this.buttonX);
		if (PadLayout.buttonYEnabled) this.buttons.add(this.buttonY);
		if (PadLayout.buttonLEnabled) this.buttons.add(this.buttonL);
		if (PadLayout.buttonREnabled) this.buttons.add(this.buttonR);
		if (PadLayout.scaleEnabled) this.buttons.add(this.buttonScale);
		if (PadLayout.keyboardEnabled) this.buttons.add(this.keyboardButton);
		this.buttons.add(this.keyboardPad);
		
		//
		// Disable the keyboard toggle when run from a game entry outside run mode 1
		//
		if (this.prefs.getBoolean("runFromGameEntry", false)) {
			// The toggle is then left inactive; applyDpadMode never reactivates it because it
			// skips the toggle.
			if (AssetCache.runMode != 1) {
				this.keyboardButton.setActive(false);
			}
		}
    	// Drawing stays off until the first layout.
    	this.initialized = true;
    	
    	// Apply the current button visibility mode
    	this.applyDpadMode();
    }
	
    public final void setCallback(ActionCallback cb) {
		this.callback = cb;
	}
	
	public final void draw(GL10 gl) {
		if (this.initialized && this.visible) {
			
			// The tint takes effect through the GL_MODULATE set in onSurfaceCreated. It is reset
			// to opaque white afterwards so later drawing is not faded.
			if (this.alpha != 1.0f) {
				gl.glColor4f(1.0f, 1.0f, 1.0f, this.alpha);
			}

			for (int iButton=0; iButton < this.buttons.size(); iButton++) {
				PadButton button = this.buttons.get(iButton);
				if (button.isDrawable() && button.isActive()) {
					button.draw(gl);
				}
			}

			if (this.alpha != 1.0f) {
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			}
		}
	}

	/**
	 * Incoming touch event
	 * @param touch touch event
	 * @return true if pad area is touched
	 */
	final public boolean hitTest(MotionEvent touch) {

		boolean handled = false;

		// Every pointer in the event is tested. The action is passed unmasked, so a pointer up
		// still carries its index bits.
		for (int iPointer=0; iPointer < touch.getPointerCount(); iPointer++) {
			int originalPointerId = touch.getPointerId(iPointer);
			int originalAction = touch.getAction();
			
			int x = (int)touch.getX(iPointer);
			int y = (int)touch.getY(iPointer);
		
			if (x <= 0) { // Ignore touches without a positive x coordinate
				continue;
			}
			
			// Case 1: finger inside previously pressed button
			boolean buttonLocked = false;
			for (int iButton=0; iButton < this.buttons.size(); iButton++) {
				
				// Issue move event to matching iButton then return
				PadButton button = this.buttons.get(iButton);
				
				// Compare touch point with button hitbox
				boolean hitTouch = button.hitTest(x, y);
				// A pointer held by a button stays with it while inside the hitbox or while the
				// button is latched. Leaving an unlatched button releases it, and case 2 may then
				// give the pointer to another button.
				if (button.pointerId == originalPointerId) {
					if (hitTouch || button.latched) {
						// Button was and is clicked, do whatever the iButton wants
						buttonLocked = true;
						button.onTouch(originalAction, x, y, touch);
						handled = true;
						break;
					} else if (hitTouch == false && button.latched == false) {
						// Button was clicked but no longer needed, detach
						button.cancelTouch();
						handled = true;
						break;
					}
					handled = true;
				}
			}
			if (buttonLocked) {
				continue;
			}
			
			// Case 2: finger not tracked by a button - assign it to the first active button hit
			for (int iButton=0; iButton < this.buttons.size(); iButton++) {
				// Start event and process thru button/touch
				PadButton button = this.buttons.get(iButton);
				// Only active buttons take new pointers. onPress queues a down event for buttons
				// with keyEnabled, unless the touch has already ended on the button.
				if (button.hitTest(x, y) && button.isActive()) {
					button.pointerId = originalPointerId;
					button.onTouch(originalAction, x, y, touch);
					if (button.isPressed()) {
						button.onPress();
					}
					handled = true;
					break;
				}
			}
		}
		return handled;
		
		
	}
	
	
	/**
	 * Execute events on controllers 
	 */
	public final void processActions() {

		int scoreKey = 0;
		
		// Activate toggled button events
		for (int iButton=0; iButton < this.buttons.size(); iButton++) {
			PadButton button = this.buttons.get(iButton);
			if (button.isPressed()) {
				
				// This runs every frame, so a one-shot button yields its own index only on the
				// first frame of a press and index 0 after that.
				int keyCode = PadLayout.getKeyCode(button.getKeyCode());
				
				// If it's the scale or keyboard widget don't add to score
				switch (keyCode) {
					// Mapped code 1018 needs the callback to be set. Code 1022 flips dpadMode
					// between 0 and 1.
					case 1018:
						// Notify the callback
						this.callback.onAction();
						break;
					case 1022:
						// Toggle button visibility mode
						this.dpadMode = ++this.dpadMode % 2;
						this.applyDpadMode();
						break;
					default:
						scoreKey += keyCode;
				}
			}
		}
		
		// score is the sum of mapped codes for held ordinary buttons, and is stored only when a
		// callback is set.
		if (this.callback != null && this.score != scoreKey) {
			this.score = scoreKey;
		}
	}	
}
