package graphics;

import calc.Calc;

import java.io.File;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

/**
 * One material of an .mtl file: its colours, shininess, opacity and diffuse texture.
 */
public class Material {
	
	/**
	 * Defaults are used until the file sets them. Alpha starts at 1.
	 */
	float[] ambient = {0.2f, 0.2f, 0.2f, 1};
	float[] diffuse = {0.8f, 0.8f, 0.8f, 1};
	float[] specular = {0, 0, 0, 1};
	float shininess = 0;
	Tex texture;
	
	/**
	 * Takes one statement of the material's part of the file.
	 */
	void set(String line) {
		String[] split = line.split("[ \t]+", 2);
		if (split.length < 2) return;
		if (split[0].equals("Ka")) {
			// Only three numbers are copied and alpha stays. Fewer than three numbers throws.
			System.arraycopy(Calc.getFloatArray(split[1]), 0, ambient, 0, 3);
		} else if (split[0].equals("Kd")) {
			System.arraycopy(Calc.getFloatArray(split[1]), 0, diffuse, 0, 3);
		} else if (split[0].equals("Ks")) {
			System.arraycopy(Calc.getFloatArray(split[1]), 0, specular, 0, 3);
		} else if (split[0].equals("Ns")) {
			// .mtl files go up to 1000, OpenGL up to 128.
			shininess = Math.min(Float.parseFloat(split[1]), 128);
		} else if (split[0].equals("d")) {
			// Opacity goes into the alpha of all three colours.
			ambient[3] = diffuse[3] = specular[3] = Float.parseFloat(split[1]);
		} else if (split[0].equals("map_Kd")) {
			// The folder and extension are dropped, so the texture is looked up by its bare name.
			String name = new File(split[1]).getName();
			int extPos = name.lastIndexOf('.');
			texture = GFX.tex(extPos == -1 ? name : name.substring(0, extPos));
		}
	}
	
	/**
	 * Colour material is on for ambient and diffuse, so it is narrowed to diffuse while the
	 * ambient colour is set, and the diffuse colour goes through glColor.
	 */
	public void enable(int subImage) {
		GL2 gl = GFX.gl;
		gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT, ambient, 0);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, specular, 0);
		gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL2.GL_SHININESS, shininess);
		// Set last, while colour material tracks diffuse only, so it changes the diffuse colour
		// alone.
		gl.glColor4fv(diffuse, 0);
		if (texture != null) texture.enable(subImage);
	}
	
	public void disable() {
		GL2 gl = GFX.gl;
		if (texture != null) texture.disable();
		// The texture is switched off first, then the GFX defaults are restored.
		gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, GFX.specularColor, 0);
		gl.glMateriali(GL.GL_FRONT_AND_BACK, GL2.GL_SHININESS, GFX.specularWeight);
		gl.glColor4fv(GFX.WHITE, 0);
	}
}
