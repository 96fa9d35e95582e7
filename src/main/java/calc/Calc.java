package calc;

/**
 * Maths on float arrays. A 3x3 matrix is m[row][col] and acts on column vectors.
 */
public class Calc {
	
	public static double log2(double d) {
		// 0 gives -Infinity and negatives give NaN.
		return Math.log(d)/Math.log(2);
	}
	
	/**
	 * The vector scaled to length 1, as a new array.
	 */
	public static float[] normalize(float[] v) {
		// A zero vector divides 0 by 0, so every component becomes NaN.
		float len = 0;
		for (int i = 0; i < v.length; i++) len += v[i]*v[i];
		len = (float)Math.sqrt(len);
		float[] r = new float[v.length];
		for (int i = 0; i < v.length; i++) r[i] = v[i]/len;
		return r;
	}
	
	/**
	 * The numbers of a line, split on any run of spaces or tabs.
	 */
	public static float[] getFloatArray(String line) {
		// Trimming first keeps leading blanks from making an empty first token. An empty line
		// still splits into one empty token, and parseFloat throws on it.
		String[] split = line.trim().split("[ \t]+");
		float[] r = new float[split.length];
		for (int i = 0; i < split.length; i++) r[i] = Float.parseFloat(split[i]);
		return r;
	}
	
	/**
	 * A new array, a times ka plus b times kb.
	 */
	public static float[] add(float[] a, float ka, float[] b, float kb) {
		float[] r = new float[a.length];
		// The length comes from a, so b must be at least as long.
		for (int i = 0; i < a.length; i++) r[i] = a[i]*ka + b[i]*kb;
		return r;
	}
	
	public static float[][] clone2D(float[][] a) {
		float[][] r = new float[a.length][];
		// Rows are copied, so the result shares nothing with a at row level.
		for (int i = 0; i < a.length; i++) r[i] = a[i].clone();
		return r;
	}
	
	/**
	 * m times v, as a new array.
	 */
	public static float[] rotationMatrixPostMultiply(float[][] m, float[] v) {
		float[] r = new float[3];
		// Only the first three components of v are read.
		for (int i = 0; i < 3; i++) r[i] = m[i][0]*v[0] + m[i][1]*v[1] + m[i][2]*v[2];
		return r;
	}
	
	/**
	 * Writes m times v into v.
	 */
	public static void rotationMatrixPostMultiplyOpt(float[][] m, float[] v) {
		// The product goes into a new array first, so v is not overwritten while it is still being
		// read.
		float[] r = rotationMatrixPostMultiply(m, v);
		System.arraycopy(r, 0, v, 0, 3);
	}
	
	private static float[][] matrixMultiply3(float[][] a, float[][] b) {
		float[][] r = new float[3][3];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				r[i][j] = a[i][0]*b[0][j] + a[i][1]*b[1][j] + a[i][2]*b[2][j];
		return r;
	}
	
	/**
	 * Writes a times b into a.
	 */
	public static void matrixMultiply3OptFirst(float[][] a, float[][] b) {
		// Going through r keeps the product right even when a and b are the same array.
		float[][] r = matrixMultiply3(a, b);
		for (int i = 0; i < 3; i++) System.arraycopy(r[i], 0, a[i], 0, 3);
	}
	
	/**
	 * Writes a times b into b.
	 */
	public static void matrixMultiply3OptLast(float[][] a, float[][] b) {
		float[][] r = matrixMultiply3(a, b);
		for (int i = 0; i < 3; i++) System.arraycopy(r[i], 0, b[i], 0, 3);
	}
}
