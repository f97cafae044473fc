/*
 * Robolectric tests that drive the example activity end to end and check what it logged. start
 * builds the activity, layout() reports an 800 by 480 surface, frame() runs the renderer callbacks
 * against the recording GL proxy, touch() dispatches through the content view, and received() lets
 * repeats run, drains the main looper and collects the log. Static state carries over from one
 * test to the next: start resets AssetCache.runMode, and onCreate sets the PadLayout codes again.
 */
package com.renvalin.flashinputs.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.renvalin.flashinputs.AssetCache;
import com.renvalin.flashinputs.ControlPad;
import com.renvalin.flashinputs.FlashInputView;
import com.renvalin.flashinputs.GlStandIn;
import com.renvalin.flashinputs.PadLayout;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class PadActivityTest {

	private static final int A = KeyEvent.KEYCODE_BUTTON_A;
	private static final int B = KeyEvent.KEYCODE_BUTTON_B;

	private ActivityController<PadActivity> controller;
	private FlashInputView view;
	private ControlPad pad;
	private ViewGroup content;
	private final GlStandIn gl = new GlStandIn();

	private void start() {
		// runMode is static and one test sets it to 1, so each test puts it back to 0 first.
		AssetCache.runMode = 0;
		// setup takes the activity through create, start and resume, so onCreate and the view's
		// onResume have run.
		this.controller = Robolectric.buildActivity(PadActivity.class).setup();
		this.content = this.controller.get().findViewById(android.R.id.content);
		this.view = (FlashInputView) this.content.getChildAt(0);
		this.pad = this.view.getControlPad();
	}

	private void prefs(String key, int value) {
		// commit writes at once, so the next layout() reads the new value.
		PreferenceManager.getDefaultSharedPreferences(this.controller.get()).edit().putInt(key, value).commit();
	}

	private void layout() {
		this.view.surfaceChanged(this.view.getHolder(), PixelFormat.TRANSLUCENT, 800, 480);
	}

	// One frame as the GL thread draws it
	private void frame() {
		this.view.onSurfaceCreated(this.gl.gl, null);
		this.view.onSurfaceChanged(this.gl.gl, 800, 480);
		this.view.onDrawFrame(this.gl.gl);
	}

	private boolean touch(int action, int x, int y) {
		return this.content.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private boolean touch(int action, int[][] points) {
		// Pointer ids equal their indexes, so the index shifted into a POINTER_DOWN or POINTER_UP
		// action names the finger that changed.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
		}
		// After the coordinates come metaState 0, buttonState 0, x and y precision 1, deviceId 0,
		// edgeFlags 0, source 0 and flags 0.
		return this.content.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, points.length, properties, coords,
			0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void showPad() {
		layout();
		// 740, 50 is the toggle; a frame runs while it is held, after which buttonA and
		// keyboardPad report active.
		touch(MotionEvent.ACTION_DOWN, 740, 50);
		frame();
		touch(MotionEvent.ACTION_UP, 740, 50);
	}

	// What the activity received, as it logged it; the held keys' repeats delivered first
	private List<String> received() throws InterruptedException {
		// 350 ms spans three of RefreshThread's 100 ms intervals, so a held key is expected to log
		// at least two downs.
		Thread.sleep(350);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PadActivity.TAG)) {
			messages.add(item.msg);
		}
		ShadowLog.clear();
		return messages;
	}

	private Set<Integer> textures(String call) {
		Set<Integer> names = new HashSet<>();
		for (Object[] args : this.gl.calls(call)) {
			// Each entry holds the name, then n, the int array and the offset, so index 2 is the
			// array; only its first name is taken, since TextureImage passes one name per call.
			names.add(((int[]) args[2])[0]);
		}
		return names;
	}

	@After
	public void pause() {
		// Pausing after every test runs the view's onPause; the last lines of the repeat test show
		// that no repeats follow a pause.
		this.controller.pause();
	}

	@Test
	public void layoutRegistersMappedButtonsInactiveButTheToggle() {
		start();
		layout();
		// Layout lists only these seven, in this order, and leaves every one but the toggle
		// inactive until the pad is shown.
		assertEquals(List.of(this.pad.buttonA, this.pad.buttonB, this.pad.buttonX, this.pad.buttonY,
			this.pad.buttonScale, this.pad.keyboardButton, this.pad.keyboardPad), this.pad.buttons);
		assertFalse(this.pad.buttonA.isActive());
		assertFalse(this.pad.keyboardPad.isActive());
		assertTrue(this.pad.keyboardButton.isActive());
		assertFalse(this.pad.buttonA.hitTest(740, 500));

		int[] keys = PadActivity.KEY_MAP.clone();
		// Index 12 is B in KEY_MAP; a 0 code unmaps it.
		keys[12] = 0;
		PadLayout.setKeyCodes(keys);
		layout();
		assertFalse(this.pad.buttons.contains(this.pad.buttonB));
		assertEquals(6, this.pad.buttons.size());
		// With B gone, A's hit area reaches y 500, which it did not before.
		assertTrue(this.pad.buttonA.hitTest(740, 500));
	}

	@Test
	public void layoutScalesButtonsByVkeySize() {
		start();
		// At size 15, A's hit area ends between 74 and 76 pixels right of its centre at 740.
		prefs("vkey_size", 15);
		layout();
		assertTrue(this.pad.buttonA.hitTest(740 + 74, 360));
		assertFalse(this.pad.buttonA.hitTest(740 + 76, 360));
	}

	@Test
	public void runFromGameEntryKeepsTheToggleInactiveOutsideRunMode1() {
		start();
		// When launched from the game entry, the toggle stays inactive unless runMode is 1.
		this.controller.get().getSharedPreferences("appcenter_prefs", 0).edit()
			.putBoolean("runFromGameEntry", true).commit();
		layout();
		assertFalse(this.pad.keyboardButton.isActive());
		AssetCache.runMode = 1;
		this.pad.keyboardButton.setActive(true);
		layout();
		assertTrue(this.pad.keyboardButton.isActive());
	}

	@Test
	public void toggleShowsAndHidesThePadAndScaleCallsTheCallbackOncePerPress() throws Exception {
		start();
		layout();
		// With the pad hidden, a touch where A will be reaches the listener as motion, not as a
		// key.
		touch(MotionEvent.ACTION_DOWN, 740, 360);
		touch(MotionEvent.ACTION_UP, 740, 360);
		assertEquals(List.of("motion 0 740,360", "motion 1 740,360"), received());

		showPad();
		assertTrue(this.pad.buttonA.isActive());
		assertTrue(this.pad.keyboardPad.isActive());
		// 740, 120 is the scale button; three frames while it is held still log one action, so the
		// callback fires once per press, not once per frame.
		touch(MotionEvent.ACTION_DOWN, 740, 120);
		frame();
		frame();
		frame();
		touch(MotionEvent.ACTION_UP, 740, 120);
		touch(MotionEvent.ACTION_DOWN, 740, 120);
		frame();
		frame();
		touch(MotionEvent.ACTION_UP, 740, 120);
		assertEquals(List.of("action", "action"), received());

		// Pressing the toggle again hides the pad: A goes inactive while the toggle stays active.
		touch(MotionEvent.ACTION_DOWN, 740, 50);
		frame();
		frame();
		touch(MotionEvent.ACTION_UP, 740, 50);
		assertFalse(this.pad.buttonA.isActive());
		assertTrue(this.pad.keyboardButton.isActive());
	}

	@Test
	public void heldButtonsRepeatTheirKeyDownsUntilReleased() throws Exception {
		start();
		showPad();
		received();
		assertTrue(touch(MotionEvent.ACTION_DOWN, 740, 360));
		List<String> held = received();
		assertTrue(held.size() >= 2);
		assertEquals(Set.of("key down " + A), new HashSet<>(held));
		touch(MotionEvent.ACTION_UP, 740, 360);
		assertEquals(List.of("key up " + A), received());

		touch(MotionEvent.ACTION_DOWN, 740, 360);
		// A second finger, index 1, lands on B at 644, 420 while A is held.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
			new int[][] { { 740, 360 }, { 644, 420 } });
		assertTrue(received().containsAll(List.of("key down " + A, "key down " + B)));
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
			new int[][] { { 740, 360 }, { 644, 420 } });
		List<String> afterB = received();
		// B's up comes first, and A's repeats carry on after it.
		assertEquals("key up " + B, afterB.get(0));
		assertEquals(Set.of("key down " + A), new HashSet<>(afterB.subList(1, afterB.size())));
		assertTrue(afterB.size() >= 3);
		touch(MotionEvent.ACTION_UP, 740, 360);
		received();

		// A quick swipe from off the pad whose last move is eaten, lifted over A
		touch(MotionEvent.ACTION_DOWN, 400, 240);
		touch(MotionEvent.ACTION_MOVE, 500, 300);
		touch(MotionEvent.ACTION_MOVE, 740, 360);
		touch(MotionEvent.ACTION_UP, 740, 360);
		// A gesture that began off the pad never presses A, even when it ends over it.
		assertFalse(received().contains("key down " + A));

		// The first read may still hold messages queued before the pause; the second shows that
		// nothing new arrived.
		this.controller.pause();
		received();
		assertEquals(List.of(), received());
	}

	@Test
	public void dpadSendsTheDirectionUnderTheFinger() throws Exception {
		start();
		showPad();
		received();
		// 144, 324 is the D-pad centre, and 60 pixels above it lies the top cell.
		touch(MotionEvent.ACTION_DOWN, 144, 264);
		assertTrue(received().contains("key down " + KeyEvent.KEYCODE_DPAD_UP));
		// The first move into LEFT only queues UP's key up; after 110 ms that up has been taken,
		// so the next move in the same cell queues LEFT's down.
		touch(MotionEvent.ACTION_MOVE, 99, 324);
		Thread.sleep(110);
		touch(MotionEvent.ACTION_MOVE, 98, 324);
		List<String> slid = received();
		assertEquals("key up " + KeyEvent.KEYCODE_DPAD_UP, slid.get(0));
		assertTrue(slid.contains("key down " + KeyEvent.KEYCODE_DPAD_LEFT));
		touch(MotionEvent.ACTION_UP, 98, 324);
		assertEquals(List.of("key up " + KeyEvent.KEYCODE_DPAD_LEFT), received());

		// The centre cell is NONE, so a tap there sends nothing.
		touch(MotionEvent.ACTION_DOWN, 144, 324);
		touch(MotionEvent.ACTION_UP, 144, 324);
		assertEquals(List.of(), received());

		touch(MotionEvent.ACTION_DOWN, 99, 264);
		assertTrue(received().contains("key down " + KeyEvent.KEYCODE_DPAD_UP_LEFT));
		touch(MotionEvent.ACTION_UP, 99, 264);
	}

	@Test
	public void touchesOffThePadReachTheListenerAndRepeatsWithin100msAreEaten() throws Exception {
		start();
		showPad();
		received();
		assertTrue(touch(MotionEvent.ACTION_DOWN, 400, 240));
		assertTrue(touch(MotionEvent.ACTION_MOVE, 400, 240));
		assertTrue(touch(MotionEvent.ACTION_MOVE, 400, 240));
		assertTrue(touch(MotionEvent.ACTION_UP, 400, 240));
		// The window sends no second up for a gesture: hand one to the view itself
		this.view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 400, 240, 0));
		// The first move shows, the identical second one within 100 ms is dropped, and both ups
		// pass.
		assertEquals(List.of("motion 0 400,240", "motion 2 400,240", "motion 1 400,240", "motion 1 400,240"),
			received());
	}

	@Test
	public void framesDrawEachActiveButtonOnceUploadedAndTintedByVkeyAlpha() throws Exception {
		start();
		// vkey_alpha 7 comes out as alpha 0.7 in the first glColor4f, at index 4 after the name
		// and red, green and blue.
		prefs("vkey_alpha", 7);
		showPad();
		this.gl.calls.clear();
		frame();
		frame();
		// A, B, X, Y, scale, the toggle and the D-pad
		assertEquals(14, this.gl.calls("glDrawArrays").size());
		assertEquals(7, this.gl.calls("glGenTextures").size());
		FloatBuffer quadA = (FloatBuffer) this.gl.calls("glVertexPointer").get(0)[4];
		// A's quad centre (340, -120) is its screen centre (740, 360) shifted by half of the 800
		// by 480 reference, with y flipped: 740 - 400 and -(360 - 240).
		assertEquals(340f, (quadA.get(0) + quadA.get(6)) / 2, 0f);
		assertEquals(-120f, (quadA.get(1) + quadA.get(7)) / 2, 0f);
		int firstColor = this.gl.calls.indexOf(this.gl.calls("glColor4f").get(0));
		assertTrue(firstColor < this.gl.calls.indexOf(this.gl.calls("glDrawArrays").get(0)));
		assertEquals(0.7f, (Float) this.gl.calls("glColor4f").get(0)[4], 0f);
		assertEquals(1f, (Float) this.gl.calls("glColor4f").get(3)[4], 0f);
		Object normalA = this.gl.calls("glBindTexture").get(0)[2];

		this.gl.calls.clear();
		touch(MotionEvent.ACTION_DOWN, 740, 360);
		frame();
		// Pressing A switches it to its pressed image, which is the only new upload and is bound
		// first in place of the normal one.
		assertEquals(1, this.gl.calls("glGenTextures").size());
		assertNotEquals(normalA, this.gl.calls("glBindTexture").get(0)[2]);
		touch(MotionEvent.ACTION_UP, 740, 360);
	}

	@Test
	public void pauseReleasesTexturesAndResumeUploadsThemAgain() {
		start();
		showPad();
		frame();
		Set<Integer> made = textures("glGenTextures");
		this.controller.pause();
		// Pause deletes exactly the names that were generated.
		assertEquals(made, textures("glDeleteTextures"));
		this.controller.resume();
		this.gl.calls.clear();
		frame();
		// After resume, all seven images upload again.
		assertEquals(7, this.gl.calls("glGenTextures").size());
	}

}
