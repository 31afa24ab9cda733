/*
 * Wraps one GL texture name: the constructor generates it and uploads the bitmap, bind selects it
 * for later draws, and dispose deletes it; all three need the GL context current.
 */
package com.vallalin.camweapons3d.tools;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * One GL texture made from a bitmap, filtered linearly. The bitmap is uploaded in the constructor,
 * so the caller may recycle it afterwards.
 */
public class SimpleTexture {

	private int[] textureId = new int[1];

	public SimpleTexture(final GL10 gl, final Bitmap bitmap) {
		gl.glGenTextures(1, textureId, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		// Unbinding keeps later texture calls from changing this texture by accident.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
	}

	public void bind(GL10 gl) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
	}

	public void dispose(GL10 gl) {
		gl.glDeleteTextures(1, textureId, 0);
	}
}
