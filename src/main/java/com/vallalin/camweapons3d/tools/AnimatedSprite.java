/*
 * Builds one mesh holding a flat textured square for each frame of a sprite sheet, then draws a
 * chosen frame with alpha blending. The constructor fills the mesh once with six vertices per
 * frame. render picks that frame's vertex range and wraps the draw in bind and unbind, which
 * switch blending on and off.
 */
package com.vallalin.camweapons3d.tools;

import android.graphics.Bitmap;

import com.vallalin.camweapons3d.tools.Mesh.PrimitiveType;

import javax.microedition.khronos.opengles.GL10;

public class AnimatedSprite extends SimpleTexture {

	private Mesh mesh;
	private int maxframes;

	public AnimatedSprite(final GL10 gl, final Bitmap bmap,
			final int MaxFramesHor, final int MaxFramesVert, float maxsize) {
		super(gl, bmap);

		maxframes = MaxFramesHor * MaxFramesVert;
		// Six vertices per frame, so a 4 by 2 grid gives 8 frames and 48 vertices.
		mesh = new Mesh(gl, maxframes * 6, false, true, false);

		float dhor = 1.00f / MaxFramesHor;
		float dver = 1.00f / MaxFramesVert;
		float tx1 = 0, ty1 = 0, tx2 = 0, ty2 = 0;

		// one quad (two triangles) per frame, frames taken row by row from the texture
		for (int j = 0; j < MaxFramesVert; j++) {
			ty2 += dver;
			for (int i = 0; i < MaxFramesHor; i++) {
				tx2 += dhor;

				mesh.texCoord(tx1, ty1);
				// Each square lies flat at y = 0 and spans -maxsize to maxsize in both X and Z.
				mesh.vertex(-maxsize, 0, -maxsize);

				mesh.texCoord(tx1, ty2);
				mesh.vertex(-maxsize, 0, maxsize);

				mesh.texCoord(tx2, ty1);
				mesh.vertex(maxsize, 0, -maxsize);

				mesh.texCoord(tx2, ty1);
				mesh.vertex(maxsize, 0, -maxsize);

				mesh.texCoord(tx1, ty2);
				mesh.vertex(-maxsize, 0, maxsize);

				mesh.texCoord(tx2, ty2);
				mesh.vertex(maxsize, 0, maxsize);
				tx1 = tx2;
			}
			ty1 = ty2;
		}

	}

	public void render(GL10 gl, int frame) {
		// Frames are 1-based, so frame 3 draws vertices 12 to 17. Zero, negative values and values
		// above maxframes draw nothing.
		if (frame <= 0 || frame > maxframes)
			return;

		bind(gl);
		mesh.render(gl, PrimitiveType.Triangles, ((frame - 1) * 6), 6);
		unbind(gl);

	}

	@Override
	public void bind(GL10 gl) {
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		super.bind(gl);
	}

	public void unbind(GL10 gl) {
		gl.glDisable(GL10.GL_BLEND);
	}
}
