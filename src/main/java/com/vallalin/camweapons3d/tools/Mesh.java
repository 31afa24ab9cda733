/*
 * Collects vertices through texCoord and vertex calls, then draws them either from client memory
 * or, after update, from GL buffer objects. vertex appends to fixed-size arrays and drops the
 * cached client buffers; render rebuilds those on demand unless update has stored the data in
 * buffer objects, in which case it points GL at offsets in them. dispose deletes the buffer
 * objects, after which render falls back to client memory.
 */
package com.vallalin.camweapons3d.tools;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Vertex positions with optional texture coordinates, filled vertex by vertex and drawn with
 * glDrawArrays. Only the vertex data is serialized; the GL buffers belong to one context and are
 * made again after loading. No caller sets colours or normals, so only the texture flag is kept.
 */
public class Mesh implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum PrimitiveType {
		Triangles, Lines
	}

	/**
	 * Three floats per vertex, sized for maxVertices; adding more vertices than that throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final float[] vertices;
	private final float[] texCoords;
	private int numVertices = 0;
	/**
	 * Transient, so a read-back mesh starts from texture coordinate 0,0.
	 */
	private transient float s, t;

	/**
	 * Client-memory copies built lazily by render; null means stale or not yet built.
	 */
	private transient FloatBuffer vertexBuffer;
	private transient FloatBuffer texCoordBuffer;
	/** Names of the GL buffer objects made by update: vertices, then texture coordinates. */
	private transient int[] bufferIds;

	public Mesh(final GL10 gl, final int maxVertices, final boolean hasColors,
			final boolean hasTexCoords, final boolean hasNormals) {
		vertices = new float[maxVertices * 3];
		texCoords = hasTexCoords ? new float[maxVertices * 2] : null;
	}

	/**
	 * Sets the texture coordinate of the vertex that the next vertex call adds.
	 */
	public void texCoord(float s, float t) {
		this.s = s;
		this.t = t;
	}

	public void vertex(float x, float y, float z) {
		vertices[numVertices * 3] = x;
		vertices[numVertices * 3 + 1] = y;
		vertices[numVertices * 3 + 2] = z;
		if (texCoords != null) {
			texCoords[numVertices * 2] = s;
			texCoords[numVertices * 2 + 1] = t;
		}
		numVertices++;
		// Buffer objects from an earlier update still hold the old data; update must run again for
		// them to include this vertex.
		vertexBuffer = null;
		texCoordBuffer = null;
	}

	/**
	 * Puts the vertex data into GL buffer objects; later renders draw from them.
	 */
	public void update(GL11 gl) {
		// Deleting the old buffer objects first lets update be called again without piling up
		// names.
		dispose(gl);
		bufferIds = new int[texCoords != null ? 2 : 1];
		gl.glGenBuffers(bufferIds.length, bufferIds, 0);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[0]);
		// Size is in bytes: three vertices take 3 * 3 * 4 = 36.
		gl.glBufferData(GL11.GL_ARRAY_BUFFER, numVertices * 3 * 4, buffer(vertices, 3), GL11.GL_STATIC_DRAW);
		if (texCoords != null) {
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[1]);
			gl.glBufferData(GL11.GL_ARRAY_BUFFER, numVertices * 2 * 4, buffer(texCoords, 2), GL11.GL_STATIC_DRAW);
		}
		// Unbinding matters because while an array buffer is bound, GL treats pointer arguments as
		// offsets into it.
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
	}

	public void render(GL10 gl) {
		render(gl, PrimitiveType.Triangles);
	}

	public void render(GL10 gl, PrimitiveType type) {
		render(gl, type, 0, numVertices);
	}

	/**
	 * Draws numVertices vertices from vertex offset on; a count of 0 draws nothing.
	 */
	public void render(GL10 gl, PrimitiveType type, int offset, int numVertices) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		if (texCoords != null)
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		if (bufferIds != null) {
			GL11 gl11 = (GL11) gl;
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[0]);
			gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
			if (texCoords != null) {
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[1]);
				gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
			}
			// The pointers already captured the buffer bound when they were set, so unbinding here
			// leaves the draw intact.
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		} else {
			if (vertexBuffer == null) {
				vertexBuffer = buffer(vertices, 3);
				if (texCoords != null)
					texCoordBuffer = buffer(texCoords, 2);
			}
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
			if (texCoords != null)
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
		}
		gl.glDrawArrays(type == PrimitiveType.Lines ? GL10.GL_LINES : GL10.GL_TRIANGLES, offset, numVertices);
		// Disabling both arrays again keeps a later draw without texture coordinates from reading
		// this mesh's stale pointer.
		if (texCoords != null)
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	/**
	 * Frees the GL buffer objects; a second call does nothing.
	 */
	public void dispose(GL10 gl) {
		if (bufferIds != null) {
			((GL11) gl).glDeleteBuffers(bufferIds.length, bufferIds, 0);
			bufferIds = null;
		}
	}

	private FloatBuffer buffer(float[] data, int size) {
		// Direct, native-order memory as GL client arrays need; only the numVertices filled
		// entries are copied, so two vertices of size 3 give 6 floats even when capacity is
		// larger.
		FloatBuffer buffer = ByteBuffer.allocateDirect(numVertices * size * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(data, 0, numVertices * size);
		buffer.position(0);
		return buffer;
	}
}
