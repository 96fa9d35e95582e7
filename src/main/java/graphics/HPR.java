/*
 * Declares the operations DL implements: adding vertices, triangles, quads, raw indices and
 * face-mode runs, finishing with end(), then drawing in place or moved and scaled, and freeing the
 * GL list with dispose; the getters report the interleaved layout of getVData().
 */
package graphics;

import calc.V3D;

import javax.media.opengl.GL;

public interface HPR {

    public void addVertex(Vertex vertex);
    public void triangle(boolean reverse);
    public void triangle(int v1, int v2, int v3);
    public void quad(boolean reverse);
    public void quad(int v1, int v2, int v3, int v4);
    public void addIndex(int index);
    public int getIndex();
    public void requestUpdate();
    public void addSequence(int faceMode);
    public void end();
    public float[] getVData();
    public void render();
    public void dispose(GL gl);
    public void render(V3D center, double scale);
    public void render(V3D center, double xScale, double yScale, double zScale);
    
    public int getVStride();
    public int getVertexPointer();
    public int getNormalPointer();
    public int getColorPointer();
    public int getTexCoordPointer();
    
}
