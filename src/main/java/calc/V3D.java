package calc;

/**
 * A 3D vector of doubles. The adding methods change this vector and return it, so calls can be
 * chained.
 */
public class V3D {
	
	/**
	 * Every constructor makes this array three long.
	 */
	public double[] p;
	
	public V3D(double x, double y, double z) {
		p = new double[] {x, y, z};
	}
	
	/**
	 * Reads the three floats starting at offset.
	 */
	public V3D(float[] a, int offset) {
		p = new double[] {a[offset], a[offset+1], a[offset+2]};
	}
	
	public double x() {
		return p[0];
	}
	
	public double y() {
		return p[1];
	}
	
	public double z() {
		return p[2];
	}
	
	@Override
	public V3D clone() {
		return new V3D(p[0], p[1], p[2]);
	}
	
	public void set(V3D v) {
		p[0] = v.p[0];
		p[1] = v.p[1];
		p[2] = v.p[2];
	}
	
	public V3D add(V3D v) {
		return add(v, 1);
	}
	
	/**
	 * Adds k times v.
	 */
	public V3D add(V3D v, double k) {
		p[0] += v.p[0]*k;
		p[1] += v.p[1]*k;
		p[2] += v.p[2]*k;
		return this;
	}
	
	/**
	 * This becomes a x b. Either may be this vector itself.
	 */
	public void setCross(V3D a, V3D b) {
		// All three results go into locals before p changes, so a or b may be this vector.
		double x = a.p[1]*b.p[2] - a.p[2]*b.p[1];
		double y = a.p[2]*b.p[0] - a.p[0]*b.p[2];
		double z = a.p[0]*b.p[1] - a.p[1]*b.p[0];
		p[0] = x;
		p[1] = y;
		p[2] = z;
	}
	
	public float[] toFloat() {
		return new float[] {(float)p[0], (float)p[1], (float)p[2]};
	}
}
