/*
 * Checks loadObj and loadMeshFile on literal text, on the bundled mp5.obj asset and on the file
 * that MeshconverterActivity writes. null is passed as GL throughout, which works because building
 * a Mesh makes no GL calls.
 */
package com.vallalin.camweapons3d.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallalin.camweapons3d.MeshconverterActivity;
import com.vallalin.camweapons3d.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MeshLoaderTest {

	private static Mesh obj(String text) throws IOException {
		return MeshLoader.loadObj(null, new ByteArrayInputStream(text.getBytes()));
	}

	@Test
	public void converterWritesTheModelAsMeshFile() throws Exception {
		// Deleted first so that only a file written by this run can pass.
		File file = new File("/sdcard/mp5.mesh");
		file.delete();
		Phone<MeshconverterActivity> phone = new Phone<MeshconverterActivity>(MeshconverterActivity.class);
		// The converter finishes as soon as it is created, having written the file.
		assertTrue(phone.activity.isFinishing());

		Mesh written = MeshLoader.loadMeshFile(null, new FileInputStream(file));
		float[] corners = MeshTest.vertices(MeshLoader.loadObj(null, phone.activity.getAssets().open("mp5.obj")));
		// 6 * 2 * 3 * 3: six quads, two triangles each, three corners, three coordinates, 108
		// floats.
		assertEquals(6 * 2 * 3 * 3, corners.length);
		assertArrayEquals(corners, MeshTest.vertices(written), 0);
	}

	@Test
	public void objFacesBecomeTexturedTriangleCorners() throws IOException {
		// Lines other than v, vt and f, vn among them, are ignored.
		Mesh mesh = obj("# comment\nmtllib a.mtl\no box\ng side\nusemtl red\ns off\n"
				+ "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvt 0.5 0.25\nvt 1 0.75\nvn 0 0 1\n"
				+ "f 1/1/1 2/2/1 3/1/1\nf 1//1 3//1 4//1\nf 1/2 2/1 3/2 4/1\n");
		assertArrayEquals(new float[] { 0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0, 1, 0,
				0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0, 1, 0 }, MeshTest.vertices(mesh), 0);

		// v/vt/vn keeps its coordinates, v//vn has none, and the quad is a fan of two triangles.
		assertArrayEquals(new float[] { 0.5f, 0.25f, 1, 0.75f, 0.5f, 0.25f, 0, 0, 0, 0, 0, 0,
				1, 0.75f, 0.5f, 0.25f, 1, 0.75f, 1, 0.75f, 1, 0.75f, 0.5f, 0.25f }, MeshTest.pointed(mesh, "glTexCoordPointer"), 0);
	}

	@Test
	public void brokenModelsAndFilesAreIOExceptions() {
		// The face names vertices 2 and 3, which don't exist; the second text has a non-numeric
		// coordinate.
		for (String text : new String[] { "v 0 0 0\nf 1 2 3\n", "v 0 zero 0\n" }) {
			try {
				obj(text);
				fail(text);
			} catch (IOException expected) {
			}
		}
		try {
			// Plain text lacks the serialization header, so ObjectInputStream fails as it is made.
			MeshLoader.loadMeshFile(null, new ByteArrayInputStream("v 0 0 0".getBytes()));
			fail();
		} catch (IOException expected) {
		}
	}
}
