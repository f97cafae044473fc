/*
 * Draws a bitmap as a textured quad with OpenGL ES 1.x and uploads it lazily: draw creates and
 * fills the texture when texture is 0, binds it otherwise, then fills the vertex buffer and draws
 * a four-vertex strip. release deletes the texture and zeroes texture, so the next draw uploads
 * again. Both must run on the thread that holds the GL context.
 */
package com.renvalin.flashinputs;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A pad image drawn as a textured quad. The texture is made on the first draw after creation or
 * release.
 */
public final class TextureImage {

	// The bitmap's top row at the top of the quad
	private static final FloatBuffer texCoords = floatBuffer(new float[] { 0, 1, 1, 1, 0, 0, 1, 0 });

	/**
	 * A null bitmap makes draw return at once, drawing nothing.
	 */
	private final Bitmap bitmap;
	private final FloatBuffer vertices = floatBuffer(new float[8]);
	/**
	 * 0 means not uploaded yet; glGenTextures never hands out 0, which GL reserves.
	 */
	private int texture = 0;

	// The name is the image's, as callers give it; drawing needs only the bitmap
	public TextureImage(String name, Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Draw over the rectangle whose bottom-left corner is (x, y), in centred GL coordinates.
	 */
	public void draw(GL11 gl, int x, int y, int width, int height) {
		if (this.bitmap == null) {
			return;
		}
		if (this.texture == 0) {
			int[] textures = new int[1];
			gl.glGenTextures(1, textures, 0);
			this.texture = textures[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, this.texture);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			// OpenGL ES 1.0 takes only power of two sides
			Bitmap image = this.bitmap;
			// Scaling changes only the uploaded resolution; the quad keeps the requested width and
			// height.
			if (!BitUtils.isPowerOfTwo(image.getWidth()) || !BitUtils.isPowerOfTwo(image.getHeight())) {
				image = Bitmap.createScaledBitmap(image, BitUtils.nextPowerOfTwo(image.getWidth()),
					BitUtils.nextPowerOfTwo(image.getHeight()), true);
			}
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image, 0);
		} else {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, this.texture);
		}
		// Corners go bottom-left, bottom-right, top-left, top-right, the same order as texCoords,
		// so each corner of the bitmap lands on the matching corner of the quad.
		this.vertices.put(0, x).put(1, y).put(2, x + width).put(3, y)
			.put(4, x).put(5, y + height).put(6, x + width).put(7, y + height);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, this.vertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	public void release(GL10 gl) {
		if (this.texture != 0 && gl != null) {
			gl.glDeleteTextures(1, new int[] { this.texture }, 0);
		}
		this.texture = 0;
	}

	private static FloatBuffer floatBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();
		// The position goes back to 0 so GL reads from the first value.
		buffer.put(values).position(0);
		return buffer;
	}

}
