/*
 * Collects vertices and runs of indices, then end() packs the vertex attributes into one
 * interleaved float array and the indices into an int array, and compiles them into an OpenGL
 * display list through immediate-mode calls. The build order is: constructor, then addVertex,
 * triangle, quad and addIndex calls, with addSequence starting each new face-mode run, then end().
 * After that, render() calls the list and recompiles it first if requestUpdate() was called. The
 * second constructor takes another DL's vertex array and layout, so only indices are supplied.
 * Offsets and stride are held in bytes (float count shifted left by two) and shifted back for
 * array access and getters.
 */
package graphics;

import calc.V3D;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

public class DL implements HPR {

    /**
     * Vertices in the order they were added; set to null once end() has packed them.
     */
    private ArrayList<Vertex> vertices;
    private ArrayList<Integer> indices;
    /**
     * Number of vertices added so far, which is also the index the next vertex receives; relative
     * triangle and quad calls count back from it.
     */
    private int index;

    /**
     * faceModes.get(i) is the GL primitive used for the i-th run of indices.
     */
    ArrayList<Integer> faceModes;
    /**
     * End offset of each closed run in the index list, so size() is also the position in faceModes
     * of the open run; after the constructor and one addSequence, faceModes holds 2 entries, this
     * holds 1, and quad reads faceModes.get(1).
     */
    ArrayList<Integer> faceModeIndices;

    int totalNumVerts;
    int totalNumInds;

    /**
     * Per vertex, in order: position, optional normal, optional color, optional texture
     * coordinate.
     */
    float[] vData;
    int list;
    int[] iData;
    IntBuffer iBuf;

    /**
     * Counts floats while end() builds the layout, and bytes afterwards.
     */
    int vertexStride;
    private boolean remoteData;

    int vertexPointer;
    int normalPointer;
    boolean useNormal;
    //colors
    int colorPointer;
    boolean useColor;
    boolean useAlpha;
    int numColorComponents;
    //textureCoords
    int texCoordPointer;
    boolean useTexCoord;
    boolean use3DTexCoord;
    int numTexCoordComponents;

    /**
     * While true, render() recompiles the list from vData before drawing.
     */
    private boolean arrayOutdated;

    //retrieve data from another DL
    public DL(DL dataSrc, int faceMode) {
        // The values are read from dataSrc at this moment, and vData, the pointers and the stride
        // are only set by its end(), so that call needs to have happened first; the stride arrives
        // already in bytes.
        remoteData = true;
        faceModes = new ArrayList<>();
        faceModeIndices = new ArrayList<>();
        faceModes.add(faceMode);
        //vecFormat
        useNormal = dataSrc.useNormal;
        useColor = dataSrc.useColor;
        useAlpha = dataSrc.useAlpha;
        useTexCoord = dataSrc.useTexCoord;
        use3DTexCoord = dataSrc.use3DTexCoord;
        //helpInit
        vertices = null;
        indices = new ArrayList<>();
        //offsets & vData
        vertexPointer = dataSrc.vertexPointer;
        normalPointer = dataSrc.normalPointer;
        colorPointer = dataSrc.colorPointer;
        numColorComponents = dataSrc.numColorComponents;
        texCoordPointer = dataSrc.texCoordPointer;
        numTexCoordComponents = dataSrc.numTexCoordComponents;
        totalNumVerts = dataSrc.totalNumVerts;
        vData = dataSrc.vData;
        list = 0;
        //then stride
        vertexStride = dataSrc.vertexStride;
        arrayOutdated = false;
    }

    public DL(int faceMode, boolean useNormal, boolean useColor,
            boolean useAlpha, boolean useTexCoord, boolean use3DTexCoord) {
        remoteData = false;
        faceModes = new ArrayList<>();
        faceModeIndices = new ArrayList<>();
        faceModes.add(faceMode);
        this.useNormal = useNormal;

        this.useColor = useColor;
        this.useAlpha = useAlpha;

        this.useTexCoord = useTexCoord;
        this.use3DTexCoord = use3DTexCoord;

        vertices = new ArrayList<>();
        indices = new ArrayList<>();
        list = 0;
    }

    //vertex handlers
    @Override
    public void addVertex(Vertex vertex) {
        vertices.add(vertex);
        index++;
    }

    //automatically add triangle indices of the last three vertices
    @Override
    public void triangle(boolean reverse) {
        // Reverse order flips the winding and so which side counts as front; with index 5, forward
        // adds 2,3,4 and reverse adds 4,3,2.
        if (reverse) {
            indices.add(index - 1);
            indices.add(index - 2);
            indices.add(index - 3);
        } else {
            indices.add(index - 3);
            indices.add(index - 2);
            indices.add(index - 1);
        }
    }

    @Override
    public void triangle(int v1, int v2, int v3) {
        indices.add(v1);
        indices.add(v2);
        indices.add(v3);
    }

    //automatically add relative quad indices; split into two triangles in triangle mode
    @Override
    public void quad(boolean reverse) {
        if (reverse) {
            // In triangle mode the quad becomes two triangles sharing the edge between its second
            // and third vertex; with index 4, reverse adds 2,1,0 and 1,2,3, and forward adds 0,1,2
            // and 3,2,1.
            if (faceModes.get(faceModeIndices.size()) == GL.GL_TRIANGLES) {
                indices.add(index - 2);
                indices.add(index - 3);
                indices.add(index - 4);
                indices.add(index - 3);
                indices.add(index - 2);
                indices.add(index - 1);
            } else {
                indices.add(index - 1);
                indices.add(index - 2);
                indices.add(index - 3);
                indices.add(index - 4);
            }
        } else {
            if (faceModes.get(faceModeIndices.size()) == GL.GL_TRIANGLES) {
                indices.add(index - 4);
                indices.add(index - 3);
                indices.add(index - 2);
                indices.add(index - 1);
                indices.add(index - 2);
                indices.add(index - 3);
            } else {
                indices.add(index - 4);
                indices.add(index - 3);
                indices.add(index - 2);
                indices.add(index - 1);
            }
        }
    }

    @Override
    public void quad(int v1, int v2, int v3, int v4) {
        // Same split as the relative form: v2,v3,v4 and v3,v2,v1 share the edge v2-v3.
        if (faceModes.get(faceModeIndices.size()) == GL.GL_TRIANGLES) {
            indices.add(v2);
            indices.add(v3);
            indices.add(v4);
            indices.add(v3);
            indices.add(v2);
            indices.add(v1);
        } else {
            indices.add(v1);
            indices.add(v2);
            indices.add(v3);
            indices.add(v4);
        }
    }

    //provides direct interaction for sophisticated vertex setups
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

    @Override
    public void addSequence(int faceMode) {
        // Closes the current run at the present index count and opens a new one drawn with
        // faceMode.
        faceModes.add(faceMode);
        faceModeIndices.add(indices.size());
    }

    @Override
    public void end() {
        // Closes the last run, so faceModeIndices ends with one entry per face mode.
        faceModeIndices.add(indices.size());
        if (!remoteData) {
            //vec format creation
            vertexPointer = 0;
            vertexStride = 3;
            normalPointer = vertexStride << 2;
            if (useNormal) {
                vertexStride += 3;
            }
            colorPointer = vertexStride << 2;
            if (useColor) {
                vertexStride += 3;
            }
            numColorComponents = 3;
            if (useColor && useAlpha) {
                vertexStride += 1;
                numColorComponents += 1;
            }
            texCoordPointer = vertexStride << 2;
            if (useTexCoord) {
                vertexStride += 2;
            }
            numTexCoordComponents = 2;
            if (useTexCoord && use3DTexCoord) {
                vertexStride += 1;
                numTexCoordComponents += 1;
            }
            totalNumVerts = vertices.size();
            vData = new float[totalNumVerts * vertexStride];
            FloatBuffer vBuf = FloatBuffer.wrap(vData);
            Vertex v;
            for (int i = 0; i < totalNumVerts; i++) {
                v = vertices.get(i);

                vBuf.put(v.vertex);
                if (useNormal) {
                    vBuf.put(v.normal);
                }
                if (useColor) {
                    // Colors are fitted to numColorComponents: without alpha only the first three
                    // values are written, and with alpha a three-value color gets 1f appended as
                    // opaque alpha.
                    if (!(useAlpha) && v.color.length != 3) {
                        vBuf.put(new float[]{v.color[0], v.color[1], v.color[2]});
                    } else {
                        vBuf.put(v.color);
                        if (useAlpha && v.color.length == 3) {
                            vBuf.put(1f);
                        }
                    }
                }
                // Position, normal and texture arrays are written as they are, so their lengths
                // must be 3, 3 and numTexCoordComponents or later vertices shift out of their
                // slots.
                if (useTexCoord) {
                    vBuf.put(v.texCoord);
                }
            }
            vBuf.rewind();
            vertices = null;
            // From here on the stride is in bytes, like the pointers; genList and the getters
            // shift it back.
            vertexStride = vertexStride << 2;
        }
        //indices
        totalNumInds = indices.size();
        iData = new int[totalNumInds];
        iBuf = IntBuffer.wrap(iData);
        for (int i = 0; i < totalNumInds; i++) {
            iBuf.put(indices.get(i));
        }
        iBuf.rewind();
        // With the list gone, indices can only be added before end().
        indices = null;
        genList();
        arrayOutdated = false;
    }

    private void genList() {
        GL2 gl = GFX.gl;
        // Drops the previously compiled list so a recompile does not leave it allocated.
        if (list != 0) {
            gl.glDeleteLists(list, 1);
        }
        list = gl.glGenLists(1);
        gl.glNewList(list, GL2.GL_COMPILE);
        // end carries over, so each run starts where the previous one stopped, and the first one
        // starts at 0.
        int j, k, start, end = 0;
        for (int i = 0; i < faceModeIndices.size(); i++) {
            int currentFaceMode = faceModes.get(i);
            start = end;
            end = faceModeIndices.get(i);
            gl.glBegin(currentFaceMode);
            for (j = start; j < end; j++) {
                k = iData[j];
                if (useNormal) {
                    // Byte offset of the attribute for vertex k, shifted right by two to index
                    // vData; with stride 48, k 2 and normalPointer 12 this gives (96+12)>>2 = 27.
                    gl.glNormal3fv(vData, (vertexStride * k + normalPointer) >> 2);
                }
                if (useColor) {
                    if (useAlpha) {
                        gl.glColor4fv(vData, (vertexStride * k + colorPointer) >> 2);
                    } else {
                        gl.glColor3fv(vData, (vertexStride * k + colorPointer) >> 2);
                    }
                }
                if (useTexCoord) {
                    if (use3DTexCoord) {
                        gl.glTexCoord3fv(vData, (vertexStride * k + texCoordPointer) >> 2);
                    } else {
                        gl.glTexCoord2fv(vData, (vertexStride * k + texCoordPointer) >> 2);
                    }
                }
                // Position comes last because glVertex emits the vertex using the normal, color
                // and texture state set just before it.
                gl.glVertex3fv(vData, (vertexStride * k + vertexPointer) >> 2);
            }
            gl.glEnd();
        }
        gl.glEndList();
    }

    @Override
    public float[] getVData() {
        return vData;
    }

    @Override
    public void render() {
        GL2 gl = GFX.gl;
        // Changes made to the array from getVData() reach the list only through this recompile.
        if (arrayOutdated) {
            genList();
            arrayOutdated = false;
        }
        gl.glCallList(list);
    }

    @Override
    public void dispose(GL gl) {
        // A list id of 0 means nothing is allocated; resetting to 0 keeps a second dispose from
        // deleting again.
        if (list != 0) {
            gl.getGL2().glDeleteLists(list, 1);
            list = 0;
        }
    }

    @Override
    public void render(V3D center, double scale) {
        // Push and pop keep the translation and scale from affecting later drawing.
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

    //getters
    @Override
    public int getVStride() {
        // Getters return float counts, usable directly as offsets into getVData().
        return vertexStride >> 2;
    }

    @Override
    public int getVertexPointer() {
        return vertexPointer >> 2;
    }

    @Override
    public int getNormalPointer() {
        return normalPointer >> 2;
    }

    @Override
    public int getColorPointer() {
        return colorPointer >> 2;
    }

    @Override
    public int getTexCoordPointer() {
        return texCoordPointer >> 2;
    }

}
