/*
 * Base type for every object held by the Scene: the constructor registers it in the depth-sorted
 * list through Scene.addInstance, and the Scene then drives step, endStep, render and programEnd
 * on it each frame. listPosition mirrors the entity's index in that list and is kept current by
 * the Scene's shift calls.
 */
package mechanics;

import calc.V3D;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import java.util.ArrayList;

import javax.media.opengl.GL2;

public abstract class Entity{
	
	private static long currentID = 0;
	private long id;
	/**
	 * listPosition stays -1 until the Scene first stores an index, and Scene.add reads that -1 as
	 * the mark of a brand-new entity.
	 */
	private int depth, listPosition;
	private boolean destroyed;
	
	private ArrayList<DestructionListener> destructionListeners;
	
	public float xScale, yScale;
	public float angle;
	
	public V3D pos, speed, lastPos;
	
	public Tex tex;
	public float[] alarm;
	public float[] color;
	public float image, imageSpeed;
	public int orientation;
	public BlendMode bm;
	public boolean visible;
	
	public Entity(V3D pos){
		this.pos = pos;
		orientation = -1;
		id = currentID++;
		this.lastPos = pos.clone();
		destroyed = false;
		speed = new V3D(0, 0, 0);
		this.xScale = 1;
		this.yScale = 1;
		this.angle = 0;
		this.tex = null;
		image = 0;
		imageSpeed = 1;
		color = GFX.WHITE.clone();
		alarm = new float[16];
		visible = true;
		
		listPosition = -1;
		
		destructionListeners = new ArrayList<DestructionListener>();
		
		Scene.addInstance(this);
	}
	
	public void step(){
		lastPos.set(pos);
		pos.add(speed);
		if(tex != null){
			image += imageSpeed;
			boolean called = false;
			// With 4 frames, image 3.5 and imageSpeed 1, image becomes 4.5 and wraps to 0.5;
			// animationEnd runs once per step however many wraps occur.
			while(image >= tex.length){
				image -= tex.length;
				if(!called){
					animationEnd();
					called = true;
				}
			}
			while(image < 0){
				image += tex.length;
				if(!called){
					animationEnd();
					called = true;
				}
			}
		}else image = 0;
		for(int i = 0; i < alarm.length; i++){
			// A slot set to 3 fires on the third step; any value that reaches 0 or below is
			// cleared to 0 and then fires.
			if(alarm[i] != 0){
				alarm[i]--;
				if(alarm[i] <= 0){
					alarm[i] = 0;
					alarm(i);
				}
			}
		}
		
	}
	
	public void endStep(){}
	
	public void alarm(int index){}
	
	public void animationEnd(){}
	
	public final long getID(){
		return id;
	}
	
	public void render(){
		if(tex != null){
			//wrap the image number into the legal range for the texture
			while(image >= tex.length) image -= tex.length;
			while(image < 0) image += tex.length;
			if(bm != null) bm.set();
			GL2 gl = GFX.gl;
			gl.glColor4fv(color, 0);
			GFX.drawTexture(tex, (int)image, (float)pos.x(), (float)pos.y(), (float)pos.z(), orientation, xScale, yScale, angle);
			gl.glColor4fv(GFX.WHITE, 0);
			if(bm != null) BlendMode.NORMAL.set();
		}
	}
	
	public void programEnd(){}
	
	public void destroy(){
		// The flag makes only the first call remove the entity and notify listeners.
		if(!destroyed){
			Scene.removeInstance(this);
			destroyed = true;
			// A copy is walked, so a listener may remove itself while it is told.
			for(DestructionListener d : new ArrayList<DestructionListener>(destructionListeners)) d.instanceDestroyed(this);
		}
	}
	
	public final void setDepth(int newDepth){
		if(depth == newDepth) return;
		depth = newDepth;
		// Only an entity already placed in the list is re-sorted; a destroyed one is ignored by
		// Scene.reinsert.
		if(listPosition != -1) Scene.depthChanged(this);
	}
	
	public final int getDepth(){
		return depth;
	}
	
	public final void setListPosition(int position){
		listPosition = position;
	}
	
	public final int getListPosition(){
		return listPosition;
	}
	
	/**
	 * The Scene shifts this when entries before it are inserted or removed.
	 */
	public final void shiftListPosition(int shift){
		listPosition += shift;
	}
	
	public final boolean isDestroyed(){
		return destroyed;
	}
	
	public void addDestructionListener(DestructionListener listener){
		destructionListeners.add(listener);
	}
	
	public void removeDestructionListener(DestructionListener listener){
		destructionListeners.remove(listener);
	}
}
