package graphics;

import calc.Calc;

import com.jogamp.common.nio.Buffers;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;

import main.Main;

/**
 * This class contains graphical functionality.
 * The latter encompasses structural organization of the texture and shape database and a thin wrapper around the JOGL library.
 */
public class GFX {
	// global constants
	// numeric constants
	public static final float LIGHT_DIRECTIONAL = 0;
	public static final float LIGHT_POSITIONAL = 1;
	public static final int CENTER = -1;
	public static final int EAST = 0;
	public static final int NORTHEAST = 1;
	public static final int NORTH = 2;
	public static final int NORTHWEST = 3;
	public static final int WEST = 4;
	public static final int SOUTHWEST = 5;
	public static final int SOUTH = 6;
	public static final int SOUTHEAST = 7;

	// color arrays
	public static final float[]
			BLACK = { 0.000f, 0.000f, 0.000f, 1.000f }, // 0
			WHITE = { 1.000f, 1.000f, 1.000f, 1.000f }, // 1
			DKGRAY = { 0.250f, 0.250f, 0.250f, 1.000f }, // 2
			GRAY = { 0.500f, 0.500f, 0.500f, 1.000f }, // 3
			LTGRAY = { 0.750f, 0.750f, 0.750f, 1.000f }, // 4
			RED = { 1.000f, 0.000f, 0.000f, 1.000f }, // 5
			GREEN = { 0.000f, 1.000f, 0.000f, 1.000f }, // 6
			BLUE = { 0.000f, 0.000f, 1.000f, 1.000f }, // 7
			YELLOW = { 1.000f, 1.000f, 0.000f, 1.000f }, // 8
			CYAN = { 0.000f, 1.000f, 1.000f, 1.000f }, // 9
			MAGENTA = { 1.000f, 0.000f, 1.000f, 1.000f }, // 10
			ORANGE = { 1.000f, 0.500f, 0.000f, 1.000f };
	
	// class fields
	// core object fields
	public static GFX gfx; // static instance accessor

	// read-only fields accessible by all components
	public static GL2 gl; // the current GL state
	public static GLU glu; // an accessory to GL2 in some processes

	// texture management fields
	private static HashMap<String, Tex> textures; // texture database

	// world state fields
	private static int currentCullFace;
	private static float[] projMatrix;

	// performance fields
	// pre-loaded shapes
	public static HPR unitSquare, unitSquareTesselated2, unitSquareTesselated4, unitSquareTesselated8; // squares
	public static HPR unitCube; // cubes
	public static HPR unitSphere1, unitSphere2; // spheres
	public static HPR unitCylinder1, unitCylinder2; // cylinders

	// lighting and shading settings
	public static float[] ambientColor = new float[] { .92f, .92f, .92f, 1 };
	public static float[] specularColor = new float[] { 0, 0, 0, 0 };
	public static float[] emitColor = new float[] { 0, 0, 0, 1 };
	public static int specularWeight = 32;

	private static boolean[] lightEnabled; // a convenience array to avoid updating lighting (for performance)
	private static float[] lightVector; // 4 values per light: direction/position (XYZ) and the directional/positional switch

	private static float zFar, zNear; // location of the frustum.

	// constructor

	/** JOGL OpenGL Framework
	 * @param gl the GL2 environment used for processing drawing requests
	 */
	public GFX(GL gl) {
		GFX.gl = (GL2)gl;
		String[] extensions =
				{
						"GL_EXT_copy_texture", "GL_EXT_texture3D", "GL_NV_texgen_reflection", "WGL_EXT_pixel_format", "GL_ARB_multitexture", "GL_ARB_multisample",
						"GL_ARB_vertex_buffer_object", "GL_ARB_texture_non_power_of_two", "GL_ARB_texture_rectangle", "GL_ARB_framebuffer_object", "WGL_ARB_pixel_format"
				};
		for (String ext : extensions)
			System.out.println(ext + ": " + gl.isExtensionAvailable(ext));
		GFX.glu = GLU.createGLU(gl);
		textures = new HashMap<String, Tex>();

		gfx = this; // assign tool instance
		// Strips are split before loadDir so that the frames they write into res/textures are
		// loaded in the same pass. gl must already be assigned, because loading uploads textures.
		splitStrips("res/strips","res/textures",false); // split all strips
		splitStrips("res/stripsT","res/textures", true); // split all strips with bottom-left transparency

		loadDir("res/textures"); // load all textures

		// set up lighting
		lightEnabled = new boolean[8]; // one flag per light
		lightVector = new float[32]; // 4 values for each of the 8 lights
		// Shading is set before the lights are configured. setLights only uploads positions for
		// lights that are flagged as enabled, so enableLight comes before it.
		defaultShading();

		enableLight(0);
		setLight(0, -1f / 4, -1f / 4, 3f / 20, LIGHT_DIRECTIONAL); // storing key light
		setLightColor(0, WHITE);
		enableLight(1);
		setLight(1, 1f / 3, 2f / 3, -1f / 20, LIGHT_DIRECTIONAL); // storing fill light
		setLightColor(1, WHITE);
		setLights(); // upload the light positions

		generateShapes();
	}

	// static (context-unrelated) methods
	public static float[] mix(float[] p1, float[] p2, float k) {
		float u = 1 - k;
		return new float[] { p1[0] * u + p2[0] * k, p1[1] * u + p2[1] * k, p1[2] * u + p2[2] * k, p1[3] * u + p2[3] * k };
	}

	/**
	 * It returns a new array, so the shared color constants are never modified.
	 */
	public static float[] alpha(float[] p, float a) {
		return new float[] { p[0], p[1], p[2], a };
	}

	// file load methods
	private void splitStrips(String path, String newPath, boolean transparency) {
		File folder = new File(path);
		File newFolder = new File(newPath);
		System.out.print("Split strips from " + path + " to " + newPath + " ... ");
		if (folder.isDirectory() && newFolder.isDirectory()) {
			for (String file : folder.list()) {
				splitStrip(path + "/" + file, newPath, transparency);
			}
		}
		System.out.println("... done.");
	}

	private void loadDir(String path) {
		File folder = new File(path);
		System.out.print("Load graphics dir: " + path + " ... ");
		if (folder.isDirectory()) {
			for (String file : folder.list()) {
				loadTexture(path + "/" + file);
			}
		}
		System.out.println("... done.");
	}

	/** Split a file into a number of texture constituents, then store these
	 *
	 * @param fileName the strip image to split
	 * @param dest the directory receiving the split images
	 * @param transparent whether the lower-left pixel color becomes transparent
	 */
	public void splitStrip(String fileName, String dest, boolean transparent) {
		String format = "png";
		// start loading image.
		String texName = new File(fileName).getName();
		int extPos = texName.lastIndexOf('.');
		if (extPos == -1) return;
		String ext = texName.substring(extPos + 1).toLowerCase();
		if (ext.equals("png") || ext.equals("gif") || ext.equals("jpg") || ext.equals("jpeg") || ext.equals("bmp") || ext.equals("tif") || ext.equals("tiff")) {
			texName = texName.substring(0, extPos);
		} else
			return;

		// object splitting, in case of multiple sprites. The name format of a texture is <name>[_<images>]. The name has -only- a num if including images.
		int setImages;
		int loadAt = texName.lastIndexOf('_');
		if (loadAt >= 0) {
			try {
				setImages = Integer.parseInt(texName.substring(loadAt + 1));
				texName = texName.substring(0, loadAt);
			} catch (NumberFormatException e) {
				setImages = 1;
			}
		} else
			setImages = 1;
		File destTest = new File(dest + "/" + texName + "_" + setImages + "_" + "0." + format);
		File source = new File(fileName);
		if (destTest.exists())
			System.out.print("(re)");
		try {
			BufferedImage bi = ImageIO.read(source);
			// Frame width uses integer division. A 250-pixel strip of 8 frames gives frames 31
			// wide, and the last 2 columns are dropped.
			int nwidth = bi.getWidth() / setImages;
			int nheight = bi.getHeight();
			System.out.print("splitting " + texName + "(" + setImages + ") ");
			for (int i = 0; i < setImages; i++) {
				BufferedImage ni = bi.getSubimage(i * nwidth, 0, nwidth, nheight);
				if (transparent) {
					// The copy is made in TYPE_INT_ARGB so that makeTransparent's int data
					// elements and getRGB hold the same ARGB value. The bottom-left pixel's color
					// is the one cleared.
					ni = makeARGBCopy(ni);
					makeTransparent(ni, ni.getRGB(0, ni.getHeight() - 1));
				}
				ImageIO.write(ni, format, new File(dest + "/" + texName + "_" + setImages + "_" + i + "." + format));
			}
		} catch (IOException exc) {
			exc.printStackTrace();
			System.err.println("Loading strip " + texName + " failed miserably");
		}

	}

	/**
	 * Every pixel exactly equal to rgb becomes 0, which is fully transparent. This relies on the
	 * image being TYPE_INT_ARGB so that each data element is one packed int.
	 */
	private void makeTransparent(BufferedImage ni, int rgb) {
		WritableRaster wr = ni.getRaster();
		int[] imgArray = new int[ni.getWidth() * ni.getHeight()];
		wr.getDataElements(0, 0, ni.getWidth(), ni.getHeight(), imgArray);
		for (int i = imgArray.length - 1; i >= 0; i--)
			if (imgArray[i] == rgb)
				imgArray[i] = 0;
		wr.setDataElements(0, 0, ni.getWidth(), ni.getHeight(), imgArray);
	}

	public static BufferedImage makeARGBCopy(Image i) {// reorganize image bytes into alpha-aware format.
		BufferedImage target = new BufferedImage(i.getWidth(null), i.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = target.createGraphics();
		g.drawImage(i, 0, 0, null);
		g.dispose();
		return target;
	}

	public static BufferedImage makeByteBGRCopy(Image i) {// reorganize image bytes into 3-byte BGR format.
		BufferedImage target = new BufferedImage(i.getWidth(null), i.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = target.createGraphics();
		g.drawImage(i, 0, 0, null);
		g.dispose();
		return target;
	}

	/** Load a texture from file. Format is name[[_<subTextureCount>]_<subTexture>].<format>
	 *
	 * @param fileName the image file to load
	 */
	public void loadTexture(String fileName) {
		// start loading image.
		String texName = new File(fileName).getName();
		int extPos = texName.lastIndexOf('.');
		if (extPos == -1) return;
		String ext = texName.substring(extPos + 1).toLowerCase();
		if (ext.equals("png") || ext.equals("gif") || ext.equals("jpg") || ext.equals("jpeg") || ext.equals("bmp") || ext.equals("tif") || ext.equals("tiff")) {
			texName = texName.substring(0, extPos);
		} else
			// illegal file type.
			return;

		// object splitting, in case of multiple sprites.
		int loadAt = texName.lastIndexOf('_');
		int cur = 0, set = 1;
		if (loadAt >= 0) {// Got at least one number?
			try {// a number exists.
					// the last number is the loaded subtexture.
				cur = Integer.parseInt(texName.substring(loadAt + 1));
				texName = texName.substring(0, loadAt);
			} catch (NumberFormatException e) {
				// no number: keep cur=0.
			}
		}
		// The second number is searched for in the name that is left after the sub-image number
		// has been removed.
		loadAt = texName.lastIndexOf('_');
		if (loadAt >= 0) {// Got a second number?
			try {// a second number exists: the number of subtextures.
				set = Integer.parseInt(texName.substring(loadAt + 1));
				texName = texName.substring(0, loadAt);
			} catch (NumberFormatException e) {// Don't do that, then.
					// without a subtexture count, the first number is dropped.
				cur = 0;
			}
		} else
			cur = 0; // no subtexture count either: the first number is dropped.
		// begin loading texture (Texture).
		try {
			System.out.print(texName + "(" + cur + "/" + set + ") ");
			InputStream stream = new FileInputStream(fileName);
			BufferedImage bi = ImageIO.read(stream);
			stream.close();
			int width = bi.getWidth(), height = bi.getHeight();
			int texWidth, texHeight;
			if (Main.forcePOTs) {
				// Each dimension is rounded up to a power of two. For example, 100x60 becomes
				// 128x64.
				texWidth = (int) Math.pow(2, Math.ceil(Calc.log2(width)));
				texHeight = (int) Math.pow(2, Math.ceil(Calc.log2(height)));
			} else {
				texWidth = width;
				texHeight = height;
			}
			// This is converted to one fixed pixel layout so the byte extraction below always sees
			// the same layout, whatever format the file decoded to.
			if (bi.getType() != BufferedImage.TYPE_4BYTE_ABGR) {
				BufferedImage old = bi;
				bi = new BufferedImage(old.getWidth(), old.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
				Graphics g = bi.createGraphics();
				g.drawImage(old, 0, 0, null);
				g.dispose();
				old.flush();

				System.out.print("->RGBA8 ");
			}
			// After the ABGR conversion, the raster's data elements come out as 4 bytes per pixel
			// in band order R, G, B, A. That order matches GL_RGBA / GL_UNSIGNED_BYTE.
			byte[] imgArray = new byte[bi.getWidth() * bi.getHeight() * 4];
			bi.getRaster().getDataElements(0, 0, bi.getWidth(), bi.getHeight(), imgArray);
			ByteBuffer buf = ByteBuffer.wrap(imgArray);
			int[] textureObject;
			Tex t;
			// Every sub-image of one name shares a single Tex, including its array of texture ids.
			// The array length and the width and height come from whichever file of that name is
			// loaded first.
			if (textures.containsKey(texName)) {// not first instance of texture.
				t = textures.get(texName);
				textureObject = t.tex;
			} else {
				textureObject = new int[set];
				t = new Tex(texName, textureObject, width, height);
				textures.put(texName, t);
			}
			int[] temp = new int[1];
			gl.glGenTextures(1, temp, 0);
			textureObject[cur] = temp[0];
			gl.glBindTexture(GL.GL_TEXTURE_2D, textureObject[cur]);
			if (Main.forcePOTs) {
				System.out.print("->" + texWidth + "x" + texHeight + " ");
				// allocate the power-of-two texture, then upload the image into its corner
				gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA8, texWidth, texHeight, 0, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, Buffers.newDirectByteBuffer(texWidth * texHeight * 4));
				gl.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, width, height, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, buf);
				// The image fills only the lower-left corner of the enlarged texture, so texture
				// coordinates must be scaled. For 100x60 in 128x64, xMult = 0.78125 and yMult =
				// 0.9375. Without forcePOTs these keep the values that Tex gives them.
				t.xMult = (float) width / texWidth;
				t.yMult = (float) height / texHeight;
			} else {
				gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA8, texWidth, texHeight, 0, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, buf);
			}

			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, Main.bilinearMin ? GL.GL_LINEAR : GL.GL_NEAREST);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, Main.bilinearMag ? GL.GL_LINEAR : GL.GL_NEAREST);
		} catch (IOException exc) {
			exc.printStackTrace();
			System.err.println("Loading texture " + texName + " failed miserably");
		}

	}

	/** Retrieve the latest instance of given texture.
	 * @param textureName the name of the texture to retrieve
	 * @return the texture by the given name
	 */
	public static Tex tex(String textureName) {
		Tex t = textures.get(textureName);
		if (t == null) {
			System.err.println("Texture " + textureName + " not found!");
		}
		return t;
	}

	/** Initialize shape fields
	 */
	private void generateShapes() {
		unitSquare = genSquare(1);
		unitSquareTesselated2 = genSquareTesselated(2, 1);
		unitSquareTesselated4 = genSquareTesselated(4, 1);
		unitSquareTesselated8 = genSquareTesselated(8, 1);
		unitCube = genCube(1);
		unitSphere1 = genSphere(8, 6);
		unitSphere2 = genSphere(20, 16);
		unitCylinder1 = genCylinder(6);
		unitCylinder2 = genCylinder(16);
	}

	public static HPR genSquare(int textureRepeat) {
		// This is a four-vertex triangle strip facing +z. The texture coordinates run up to
		// textureRepeat so the texture tiles that many times.
		HPR o = genHPR(GL.GL_STATIC_DRAW, GL.GL_TRIANGLE_STRIP, true, false, false, true, false);
		// TODO: assign Vertex constants to avoid this crap.
		o.addVertex(new Vertex(new float[] { -1, 1, 0 }, new float[] { 0, 0, 1 }, null, new float[] { 0, textureRepeat }, null));
		o.addVertex(new Vertex(new float[] { -1, -1, 0 }, new float[] { 0, 0, 1 }, null, new float[] { 0, 0 }, null));
		o.addVertex(new Vertex(new float[] { 1, 1, 0 }, new float[] { 0, 0, 1 }, null, new float[] { textureRepeat, textureRepeat }, null));
		o.triangle(false); // start with front face
		o.addVertex(new Vertex(new float[] { 1, -1, 0 }, new float[] { 0, 0, 1 }, null, new float[] { textureRepeat, 0 }, null));
		o.addIndex(o.getIndex() - 1); // trigger front face
		o.end();
		return o;
	}

	/**
	 * Vertices form a (tesselation+1) by (tesselation+1) grid, and each cell emits two triangles.
	 * With tesselation 2, cell (0,0) gives indices 3,0,1 and 4,3,1. An index may refer to a vertex
	 * in the next row that is added later in the loop.
	 */
	public static HPR genSquareTesselated(int tesselation, int textureRepeat) {
		HPR o = genHPR(GL.GL_STATIC_DRAW, GL.GL_TRIANGLES, true, false, false, true, false);
		// The float step accumulates, so the last grid line may land a little past 1. A bound half
		// a step past 1 includes that line and none after it.
		for (float y = -1; y < 1 + 1. / tesselation; y += 2. / tesselation) {
			for (float x = -1; x < 1 + 1. / tesselation; x += 2. / tesselation) {
				o.addVertex(new Vertex(new float[] { x, y, 0 }, new float[] { 0, 0, 1 }, null, new float[] { (x + 1) / 2 * textureRepeat, (y + 1) / 2 * textureRepeat }, null));
				// These are the grid column and row of the current vertex, rounded to the nearest
				// grid line since the coordinates carry the accumulated error. Each vertex below the
				// last column and row starts a cell.
				int i = Math.round((x + 1) * tesselation / 2);
				int j = Math.round((y + 1) * tesselation / 2);
				if (i < tesselation && j < tesselation) {
					o.addIndex(i + (j + 1) * (tesselation + 1));
					o.addIndex(i + j * (tesselation + 1));
					o.addIndex(i + 1 + j * (tesselation + 1));
					o.addIndex(i + 1 + (j + 1) * (tesselation + 1));
					o.addIndex(i + (j + 1) * (tesselation + 1));
					o.addIndex(i + 1 + j * (tesselation + 1));
				}

			}
		}
		o.end();
		return o;
	}

	/**
	 * Each face has four vertices with their own normal, so the edges stay sharp. The
	 * quad(true/false) flag matches each face's vertex order to its outward direction.
	 */
	public static HPR genCube(int textureRepeat) {
		// TODO: configurable down or up texcoord (in pixels?)
		HPR o = genHPR(GL.GL_STATIC_DRAW, GL.GL_TRIANGLES, true, false, false, true, false);
		// left
		o.addVertex(new Vertex(new float[] { -1, -1, -1 }, new float[] { -1, 0, 0 }, null, new float[] { 0, textureRepeat }, null));
		o.addVertex(new Vertex(new float[] { -1, -1, 1 }, new float[] { -1, 0, 0 }, null, new float[] { 0, 0 }, null));
		o.addVertex(new Vertex(new float[] { -1, 1, -1 }, new float[] { -1, 0, 0 }, null, new float[] { textureRepeat, textureRepeat }, null));
		o.addVertex(new Vertex(new float[] { -1, 1, 1 }, new float[] { -1, 0, 0 }, null, new float[] { textureRepeat, 0 }, null));
		o.quad(false); // start with front face
		// right
		o.addVertex(new Vertex(new float[] { 1, -1, -1 }, new float[] { 1, 0, 0 }, null, new float[] { textureRepeat, textureRepeat }, null));
		o.addVertex(new Vertex(new float[] { 1, -1, 1 }, new float[] { 1, 0, 0 }, null, new float[] { textureRepeat, 0 }, null));
		o.addVertex(new Vertex(new float[] { 1, 1, -1 }, new float[] { 1, 0, 0 }, null, new float[] { 0, textureRepeat }, null));
		o.addVertex(new Vertex(new float[] { 1, 1, 1 }, new float[] { 1, 0, 0 }, null, new float[] { 0, 0 }, null));
		o.quad(true); // trigger front face
		// front
		o.addVertex(new Vertex(new float[] { -1, -1, -1 }, new float[] { 0, -1, 0 }, null, new float[] { 0, textureRepeat }, null));
		o.addVertex(new Vertex(new float[] { -1, -1, 1 }, new float[] { 0, -1, 0 }, null, new float[] { 0, 0 }, null));
		o.addVertex(new Vertex(new float[] { 1, -1, -1 }, new float[] { 0, -1, 0 }, null, new float[] { textureRepeat, textureRepeat }, null));
		o.addVertex(new Vertex(new float[] { 1, -1, 1 }, new float[] { 0, -1, 0 }, null, new float[] { textureRepeat, 0 }, null));
		o.quad(true); // trigger front face
		// back
		o.addVertex(new Vertex(new float[] { -1, 1, -1 }, new float[] { 0, 1, 0 }, null, new float[] { textureRepeat, textureRepeat }, null));
		o.addVertex(new Vertex(new float[] { -1, 1, 1 }, new float[] { 0, 1, 0 }, null, new float[] { textureRepeat, 0 }, null));
		o.addVertex(new Vertex(new float[] { 1, 1, -1 }, new float[] { 0, 1, 0 }, null, new float[] { 0, textureRepeat }, null));
		o.addVertex(new Vertex(new float[] { 1, 1, 1 }, new float[] { 0, 1, 0 }, null, new float[] { 0, 0 }, null));
		o.quad(false); // start with front face
		// top
		o.addVertex(new Vertex(new float[] { -1, -1, 1 }, new float[] { 0, 0, 1 }, null, new float[] { 0, 0 }, null));
		o.addVertex(new Vertex(new float[] { 1, -1, 1 }, new float[] { 0, 0, 1 }, null, new float[] { textureRepeat, 0 }, null));
		o.addVertex(new Vertex(new float[] { -1, 1, 1 }, new float[] { 0, 0, 1 }, null, new float[] { 0, textureRepeat }, null));
		o.addVertex(new Vertex(new float[] { 1, 1, 1 }, new float[] { 0, 0, 1 }, null, new float[] { textureRepeat, textureRepeat }, null));
		o.quad(false); // start with front face
		// bottom
		o.addVertex(new Vertex(new float[] { -1, -1, -1 }, new float[] { 0, 0, -1 }, null, new float[] { 0, 0 }, null));
		o.addVertex(new Vertex(new float[] { 1, -1, -1 }, new float[] { 0, 0, -1 }, null, new float[] { textureRepeat, 0 }, null));
		o.addVertex(new Vertex(new float[] { -1, 1, -1 }, new float[] { 0, 0, -1 }, null, new float[] { 0, textureRepeat }, null));
		o.addVertex(new Vertex(new float[] { 1, 1, -1 }, new float[] { 0, 0, -1 }, null, new float[] { textureRepeat, textureRepeat }, null));
		o.quad(true); // trigger front face

		o.end();
		return o;
	}

	/**
	 * The side uses u+1 pairs of vertices so the seam is duplicated and its texture coordinate
	 * runs from 0 to 1. Vertex 2i is on the top rim and 2i+1 on the bottom rim. The cap centers
	 * follow at indices 2u+2 and 2u+3.
	 */
	public static HPR genCylinder(int u) {
		// TODO: configurable down or up texcoord (in pixels?)
		HPR o = genHPR(GL.GL_STATIC_DRAW, GL.GL_TRIANGLES, true, false, false, true, false);
		// side
		for (int i = 0; i <= u; i++) {
			float x = (float) Math.cos(i * Math.PI * 2 / u);
			float y = (float) -Math.sin(i * Math.PI * 2 / u);
			// Side normals tilt toward the caps. They have length above 1, which GL_NORMALIZE in
			// defaultShading corrects.
			o.addVertex(new Vertex(new float[] { x, y, 1 }, new float[] { x, y, 1 }, null, new float[] { (float) i / u, 0 }, null));
			o.addVertex(new Vertex(new float[] { x, y, -1 }, new float[] { x, y, -1 }, null, new float[] { (float) i / u, 1 }, null));
		}
		// caps
		int top = o.getIndex();
		o.addVertex(new Vertex(new float[] { 0, 0, 1 }, new float[] { 0, 0, 1 }, null, new float[] { .5f, 0 }, null));
		int bottom = o.getIndex();
		o.addVertex(new Vertex(new float[] { 0, 0, -1 }, new float[] { 0, 0, -1 }, null, new float[] { .5f, 1 }, null));

		for (int i = 0; i < u; i++) {
			o.triangle(i * 2, top, (i + 1) * 2);
			o.triangle(bottom, i * 2 + 1, i * 2 + 3);
			o.quad(i * 2 + 1, i * 2 + 3, i * 2, (i + 1) * 2);
		}
		o.end();
		return o;
	}

	/**
	 * Rings j = 1..v-1 each hold u+1 vertices, including a duplicated seam. Ring j is stored at
	 * row j-1, and the poles are separate vertices added after the rings. v must be at least 2 for
	 * any ring to exist.
	 */
	public static HPR genSphere(int u, int v) {
		// TODO: configurable down or up texcoord (in pixels?)
		HPR o = genHPR(GL.GL_STATIC_DRAW, GL.GL_TRIANGLES, true, false, false, true, false);
		// side
		for (int j = 1; j < v; j++)
			for (int i = 0; i <= u; i++) {
				float z = (float) Math.cos(j * Math.PI / v);
				float w = (float) Math.sin(j * Math.PI / v);
				float x = (float) Math.cos(i * Math.PI * 2 / u) * w;
				float y = (float) -Math.sin(i * Math.PI * 2 / u) * w;
				o.addVertex(new Vertex(new float[] { x, y, z }, new float[] { x, y, z }, null, new float[] { (float) i / u, (float) j / v }, null));
			}
		// caps
		int top = o.getIndex();
		o.addVertex(new Vertex(new float[] { 0, 0, 1 }, new float[] { 0, 0, 1 }, null, new float[] { .5f, 0 }, null));
		int bottom = o.getIndex();
		o.addVertex(new Vertex(new float[] { 0, 0, -1 }, new float[] { 0, 0, -1 }, null, new float[] { .5f, 1 }, null));

		// Band 0 fans row 0 to the top pole, and band v-1 fans the last row to the bottom pole.
		// Every other band joins rows j-1 and j with quads.
		for (int j = 0; j < v; j++)
			for (int i = 0; i < u; i++)
				if (j == 0)// top
					o.triangle(i, top, i + 1);
				else if (j == v - 1)// bottom
					o.triangle(bottom, (j - 1) * (u + 1) + i, (j - 1) * (u + 1) + i + 1);
				else
					o.quad(j * (u + 1) + i, j * (u + 1) + i + 1, (j - 1) * (u + 1) + i, (j - 1) * (u + 1) + i + 1);

		o.end();
		return o;
	}

	/**
	 * A VBO is used when available, unless display lists are forced for static data. Otherwise
	 * static data goes to a display list and changing data to a vertex array.
	 */
	public static HPR genHPR(int updateMode, int faceMode, boolean useNormal, boolean useColor, boolean useAlpha, boolean useTexCoord, boolean use3DTexCoord) {
		if (Main.useVBO && (!Main.alwaysUseDisplayLists || updateMode != GL.GL_STATIC_DRAW))
			return new VBO(updateMode, faceMode, useNormal, useColor, useAlpha, useTexCoord, use3DTexCoord);
		else if (updateMode == GL.GL_STATIC_DRAW)
			return new DL(faceMode, useNormal, useColor, useAlpha, useTexCoord, use3DTexCoord);
		else
			return new VA(faceMode, useNormal, useColor, useAlpha, useTexCoord, use3DTexCoord);
	}

	/**
	 * This creates an HPR of the same kind as the model.
	 */
	public static HPR genHPRFrom(HPR model, int initialFaceMode) {
		if (model instanceof VBO)
			return new VBO((VBO) model, initialFaceMode);
		else if (model instanceof VA)
			return new VA((VA) model, initialFaceMode);
		else
			return new DL((DL) model, initialFaceMode);
	}

	// rectangle drawings
	public static void drawRectangle(float x1, float y1, float x2, float y2, String textureName, int subImage) {
		Tex tex = null;
		if (textureName != null) tex = tex(textureName);
		drawRectangle(x1, y1, x2, y2, tex, subImage);
	}

	/**
	 * A null tex is allowed. In that case the rectangle is drawn without enabling any texture.
	 */
	public static void drawRectangle(float x1, float y1, float x2, float y2, Tex tex, int subImage) {
		// without a texture, the texture coordinates have no effect
		float xMult = tex != null ? tex.xMult : 1;
		float yMult = tex != null ? tex.yMult : 1;
		if (tex != null) tex.enable(subImage);
		gl.glBegin(GL.GL_TRIANGLE_STRIP);
		gl.glTexCoord2f(0, yMult);
		gl.glVertex2f(x1, y2);
		gl.glTexCoord2f(xMult, yMult);
		gl.glVertex2f(x2, y2);
		gl.glTexCoord2f(0, 0);
		gl.glVertex2f(x1, y1);
		gl.glTexCoord2f(xMult, 0);
		gl.glVertex2f(x2, y1);
		gl.glEnd();
		if (tex != null) tex.disable();
	}

	public static void drawRectangle(float x1, float y1, float x2, float y2) {
		gl.glBegin(GL.GL_TRIANGLE_STRIP);
		gl.glVertex2f(x1, y2);
		gl.glVertex2f(x2, y2);
		gl.glVertex2f(x1, y1);
		gl.glVertex2f(x2, y1);
		gl.glEnd();
	}

	/**
	 * tex must not be null. Texture coordinates are given in image units from 0 to 1 and are
	 * scaled to the used part of the texture.
	 */
	public static void drawRectangle(float x1, float y1, float x2, float y2, float tx1, float ty1, float tx2, float ty2, Tex tex, int subImage) {
		tex.enable(subImage);
		gl.glBegin(GL.GL_TRIANGLE_STRIP);
		gl.glTexCoord2f(tex.xMult * tx1, tex.yMult * ty2);
		gl.glVertex2f(x1, y2);
		gl.glTexCoord2f(tex.xMult * tx2, tex.yMult * ty2);
		gl.glVertex2f(x2, y2);
		gl.glTexCoord2f(tex.xMult * tx1, tex.yMult * ty1);
		gl.glVertex2f(x1, y1);
		gl.glTexCoord2f(tex.xMult * tx2, tex.yMult * ty1);
		gl.glVertex2f(x2, y1);
		gl.glEnd();
		tex.disable();
	}

	public static void drawRectangle(float x1, float y1, float x2, float y2, float tx1, float ty1, float tx2, float ty2) {
		gl.glBegin(GL.GL_TRIANGLE_STRIP);
		gl.glTexCoord2f(tx1, ty2);
		gl.glVertex2f(x1, y2);
		gl.glTexCoord2f(tx2, ty2);
		gl.glVertex2f(x2, y2);
		gl.glTexCoord2f(tx1, ty1);
		gl.glVertex2f(x1, y1);
		gl.glTexCoord2f(tx2, ty1);
		gl.glVertex2f(x2, y1);
		gl.glEnd();
	}

	public static void drawTexture(Tex tex, int subImage, float x, float y, float z, int orientation, float xscale, float yscale, float angle) {
		Point o = tex.getOrigin(orientation);
		// l, t, r and b are the pixel distances from the origin point to the left, top, right and
		// bottom edges.
		int l = o.x, t = o.y;
		int r = tex.getWidth() - l;
		int b = tex.getHeight() - t;
		// If exactly one scale is negative, the image is mirrored and its winding flips. Sending
		// the rows in reverse order restores the winding, so face culling does not drop mirrored
		// sprites.
		boolean invert = (xscale < 0) ^ (yscale < 0);
		float h1, v1, h2, v2;
		// (h1, v1) is the rotated x axis and (h2, v2) the rotated y axis, each multiplied by its
		// own scale.
		h1 = (float) Math.cos(angle);
		v1 = (float) -Math.sin(angle);
		h2 = -v1;
		v2 = h1;
		h1 *= xscale;
		v1 *= xscale;
		h2 *= yscale;
		v2 *= yscale;
		tex.enable(subImage);
		gl.glBegin(GL.GL_TRIANGLE_STRIP); // top-left, top-right, bottom-left, bottom-right (reversed row order when mirrored)
		{
			gl.glNormal3f(0, 0, 1);
			if (!invert) {
				gl.glTexCoord2f(0, 0);
				gl.glVertex3f(x - l * h1 - t * h2, y - l * v1 - t * v2, z);
				gl.glTexCoord2f(tex.xMult, 0);
				gl.glVertex3f(x + r * h1 - t * h2, y + r * v1 - t * v2, z);

				gl.glTexCoord2f(0, tex.yMult);
				gl.glVertex3f(x - l * h1 + b * h2, y - l * v1 + b * v2, z);
				gl.glTexCoord2f(tex.xMult, tex.yMult);
				gl.glVertex3f(x + r * h1 + b * h2, y + r * v1 + b * v2, z);
			} else {
				gl.glTexCoord2f(0, tex.yMult);
				gl.glVertex3f(x - l * h1 + b * h2, y - l * v1 + b * v2, z);
				gl.glTexCoord2f(tex.xMult, tex.yMult);
				gl.glVertex3f(x + r * h1 + b * h2, y + r * v1 + b * v2, z);

				gl.glTexCoord2f(0, 0);
				gl.glVertex3f(x - l * h1 - t * h2, y - l * v1 - t * v2, z);
				gl.glTexCoord2f(tex.xMult, 0);
				gl.glVertex3f(x + r * h1 - t * h2, y + r * v1 - t * v2, z);
			}
		}
		gl.glEnd();
		tex.disable();
	}

	/** Flip the culling face (front or back). This is an effective inversion operation */
	public static void swapCullFace() {
		// The stored face is compared rather than queried from GL. This assumes culling was last
		// set through defaultSetup or this method.
		if (currentCullFace == GL.GL_FRONT) {
			currentCullFace = GL.GL_BACK;
			gl.glCullFace(currentCullFace);
		} else {
			currentCullFace = GL.GL_FRONT;
			gl.glCullFace(currentCullFace);
		}
	}

	/** Set the Z-buffer to low and high resolution ends, respectively.
	 * @param delta the depth range to be covered
	 * @param pz the location (absolute!) to center the range on
	 */
	public static void loadOffsetMatrix(float delta, float pz) {
		projMatrix = new float[16];
		gl.glGetFloatv(GL2.GL_PROJECTION_MATRIX, projMatrix, 0);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		// The planes of the perspective frustum in force, from its matrix: element 10 is
		// -(zFar + zNear) / (zFar - zNear) and element 14 is -2 * zFar * zNear / (zFar - zNear).
		zNear = projMatrix[14] / (projMatrix[10] - 1);
		zFar = projMatrix[14] / (projMatrix[10] + 1);
		// epsilon = -2 * zFar * zNear * delta / ((zFar + zNear) * pz * (pz + delta)).
		float epsilon = -2f * zFar * zNear * delta / ((zFar + zNear) * pz * (pz + delta));
		float temp = projMatrix[10];
		projMatrix[10] = (1 + epsilon) * projMatrix[10];
		gl.glLoadMatrixf(projMatrix, 0);
		projMatrix[10] = temp;
		gl.glMatrixMode(GL2.GL_MODELVIEW);
	}

	/** Resets the Z-buffer to projection settings.
	 */
	public static void resetOffsetMatrix() {
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadMatrixf(projMatrix, 0);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
	}

	/** Enable a light source.
	 * @param lightIndex the light source index (0..7)
	 */
	public static void enableLight(int lightIndex) {
		lightEnabled[lightIndex] = true;
		gl.glEnable(GL2.GL_LIGHT0 + lightIndex);
	}

	/** Disable a light source.
	 * @param lightIndex the light source index (0..7)
	 */
	public static void disableLight(int lightIndex) {
		lightEnabled[lightIndex] = false;
		gl.glDisable(GL2.GL_LIGHT0 + lightIndex);
	}

	/**
	 * lightType goes into w. LIGHT_DIRECTIONAL (0) makes x, y, z a direction, and LIGHT_POSITIONAL
	 * (1) makes them a point. Nothing reaches GL until setLights runs.
	 */
	public static void setLight(int lightIndex, float x, float y, float z, float lightType) {
		lightVector[lightIndex * 4] = x;
		lightVector[lightIndex * 4 + 1] = y;
		lightVector[lightIndex * 4 + 2] = z;
		lightVector[lightIndex * 4 + 3] = lightType;
	}

	public static void setLightColor(int lightIndex, float[] color) {
		// The per-light ambient is black, so ambient light comes only from the global ambientColor
		// set in defaultShading.
		gl.glLightfv(GL2.GL_LIGHT0 + lightIndex, GL2.GL_AMBIENT, GFX.BLACK, 0);
		gl.glLightfv(GL2.GL_LIGHT0 + lightIndex, GL2.GL_DIFFUSE, color, 0);
		gl.glLightfv(GL2.GL_LIGHT0 + lightIndex, GL2.GL_SPECULAR, color, 0);
	}

	/** Set light attenuation.
	 * Attenuation does nothing for directional lights.
	 *
	 * @param lightIndex the non-directional light source
	 * @param constant a constant factor to attenuation
	 * @param linear a multiplier applied linearly to attenuation
	 * @param quadratic a multiplier applied to distance^-2
	 */
	public static void setLightAttenuation(int lightIndex, float constant, float linear, float quadratic) {
		gl.glLightf(GL2.GL_LIGHT0 + lightIndex, GL2.GL_CONSTANT_ATTENUATION, constant);
		gl.glLightf(GL2.GL_LIGHT0 + lightIndex, GL2.GL_LINEAR_ATTENUATION, linear);
		gl.glLightf(GL2.GL_LIGHT0 + lightIndex, GL2.GL_QUADRATIC_ATTENUATION, quadratic);
	}

	public static void setLights() {
		for (int i = 0; i < 8; i++)
			if (lightEnabled[i]) {
				// GL transforms the position by the modelview matrix in effect at this call, so
				// the call order relative to camera setup decides which space the lights live in.
				// Each light passes its 4 floats at offset i*4.
				gl.glLightfv(GL2.GL_LIGHT0 + i, GL2.GL_POSITION, lightVector, i * 4);
			}
	}

	// image tools
	public static void imageToByteBufferRGB(String string, ByteBuffer buf) {
		File f = new File(string);
		try {
			BufferedImage b = ImageIO.read(f);
			b = makeByteBGRCopy(b);
			int w = b.getWidth(), h = b.getHeight();

			byte[] data = new byte[w * h * 3];
			b.getRaster().getDataElements(0, 0, w, h, data);
			for (int i = 0; i < data.length; i++) {
				buf.put(data[i]);
			}
			b.flush();
		} catch (IOException e) {
			System.err.println("Image loading failure: " + string);
			e.printStackTrace();
		}

	}

	/**
	 * Each ARGB int is written as the bytes R, G, B, A. buf needs w*h*4 bytes remaining, and its
	 * position advances.
	 */
	public static void imageToByteBufferRGBA(String string, ByteBuffer buf) {
		File f = new File(string);
		try {
			BufferedImage b = ImageIO.read(f);
			b = makeARGBCopy(b);
			int w = b.getWidth(), h = b.getHeight();

			int[] data = new int[w * h];
			b.getRaster().getDataElements(0, 0, w, h, data);
			for (int i = 0; i < data.length; i++) {
				buf.put((byte) ((data[i] & 0x00ff0000) >>> 16));
				buf.put((byte) ((data[i] & 0x0000ff00) >>> 8));
				buf.put((byte) ((data[i] & 0x000000ff)));
				buf.put((byte) ((data[i] & 0xff000000) >>> 24));
			}
			b.flush();
		} catch (IOException e) {
			System.err.println("Image loading failure: " + string);
			e.printStackTrace();
		}
	}

	// presets
	public static void defaultSetup() {
		// Front faces are culled by default, which fits the winding used by the generated shapes.
		// currentCullFace is kept in step for swapCullFace.
		gl.glEnable(GL.GL_CULL_FACE); // assume culling by default
		gl.glCullFace(GL.GL_FRONT);
		currentCullFace = GL.GL_FRONT;
		// With the alpha test, fragments whose alpha is 0 are discarded once GL_ALPHA_TEST is
		// enabled, so transparent pixels leave depth untouched.
		gl.glAlphaFunc(GL2.GL_GREATER, 0.f);
		gl.glEnable(GL.GL_DEPTH_TEST);
		gl.glDepthFunc(GL.GL_LEQUAL);
		gl.glHint(GL2.GL_PERSPECTIVE_CORRECTION_HINT, GL.GL_NICEST);
		gl.glClearDepth(1.0d);
	}

	public static void defaultShading() {
		gl.glShadeModel(GL2.GL_SMOOTH);
		gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
		gl.glEnable(GL2.GL_COLOR_MATERIAL);
		gl.glEnable(GL2.GL_NORMALIZE);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, specularColor, 0);
		gl.glMateriali(GL.GL_FRONT_AND_BACK, GL2.GL_SHININESS, specularWeight);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_EMISSION, emitColor, 0);
		gl.glLightModelfv(GL2.GL_LIGHT_MODEL_AMBIENT, ambientColor, 0);
		// Separate specular color adds highlights after texturing, so textures do not darken them.
		gl.glLightModelf(GL2.GL_LIGHT_MODEL_LOCAL_VIEWER, GL.GL_TRUE);
		gl.glLightModeli(GL2.GL_LIGHT_MODEL_COLOR_CONTROL, GL2.GL_SEPARATE_SPECULAR_COLOR);
	}
}
