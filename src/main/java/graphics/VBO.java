/*
 * Builds an interleaved vertex layout and indexed runs, then uploads vertices and indices into
 * OpenGL buffer objects and draws from them. Vertices and faces are added first; end packs them,
 * makes the buffer names and uploads both arrays. render then binds the buffers and draws each run
 * by byte offset. A copy made by the first constructor reuses its source's vertex buffer and vData
 * and uploads only its own index buffer. After requestUpdate, the next render uploads vData again;
 * end and render both need a current context in GFX.gl.
 */
package graphics;

import calc.V3D;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

public class VBO implements HPR {

	private ArrayList<Vertex> vertices;
	private ArrayList<Integer> indices;
	private int index;
	/**
	 * Set by requestUpdate, so the next render re-uploads the whole vertex array.
	 */
	boolean vboOutdated;
	
	ArrayList<Integer> faceModes;
	ArrayList<Integer> faceModeIndices;
	
	/**
	 * Usage hint given to glBufferData for vertex data; index data always goes up as
	 * GL_STATIC_DRAW.
	 */
	int updateMode;
	int totalNumVerts, totalNumInds;  
	/**
	 * Buffer name from glGenBuffers; a copy holds its source's name here.
	 */
	int vbo;
	float[] vData;
	FloatBuffer vBuf;
	/**
	 * Stays 0 until end makes the index buffer, which render checks.
	 */
	int ibo;
	int[] iData;
	IntBuffer iBuf;
	int vertexStride;	
	/**
	 * True only in a copy, which neither packs nor uploads vertex data.
	 */
	private boolean remoteData = false;
	
	int vertexPointer;
	int normalPointer; boolean useNormal;
	int colorPointer; boolean useColor, useAlpha; int numColorComponents;
	int texCoordPointer; boolean useTexCoord, use3DTexCoord; int numTexCoordComponents;
	
	
	/**
	 * The source must have had end called, since its vbo, vData and offsets are taken as they
	 * stand.
	 */
	public VBO(VBO dataSrc, int faceMode) {
		remoteData = true;
		faceModes = new ArrayList<Integer>();
		faceModeIndices = new ArrayList<Integer>();
		faceModes.add(faceMode);
		
		updateMode = dataSrc.updateMode;
		useNormal = dataSrc.useNormal;
		useColor = dataSrc.useColor;
		useAlpha = dataSrc.useAlpha;
		useTexCoord = dataSrc.useTexCoord;
		use3DTexCoord = dataSrc.use3DTexCoord;
		
		vertices = null;
		indices = new ArrayList<Integer>();
		
		vertexPointer = dataSrc.vertexPointer;
		normalPointer = dataSrc.normalPointer;
		colorPointer = dataSrc.colorPointer;
		numColorComponents = dataSrc.numColorComponents;
		texCoordPointer = dataSrc.texCoordPointer;
		numTexCoordComponents = dataSrc.numTexCoordComponents;
		
		vbo = dataSrc.vbo;
		totalNumVerts = dataSrc.totalNumVerts;
		vData = dataSrc.vData;
		vBuf = dataSrc.vBuf;
				
		vertexStride = dataSrc.vertexStride;
		
		vboOutdated = false;
	}
	
	
	VBO(int updateMode, int faceMode, boolean useNormal, boolean useColor, boolean useAlpha, boolean useTexCoord, boolean use3DTexCoord) {
		faceModes = new ArrayList<Integer>();
		faceModeIndices = new ArrayList<Integer>();
		faceModes.add(faceMode);
		
		this.updateMode = updateMode;
		this.useNormal = useNormal;
		this.useColor = useColor;
		this.useAlpha = useAlpha;
		this.useTexCoord = useTexCoord;
		this.use3DTexCoord = use3DTexCoord;
		
		vertices = new ArrayList<Vertex>();
		indices = new ArrayList<Integer>();
	}
	
	public void addVertex(Vertex v) {
		vertices.add(v);
		index++;			
	}

	public void triangle(boolean reverse) {
		if (reverse) {
			indices.add(index-1);
			indices.add(index-2);
			indices.add(index-3);
		} else {
			indices.add(index-3);
			indices.add(index-2);
			indices.add(index-1);
		}
	}
	
	public void triangle(int i1, int i2, int i3) {
		indices.add(i1);
		indices.add(i2);
		indices.add(i3);
	}

	/**
	 * faceModes.get(faceModeIndices.size()) reads the mode of the open run, because faceModes
	 * holds one more entry than faceModeIndices until end.
	 */
	public void quad(boolean reverse) {
		if (reverse) {
			if (faceModes.get(faceModeIndices.size()) == GL2.GL_TRIANGLES) {
				indices.add(index-2);
				indices.add(index-3);
				indices.add(index-4);
				indices.add(index-3);
				indices.add(index-2);
				indices.add(index-1);
			} else {
				indices.add(index-1);
				indices.add(index-2);
				indices.add(index-3);
				indices.add(index-4);
			}
		} else {
			if (faceModes.get(faceModeIndices.size()) == GL2.GL_TRIANGLES) {
				indices.add(index-4);
				indices.add(index-3);
				indices.add(index-2);
				indices.add(index-1);
				indices.add(index-2);
				indices.add(index-3);
			} else {
				indices.add(index-4);
				indices.add(index-3);
				indices.add(index-2);
				indices.add(index-1);
			}
		}
	}
	
	/**
	 * Triangle runs split the quad along the i2 to i3 edge into two triangles.
	 */
	public void quad(int i1, int i2, int i3, int i4) {
		if (faceModes.get(faceModeIndices.size()) == GL2.GL_TRIANGLES) {
			indices.add(i2);
			indices.add(i3);
			indices.add(i4);
			indices.add(i3);
			indices.add(i2);
			indices.add(i1);
		} else {
			indices.add(i1);
			indices.add(i2);
			indices.add(i3);
			indices.add(i4);
		}
	}

	public void addIndex(int index) {
		indices.add(index);
	}

	public int getIndex() {
		return index;
	}

	public void requestUpdate() {
		vboOutdated = true;
	}	
	
	/**
	 * Each run ends where the next begins, so runs never overlap in the index list.
	 */
	public void addSequence(int newFaceMode) {
		faceModes.add(newFaceMode);
		faceModeIndices.add(indices.size());		
	}
	
	public void end() {
		faceModeIndices.add(indices.size());
		// One-slot array reused for both glGenBuffers calls.
		int[] bufferContainer = new int[1];
		if (!remoteData) {
			vertexPointer = 0;
			vertexStride = 3;			
			normalPointer = vertexStride * 4;
			if (useNormal) vertexStride += 3;
			colorPointer = vertexStride * 4;
			if (useColor) vertexStride += 3;
			numColorComponents = 3;
			if (useColor && useAlpha) {
				vertexStride++;
				numColorComponents++;
			}
			texCoordPointer = vertexStride * 4;
			if (useTexCoord) vertexStride += 2;
			numTexCoordComponents = 2;
			if (useTexCoord && use3DTexCoord) {
				vertexStride++;
				numTexCoordComponents++;
			}		
			
			// Only a non-copy makes a vertex buffer name; a copy keeps the source's.
			GFX.gl.glGenBuffers(1, bufferContainer, 0);
			vbo = bufferContainer[0];			
			
			totalNumVerts = vertices.size();
			vData = new float[totalNumVerts * vertexStride];
			vBuf = FloatBuffer.wrap(vData);
	
			for (int i = 0; i < totalNumVerts; i++) {
				Vertex v = vertices.get(i);
				vBuf.put(v.vertex);
				if (useNormal) {
					vBuf.put(v.normal);
				} 
				if (useColor) if (!useAlpha && v.color.length != 3) {
					vBuf.put(new float[]{v.color[0], v.color[1], v.color[2]});
				} else {
					vBuf.put(v.color);
					if (useAlpha && v.color.length == 3) vBuf.put(1f);
				}
				if (useTexCoord) {
					vBuf.put(v.texCoord);
				} 
			}
			vBuf.rewind();
			
			vertices = null;			
			// Stride turns into bytes here, while the offsets were bytes from the start.
			vertexStride *= 4;
		}
		
		// Every instance, copy or not, gets its own index buffer.
		GFX.gl.glGenBuffers(1, bufferContainer, 0);
		ibo = bufferContainer[0];		
		
		totalNumInds = indices.size();
		iData = new int[totalNumInds];
		iBuf = IntBuffer.wrap(iData);
		
		for (int i = 0; i < totalNumInds; i++) {
			iBuf.put(indices.get(i));
		}
		iBuf.rewind();

		indices = null;
		
		// Uploads both arrays now, so render only binds them unless vData changes.
		bindBuffers();
		vboOutdated = false;
	}

	public float[] getVData() {
		return vData;
	}
	
	private void bindBuffers() {
		
		GL2 gl = GFX.gl;
		
		if (!remoteData) {
			// Floats and ints take four bytes each; 10 vertices at 12 floats make 480 bytes.
			int numBytes = vData.length * 4;
			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, vbo);
			gl.glBufferData(GL2.GL_ARRAY_BUFFER, numBytes, vBuf, updateMode);
			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, 0);
		}

		int numBytes = iData.length * 4;
		gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, ibo);
		gl.glBufferData(GL2.GL_ELEMENT_ARRAY_BUFFER, numBytes, iBuf, GL2.GL_STATIC_DRAW);
		gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, 0);
				
	}

	public void render() {
		
		GL2 gl = GFX.gl;
		
		// Before end, ibo is 0; the message is printed and drawing still goes on.
		if (ibo == 0) System.err.println("VBO not finished!");
		
		// vBuf wraps vData, so edits made through getVData are what gets uploaded.
		if (vboOutdated) {
			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, vbo);
			gl.glBufferData(GL2.GL_ARRAY_BUFFER, vData.length*4, vBuf, updateMode);
			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, 0);
			vboOutdated = false;
		}
		// With an array buffer bound, the pointer arguments are byte offsets into it, not client
		// memory.
		gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, vbo);
		gl.glVertexPointer(3, GL2.GL_FLOAT, vertexStride, vertexPointer);
		if (useNormal) gl.glNormalPointer(GL2.GL_FLOAT, vertexStride, normalPointer);
		if (useColor) gl.glColorPointer(numColorComponents, GL2.GL_FLOAT, vertexStride, colorPointer);
		if (useTexCoord) gl.glTexCoordPointer(numTexCoordComponents, GL2.GL_FLOAT, vertexStride, texCoordPointer);
		
		// The element buffer must be bound before glDrawElements so its last argument reads as an
		// offset.
		gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, ibo);
		gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
		if (useNormal) gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
		if (useColor) gl.glEnableClientState(GL2.GL_COLOR_ARRAY);
		if (useTexCoord) gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
		
		int currentFaceMode, start;
		int end = 0;
		
		for (int i = 0; i < faceModeIndices.size(); i++) {
			currentFaceMode = faceModes.get(i);
			start = end;
			end = faceModeIndices.get(i);
			// The offset counts 4 bytes per index, so a run starting at index 6 begins at byte 24.
			gl.glDrawElements(currentFaceMode, end - start, GL2.GL_UNSIGNED_INT, start*4);
		}
		
		gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
		if (useNormal) gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
		if (useColor) gl.glDisableClientState(GL2.GL_COLOR_ARRAY);
		if (useTexCoord) gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
		// Unbinding both buffers lets later client-array drawing read client memory again.
		gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, 0);
		
	}
	
	/**
	 * In a copy, vbo is the source's name, so this deletes the vertex buffer they share.
	 */
	public void dispose(GL gl) {	 
		gl.glDeleteBuffers(1, new int[] {vbo}, 0);
		gl.glDeleteBuffers(1, new int[] {ibo}, 0);	 
	}


	/**
	 * Scaling acts about the mesh origin before the mesh is moved to center.
	 */
	public void render(V3D center, double scale) {
		GFX.gl.glPushMatrix();
		GFX.gl.glTranslated(center.x(), center.y(), center.z());
		GFX.gl.glScaled(scale, scale, scale);
		render();
		GFX.gl.glPopMatrix();		
	}
	
	public void render(V3D center, double xScale, double yScale, double zScale) {
		GFX.gl.glPushMatrix();
		GFX.gl.glTranslated(center.x(), center.y(), center.z());
		GFX.gl.glScaled(xScale, yScale, zScale);
		render();
		GFX.gl.glPopMatrix();		
	}
	
	/**
	 * Stride and offsets in floats, fit for indexing vData.
	 */
	public int getVStride() {return vertexStride/4;}
	public int getVertexPointer() {return vertexPointer/4;}
	public int getNormalPointer() {return normalPointer/4;}
	public int getColorPointer() {return colorPointer/4;}
	public int getTexCoordPointer() {return texCoordPointer/4;}	
	
}
