/*
 * Holds static settings shared by the pad code and loads button images as PNG files from a folder
 * under external storage. ControlPad.layout reads referenceDpi, referenceHeight and runMode and
 * writes dpadDefault, while PadButton reads referenceWidth, referenceHeight and referenceDpi.
 * Decoded bitmaps stay in a map of weak references keyed by image name, so a repeat request reuses
 * one while it is still reachable.
 */
package com.renvalin.flashinputs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class AssetCache {

	/**
	 * When the runFromGameEntry preference is set and this is not 1, ControlPad.layout deactivates
	 * the keyboard toggle.
	 */
	public static int runMode;
	/**
	 * PadButton.draw shifts by half of each reference size, so at 0 it applies no shift.
	 */
	public static int referenceWidth = 0;
	public static int referenceHeight = 0;
	
	private static int cacheSize = 0;
	public static boolean enabled = false;
	
	private static String performanceKey1 = "performance1";
	private static String performanceKey2 = "performance2";
	private static String performanceKey3 = "performance3";
	private static String performanceDefault = performanceKey1;
	public static String dpadKey1 = "dpad1";
	private static String dpadKey2 = "dpad2";
	private static String dpadKey3 = "dpad3";
	public static String dpadDefault = dpadKey1;
	
	private static Matrix matrix = new Matrix();
	private static String baseDir = getBaseDir() + "/.zzcs";
	private static String core1Path = baseDir + "/core1.zip";
	private static String core2Path = baseDir + "/core2.zip";
	private static String core3Path = baseDir + "/core3.zip";
	private static boolean extractEnabled = true;
	/**
	 * Layout scale is this value over DENSITY_HIGH (240), so 240 gives a scale of 1.0.
	 */
	public static float referenceDpi = 240f;
	private static boolean cacheEnabled = true;

	private static int loadCount = 0;
	private static String romTestKey = "romdynamictest";
	private static HashMap pathCache = new HashMap();
	private static HashMap<String, WeakReference<Bitmap>> bitmapCache = new HashMap<>();
	
	/**
	 * Load a bitmap from external storage, cached through weak references
	 * @param resName image name without '.png'
	 * @return loaded bitmap, or null if it could not be decoded
	 */
	public static Bitmap loadBitmap(String resName) {
	
		Bitmap result = null;
		
		// Check for existing bitmap in cache
		if (bitmapCache.containsKey(resName)) {
			// The referent may have been collected, which yields null and falls through to a
			// reload.
			result = bitmapCache.get(resName).get();
			if (result != null) {
				return result;
			}
		}

		// Load from external storage
		String resPath = AssetCache.getBaseDir() + "/.zzcs/inputs";
		result = BitmapFactory.decodeFile(resPath+"/"+resName+".png");
		// A failed decode stores a reference to null, so the next call decodes the file again.
		bitmapCache.put(resName, new WeakReference<>(result));
		
		return result;
	}
	
	// Get base path
	private static String getBaseDir() {
		
		String path;
		try {
			path = Environment.getExternalStorageDirectory().getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
			// Fallback used only when the canonical path cannot be resolved.
			path = "/sdcard";
		}
		
		return path;
	}
	
}
