/*
 * Collects vertices and index lists, packs them into one interleaved float array, and draws it
 * through client-side OpenGL vertex arrays. Vertices go in through addVertex, and faces go in
 * through triangle, quad or addIndex. addSequence starts a new run of indices with another
 * primitive mode, and end closes the last run, lays out the array and freezes the indices; end
 * must come before render. A copy made by the first constructor shares its source's packed data
 * and buffers and owns only its indices and modes. After requestUpdate, render copies vData into
 * the direct buffer again, then draws each run with glDrawElements.
 */
package graphics;

import calc.V3D;

import com.jogamp.common.nio.Buffers;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

public class VA implements HPR {
	
	/**
	 * Vertices added before end; set to null once end has packed them, and null from the start in
	 * a copy.
	 */
	private ArrayList<Vertex> vertices;
	private ArrayList<Integer> indices;
	/**
	 * Count of vertices added so far, so index-1 is the newest; the triangle and quad overloads
	 * without indices count back from it.
	 */
	private int index;
	
	/**
	 * Primitive mode of each run; the entry at faceModeIndices.size() is the run still being
	 * built.
	 */
	ArrayList<Integer> faceModes;
	/**
	 * End position in the index list of each closed run; run i covers indices from the previous
	 * end up to this one.
	 */
	ArrayList<Integer> faceModeIndices;
	
	int totalNumVerts, totalNumInds;  
	float[] vData;
	FloatBuffer vBuf;
	FloatBuffer cBuf, nBuf, tcBuf;
	int[] iData;
	IntBuffer iBuf;
	/**
	 * Floats per vertex while end lays out the array, bytes per vertex after it.
	 */
	int vertexStride;	
	/**
	 * True for a copy, which reuses its source's packed vertex data instead of packing its own.
	 */
	private boolean remoteData = true;
	
	/**
	 * Byte offsets of each attribute inside one vertex; end sets them even for attributes left
	 * out.
	 */
	int vertexPointer;
	int normalPointer; boolean useNormal;
	int colorPointer; boolean useColor, useAlpha; int numColorComponents;
	int texCoordPointer; boolean useTexCoord, use3DTexCoord; int numTexCoordComponents;
	
	private boolean arrayOutdated;	

	/**
	 * Takes the source's layout, vData and buffers by reference, so the source must already have
	 * had end called.
	 */
	public VA(VA dataSrc, int faceMode) {
		faceModes = new ArrayList<>();
		faceModeIndices = new ArrayList<>();
		faceModes.add(faceMode);
		
		useNormal = dataSrc.useNormal;
		useColor = dataSrc.useColor;
		useAlpha = dataSrc.useAlpha;
		useTexCoord = dataSrc.useTexCoord;
		use3DTexCoord = dataSrc.use3DTexCoord;
		
		// The copy has no vertices of its own, so its indices refer to the source's vertices.
		vertices = null;
		indices = new ArrayList<Integer>();
		
		vertexPointer = dataSrc.vertexPointer;
		normalPointer = dataSrc.normalPointer;
		colorPointer = dataSrc.colorPointer;
		numColorComponents = dataSrc.numColorComponents;
		texCoordPointer = dataSrc.texCoordPointer;
		numTexCoordComponents = dataSrc.numTexCoordComponents;
		
		totalNumVerts = dataSrc.totalNumVerts;
		vData = dataSrc.vData;
		vBuf = dataSrc.vBuf;
		nBuf = dataSrc.nBuf;
		cBuf = dataSrc.cBuf;
		tcBuf = dataSrc.tcBuf;
				
		vertexStride = dataSrc.vertexStride;
		
		arrayOutdated = false;
	}
	
	public VA(int faceMode, boolean useNormal, boolean useColor, boolean useAlpha, boolean useTexCoord, boolean use3DTexCoord) {
		remoteData = false;
		faceModes = new ArrayList<>();
		faceModeIndices = new ArrayList<>();
		faceModes.add(faceMode);
		
		this.useNormal = useNormal;
		this.useColor = useColor;
		this.useAlpha = useAlpha;
		this.useTexCoord = useTexCoord;
		this.use3DTexCoord = use3DTexCoord;
		
		vertices = new ArrayList<Vertex>();
		indices = new ArrayList<Integer>();
	}
	
	@Override
	public void addVertex(Vertex v) {
		vertices.add(v);
		index++;			
	}

	@Override
	public void triangle(boolean reverse) {
		// Uses the three newest vertices; with five added, false gives 2, 3, 4 and true gives 4,
		// 3, 2.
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
	
	@Override
	public void triangle(int i1, int i2, int i3) {
		indices.add(i1);
		indices.add(i2);
		indices.add(i3);
	}

	/**
	 * In a triangle run the quad splits into two triangles; with four vertices added, false gives
	 * 0,1,2 and 3,2,1, and true gives 2,1,0 and 1,2,3. Other modes get the four indices in order
	 * or reversed.
	 */
	@Override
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
	 * Triangle runs get i2,i3,i4 then i3,i2,i1; for example 10,11,12,13 gives 11,12,13 and
	 * 12,11,10.
	 */
	@Override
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

	@Override
	public void addIndex(int index) {
		indices.add(index);
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public void requestUpdate() {
		arrayOutdated = true;
	}	
	
	/**
	 * Closes the open run at the current index count; a run closed with no indices is still drawn,
	 * with length zero.
	 */
	@Override
	public void addSequence(int newFaceMode) {
		faceModes.add(newFaceMode);
		faceModeIndices.add(indices.size());		
	}
	
	@Override
	public void end() {
		faceModeIndices.add(indices.size());		
		if (!remoteData) {
			// Layout is position, then normal, color and texture coordinates as enabled. With
			// normals, alpha color and 2D texture coordinates, the stride is 3+3+4+2 = 12 floats,
			// and the offsets are 12, 24 and 40 bytes.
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
			
			totalNumVerts = vertices.size();
			vData = new float[totalNumVerts * vertexStride];
			vBuf = FloatBuffer.wrap(vData);
	
			for (int i = 0; i < totalNumVerts; i++) {
				Vertex v = vertices.get(i);
				// The wrapped buffer writes straight into vData; each array goes in whole, so its
				// length must fit the layout or later fields shift.
				vBuf.put(v.vertex);
				if (useNormal) {
					vBuf.put(v.normal);
				} 
				// Without alpha, colors of other than three values are cut to the first three;
				// with alpha, a three-value color gets alpha 1.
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
			// Vertex arrays take direct buffers only: vData is copied into one.
			vBuf = Buffers.newDirectFloatBuffer(vData);
			
			vertices = null;
			
			// From here the stride is in bytes, as the GL pointer calls take it.
			vertexStride *= 4;
			// Each attribute gets its own duplicate of the buffer. The duplicates share its data but
			// keep their own positions, so the interleaved fields are read through one buffer.
			nBuf = vBuf.duplicate(); nBuf.position(normalPointer/4);
			cBuf = vBuf.duplicate(); cBuf.position(colorPointer/4);
			tcBuf = vBuf.duplicate(); tcBuf.position(texCoordPointer/4);
		}

		totalNumInds = indices.size();
		iData = new int[totalNumInds];
		iBuf = IntBuffer.wrap(iData);
		
		for (int i = 0; i < totalNumInds; i++) {
			iBuf.put(indices.get(i));
		}
		iBuf.rewind();

		// With indices null, no more faces can be added after end.
		indices = null;
		
		arrayOutdated = false;
	}

	@Override
	public float[] getVData() {
		return vData;
	}
	
	@Override
	public void render() {		
		GL2 gl = GFX.gl;
		
		// The buffers hold a copy of vData, so an update copies it again.
		if (arrayOutdated) {
			vBuf.put(vData);
			vBuf.rewind();
			arrayOutdated = false;
		}		

		gl.glVertexPointer(3, GL2.GL_FLOAT, vertexStride, vBuf);
		if (useNormal) gl.glNormalPointer(GL2.GL_FLOAT, vertexStride, nBuf);
		if (useColor) gl.glColorPointer(numColorComponents, GL2.GL_FLOAT, vertexStride, cBuf);
		if (useTexCoord) gl.glTexCoordPointer(numTexCoordComponents, GL2.GL_FLOAT, vertexStride, tcBuf);
		
		gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
		if (useNormal) gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
		if (useColor) gl.glEnableClientState(GL2.GL_COLOR_ARRAY);
		if (useTexCoord) gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
		
		int currentFaceMode, start;
		int end = 0;
		
		// With faceModeIndices [6, 10], the first mode draws indices 0 to 5 and the second 6 to 9;
		// each run is copied into a new direct buffer on every call.
		for (int i = 0; i < faceModeIndices.size(); i++) {
			currentFaceMode = faceModes.get(i);
			start = end;
			end = faceModeIndices.get(i);
			int length = end - start;
			IntBuffer currentBuffer = Buffers.newDirectIntBuffer(end - start);
			currentBuffer.put(iData, start, length);
			currentBuffer.rewind();
			gl.glDrawElements(currentFaceMode, length, GL2.GL_UNSIGNED_INT, currentBuffer);
		}
		
		gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
		if (useNormal) gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
		if (useColor) gl.glDisableClientState(GL2.GL_COLOR_ARRAY);
		if (useTexCoord) gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
		
	}
	
	/**
	 * Nothing to free: no GL buffer objects are made here.
	 */
	public void dispose(GL gl) {}

	/**
	 * Translation comes before scaling, so the mesh is scaled about its own origin and then placed
	 * at center; push and pop restore the matrix.
	 */
	@Override
	public void render(V3D center, double scale) {
		GFX.gl.glPushMatrix();
		GFX.gl.glTranslated(center.x(), center.y(), center.z());
		GFX.gl.glScaled(scale, scale, scale);
		render();
		GFX.gl.glPopMatrix();		
	}

	@Override
	public void render(V3D center, double xScale, double yScale, double zScale) {
		GFX.gl.glPushMatrix();
		GFX.gl.glTranslated(center.x(), center.y(), center.z());
		GFX.gl.glScaled(xScale, yScale, zScale);
		render();
		GFX.gl.glPopMatrix();		
	}
	
	/**
	 * These give floats, not bytes, so they index vData directly; the 48-byte stride above gives
	 * 12.
	 */
	public int getVStride() {return vertexStride/4;}
	public int getVertexPointer() {return vertexPointer/4;}
	public int getNormalPointer() {return normalPointer/4;}
	public int getColorPointer() {return colorPointer/4;}
	public int getTexCoordPointer() {return texCoordPointer/4;}	
	
}
