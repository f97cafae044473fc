package com.renvalin.flashinputs;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A translucent GL surface drawn on top of the layout that is also its own renderer. Each frame it
 * draws the soft control pad, and it turns pad touches into key events for the listener.
 */
public class FlashInputView extends GLSurfaceView implements GLSurfaceView.Renderer {

	final Handler keyHandler;
	final Vector<Integer> pendingKeys;
	final static int SEND_KEY = 2;
	/**
	 * Static, so the handle set in onSurfaceCreated is shared by every instance. onPause and
	 * onResume release textures through it, and it is null until a surface has been created.
	 */
	private static GL11 gl = null;
	private static long startTime = 0;
	private static int frameCount = 0;
	boolean running;
	InputListener listener;
	private ControlPad inputPad;
	
	private Context context;
	private int lastAction;
	private int lastPointerId;
	private final int touchDelay;
    private long lastTouchTime;
	/** 
	 * Constructor called from xml layout inflator
	 * @param context activity context
	 * @param attrs xml layout parameters
	 */
	public FlashInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.pendingKeys = new Vector<>();
		// Repeats of the same raw action within this many ms are dropped by onTouchEvent.
		this.touchDelay = 100; // milliseconds
		this.running = true;
		this.keyHandler = new InputHandler(this); 
		this.lastAction = -1;
		this.lastPointerId = -1;
		this.listener = null;
		
		// Store context for later
		this.context = context;
		// A new view has no surface yet, so any texture release before onSurfaceCreated passes
		// null here.
		gl = null;
		
		// This view must get focus
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		// Draw this surface on top with a translucent format
		setZOrderOnTop(true);
		// RGBA 8888 with 16-bit depth and no stencil. The alpha channel goes with the translucent
		// holder format, so the pad blends over the views below it.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		getHolder().setKeepScreenOn(true);
		setRenderer(this);

		// Finally, soft control pad.
		this.inputPad = new ControlPad(context);
	}
	
	public final ControlPad getControlPad() {
		return this.inputPad;
	}
	
	public final void setListener(InputListener input) {
		this.listener = input;
	}

	/**
	 * Called by low level GL drawing thread
	 */
	@Override
	public void onDrawFrame(GL10 egl) {
		// Transparent clear
		egl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		egl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		
		// Draw the pad, then dispatch pressed button actions
		this.inputPad.draw(egl);
		this.inputPad.processActions();
	}
	
	@Override
	public void onPause() {
		// Hides the pad and frees button textures before the GL thread pauses.
		this.inputPad.visible = false;
		for (int iButton = 0; iButton < this.inputPad.buttons.size(); iButton++) {
			this.inputPad.buttons.get(iButton).releaseTextures(gl);
		}
		this.running = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		// Textures are released and the images reloaded on every resume. The number given to
		// setImages is the button's index into the PadLayout key codes, so it must be 0 to 22.
		for (int iButton = 0; iButton < inputPad.buttons.size(); iButton++) {
			inputPad.buttons.get(iButton).releaseTextures(gl);
		}
		inputPad.buttonA.setImages("btn_a", "btn_a_pressed", 11);
		inputPad.buttonB.setImages("btn_b", "btn_b_pressed", 12);
		inputPad.buttonStart.setImages("btn_p", "btn_p_pressed", 15);
		inputPad.buttonX.setImages("btn_x", "btn_x_pressed", 13);
		inputPad.buttonY.setImages("btn_y", "btn_y_pressed", 14);
		inputPad.buttonL.setImages("btn_l", "btn_l_pressed", 9);
		inputPad.buttonR.setImages("btn_r", "btn_r_pressed", 10);
		inputPad.buttonScale.setImages("btn_scale", "btn_scale_pressed", 18);
		inputPad.keyboardButton.setImages("keyboard_normal", "keyboard_pressed", 22);
		inputPad.keyboardPad.setArrowImages("toparrow", "leftarrow",
									"bottomarrow", "rightarrow",
									 "dpad_unselected", "dpad_selected");
		inputPad.visible = true;
		this.running = true;
		// A new RefreshThread starts on every resume, after running is set.
		new RefreshThread(this).start(); // Event loop
		super.onResume();
	}
	

	@Override
	public void onSurfaceChanged(GL10 egl, int width, int height) {
        egl.glViewport(0, 0, width, height);
        egl.glMatrixMode(GL11.GL_PROJECTION);
        egl.glLoadIdentity();
        // Puts the origin at the surface centre with y up, one unit per pixel. For example,
        // 800x480 spans x -400..400 and y -240..240.
        GLU.gluOrtho2D(egl, -width / 2, width / 2, -height / 2, height / 2);
        egl.glMatrixMode(GL11.GL_MODELVIEW);	
	}	

	@Override
    public void onSurfaceCreated(GL10 egl, EGLConfig eglConfig) {
        GL11 gl = (GL11) egl;
        FlashInputView.gl = gl;
        // processActions runs once per drawn frame, so pad actions are dispatched at the frame
        // rate.
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        gl.glEnable(GL11.GL_DITHER);
        gl.glDisable(GL11.GL_LIGHTING);

        gl.glEnable(GL11.GL_TEXTURE_2D);
        gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
        gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // Texture coordinate arrays are enabled on units 1 and 0. The client unit is set back to 0
        // last, so later texcoord pointers go to unit 0.
        gl.glClientActiveTexture(GL10.GL_TEXTURE1);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glClientActiveTexture(GL10.GL_TEXTURE0);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);      
        gl.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
    }
    
	@Override
	public void surfaceChanged(SurfaceHolder sh, int format, int width, int height) {
		// Pad positions are recomputed from the new size before GLSurfaceView handles the change.
		this.inputPad.layout(this.context, width, height);
		super.surfaceChanged(sh, format, width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder sh) {
		super.surfaceCreated(sh);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder sh) {
		super.surfaceDestroyed(sh);
	}
	//
	// Motion event handler
	// 
	
	/**
	 * Process touch events.
	 * 
	 * An event repeating the previous action within touchDelay is eaten,
	 * except ACTION_UP, ACTION_POINTER_UP and ACTION_CANCEL. Touches on the
	 * pad are turned into KEY_DOWN and KEY_UP events for the listener; other
	 * touches are passed on as motion events.
	* @param event touch event
	* @return true, as the view takes every touch
	*/
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Check the normal forms (ACTION_UP, ACTION_CANCEL)
		boolean ignore = false;
		// The low byte holds the action; the upper bits of getAction carry the pointer index for
		// pointer down and up.
		int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;
		if (maskedAction != MotionEvent.ACTION_CANCEL) {
			if (maskedAction != MotionEvent.ACTION_UP) {
				// Check with specific event Id with filter
				if (maskedAction != MotionEvent.ACTION_POINTER_UP) {
					// This compares the full unmasked action, so the same action on another
					// pointer index is not a repeat.
					if (this.lastAction == event.getAction()
						&& (System.currentTimeMillis() - this.lastTouchTime < this.touchDelay)) {
						// Eat repeated event
						ignore = true;
				}
			}
		} 
		}
		
		// Post-process engine-consumed events
		if (!ignore) {
			// Only events that pass reset the window. A stream of moves 40 ms apart therefore
			// passes at 0, 120 and 240 ms and is eaten in between.
			this.lastAction = event.getAction();
			this.lastTouchTime = System.currentTimeMillis();
			if (this.inputPad.hitTest(event)) {
				this.inputPad.collectKeyEvents();

				// Holds at most one event per registered button, rebuilt by the call just above.
				for (KeyEvent key : this.inputPad.pendingEvents) {
					int keyCode = key.getKeyCode();
					// The listener must be set before pad touches arrive; only the motion path
					// checks it for null.
					if (key.getAction() == KeyEvent.ACTION_UP) {
						// Fire one-shot event. No repeat.
						listener.onKeyEvent(key);
						// removeMessages drops every SEND_KEY message, which stops repeats for all
						// held keys, not only this one.
						synchronized (this.pendingKeys) {
							// Clear from event queue
							if (this.pendingKeys.contains(keyCode)) {
								// contains autoboxes the int. remove needs the Integer object,
								// because remove(int) would remove by position.
								this.pendingKeys.remove(Integer.valueOf(keyCode));
							}
							// Reset repeat scheduler
							keyHandler.removeMessages(SEND_KEY);
						}
					} else if (key.getAction() == KeyEvent.ACTION_DOWN) {
						// Queue the key code as pending
						synchronized (this.pendingKeys) {
							// Add only if not already pending
							if (!this.pendingKeys.contains(keyCode)) {
								// New keys go to the front. A held key is queued only once,
								// however many down events arrive.
								this.pendingKeys.add(0, keyCode);
							}
						}
					}
				}
			} else {
				if (listener != null) {
					listener.onMotionEvent(event);
				}
			}
		}
		// Every touch is taken, eaten or not, so the rest of its gesture (moves and the up) comes
		// here too.
		return true;
	}
	
	
}
