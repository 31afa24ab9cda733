/*
 * Tests Mesh and the types that draw through it against FakeGL, whose gl records each call in
 * calls as an array of method name and arguments. vertices and pointed read back what a render
 * passes to the pointer calls, using their own FakeGL so the test's recording is untouched; the
 * serialization test then checks that the buffer objects made by update carry the same data.
 */
package com.vallalin.camweapons3d.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.vallalin.camweapons3d.FakeGL;
import com.vallalin.camweapons3d.tools.Mesh.PrimitiveType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.FloatBuffer;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

@RunWith(RobolectricTestRunner.class)
public class MeshTest {

	private final FakeGL fake = new FakeGL();
	private final GL11 gl = fake.gl;

	/** The positions that a render of the mesh hands to GL from client memory. */
	static float[] vertices(Mesh mesh) {
		return pointed(mesh, "glVertexPointer");
	}

	/** The data that a render of the mesh hands to the named GL pointer call from client memory. */
	static float[] pointed(Mesh mesh, String pointer) {
		FakeGL fake = new FakeGL();
		mesh.render(fake.gl, PrimitiveType.Triangles);
		// Index 4 is the pointer argument after name, size, type and stride; it is a FloatBuffer
		// only when no buffer objects exist.
		FloatBuffer buffer = (FloatBuffer) fake.calls(pointer).get(0)[4];
		// render leaves the buffer at position 0, so remaining is numVertices times the component
		// count.
		float[] data = new float[buffer.remaining()];
		buffer.get(data);
		return data;
	}

	private Object[] lastDraw() {
		List<Object[]> draws = fake.calls("glDrawArrays");
		return draws.isEmpty() ? null : draws.get(draws.size() - 1);
	}

	@Test
	public void framesDrawTheirSixVerticesThroughTheWrapper() {
		SimpleTexture tex = new SimpleTexture(gl, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		int name = ((int[]) fake.calls("glGenTextures").get(0)[2])[0];
		OffsetMeshWrapper wrapper = new OffsetMeshWrapper(0, 0, 0, 1, 2, 3);

		// Frames are six vertices each and 1-based: frame 3 starts at vertex (3 - 1) * 6 = 12.
		wrapper.render(gl, new Muzzleflash(gl, 4, 1, 5f, 0.2f), 3, tex, PrimitiveType.Triangles);
		assertArrayEquals(new Object[] { "glDrawArrays", GL10.GL_TRIANGLES, 12, 6 }, lastDraw());
		assertArrayEquals(new Object[] { "glBindTexture", GL10.GL_TEXTURE_2D, name },
				fake.calls("glBindTexture").get(fake.calls("glBindTexture").size() - 1));
		// The wrapper's last three constructor arguments are the offset, applied as a translate
		// inside a balanced push and pop.
		assertArrayEquals(new Object[] { "glTranslatef", 1f, 2f, 3f }, fake.calls("glTranslatef").get(0));
		assertEquals(fake.calls("glPushMatrix").size(), fake.calls("glPopMatrix").size());

		AnimatedSprite sprite = new AnimatedSprite(gl, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 2, 2, 1f);
		wrapper.render(gl, sprite, 4);
		// Frame 4 of the sprite starts at vertex (4 - 1) * 6 = 18.
		assertArrayEquals(new Object[] { "glDrawArrays", GL10.GL_TRIANGLES, 18, 6 }, lastDraw());
		// The sprite turns blending off again just before its last call.
		assertArrayEquals(new Object[] { "glDisable", GL10.GL_BLEND }, fake.calls.get(fake.calls.size() - 2));

		// Frames are 1-based: 0 and one past the last draw nothing.
		int draws = fake.calls("glDrawArrays").size();
		wrapper.render(gl, sprite, 0);
		wrapper.render(gl, sprite, 5);
		assertEquals(draws, fake.calls("glDrawArrays").size());
	}

	@Test
	public void linesHaveNoTextureCoordinates() {
		Mesh line = new Mesh(gl, 2, false, false, false);
		line.vertex(0, 0, -1);
		line.vertex(0, 0, -10);
		line.render(gl, PrimitiveType.Lines);
		assertArrayEquals(new Object[] { "glDrawArrays", GL10.GL_LINES, 0, 2 }, lastDraw());
		assertEquals(0, fake.calls("glTexCoordPointer").size());
		// Two vertices give six floats, in the order they were added.
		assertArrayEquals(new float[] { 0, 0, -1, 0, 0, -10 }, vertices(line), 0);
	}

	@Test
	public void serializedMeshDrawsTheSameVerticesFromBufferObjects() throws IOException {
		Mesh mesh = new Mesh(gl, 3, false, true, false);
		// Set once, the coordinate is copied into every vertex added after it.
		mesh.texCoord(0.25f, 0.75f);
		mesh.vertex(1, 2, 3);
		mesh.vertex(4, 5, 6);
		mesh.vertex(7, 8, 9);
		mesh.update(gl);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(mesh);
		out.close();

		// Buffer names are transient, so the read mesh renders from client memory until update.
		Mesh read = MeshLoader.loadMeshFile(gl, new ByteArrayInputStream(bytes.toByteArray()));
		assertArrayEquals(new float[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, vertices(read), 0);

		// After update, renders draw from the buffer objects that hold the same data.
		read.update(gl);
		// glBufferData calls 0 and 1 came from the first mesh's update; call 2 holds the read
		// mesh's positions, with the data at index 3.
		FloatBuffer stored = (FloatBuffer) fake.calls("glBufferData").get(2)[3];
		assertEquals(9, stored.remaining());
		// Index 6 is the x of the third vertex.
		assertEquals(7f, stored.get(6), 0);
		fake.calls.clear();
		read.render(gl);
		// With a buffer bound, the pointer is offset 0, not client memory.
		assertArrayEquals(new Object[] { "glVertexPointer", 3, GL10.GL_FLOAT, 0, 0 }, fake.calls("glVertexPointer").get(0));
		assertArrayEquals(new Object[] { "glDrawArrays", GL10.GL_TRIANGLES, 0, 3 }, lastDraw());

		read.dispose(gl);
		read.dispose(gl);
		// The second dispose finds no names and deletes nothing.
		assertEquals(1, fake.calls("glDeleteBuffers").size());
	}
}
