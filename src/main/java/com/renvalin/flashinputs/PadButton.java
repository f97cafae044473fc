/*
 * A touch button with normal and pressed textures. Layout code sets its center and radius, and
 * hitTest checks a point against them. The owner stores the touching pointer id in pointerId,
 * which marks the button pressed until a touch end in onTouch or a cancelTouch sets it back to -1.
 * Press and release queue KeyEvents, mapped through PadLayout.getKeyCode, that pollEvent hands out
 * as copies.
 */
package com.renvalin.flashinputs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class PadButton {

	private Point center;
	private int radius;
	private Context context;
	
	public boolean latched = false;
	public boolean wideHitbox = false;
	public boolean keyEnabled = true;
	
	/**
	 * -1 means not pressed; isPressed tests for 0 or more, and draw picks the pressed image for
	 * any other value.
	 */
	protected int pointerId = -1;
	private boolean drawable = true;
	private int imageWidth = 0;
	private int imageHeight = 0;
	/**
	 * Index into PadLayout's 23-entry key table, so it must be 0 to 22 when a press, release or
	 * key lookup uses it.
	 */
	private int keyIndex;
	
	private TextureImage normalImage;
	private TextureImage pressedImage;
	private boolean active = true;
	

	private boolean onceOnly = false;
	/**
	 * Set by getKeyCode on a one-shot button and cleared only by a touch end in onTouch.
	 */
	private boolean consumed = false;
	
	/**
	 * A down event stays here and repeats on every poll until a release replaces it with an up.
	 */
	protected KeyEvent pendingEvent = null;
	
	public PadButton(Context context) {
		this.context = context;
	}
	
	final public void setOneShot() {
		this.onceOnly = true;
	}
	
	final public void setLayout(Point center, int radius) {
		this.center = center;
		this.radius = radius;
	}
	
	final public void setImages(String normal, String pressed, int keyIndex) {
		// loadBitmap returns null when the file cannot be decoded, and that null is passed on to
		// TextureImage.
		Bitmap res = AssetCache.loadBitmap(normal);
		this.normalImage = new TextureImage(normal, res);
		res = AssetCache.loadBitmap(pressed);
		this.pressedImage = new TextureImage(pressed, res);
		this.keyIndex = keyIndex;
	}


	public void releaseTextures(GL10 gl) {
		if (this.normalImage != null) {
			this.normalImage.release(gl);
		}
		if (this.pressedImage != null) {
			this.pressedImage.release(gl);
		}
		// Nulling the images makes draw skip them until setImages loads new ones.
		this.normalImage = null;
		this.pressedImage = null;
	}
	
	final public void setActive(boolean active) {
		this.active = active;
	}
	
	//
	// Event handlers start
	// 
	// Call hitTest, optionally onTouch() then poll
	// 
	public boolean hitTest(int x, int y) {
		if (this.wideHitbox) {
			// Half-height of the band: 100 × referenceDpi / 160, so 240 dpi gives 150 pixels. The
			// x test is strict on both sides.
			int hitY = (int)(100f * AssetCache.referenceDpi / DisplayMetrics.DENSITY_DEFAULT);
			// Wide hitbox: horizontal band around the center
			if ( (this.center.x - this.radius < x && this.center.x + this.radius > x   
					&&  Math.abs(y - this.center.y) < hitY)	) {
				return true;
			}
		} else {
			// Circular hitbox
			if (GeometryUtils.distance(this.center.x, this.center.y, x, y) <= this.radius ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Process click event.
	 * @param action from motionEvent 
	 * @param x touch x
	 * @param y touch y
	 * @param motionEvent touch event
	 */
	public boolean onTouch(int action, int x, int y, MotionEvent motionEvent) {
		// isTouchEnd reads pointerId, so it must run before the id is cleared below.
		if (isTouchEnd(action, motionEvent)) {
			this.pointerId = -1; // Clear press record
			// Reset one shot
			this.consumed = false;
			this.onRelease();
		} 
		return false;
	}
	
	//
	// Evaluate whether the action releases this button's pointer
	// 
	final public boolean isTouchEnd(int action, MotionEvent touch) {
		// The action is compared as a raw getAction value, pointer index bits included. For
		// example, 0x106 (POINTER_2_UP) ends the touch for any button holding a pointer id above
		// 0.
		int localPointerId = this.pointerId;
		if (action == MotionEvent.ACTION_UP && localPointerId == 0) {
			return true;
		} else if (action == MotionEvent.ACTION_POINTER_UP && localPointerId == 0) {
			return true;
		} else if (action == MotionEvent.ACTION_POINTER_2_UP && localPointerId > 0) {
			return true;
		} else if (action == MotionEvent.ACTION_POINTER_3_UP && localPointerId >= 2 ) {
			return true;
		} else if ((action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP)
			&& touch.getPointerCount() <= 1) { // last finger lifted
			return true;
		}
		return false;
	}
	
	public void draw(GL10 gl) {
		// Convert to centered GL coordinates with y pointing up
		int screenW = AssetCache.referenceWidth;
		int screenH = AssetCache.referenceHeight;
		
		// With no image size set, the quad is a square of twice the radius.
		final int imageHalfWidth = this.imageWidth != 0 ? this.imageWidth / 2 : this.radius;
		final int imageHalfHeight = this.imageHeight != 0 ? this.imageHeight / 2 : this.radius;
		
		if (this.pointerId != -1) { // Draw pressed image
			if (this.pressedImage != null) {
				// For a reference size of 800×480, center (700,400) and radius 50, this draws at x
				// = 700−50−400 = 250 and y = −(400+50−240) = −210.
				this.pressedImage.draw((GL11)gl, this.center.x - imageHalfWidth - screenW/2,
					- (this.center.y + imageHalfHeight - screenH/2), imageHalfWidth * 2, imageHalfHeight * 2);
			}
		} else { // Draw unpressed image
			if (this.normalImage != null) {
				this.normalImage.draw((GL11)gl, this.center.x - imageHalfWidth - screenW/2,
					- (this.center.y + imageHalfHeight - screenH/2), imageHalfWidth * 2, imageHalfHeight * 2);
			}
		}
	}

	final public boolean isActive() {
		return this.active;
	}
	
////////////////////////////////////////////////////////////////////
// Event polling 	
////////////////////////////////////////////////////////////////////
	
	public int getKeyCode() {

		// A normal button returns its index on every call. A one-shot button returns it once, then
		// 0 until consumed is reset.
		if (!this.onceOnly) {
			return this.keyIndex; 
		} else if (!this.consumed) { // Not yet sent
			this.consumed = true;
			return this.keyIndex;
		}
		
		return 0;
	}

	public void onPress() {
		if (this.keyEnabled) {
			int keyCode = PadLayout.getKeyCode(this.keyIndex);
			// Buttons with keyEnabled false, such as the scale and keyboard widgets, queue
			// nothing.
			this.pendingEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		}
	}
	
	public void onRelease() {
		if (this.keyEnabled) {
			int keyCode = PadLayout.getKeyCode(this.keyIndex);
			this.pendingEvent = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
		}
	}
	
	// Returns a copy of the pending event; an up event is cleared once polled
	final public KeyEvent pollEvent() {
		KeyEvent copy = null;
		if (this.pendingEvent != null) {
			// Callers get a fresh event on every poll, never the stored one.
			copy = new KeyEvent(this.pendingEvent.getAction(), this.pendingEvent.getKeyCode());
			// The up event is delivered once; a down event is kept so later polls repeat it.
			if (copy.getAction() == KeyEvent.ACTION_UP) {
				// Clear event stream
				this.pendingEvent = null;
			}
		}
		return copy;
	}
	
	final public void enableDrawing() {
		this.drawable = true;
	}
	
	final public boolean isDrawable() {
		return this.drawable;
	}

	final public boolean isPressed() {
		return this.pointerId >= 0;
	}
	
	final public void cancelTouch() {
		// Unlike a touch end in onTouch, this leaves consumed set, so a one-shot button stays
		// spent.
		this.pointerId = -1; // Clear press record
		this.onRelease();
	}
}
