/*
 * A touch D-pad that turns the cell under the finger into one queued key event at a time.
 * setPadLayout must run before hitTest, onTouch or draw, since all of them read center, and
 * setArrowImages before draw, or draw skips the null images. onTouch keeps direction current and,
 * through onPress and onRelease, writes key downs and ups into the inherited pendingEvent; a new
 * down is queued only once pendingEvent is null again. draw reads the same direction to light the
 * matching arrows over the base image.
 */
package com.renvalin.flashinputs;

import android.content.Context;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The D-pad: a rectangle cut in thirds each way. The cell under the finger gives the direction,
 * whose key code is PadLayout.getKeyCode(direction.ordinal()).
 */
public class KeyboardPad extends PadButton {

	/**
	 * Indexed [row][column] with row 0 at the top, since screen y grows downward; the middle cell
	 * is NONE, so a finger in the centre sends no key.
	 */
	private static final Direction[][] cells = {
		{ Direction.TOP_LEFT, Direction.TOP, Direction.TOP_RIGHT },
		{ Direction.LEFT, Direction.NONE, Direction.RIGHT },
		{ Direction.BOTTOM_LEFT, Direction.BOTTOM, Direction.BOTTOM_RIGHT } };

	private Point center;
	private int width;
	private int height;
	/**
	 * NONE when no finger is down or it rests in the centre cell; the key events, getKeyCode and
	 * draw all read it.
	 */
	private Direction direction = Direction.NONE;

	private TextureImage topImage;
	private TextureImage leftImage;
	private TextureImage bottomImage;
	private TextureImage rightImage;
	private TextureImage unselectedImage;
	private TextureImage selectedImage;

	public KeyboardPad(Context context) {
		super(context);
	}

	final public void setPadLayout(Point center, int width, int height) {
		// The caller's Point is stored itself, so changing that Point later moves the pad.
		this.center = center;
		this.width = width;
		this.height = height;
	}

	final public void setArrowImages(String top, String left, String bottom, String right,
			String unselected, String selected) {
		this.topImage = new TextureImage(top, AssetCache.loadBitmap(top));
		this.leftImage = new TextureImage(left, AssetCache.loadBitmap(left));
		this.bottomImage = new TextureImage(bottom, AssetCache.loadBitmap(bottom));
		this.rightImage = new TextureImage(right, AssetCache.loadBitmap(right));
		this.unselectedImage = new TextureImage(unselected, AssetCache.loadBitmap(unselected));
		this.selectedImage = new TextureImage(selected, AssetCache.loadBitmap(selected));
	}

	@Override
	public boolean hitTest(int x, int y) {
		// Inclusive bounds with integer halving: centre x 144 and width 180 accept x from 54 to
		// 234.
		return Math.abs(x - this.center.x) <= this.width / 2 && Math.abs(y - this.center.y) <= this.height / 2;
	}

	// A finger past the rectangle counts as in the cell it lies beyond
	private Direction directionAt(int x, int y) {
		// The cuts lie width / 6 from the centre: with centre x 144 and width 180 the cut is 30,
		// so x 99 gives column 0, 144 gives column 1 and 175 gives column 2.
		int column = x < this.center.x - this.width / 6 ? 0 : (x > this.center.x + this.width / 6 ? 2 : 1);
		int row = y < this.center.y - this.height / 6 ? 0 : (y > this.center.y + this.height / 6 ? 2 : 1);
		return cells[row][column];
	}

	@Override
	public boolean onTouch(int action, int x, int y, MotionEvent motionEvent) {
		// direction is reset only after super.onTouch, so any onRelease reached from there still
		// sees the held key.
		if (isTouchEnd(action, motionEvent)) {
			super.onTouch(action, x, y, motionEvent);
			this.direction = Direction.NONE;
			return false;
		}
		Direction next = directionAt(x, y);
		// Only a change away from a real direction takes this branch; onRelease runs before the
		// assignment, so the up carries the old direction's key code.
		if (next != this.direction && this.direction != Direction.NONE) {
			// End the old key; the new one goes down with the next touch, once the up is polled
			this.onRelease();
			this.direction = next;
		} else {
			// Entering from NONE or staying in the same cell: a down is queued only when no event
			// is waiting, so a queued up is never overwritten; when next is NONE, onPress queues
			// nothing.
			this.direction = next;
			if (this.pendingEvent == null) {
				this.onPress();
			}
		}
		return false;
	}

	@Override
	public void onPress() {
		if (this.keyEnabled && this.direction != Direction.NONE) {
			// The direction's ordinal serves as the PadLayout index, so the enum's order must
			// match the key-code table's D-pad slots.
			this.pendingEvent = new KeyEvent(KeyEvent.ACTION_DOWN, PadLayout.getKeyCode(this.direction.ordinal()));
		}
	}

	@Override
	public void onRelease() {
		if (this.keyEnabled && this.direction != Direction.NONE) {
			this.pendingEvent = new KeyEvent(KeyEvent.ACTION_UP, PadLayout.getKeyCode(this.direction.ordinal()));
		}
	}

	@Override
	public int getKeyCode() {
		// Gives the ordinal, the PadLayout index, not the mapped key code that the queued
		// KeyEvents carry.
		return this.direction.ordinal();
	}

	@Override
	public void draw(GL10 gl) {
		// The base image fills the whole rectangle (three thirds at offset 0); the selected one
		// shows while pointerId is not -1.
		drawImage(gl, this.pointerId != -1 ? this.selectedImage : this.unselectedImage, 0, 0, 3);
		int dx = this.width / 3;
		int dy = this.height / 3;
		// Vertical and horizontal arrows are chosen separately, so a diagonal lights two: TOP_LEFT
		// draws the top and the left arrow, and NONE draws neither.
		switch (this.direction) {
			case TOP_LEFT: case TOP: case TOP_RIGHT:
				drawImage(gl, this.topImage, 0, -dy, 1);
				break;
			case BOTTOM_LEFT: case BOTTOM: case BOTTOM_RIGHT:
				drawImage(gl, this.bottomImage, 0, dy, 1);
				break;
		}
		switch (this.direction) {
			case TOP_LEFT: case LEFT: case BOTTOM_LEFT:
				drawImage(gl, this.leftImage, -dx, 0, 1);
				break;
			case TOP_RIGHT: case RIGHT: case BOTTOM_RIGHT:
				drawImage(gl, this.rightImage, dx, 0, 1);
				break;
		}
	}

	// Draws over thirds x thirds of the rectangle, centred at the offset from its centre, placed as
	// PadButton.draw places its images
	private void drawImage(GL10 gl, TextureImage image, int offsetX, int offsetY, int thirds) {
		if (image != null) {
			// A width of 180 gives 60 for one third and 180 for the base image.
			int w = this.width * thirds / 3;
			int h = this.height * thirds / 3;
			// Moves the bottom-left corner from screen pixels to GL coordinates centred on the
			// reference size, with y pointing up: centre (144, 324), thirds 3, sides 180 and a
			// reference of 800 by 480 give x 144 - 90 - 400 = -346 and y -(324 + 90 - 240) = -174.
			image.draw((GL11) gl, this.center.x + offsetX - w / 2 - AssetCache.referenceWidth / 2,
				-(this.center.y + offsetY + h / 2 - AssetCache.referenceHeight / 2), w, h);
		}
	}

	@Override
	public void releaseTextures(GL10 gl) {
		// An image that was never set is null and skipped, so this may run before setArrowImages.
		TextureImage[] images = { this.topImage, this.leftImage, this.bottomImage, this.rightImage,
			this.unselectedImage, this.selectedImage };
		for (TextureImage image : images) {
			if (image != null) {
				image.release(gl);
			}
		}
	}

}
