/*
 * Value key for a vertex, normal and texture-coordinate index triple, usable in hash maps.
 */
package calc;

public class FaceKey {
	
	public int vertex;
	public int normal;
	public int texCoord;
	
	public FaceKey(int v, int n, int t) {
		vertex = v;
		normal = n;
		texCoord = t;
	}
	
	public boolean equals(Object o) {
		if (o instanceof FaceKey) {
			return ((FaceKey)o).vertex == vertex && ((FaceKey)o).normal == normal && ((FaceKey)o).texCoord == texCoord;
		} else {
			return false;
		}
	}
	
	public int hashCode() {
		// Mixes the three indices in base 16000; int overflow wraps, but equal keys still hash
		// equally.
		return (vertex*16000+normal)*16000+texCoord;
	}
}
