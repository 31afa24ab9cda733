/*
 * Two ways to get a Mesh from a stream, both closing the stream and turning malformed input into
 * IOException. loadObj reads the whole text first and builds the mesh afterwards, since Mesh needs
 * its vertex count up front; loadMeshFile deserializes a Mesh whose GL buffers then have to be
 * made again by update.
 */
package com.vallalin.camweapons3d.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Reads meshes from Wavefront OBJ models and from serialized .mesh files.
 */
public class MeshLoader {

	/**
	 * Builds a textured triangle mesh with one vertex per face corner. Corners are written v,
	 * v/vt, v/vt/vn or v//vn with 1-based indexes; a face of more than three corners is split
	 * into a fan. Corners without vt get texture coordinate 0,0.
	 */
	public static Mesh loadObj(GL10 gl, InputStream in) throws IOException {
		ArrayList<float[]> positions = new ArrayList<float[]>();
		ArrayList<float[]> uvs = new ArrayList<float[]>();
		ArrayList<String[]> triangles = new ArrayList<String[]>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Trimming first keeps leading spaces from producing an empty first token; blank
				// lines and other keywords such as vn, o or usemtl match nothing and are skipped.
				String[] tokens = line.trim().split("\\s+");
				if (tokens[0].equals("v")) {
					positions.add(new float[] { Float.parseFloat(tokens[1]),
							Float.parseFloat(tokens[2]), Float.parseFloat(tokens[3]) });
				} else if (tokens[0].equals("vt")) {
					uvs.add(new float[] { Float.parseFloat(tokens[1]), Float.parseFloat(tokens[2]) });
				} else if (tokens[0].equals("f")) {
					// Fan split: corners a b c d give triangles a b c and a c d; a face of fewer
					// than three corners adds none.
					for (int i = 2; i < tokens.length - 1; i++)
						triangles.add(new String[] { tokens[1], tokens[i], tokens[i + 1] });
				}
			}
			Mesh mesh = new Mesh(gl, triangles.size() * 3, false, true, false);
			for (String[] triangle : triangles) {
				for (String corner : triangle) {
					String[] parts = corner.split("/");
					if (parts.length > 1 && parts[1].length() > 0) {
						// OBJ indexes start at 1; an index of 0, a negative one or one past the
						// list throws here and becomes the IOException below.
						float[] uv = uvs.get(Integer.parseInt(parts[1]) - 1);
						mesh.texCoord(uv[0], uv[1]);
					} else {
						mesh.texCoord(0, 0);
					}
					float[] p = positions.get(Integer.parseInt(parts[0]) - 1);
					mesh.vertex(p[0], p[1], p[2]);
				}
			}
			return mesh;
		} catch (RuntimeException e) {
			throw new IOException("Bad OBJ model", e);
		} finally {
			reader.close();
		}
	}

	/**
	 * Reads a mesh written with ObjectOutputStream.
	 */
	public static Mesh loadMeshFile(GL10 gl, InputStream in) throws IOException {
		ObjectInputStream objects = new ObjectInputStream(in);
		try {
			Object mesh = objects.readObject();
			if (!(mesh instanceof Mesh))
				throw new IOException("Not a mesh: " + mesh);
			return (Mesh) mesh;
		} catch (ClassNotFoundException e) {
			throw new IOException("Not a mesh", e);
		} finally {
			objects.close();
		}
	}
}
