/*
 * Entity that post-processes the finished scene with an optional bloom, then draws a 320x240
 * overlay with a frame-rate warning and a full-screen brighten or darken flash, and saves a
 * screenshot on F12. step measures frames per second into the static frameRate and badCount, which
 * render reads. The constructor builds the GLSL program only in GLSL bloom mode and renderBloom
 * uses it later, so GFX.gl must be ready before an Overlay is made.
 */
package game;

import calc.V3D;

import com.jogamp.opengl.util.awt.TextRenderer;

import graphics.BlendMode;
import graphics.GFX;

import io.IOH;

import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;
import javax.media.opengl.GL2;

import main.Main;

import mechanics.Entity;
import mechanics.Scene;

public class Overlay extends Entity {
	
	static final int width = 320;
	static final int height = 240;
	
	static TextRenderer courierNew12;
	static {
		courierNew12 = new TextRenderer(new Font("Courier New", Font.PLAIN, 12));
		courierNew12.setColor(1, 1, 1, 1);
		courierNew12.setSmoothing(false);
	}
	
	/**
	 * GL program name from loadShader; it stays 0 when bloom is not GLSL or a shader file cannot
	 * be read.
	 */
	private int shaderprogram;
	
	public Overlay(V3D pos) {
		super(pos);
		setDepth(-(Integer.MAX_VALUE - 8));
		// Only GLSL bloom uses a shader program.
		if (Main.bloom == Main.BLOOM_GLSL) {
			loadShader();		
		}
		// Opens the first one-second frame-rate window; frameRate stays -1 until it closes.
		lastResetTime = System.nanoTime();
		frameCount = 0;
		frameRate = -1;
	}
	
	private long lastResetTime;
	private int frameCount;
	static int frameRate;
	/**
	 * Static, so every Overlay shares these; badCount counts consecutive slow seconds.
	 */
	static int badCount;
	private boolean screenshotRequested;
	public void step() {
		// The screenshot is taken at the end of render, when the frame is complete.
		if (IOH.checkKeyPressed(KeyEvent.VK_F12)) {
			screenshotRequested = true;
		}
		frameCount++;
		long now = System.nanoTime();
		// A window closes after more than 1e9 ns, so frameRate is the frame count of roughly the
		// last second.
		if (now > lastResetTime + 1000000000) {
			frameRate = frameCount;
			frameCount = 0;
			lastResetTime = now;
			// For example, if Main.FPS were 60, 57 frames counts as slow, while 58 or more resets
			// badCount to 0.
			if (frameRate < Main.FPS - 2) {
				badCount++;
			} else {
				badCount = 0;
			}
		}
	}
	
	/**
	 * Reads both GLSL sources line by line, re-adding the newlines readLine strips, compiles each
	 * shader, then attaches both to a new program, links and validates it.
	 */
	private void loadShader() {
		GL2 gl = GFX.gl;
		try {
			int vshader = gl.glCreateShader(GL2.GL_VERTEX_SHADER);
			int fshader = gl.glCreateShader(GL2.GL_FRAGMENT_SHADER);
			
			// The file is reread each time an Overlay is built.
			BufferedReader vertexShaderFile = new BufferedReader(new FileReader("res/shaders/bloomVertex.glsl"));
			String vss = "";
			String line;
			while((line = vertexShaderFile.readLine()) != null) {
				vss += line+"\n";
			}
			vertexShaderFile.close();
			gl.glShaderSource(vshader, 1, new String[] { vss }, new int[] { vss.length() }, 0);
			gl.glCompileShader(vshader);
			
			BufferedReader fragmentShaderFile = new BufferedReader(new FileReader("res/shaders/bloomFragment.glsl"));
			String fss = "";
			while((line = fragmentShaderFile.readLine()) != null) {
				fss += line+"\n";
			}
			fragmentShaderFile.close();
			gl.glShaderSource(fshader, 1, new String[] { fss }, new int[] { fss.length() }, 0);
			gl.glCompileShader(fshader);
			
			shaderprogram = gl.glCreateProgram();
			gl.glAttachShader(shaderprogram, vshader);
			gl.glAttachShader(shaderprogram, fshader);
			gl.glLinkProgram(shaderprogram);
			gl.glValidateProgram(shaderprogram);
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	public void render() {
		GL2 gl = GFX.gl;
		// The overlay renders last, so the bloom works on the finished scene.
		renderBloom();
		BlendMode.NORMAL.set();
		defineOverlayMatrix();
		
		textBegin(courierNew12);
		gl.glColor4fv(GFX.RED, 0);
		// Needs two or more slow seconds in a row, so a single slow second is not reported.
		if (badCount > 1) {
			textDraw(courierNew12, 0, 0, "BAD FRAMERATE: "+frameRate+"/"+Main.FPS);
		}
		textEnd(courierNew12);
		
		// The sign of white chooses the blend: positive uses ADD to brighten, negative uses
		// SUBTRACT to darken, each by grey w; a magnitude at or below 0.01 draws nothing.
		float w = (float)Math.abs(white);
		if (w > 0.01) {
			gl.glColor4f(w, w, w, 1f);
			if (white > 0) {
				BlendMode.ADD.set();
			} else {
				BlendMode.SUBTRACT.set();
			}
			GFX.drawRectangle(0, 0, width, height);
			BlendMode.NORMAL.set();
		}
		if (screenshotRequested) {
			screenshot();
			// Clearing the flag means one F12 press writes one image.
			screenshotRequested = false;
		}
	}
	
	/**
	 * Treats (x, y) as the top-left of the text. The font size moves y down to the baseline, and y
	 * is negated because textBegin flips the axis. For example, y=0 with size 12 draws at -12.
	 */
	public static void textDraw(TextRenderer tr, int x, int y, String text) {
		y += tr.getFont().getSize();
		tr.draw3D(text, x, -y, 0, 1);
	}
	
	/**
	 * Must be paired with textEnd, which pops the projection and then the modelview. That is the
	 * reverse of these pushes, so the matrices come back unchanged.
	 */
	public static void textBegin(TextRenderer tr) {
		GFX.gl.glPushMatrix();
		GFX.gl.glScaled(1, -1, 1);
		GFX.gl.glMatrixMode(GL2.GL_PROJECTION);
		GFX.gl.glPushMatrix();
		GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);
		tr.begin3DRendering();
		GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);
	}
	public static void textEnd(TextRenderer tr) {
		tr.end3DRendering();
		GFX.gl.glMatrixMode(GL2.GL_PROJECTION);
		GFX.gl.glPopMatrix();
		GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);
		GFX.gl.glPopMatrix();
	}
	
	/**
	 * Puts (0,0) at the top-left and (320,240) at the bottom-right, with depth ±6400, in the
	 * modelview matrix; the projection is left as is.
	 */
	public static void defineOverlayMatrix() {
		GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);
		GFX.gl.glLoadIdentity();
		GFX.gl.glOrthof(0, width, height, 0, -6400, 6400);
	}
	
	/**
	 * Reads the scene region of the back buffer as RGBA bytes, 4 per pixel, and writes out.png to
	 * the working directory.
	 */
	void screenshot() {
		GL2 gl = GFX.gl;
		gl.glReadBuffer(GL2.GL_BACK);
		ByteBuffer pixels = ByteBuffer.allocateDirect(Scene.width*Scene.height*4);
		gl.glReadPixels(Scene.x, Scene.y, Scene.width, Scene.height, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, pixels);
		BufferedImage bi = new BufferedImage(Scene.width, Scene.height, BufferedImage.TYPE_4BYTE_ABGR);
		pixels.rewind();
		byte[] data = new byte[Scene.width * Scene.height * 4];
		// glReadPixels returns the bottom row first, so rows fill from the last image row upward
		// to turn the picture upright.
		for (int j = Scene.height - 1; j >= 0; j--) {
			for (int i = 0; i < Scene.width; i++) {
				data[(j*Scene.width+i)*4] = pixels.get();
				data[(j*Scene.width+i)*4+1] = pixels.get();
				data[(j*Scene.width+i)*4+2] = pixels.get();
				data[(j*Scene.width+i)*4+3] = pixels.get();
			}
		}
		bi.getRaster().setDataElements(0, 0, Scene.width, Scene.height, data);
		try {
			ImageIO.write(bi, "PNG", new File("out.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	static double white = 0;
	
	/**
	 * Redraws the scene in Scene pixel units with y down, after resetting the projection; does
	 * nothing when bloom is off.
	 */
	public void renderBloom() {
		GL2 gl = GFX.gl;
		if (Main.bloom != Main.BLOOM_OFF) {
			gl.glColor3f(1, 1, 1);
			gl.glMatrixMode(GL2.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glMatrixMode(GL2.GL_MODELVIEW);			
	        gl.glLoadIdentity();
	        
	        GFX.glu.gluOrtho2D(0, Scene.width, Scene.height, 0);
	        
	        if (Main.bloom == Main.BLOOM_GLSL) {
		        // Fraction of the render texture the scene fills; for example, a 640-wide scene in
		        // a 1024-wide texture gives 0.625.
		        float tw = Scene.width/(float)Scene.renderTexture.getWidth();
		        float th = Scene.height/(float)Scene.renderTexture.getHeight();
		        
		        gl.glReadBuffer(GL2.GL_BACK);
		        Scene.renderTexture.bind(gl);
		        gl.glCopyTexSubImage2D(GL2.GL_TEXTURE_2D, 0, 0, 0, Scene.x, Scene.y, Scene.width, Scene.height);
		        Scene.renderTexture.enable(gl);
		        
		        gl.glUseProgram(shaderprogram);
		        int samplerLocation = gl.glGetUniformLocation(shaderprogram, "renderSampler");
		        gl.glUniform1i(samplerLocation, 0);
		        
		        
		        // The copied image is stored bottom row first, so t runs from th at the top to 0
		        // at the bottom to stay upright.
		        GFX.drawRectangle(0, 0, Scene.width, Scene.height, 0, th, tw, 0);
		        
				BlendMode.NORMAL.set();
				Scene.renderTexture.disable(gl);
				gl.glUseProgram(0);
	        } else if (Main.bloom == Main.BLOOM_FFP) {
		        gl.glReadBuffer(GL2.GL_BACK);
				Scene.renderTexture.bind(gl);
				gl.glCopyTexSubImage2D(GL2.GL_TEXTURE_2D, 0, 0, 0, Scene.x, Scene.y, Scene.width, Scene.height);
				gl.glEnable(GL2.GL_TEXTURE_2D);
		        
				float tw = Scene.width/(float)Scene.renderTexture.getWidth();
				float th = Scene.height/(float)Scene.renderTexture.getHeight();
				
				// The top-right screen quarter serves as scratch space and first gets a half-size
				// copy of the scene.
				GFX.drawRectangle(Scene.width/2, 0, Scene.width, Scene.height/2, 0, th, tw, 0);
				
				// With a multiplying blend, a texel of 0.5 ends at 0.5^5≈0.03 after these five
				// draws while 1.0 stays 1.0, leaving mainly bright areas.
				BlendMode.MULTIPLY.set();
				for (int i = 0; i < 4; i++) {
					GFX.drawRectangle(Scene.width/2, 0, Scene.width, Scene.height/2, 0, th, tw, 0);
				}
				
				BlendMode.NORMAL.set();
				
				// blur the bright copy with offsets that double each pass
				int blurpasses = 4;
				Scene.workTexture.bind(gl);
				Scene.workTexture.enable(gl);
				gl.glColor4f(1,1,1,0.75f);
				// scale takes 2, 4, 8 and 16. x and y each take only -0.5 and 0.5, so each pass
				// makes four shifted draws, 16 in all.
				for (float scale = 2f; blurpasses > 0; blurpasses--, scale *= 2f) {
					for (float x = -0.5f; x <= 0.5; x++) {
						for (float y = -0.5f; y <= 0.5; y++) {
							// Grabs the current scratch quarter before each draw; the 8 extra
							// pixels cover the largest shift, 0.5*16=8.
							gl.glCopyTexSubImage2D(GL2.GL_TEXTURE_2D, 0, 0, 0, Scene.x + Scene.width/2, Scene.y + Scene.height/2, Scene.width/2 + 8, Scene.height/2+8);
							
							GFX.drawRectangle(Scene.width/2, 0, Scene.width, Scene.height/2, x*scale/Scene.renderTexture.getWidth(), (Scene.height+y*scale)/Scene.renderTexture.getHeight(), (Scene.width+x*scale)/Scene.renderTexture.getWidth(), y*scale/Scene.renderTexture.getHeight());
						}
					}
				}
				// Keeps the final blurred quarter in workTexture.
				gl.glCopyTexSubImage2D(GL2.GL_TEXTURE_2D, 0, 0, 0, Scene.x + Scene.width/2, Scene.y + Scene.height/2, Scene.width/2, Scene.height/2);
				
				BlendMode.NORMAL.set();
				gl.glColor4fv(GFX.WHITE, 0);
				Scene.renderTexture.bind(gl);
				// Redrawing the saved scene over the whole screen also erases the scratch quarter.
				GFX.drawRectangle(0, 0, Scene.width, Scene.height, 0, th, tw, 0);
				
				BlendMode.ADD.set();
				gl.glColor4f(1,1,1,0.5f);
				Scene.workTexture.bind(gl);
				GFX.drawRectangle(0, 0, Scene.width, Scene.height, 0, th, tw, 0);
				
				BlendMode.NORMAL.set();
				Scene.workTexture.disable(gl);
	        }
			gl.glColor3f(1, 1, 1);
		}
	}
}
