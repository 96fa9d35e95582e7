package main;

import audio.Audio;

import com.jogamp.opengl.util.Animator;
import com.jogamp.opengl.util.AnimatorBase;

import graphics.GFX;
import graphics.MTL;

import io.IOH;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.media.nativewindow.AbstractGraphicsDevice;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLProfile;
import javax.media.opengl.awt.GLCanvas;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import mechanics.Scene;

/**
 * Topmost class of the game, that controls startup operations.
 * It also includes settings variables as well as variables that represent major
 * operating variables while the program is running.
 * <p>
 * The standard start procedure involves the use of a SettingsConfig to prepare
 * for launch, the launch of a new process with the arg "keepProcess" with the
 * relevant settings added, and finally the start procedure is launched within
 * the new process via a reference to this class' {@link #start() start} method.
 * See {@code Main.main(String[])} for details on how this is performed.
 */
public class Main{
	
	/*
	 * Required Files
	 * 
	 * in.png - Loader background and progress bar.
	 */
	
	public static final int BLOOM_OFF = 0;
	public static final int BLOOM_FFP = 1;
	public static final int BLOOM_GLSL = 2;
	
	static int preferredWidth = 640, preferredHeight = 480;
	private static int originalWidth, originalHeight;
	public static boolean ignoreResize = false;
	public static int FPS = 30;
	public static boolean isFullscreen = false;
	private static final String TITLE = "Pika pika";
	private static Integer x = null, y = null;

	public static double airResistance;
	public static final double GROUND_FRICTION_STANDARD = 0.6;

	
	public static Cursor noCursor;
	public static Frame frame;
	public static JFrame loadFrame;
	public static BufferedImage loadImage, screenImage;
	protected static double loadProgress, targetLoadProgress;
	public static IOH io;
	public static Scene scene;
	
	public static AnimatorBase animator;
	public static AbstractGraphicsDevice device;
	public static GLProfile profile;
	public static GLCapabilities caps;
	public static GLCanvas canvas;
	
	
	
	public static Audio audio;
	public static GFX gfx;
	public static MTL mtl;
	
	
	
	/* ENGINE PROPERTIES */
	
	/* Audio */
	
	/*
	 * Size of each audio buffer.
	 */
	public static int audioBuffer = 8;
	/*
	 * Audio system's sample rate.
	 */
	public static int sampleRate = 22050;
	
	/* OpenGL */
	
	/*
	 * If true, renders that perform the same operation repeatedly will compile their instructions
	 * into a display list.
	 */
	public static boolean alwaysUseDisplayLists = false;
	/*
	 * If true, all OpenGL textures loaded for in-game rendering will be scaled up to dimensions
	 * that are powers of 2. If your OpenGL implementation does not support NPOT textures
	 * this is set to true automatically.
	 */
	public static boolean forcePOTs = false;
	/*
	 * If true, VBOs (vertex buffer objects) will be used to optimize rendering. If your OpenGL
	 * implementation does not support VBOs, this is set to false automatically. 
	 */
	public static boolean useVBO = true;
	/*
	 * Bloom mode to be used, 0 for off, 1 for FFP, and 2 for GLSL.
	 */
	public static int bloom = BLOOM_OFF;
	/*
	 * MAGNIFICATION and MINIFICATION filters to use for non-model (2D)  graphics.
	 */
	public static boolean bilinearMag = false, bilinearMin = false;


	/**
	 * If true, indicates we are in the second (repeat) process, and not
	 * the original process.
	 */
	public static boolean keepProcess = false;
	
	/**
	 * This is the main method of the game. This checks for the "keepProcess" flag
	 * and will go straight to the {@link #start() start} method if found.
	 * When keepProcess is not found, the method initializes a new SettingsConfig
	 * and goes from there. 
	 * 
	 * @param args The argument strings.
	 */
	public static void main(String[] args){
		// Only the relaunched process carries "keepProcess" as its first argument; any other
		// launch shows the settings dialog instead.
		if(args.length > 0 && args[0].equals("keepProcess")){
			keepProcess = true;
			start();
		}else new SettingsConfig();
	}
	
	/**
	 * Calls {@link RuntimeFixer#validateProcess() validateProcess}
	 * and creates the {@link Main Main} instance on success.
	 */
	public static void start(){
		// Memory demand, in the units RuntimeFixer expects, must be set before validateProcess
		// reads it.
		RuntimeFixer.DEMANDED_MEMORY = 256;
		if(RuntimeFixer.validateProcess()){
			new Main();
		}
	}
	
	/**
	 * Creates a loading screen, prepares components used by the program,
	 * and then shifts the GLCanvas to the frame once it is ready.
	 */
	private Main(){
		loadProgress = 0.0;
		setTargetLoadProgress(0.5);
		
		if(RuntimeFixer.runningFromJar){
			System.setErr(new ErrorHandler().getStream());
		}
		
		Thread thrd = new Thread(){
			@Override
			public void run(){
				showLoaderFrame();
				try{
					sleep(200);
				}catch (InterruptedException e){}
				// Polls until loadFrame is nulled, which happens once the scene finishes
				// initializing; the loop then ends on its own.
				while(loadFrame != null){
					// Eases the shown progress one sixth of the way toward the target each tick,
					// so from 0.5 toward 1.0 it reads 0.583, then 0.653, never jumping.
					loadProgress = (5 * loadProgress + targetLoadProgress)/6;
					loadFrame.getContentPane().repaint();
					loadFrame.repaint();
					try{
						sleep(200);
					}catch (InterruptedException e){}
				}
			}
		};
		thrd.start();
		setTargetLoadProgress(0.75);
		// Settings are read and then written straight back, so the settings file always reflects
		// the values in use.
		Settings.readSettings();
		Settings.writeSettings();

		airResistance = .0007;
		
		Toolkit t = Toolkit.getDefaultToolkit();
		Image i = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		// A 1x1 fully transparent image used as the cursor, which hides the pointer over the game
		// frame.
		noCursor = t.createCustomCursor(i, new Point(0, 0), "none");

		audio = new Audio();
		setTargetLoadProgress(1);

		System.out.println("Initializing OpenGL");
		device = GLProfile.getDefaultDevice();
		profile = GLProfile.get(device, GLProfile.GL2);
		caps = new GLCapabilities(profile);
		caps.setAlphaBits(0);
		caps.setRedBits(8);
		caps.setGreenBits(8);
		caps.setBlueBits(8);
		caps.setBackgroundOpaque(true);
		caps.setDoubleBuffered(true);
		caps.setHardwareAccelerated(true);
		caps.setSampleBuffers(false);
		caps.setStencilBits(0);
		caps.setStereo(false);
	
		scene = new Scene(preferredWidth, preferredHeight);
		System.out.println("Creating GLCanvas.");
		canvas = new GLCanvas(caps);
		canvas.addGLEventListener(scene);
		canvas.setPreferredSize(new Dimension(preferredWidth, preferredHeight));
		io = new IOH(this);
		
		// Starts a daemon thread that sleeps for as long as it can and exits only if interrupted;
		// being a daemon, it never keeps the JVM alive.
		Thread sleeper = new Thread(){
			@Override
			public void run(){
				try{
					sleep(Long.MAX_VALUE);
				}catch (InterruptedException e){}
			}
		};
		sleeper.setDaemon(true);
		sleeper.start();
		
		animator = new Animator();
		animator.add(canvas);
		((Animator)animator).setRunAsFastAsPossible(true);
		
		// Closing the frame stops the animator before the scene's programEnd hooks run, then exits
		// the whole process.
		frame = new Frame(TITLE){
			@Override
			public void dispose(){
				System.out.println("System exit");
				animator.stop();
				scene.dispose(null);
				super.dispose();
				System.exit(0);
			}
		};
		frame.setCursor(noCursor);
		frame.setUndecorated(true);
		frame.add(canvas);
		frame.setResizable(false);
		frame.pack();
		// The packed size is the windowed size restored when leaving fullscreen.
		originalWidth = frame.getWidth();
		originalHeight = frame.getHeight();
		frame.addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosing(WindowEvent e){
				frame.dispose();
			}
		});
		frame.addComponentListener(new ComponentAdapter(){
			@Override
			public void componentResized(ComponentEvent e){
				// setFullScreen sets ignoreResize so the fullscreen bounds are not remembered as
				// the windowed size; the flag is cleared after one resize event.
				if(!ignoreResize){
					originalWidth = e.getComponent().getWidth();
					originalHeight = e.getComponent().getHeight();
				}
				ignoreResize = false;
			}
		});
		
		canvas.requestFocusInWindow();
		
		System.out.println("Attempting to display GLCanvas.");
		frame.setVisible(true);
	}
	
	
	private synchronized static void setTargetLoadProgress(double d){
		targetLoadProgress = d;
	}
	
	private void showLoaderFrame(){

		try{
			loadFrame = new JFrame();
			loadFrame.setUndecorated(true);
			File img = new File("res/in.png");
			if(!img.exists()){
				// The user is told first; the thrown exception then reaches the catch below, which
				// exits with status 1.
				error("The loader image \"in.png\" was missing.\nPlease make sure you have extracted the\n" +
							"archive to your disk before running the game.\n\nExiting game.", "Loader image missing");
				throw new IOException("Missing image file");
			}
			loadImage = ImageIO.read(img);
			JPanel p = new JPanel(){
				@Override
				public void paintComponent(Graphics g){
					g.drawImage(screenImage, 0, 0, null);
					// Draws the right half of in.png, columns 260 to 520, as the loader background
					// over the captured screen.
					g.drawImage(loadImage, 0, 0, 260, 410, 260, 0, 520, 410, null);
					// Reveals the progress bar from the right: at loadProgress 0.25 the left 65
					// pixels of the bar strip are drawn starting at x 195.
					g.drawImage(loadImage, (int)(260*(1 - loadProgress)), 0, 260, 410, 0, 0, (int)(260*loadProgress), 410, null);
				}
			};
			p.setPreferredSize(new Dimension(260, 410));
			loadFrame.setContentPane(p);
			
			loadFrame.pack();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// Places the 260 by 410 loader flush with the right screen edge and centered
			// vertically, 205 being half its height.
			loadFrame.setLocation(screenSize.width - 260, screenSize.height/2 - 205);
			// Captures the screen behind the loader before it is shown, so the panel can paint
			// that capture and appear to float over the desktop.
			screenImage = IOH.robot.createScreenCapture(loadFrame.getBounds());
			loadFrame.setVisible(true);
		}catch (IOException e){
			System.err.println("Loader Image Missing");
			System.exit(1);
		}
		
		
		
	}
	
	public static void error(String message, String caption){
		JOptionPane.showMessageDialog(null, message, caption, JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Prints the mode and remembered size, then sets bounds; only entering fullscreen suppresses
	 * the size tracking.
	 */
	public static void setFullScreen(boolean full){
		System.out.println(full+", "+originalWidth+", "+originalHeight);
		isFullscreen = full;
		if(isFullscreen){
			ignoreResize = true;
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			frame.setBounds(0, 0, screenSize.width, screenSize.height);
		}else frame.setBounds(getXPos(), getYPos(), originalWidth, originalHeight);
	}

	private static int getXPos(){
		// With no stored position the window is centered using the remembered windowed size.
		if(x == null) return Toolkit.getDefaultToolkit().getScreenSize().width/2-originalWidth/2;
		else return x;
	}
	
	private static int getYPos(){
		if(y == null) return Toolkit.getDefaultToolkit().getScreenSize().height/2-originalHeight/2;
		else return y;
	}
	
	public static void sleep(int i){
		try{
			Thread.sleep(i);
		}catch (InterruptedException e1){}
	}
}
