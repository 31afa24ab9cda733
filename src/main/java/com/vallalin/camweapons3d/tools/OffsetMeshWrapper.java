/*
 * Holds a translation, three rotation angles and an optional scale, and draws meshes, muzzle
 * flashes or sprites under that transform. Each render saves the modelview matrix, translates,
 * rotates about X, Y and Z, scales when hasScale is set, draws, and then restores the matrix, so
 * the caller's matrix is unchanged afterwards. Variants that take a second wrapper apply this
 * transform first and the inner wrapper's on top of it, nesting one offset inside another.
 */
package com.vallalin.camweapons3d.tools;

import com.vallalin.camweapons3d.tools.Mesh.PrimitiveType;

import javax.microedition.khronos.opengles.GL10;

public class OffsetMeshWrapper {

	public float rotationangleX = 0;
	public float rotationangleY = 0;
	public float rotationangleZ = 0;
	public float positionX = 0;
	public float positionY = 0;
	public float positionZ = 0;
	public float scaleX = 1;
	public float scaleY = 1;
	public float scaleZ = 1;
	/**
	 * hasScale decides whether render calls glScalef. The constructors set each flag only when its
	 * values differ from the defaults.
	 */
	public boolean hasRotation = false;
	public boolean hasPosition = false;
	public boolean hasScale = false;

	public OffsetMeshWrapper() {

	}

	public OffsetMeshWrapper(float angleX, float angleY, float angleZ,
			float _positionX, float _positionY, float _positionZ) {
		if (angleX != 0 || angleY != 0 || angleZ != 0) {
			rotationangleX = angleX;
			rotationangleY = angleY;
			rotationangleZ = angleZ;
			hasRotation = true;
		}
		if (_positionX != 0 || _positionY != 0 || _positionZ != 0) {
			positionX = _positionX;
			positionY = _positionY;
			positionZ = _positionZ;
			hasPosition = true;
		}
	}
	
	public OffsetMeshWrapper(float angleX, float angleY, float angleZ,
			float _positionX, float _positionY, float _positionZ,
			float _scaleX, float _scaleY, float _scaleZ) {
		if (angleX != 0 || angleY != 0 || angleZ != 0) {
			rotationangleX = angleX;
			rotationangleY = angleY;
			rotationangleZ = angleZ;
			hasRotation = true;
		}
		if (_positionX != 0 || _positionY != 0 || _positionZ != 0) {
			positionX = _positionX;
			positionY = _positionY;
			positionZ = _positionZ;
			hasPosition = true;
		}
		// A scale of 1,1,1 leaves hasScale false, so render skips glScalef.
		if (_scaleX != 1 || _scaleY != 1 || _scaleZ != 1) {
			scaleX = _scaleX;
			scaleY = _scaleY;
			scaleZ = _scaleZ;
			hasScale = true;
		}
	}

	public void updatePosition(float _positionX, float _positionY,
			float _positionZ) {
		positionX = _positionX;
		positionY = _positionY;
		positionZ = _positionZ;
		hasPosition = true;
	}

	/**
	 * Adds to the current position, so (1,0,0) followed by (0,2,0) gives (1,2,0).
	 */
	public void updateDeltaPosition(float _positionX, float _positionY,
			float _positionZ) {
		positionX += _positionX;
		positionY += _positionY;
		positionZ += _positionZ;
		hasPosition = true;
	}

	public void updateRotation(float angleX, float angleY, float angleZ) {
		rotationangleX = angleX;
		rotationangleY = angleY;
		rotationangleZ = angleZ;
		hasRotation = true;
	}

	/**
	 * Sets hasScale even for 1,1,1, after which render always calls glScalef.
	 */
	public void updateScale(float _scaleX, float _scaleY, float _scaleZ) {
		scaleX = _scaleX;
		scaleY = _scaleY;
		scaleZ = _scaleZ;
		hasScale = true;
	}

	public void render(GL10 gl, Mesh mesh, PrimitiveType type, int offset,
			int numVertices) {
		// Push and pop keep these transforms from leaking into later draws. OpenGL multiplies each
		// call onto the matrix, so a vertex is effectively rotated about Z, then Y, then X, and
		// translated last. This variant draws only numVertices starting at offset and applies no
		// scale.
		gl.glPushMatrix();
		gl.glTranslatef(positionX, positionY, positionZ);
		gl.glRotatef(rotationangleX, 1, 0, 0);
		gl.glRotatef(rotationangleY, 0, 1, 0);
		gl.glRotatef(rotationangleZ, 0, 0, 1);
		mesh.render(gl, type, offset, numVertices);
		gl.glPopMatrix();
	}
	
	public void render(GL10 gl, Mesh mesh, PrimitiveType type) {
		gl.glPushMatrix();
		gl.glTranslatef(positionX, positionY, positionZ);
		gl.glRotatef(rotationangleX, 1, 0, 0);
		gl.glRotatef(rotationangleY, 0, 1, 0);
		gl.glRotatef(rotationangleZ, 0, 0, 1);
		// Scale comes after the rotations in call order, so it acts on the mesh along its own axes
		// before any rotation.
		if (hasScale)
			gl.glScalef(scaleX, scaleY, scaleZ);
		mesh.render(gl, type);
		gl.glPopMatrix();
	}
	
	public void render(GL10 gl, Muzzleflash muzzle, int framenr, SimpleTexture tex, PrimitiveType type) {
		gl.glPushMatrix();
		gl.glTranslatef(positionX, positionY, positionZ);
		gl.glRotatef(rotationangleX, 1, 0, 0);
		gl.glRotatef(rotationangleY, 0, 1, 0);
		gl.glRotatef(rotationangleZ, 0, 0, 1);
		if (hasScale)
			gl.glScalef(scaleX, scaleY, scaleZ);
		// The muzzle binds tex and draws frame framenr. An out-of-range frame draws nothing, but
		// the matrix is still pushed and popped.
		muzzle.render(gl, tex, framenr);
		gl.glPopMatrix();
	}
	
	public void render(GL10 gl, Mesh mesh, OffsetMeshWrapper omw, PrimitiveType type, int offset,
			int numVertices) {
		gl.glPushMatrix();
		gl.glTranslatef(positionX, positionY, positionZ);
		gl.glRotatef(rotationangleX, 1, 0, 0);
		gl.glRotatef(rotationangleY, 0, 1, 0);
		gl.glRotatef(rotationangleZ, 0, 0, 1);
		// The inner wrapper pushes its own matrix on top of this one, so its offset is measured in
		// this wrapper's rotated and translated frame.
		omw.render(gl, mesh, type, offset, numVertices);
		gl.glPopMatrix();
	}

	public void render(GL10 gl, Mesh mesh, OffsetMeshWrapper omw, PrimitiveType type) {
		gl.glPushMatrix();
		gl.glTranslatef(positionX, positionY, positionZ);
		gl.glRotatef(rotationangleX, 1, 0, 0);
		gl.glRotatef(rotationangleY, 0, 1, 0);
		gl.glRotatef(rotationangleZ, 0, 0, 1);
		if (hasScale)
			gl.glScalef(scaleX, scaleY, scaleZ);
		omw.render(gl, mesh, type);
		gl.glPopMatrix();
	}
	
	public void render(GL10 gl, Muzzleflash muzzle, int framenr, SimpleTexture tex, OffsetMeshWrapper omw, PrimitiveType type) {
		
		gl.glPushMatrix();
		gl.glTranslatef(positionX, positionY, positionZ);
		gl.glRotatef(rotationangleX, 1, 0, 0);
		gl.glRotatef(rotationangleY, 0, 1, 0);
		gl.glRotatef(rotationangleZ, 0, 0, 1);
		if (hasScale)
			gl.glScalef(scaleX, scaleY, scaleZ);
		omw.render(gl, muzzle, framenr, tex, type);
		gl.glPopMatrix();
	}

	public void render(GL10 gl, AnimatedSprite sprite, int framenr) {
		gl.glPushMatrix();
		gl.glTranslatef(positionX, positionY, positionZ);
		gl.glRotatef(rotationangleX, 1, 0, 0);
		gl.glRotatef(rotationangleY, 0, 1, 0);
		gl.glRotatef(rotationangleZ, 0, 0, 1);
		if (hasScale)
			gl.glScalef(scaleX, scaleY, scaleZ);
		sprite.render(gl, framenr);
		gl.glPopMatrix();
	}

	public void render(GL10 gl, AnimatedSprite sprite, OffsetMeshWrapper omw, int framenr) {
		// Only omw's transform is applied here, and this wrapper's own fields are not used.
		omw.render(gl, sprite, framenr);
	}
	
	@Override
	public String toString() {
		// Scale is not included in the text.
		return this.getClass().getName() + "  " + "Position X" + positionX
				+ " Y" + positionY + " Z" + positionZ + " Rotation X"
				+ rotationangleX + " Y" + rotationangleY + " Z"
				+ rotationangleZ;
	}
}
