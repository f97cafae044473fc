package com.renvalin.flashinputs;

import android.graphics.Point;

/**
 * Static layout state, written by ControlPad.layout and read by the buttons; there is one pad
 * layout per process.
 */
public final class PadLayout {

	//
	// Virtual buttons 
	//
	public static int scaleButtonSize;
	public static boolean buttonAEnabled;
	public static boolean buttonBEnabled;
	public static boolean buttonXEnabled;
	public static boolean buttonYEnabled;
	public static boolean buttonStartEnabled;
	public static boolean buttonLEnabled;
	public static boolean buttonREnabled;

	public static boolean extraEnabled;
	public static boolean keyboardEnabled;
	public static boolean scaleEnabled;
	public static boolean extraLEnabled;
	
	public static boolean defaultLayoutFlag;
	public static boolean alternateLayoutFlag;
	public static Point menuPosition;
	public static int menuSize;
	public static int menuHeight;
	public static int smallButtonSize;
	
	public static Point leftPosition;
	public static Point rightPosition;
	public static int largeButtonSize;
	public static int mediumButtonSize;
	
	// Quad buttons
	public static Point buttonAPosition;
	public static Point buttonBPosition;
	public static Point buttonXPosition;
	public static Point buttonYPosition;
	public static Point buttonStartPosition;
	public static Point buttonLPosition;
	public static Point buttonRPosition;

	// Extra buttons
	public static Point keyboardPosition;
	public static int keyboardSize;

	// Hitbox radius for the main buttons
	public static int buttonRadius;
	
	public static Point topPosition;
	public static int topSize;
	
	public static Point dpadLeftPosition;
	public static int dpadLeftSize;
	public static Point dpadRightPosition;
	public static int dpadRightSize;
	
	public static Point scaleButtonPosition;
	
	// Key code for each button index
	private static int[] keyCodes = new int[23];
	
	/**
	 * index must be 0 to 22, or this throws ArrayIndexOutOfBoundsException.
	 */
	public static int getKeyCode(int index) {
			
		return keyCodes[index];
	}
	
	/**
	 * Only codes.length entries are copied. A shorter array leaves the rest unchanged; one
	 * longer than 23 throws.
	 */
	public static void setKeyCodes(int[] codes) {
		for (int iCode=0; iCode < codes.length; iCode++) {
			keyCodes[iCode] = codes[iCode];
		}
	}
	
	public static int layoutVersion = 0; 
	
	private static int[] backupKeyCodes = new int[23];
}
