/*
 * Holds one vertex's attributes as separate float arrays, any of which may be null.
 */
package graphics;

public class Vertex {

	public float[] vertex, normal, color, texCoord, tangent;
	
	public Vertex() {
		vertex = null;
		normal = null;
		color = null;
		texCoord = null;
		tangent = null;
	}
	
	public Vertex(float[] v, float[] n, float[] c, float[] t, float[] u) {
		vertex = v;
		normal = n;
		color = c;
		texCoord = t;
		tangent = u;
	}
	
	@Override
	public Vertex clone() {
		// Clones every array, so all five must be non-null.
		return new Vertex(vertex.clone(), normal.clone(), color.clone(), texCoord.clone(), tangent.clone());
	}
	
	/**
	 * Shares the arrays, so changes show in both vertices.
	 */
	public Vertex lazyClone() {
		return new Vertex(vertex, normal, color, texCoord, tangent);
	}
	
}
