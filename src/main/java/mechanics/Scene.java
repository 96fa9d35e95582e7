/*
 * Single GL event listener that owns the depth-sorted entity list and runs the frame loop. init
 * checks driver features, builds GFX, MTL and the Root entity, releases Main's loader window and
 * starts the animator. Each display then applies any pending resize, runs step, endStep and render
 * over the list, and sleeps to hold Main.FPS. Entities enter and leave through static calls that
 * forward to the one instance kept in me, and these refuse to run on the audio thread.
 */
package mechanics;

import audio.Audio;

import calc.Calc;
import calc.V3D;

import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureData;

import game.Root;

import graphics.GFX;
import graphics.MTL;

import io.IOH;

import java.awt.event.KeyEvent;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;

import main.Main;

/**
 * This is the top-level class of the render, which contains both the OpenGL
 * GLEventListener methods, and methods for creating and managing
 * Entity objects.
 * <p>
 * When an Entity is created, a call is placed to the
 * "addInstance(Entity)" method. This method determines the proper position
 * to place the instance within the Entity list (which is sorted according
 * to the Entity depth). Other methods also exist for removing/inserting
 * an instance into the list.
 *
 */
public class Scene implements GLEventListener{

	public static int width, height;
	public static final int PARTICLE_DEPTH = -65536;
	
	public static Texture renderTexture, workTexture;
	
	private static long lastDisplayCompleteTime, lastDisplayEndTime;
	
	public static double blink;
	public static double fourstage;
	
	private ArrayList<Entity> instances;
	private Queue<Entity> stepQueue;
	
	public static int x, y;
	
	private static boolean resized = false;
	
	private static Scene me;
	
	public Scene(int w, int h){
		// Only one Scene may exist, since every static call goes through me.
		if(me != null) throw new RuntimeException("Duplicate scene!");
		me = this;
		width = w;
		height = h;
		instances = new ArrayList<Entity>();
		lastDisplayCompleteTime = System.currentTimeMillis();
		lastDisplayEndTime = lastDisplayCompleteTime;
	}

	/**
	 * init throws if GFX.gl is already set. Power-of-two textures are forced and VBOs turned off
	 * in Main before GFX is created; Root is built only after GFX and MTL exist, and the saved
	 * fullscreen flag is applied last.
	 */
	@Override @SuppressWarnings("deprecation")
	public void init(GLAutoDrawable drawable){if(GFX.gl != null) throw new RuntimeException("Duplicate Scene initialization");blink=0;fourstage=0;GL2 gl = (GL2)drawable.getGL();drawable.swapBuffers();if((!gl.isNPOTTextureAvailable() || !gl.isExtensionAvailable("GL_ARB_texture_non_power_of_two")) && !Main.forcePOTs){System.out.println("Non-Power-Of-Two textures not supported by driver. Disabling NPOTs.");Main.forcePOTs=true;}if(!gl.isExtensionAvailable("GL_ARB_vertex_buffer_object") || !gl.isFunctionAvailable("glGenBuffersARB") || !gl.isFunctionAvailable("glBindBufferARB") || !gl.isFunctionAvailable("glBufferDataARB") || !gl.isFunctionAvailable("glDeleteBuffersARB") ){System.out.println("VBOs not supported by driver. Disabling VBOs.");Main.useVBO=false;}Main.gfx=new GFX(gl);makeWorkTextures(drawable);Main.mtl = new MTL();new Root(new V3D(0, 0, 0));if(Main.loadFrame != null){Main.loadFrame.setVisible(false);Main.loadFrame.dispose();Main.loadFrame=null;Main.loadImage.flush();Main.loadImage=null;}Main.animator.start();Main.setFullScreen(Main.isFullscreen);}
	
	/**
	 * Nothing is built when bloom is off. The render texture is sized from the viewport, and the
	 * work texture from half of it plus 8 in each direction, e.g. 640x480 gives 328 and 248 before
	 * the power-of-two sizing.
	 */
	private void makeWorkTextures(GLAutoDrawable drawable){if(Main.bloom == Main.BLOOM_OFF) return;if(renderTexture != null)renderTexture.destroy(GFX.gl);if(workTexture != null)workTexture.destroy(GFX.gl);int w = (int)Math.pow(2, Math.ceil(Calc.log2(width))), h = (int)Math.pow(2, Math.ceil(Calc.log2(height)));renderTexture = new Texture(GFX.gl,new TextureData(Main.profile, GL.GL_RGB, w, h, 0, GL.GL_RGB, GL.GL_UNSIGNED_BYTE, false,false,false, ByteBuffer.allocate(w*h*4),null));w = (int)Math.pow(2, Math.ceil(Calc.log2(width/2+4*2)));h=(int)Math.pow(2, Math.ceil(Calc.log2(height/2+4*2)));workTexture = new Texture(GFX.gl, new TextureData(Main.profile, GL.GL_RGB,w,h,0,GL.GL_RGB,GL.GL_UNSIGNED_BYTE,false,false,false,ByteBuffer.allocate(w*h*4), null));}

	@Override
	public synchronized void display(GLAutoDrawable drawable){
		GFX.gl = (GL2)drawable.getGL();
		// The resize is applied here, on the GL thread, because reshape only records it. The
		// viewport is cut to 4:3 and centred: 1000x600 has ratio 1.67, so width becomes 800 and x
		// moves right by 100; a height of 0 is made 1 to avoid dividing by zero.
		if(resized){
			int oldWidth = width, oldHeight = height;
			if(height == 0) height = 1;
			double ratio = (double)width/(double)height;
			if(ratio > 4d/3d){
				width = (int)(4d*height/3d);
			}else{
				height = (int)(3d*width/4d);
			}
			x += (oldWidth-width)/2;
			y += (oldHeight-height)/2;
			drawable.getGL().glViewport(x, y, width, height);
			makeWorkTextures(drawable);
			resized = false;
		}
		step();
		endStep();
		render();
		long currentTime = System.currentTimeMillis();
		String fpsStr;
		// Two frames ending in the same millisecond would divide by zero, so the rate is shown as
		// N/A.
		if(currentTime == lastDisplayCompleteTime){
			fpsStr = "N/A";
		}else fpsStr = String.valueOf(1000/(currentTime-lastDisplayCompleteTime));
		if(IOH.checkKey(KeyEvent.VK_F2)) System.out.println(fpsStr+", "+(1000/Main.FPS)+", "+(currentTime-lastDisplayEndTime));
		try{
			// At FPS 30 the frame budget is 33 ms; if 20 ms passed since the last frame ended this
			// sleeps 13 ms, and it never sleeps a negative time.
			Thread.sleep(Math.max(0, (1000/Main.FPS)-(currentTime-lastDisplayEndTime)));
		}catch (InterruptedException e){}
		// The complete time is taken before the sleep and the end time after it, so the next
		// budget counts only time spent after this sleep.
		lastDisplayCompleteTime = currentTime;
		lastDisplayEndTime = System.currentTimeMillis();
	}

	@Override
	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height){
		Scene.x = x;
		Scene.y = y;
		Scene.width = width;
		Scene.height = height;
		Scene.resized = true;
	}
	
	/*************************
	 * RENDER INSTANCE LIST SYSTEM
	 ************************/
	
	private synchronized void add(Entity e){
		// Entries from the insertion index on move down one slot, so their stored listPosition is
		// bumped to keep it equal to their index.
		int position = findPositionFor(e.getDepth());
		for(int i = position; i < instances.size(); i++) instances.get(i).shiftListPosition(1);
		instances.add(position, e);
		// An entity created during a step or endStep pass joins the running queue and is handled
		// in the same pass; a reinserted one keeps its old listPosition and is not queued twice.
		if(e.getListPosition() == -1) if(stepQueue != null) stepQueue.offer(e);
		e.setListPosition(position);
	}
	
	public static void addInstance(Entity e){
		if(Thread.currentThread() == Audio.getLine()) throw new RuntimeException("Cannot instantiate in audio thread!");
		me.add(e);
	}
	
	private synchronized void remove(Entity e){
		int position = e.getListPosition();
		for(int i = position+1; i < instances.size(); i++) instances.get(i).shiftListPosition(-1);
		instances.remove(position);
	}
	
	public static void removeInstance(Entity e){
		if(Thread.currentThread() == Audio.getLine()) throw new RuntimeException("Cannot destroy in audio thread!");
		me.remove(e);
	}
	
	private synchronized void reinsert(Entity e){
		if(e.isDestroyed()) return;
		removeInstance(e);
		addInstance(e);
	}
	
	public static synchronized void depthChanged(Entity e){
		if(Thread.currentThread() == Audio.getLine()) throw new RuntimeException("Cannot change depth in audio thread!");
		me.reinsert(e);
	}
	
	private int findPositionFor(int depth){
		// binary search over the list, which is sorted by descending depth
		int size = instances.size();
		int minimum = 0;
		int maximum = size;
		int it = 0;
		boolean found = false;
		int its;
		if(size == 0) its = 0;
		else its = (int)(Math.log(size)/Math.log(2));
		int pos = 0, currentDepth;
		for(; it < its && !found; it++){
			pos = (minimum+maximum)/2;
			currentDepth = instances.get(pos).getDepth();
			if(currentDepth == depth){
				found = true;
			}else if(currentDepth < depth){
				maximum = pos;
			}else minimum = pos;
		}
		if(!found && size != 0){
			pos = (minimum+maximum)/2;
			// With depths 5, 3, 1 and a new depth 2, the single halving moves minimum to 1, the
			// final midpoint 2 holds depth 1, and 2 is returned, giving 5, 3, 2, 1. An empty list
			// returns 0, and a matching depth returns that entry's index, so the newcomer goes in
			// front of it.
			if(instances.get(pos).getDepth() > depth){
				pos++;
			}
		}
		return pos;
	}
	
	/***************************
	 * SCREEN CONTROL METHODS
	 **************************/
	
	@SuppressWarnings("deprecation")
	private synchronized void render(){
		GFX.gl.glClearColor(1,1,1,1);
		GFX.gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
		GFX.gl.setSwapInterval(0);
		// Drawing in list order paints higher depths first, so lower depths such as PARTICLE_DEPTH
		// end up on top.
		for(int i = 0; i < instances.size(); i++){
			Entity e = instances.get(i);
			if(e.visible) e.render();
		}
	}
	
	@SuppressWarnings("deprecation")
	private synchronized void step(){
		
		fourstage++;
		if(fourstage >= 4) fourstage = 0;
		blink++;
		if(blink >= 2) blink = 0;
		int error = GFX.gl.glGetError();
		if(error != GL2.GL_NO_ERROR) System.err.println(GFX.glu.gluErrorString(error));
		IOH.step();
		
		stepQueue = new LinkedList<Entity>();
		
		// The pass walks a queue copied from the list, so entities destroyed earlier in the same
		// pass are skipped; stepQueue is set back to null afterwards so additions between passes
		// are not queued.
		for(int i = 0; i < instances.size(); i++){
			stepQueue.offer(instances.get(i));
		}
		
		while(!stepQueue.isEmpty()){
			Entity e = stepQueue.poll();
			if(!e.isDestroyed()) e.step();
		}
		
		stepQueue = null;
		
	}
	
	private synchronized void endStep(){
		
		stepQueue = new LinkedList<Entity>();
		
		for(int i = 0; i < instances.size(); i++){
			stepQueue.offer(instances.get(i));
		}
		
		while(!stepQueue.isEmpty()){
			Entity e = stepQueue.poll();
			if(!e.isDestroyed()) e.endStep();
		}
		
		// F4 toggles fullscreen after every endStep call and before IOH.endStep.
		if(IOH.checkKeyPressed(KeyEvent.VK_F4))Main.setFullScreen(!Main.isFullscreen);
		
		IOH.endStep();
		
		stepQueue = null;
		
	}
	
	/****************************
	 * PROGRAM EXIT
	 ***************************/
	
	private synchronized void programEnd(){
		Queue<Entity> q = new LinkedList<Entity>();
		for(int i = 0; i < instances.size(); i++){
			q.offer(instances.get(i));
		}
		while(!q.isEmpty()){
			Entity e = q.poll();
			if(!e.isDestroyed()){
				e.programEnd();
			}
		}
	}
	
	@Override
	public void dispose(GLAutoDrawable drawable){
		// Also reached from Main's frame dispose with a null drawable, which programEnd does not
		// use.
		programEnd();
	}
	
	/*****************************
	 * INTERACTION
	 ****************************/
	
	private synchronized Entity[] getAll(){
		if(Thread.currentThread() == Audio.getLine()) throw new RuntimeException("Cannot get instances in audio thread!");
		// The caller gets an array copy, so it may create or destroy entities while walking it.
		Entity[] r = new Entity[instances.size()];
		instances.toArray(r);
		return r;
	}
	
	public static Entity[] getInstances(){
		return me.getAll();
	}
	
	private synchronized void destroyAll(){
		if(Thread.currentThread() == Audio.getLine()) throw new RuntimeException("Cannot destroyAll in audio thread!");
		// destroy removes each entry from instances, so a snapshot is walked; entities created by
		// listeners during this loop are not in it and survive.
		Queue<Entity> q = new LinkedList<>();
		for(Entity e : instances){
			q.offer(e);
		}
		while(!q.isEmpty()) q.poll().destroy();
	}
	
	public static void destroyInstances(){
		me.destroyAll();
	}
}
