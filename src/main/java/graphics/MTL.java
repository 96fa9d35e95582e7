package graphics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * The material libraries: every .mtl file in res/models, each kept under its file name with its
 * materials under their names.
 */
public class MTL {
	
	/**
	 * This map is static, so each new MTL adds or replaces libraries by file name.
	 */
	private static HashMap<String, HashMap<String, Material>> libraries = new HashMap<String, HashMap<String, Material>>();
	
	public MTL() {
		File folder = new File("res/models");
		System.out.print("Load material libraries: res/models ... ");
		if (folder.isDirectory()) {
			// A missing folder leaves no libraries loaded. The list order is unspecified, but each
			// file has its own key.
			for (String file : folder.list()) {
				if (file.toLowerCase().endsWith(".mtl")) {
					libraries.put(file, load(new File(folder, file)));
				}
			}
		}
		System.out.println("... done.");
	}
	
	private static HashMap<String, Material> load(File file) {
		HashMap<String, Material> materials = new HashMap<String, Material>();
		Material m = null;
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = br.readLine()) != null) {
				line = strip(line, 0);
				if (line.startsWith("newmtl")) {
					m = new Material();
					// The name is what follows "newmtl". A repeated name replaces the material
					// before it.
					materials.put(strip(line, 6), m);
				} else if (m != null) {
					// Statements before the first newmtl are ignored.
					m.set(line);
				}
			}
		} catch (IOException | NumberFormatException e) {
			// After a failure, the materials read so far are still returned.
			System.err.println("Material library loader fail: " + file);
			e.printStackTrace();
		}
		return materials;
	}
	
	/**
	 * The material name of the library file mtllib, or null.
	 */
	public static Material getMaterial(String mtllib, String name) {
		HashMap<String, Material> materials = libraries.get(mtllib);
		return materials == null ? null : materials.get(name);
	}
	
	/**
	 * The line from index start on, without a # comment, trimmed.
	 */
	public static String strip(String line, int start) {
		// start must not be past the end of the line.
		line = line.substring(start);
		int comment = line.indexOf('#');
		if (comment != -1) line = line.substring(0, comment);
		return line.trim();
	}
}
