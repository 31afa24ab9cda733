/*
 * Builds one mesh of flat rectangles, one per frame of a grid texture, and draws a chosen frame
 * with a texture the caller supplies. It owns no texture and sets no blending. render binds the
 * given texture and then draws that frame's six vertices.
 */
package com.vallalin.camweapons3d.tools;

import com.vallalin.camweapons3d.tools.Mesh.PrimitiveType;

import javax.microedition.khronos.opengles.GL10;

public class Muzzleflash {

	private Mesh mesh;
	private int maxframes;

	public Muzzleflash(final GL10 gl, final int MaxFramesHor,
			final int MaxFramesVert, float ratiowidth, float ratioheight) {

		maxframes = MaxFramesHor * MaxFramesVert;
		mesh = new Mesh(gl, maxframes * 6, false, true, false);

		float dhor = 1.00f / MaxFramesHor;
		float dver = 1.00f / MaxFramesVert;
		float tx1 = 0, ty1 = 0, tx2 = 0, ty2 = 0;
		

		// one quad (two triangles) per frame in the YZ plane, frames taken row by row from the texture
		for (int j = 0; j < MaxFramesVert; j++) {
			ty2 += dver;
			for (int i = 0; i < MaxFramesHor; i++) {
				tx2 += dhor;

				mesh.texCoord(tx1, ty1);
				// The rectangle sits at x = 0, running from z = -1 - ratiowidth to z = -1 and from
				// y = -ratioheight to y = ratioheight, so it begins one unit along negative Z.
				mesh.vertex(0, -ratioheight, -1 - ratiowidth);

				mesh.texCoord(tx1, ty2);
				mesh.vertex(0, ratioheight, -1 - ratiowidth);

				mesh.texCoord(tx2, ty1);
				mesh.vertex(0, -ratioheight, -1);

				mesh.texCoord(tx1, ty2);
				mesh.vertex(0, ratioheight, -1 - ratiowidth);

				
				mesh.texCoord(tx2, ty2);
				mesh.vertex(0, ratioheight, -1);

				mesh.texCoord(tx2, ty1);
				mesh.vertex(0, -ratioheight, -1);

				tx1 = tx2;
			}
			ty1 = ty2;
		}

	}

	public void render(GL10 gl, SimpleTexture tex, int frame) {
		if (frame <= 0 || frame > maxframes)
			return;

		tex.bind(gl);
		mesh.render(gl, PrimitiveType.Triangles, ((frame - 1) * 6), 6);
	}
}
