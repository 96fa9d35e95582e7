/*
 * Holds one joint of an Armature: its rest-pose position, its per-frame channel data, and the
 * posed matrix units and world position for a frame. The loader enables channels, sets offsets,
 * sizes the data with setFrameNumber and fills it frame by frame with addData. compute builds a
 * pose from that data and the parent's already computed pose, adding optional mirroring, scaling,
 * a post matrix and blending with the previous pose. transformTo and getPositionFor map rest-pose
 * points onto the posed bone.
 */
package graphics;

import calc.Calc;

public class Bone {

	/**
	 * Channel angles are stored in degrees; this converts them to radians.
	 */
	static final float toRad = (float) (Math.PI / 180);

	public Bone parent;
	public Bone mirrorBone;
	public Armature armature;

	public String name;
	public int index;
	/**
	 * Absolute rest-pose position: the sum of offsets from the root down to this bone.
	 */
	public float[] undeformedPosition;
	public float[] offsetFromParent;
	public float[] currentPosition;
	/**
	 * When true, compute combines this bone's rotation with its parent's; position follows the
	 * parent either way.
	 */
	public boolean relativeUnits;
	/**
	 * When true, mirrored frames also negate the x of this bone's offset.
	 */
	public boolean mirrorPosition;

	/**
	 * Frame channel values, blockSize floats per frame; within a block, position comes first when
	 * present, then rotation.
	 */
	float[] data;
	boolean posData;
	boolean rotData;
	boolean scaData;

	public float scale;
	public float[][] units;
	/**
	 * units from before the latest compute, used for blending.
	 */
	float[][] oldUnits;

	public float[][] postMatrix;
	public boolean usePostMatrix;
	public float[] postOffset;
	public boolean usePostOffset;

	private int blockSize;
	private int currentDataPosition;

	public Bone(Armature armature, Bone parent, String name, int index) {
		this.armature = armature;
		this.parent = parent;
		this.name = name;
		this.index = index;
		blockSize = 0;
		units = new float[][] { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };
		oldUnits = new float[][] { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };
		postMatrix = new float[][] { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };
		usePostMatrix = false;
		postOffset = new float[] { 0, 0, 0 };
		usePostOffset = false;
		offsetFromParent = new float[] { 0, 0, 0 };
		currentPosition = new float[] { 0, 0, 0 };
		posData = false;
		rotData = false;
		scaData = false;
		data = null;
		scale = 1;
		relativeUnits = true;
		mirrorPosition = true;
	}

	/**
	 * Leaves parent unset and mirrorBone null for the owner to fill in; data is the same array as
	 * the source's, while matrices and positions are new.
	 */
	public Bone(Armature armature, Bone dataSrc) {
		mirrorBone = null;
		this.armature = armature;
		name = dataSrc.name;
		index = dataSrc.index;
		undeformedPosition = dataSrc.undeformedPosition.clone();
		offsetFromParent = dataSrc.offsetFromParent.clone();
		currentPosition = dataSrc.currentPosition.clone();
		relativeUnits = dataSrc.relativeUnits;
		mirrorPosition = dataSrc.mirrorPosition;
		data = dataSrc.data;
		posData = dataSrc.posData;
		rotData = dataSrc.rotData;
		scaData = dataSrc.scaData;
		scale = dataSrc.scale;
		units = Calc.clone2D(dataSrc.units);
		oldUnits = Calc.clone2D(units);
		postMatrix = new float[][] { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };
		usePostMatrix = false;
		postOffset = new float[] { 0, 0, 0 };
		usePostOffset = false;
		blockSize = dataSrc.blockSize;
		currentDataPosition = dataSrc.currentDataPosition;
	}

	/**
	 * Builds on the parent's undeformedPosition, so the parent's offset must be set first.
	 */
	public void setOffsetFromParent(float[] offset) {
		if (parent == null) {
			undeformedPosition = offset;
		} else {
			undeformedPosition = Calc.add(parent.undeformedPosition, 1, offset,
					1);
		}
		offsetFromParent = offset;
	}

	public void enablePosData() {
		// The guard keeps a repeated call from growing the block twice.
		if (!posData) {
			blockSize += 3;
		}
		posData = true;
	}

	public void enableRotData() {
		if (!rotData) {
			blockSize += 3;
		}
		rotData = true;
	}

	public void enableScaData() {
		if (!scaData) {
			blockSize += 3;
		}
		scaData = true;
	}

	/**
	 * Rotates the vector from the rest position to the point by units, then multiplies the current
	 * OpenGL matrix by a column-major 4x4 whose columns are those of units and whose translation
	 * is currentPosition plus that vector.
	 */
	public void transformTo(float[] refPosition) {
		float[] v = new float[] { refPosition[0] - undeformedPosition[0],
				refPosition[1] - undeformedPosition[1],
				refPosition[2] - undeformedPosition[2] };
		Calc.rotationMatrixPostMultiplyOpt(units, v);
		GFX.gl.glMultMatrixf(
				new float[] { units[0][0], units[1][0], units[2][0], 0,
						units[0][1], units[1][1], units[2][1], 0, units[0][2],
						units[1][2], units[2][2], 0, currentPosition[0] + v[0],
						currentPosition[1] + v[1], currentPosition[2] + v[2], 1 },
				0);
	}

	/**
	 * Same mapping without OpenGL: with rest position (1,0,0), point (1,2,0), identity units and
	 * currentPosition (0,5,0), it returns (0,7,0).
	 */
	public float[] getPositionFor(float[] refPosition) {
		float[] v = new float[] { refPosition[0] - undeformedPosition[0],
				refPosition[1] - undeformedPosition[1],
				refPosition[2] - undeformedPosition[2] };
		Calc.rotationMatrixPostMultiplyOpt(units, v);
		v[0] += currentPosition[0];
		v[1] += currentPosition[1];
		v[2] += currentPosition[2];
		return v;
	}

	public void rotateZ(double rads) {
		float cz = (float) Math.cos(rads);
		float sz = (float) Math.sin(rads);
		float[][] rz = new float[][] { { cz, -sz, 0 }, { sz, cz, 0 },
				{ 0, 0, 1 } };
		Calc.matrixMultiply3OptFirst(units, rz);
	}

	public void compute(int frame, float interpolate, boolean mirror) {
		for (int i = 0; i < 3; i++) {
			// Copied by value because units is overwritten in place below.
			System.arraycopy(units[i], 0, oldUnits[i], 0, 3);
		}
		// Keeps the previous array, since currentPosition is reassigned rather than written before
		// blending.
		float[] oldPosition = currentPosition;

		// A mirrored pose reads the paired bone's data, so arm.L takes arm.R's values.
		Bone src = mirror ? mirrorBone : this;

		// With a block of 6 and frame 2, reading starts at 12: position at 12 to 14, rotation at
		// 15 to 17.
		int off = src.blockSize * frame;
		float[] add;

		if (posData) {
			add = new float[] { src.data[off], src.data[off + 1],
					src.data[off + 2] };
			off += 3;
		} else {
			// Without position channels the bone keeps its rest offset from the parent.
			add = src.offsetFromParent.clone();
		}

		// calculate rotation sines and cosines
		float cx = (float) Math.cos(src.data[off] * toRad);
		float sx = (float) Math.sin(src.data[off] * toRad);
		float cy = (float) Math.cos(src.data[off + 1] * toRad);
		float sy = (float) Math.sin(src.data[off + 1] * toRad);
		float cz = (float) Math.cos(src.data[off + 2] * toRad);
		float sz = (float) Math.sin(src.data[off + 2] * toRad);

		// flip Y and Z rotations for mirroring
		if (mirror) {
			// Negating the sines is the same as negating the Y and Z angles.
			sy *= -1;
			sz *= -1;
		}

		// construct rotation matrix, in order X * Y * Z
		units[0][0] = cy * cz;
		units[0][1] = -cy * sz;
		units[0][2] = sy;
		units[1][0] = (cx * sz) + ((sy * cz) * sx);
		units[1][1] = (cx * cz) - ((sx * sy) * sz);
		units[1][2] = -sx * cy;
		units[2][0] = (sx * sz) - ((sy * cz) * cx);
		units[2][1] = (sx * cz) + ((cx * sy) * sz);
		units[2][2] = cx * cy;

		if (usePostMatrix) {
			Calc.matrixMultiply3OptLast(postMatrix, units);
		}

		if (mirror && mirrorPosition) {
			add[0] *= -1;
		}

		// scale this bone
		if (scale != 1) {
			// Scaling every entry lengthens the axes, and children's offsets are rotated through
			// these units.
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					units[i][j] *= scale;
				}
			}
		}

		// make position and rotation cumulative with the parent's

		// multiply this units by the parent's units
		if (parent == null) {
			currentPosition = add;
		} else {
			if (relativeUnits) {
				Calc.matrixMultiply3OptLast(parent.units, units);
			}
			// The local offset is rotated by the parent's units and added to the parent's
			// position, which is why parents must be computed first.
			currentPosition = Calc.add(parent.currentPosition, 1, Calc
					.rotationMatrixPostMultiply(parent.units, add), 1);
		}

		// interpolation
		if (interpolate != 1) {
			// Each column is blended with its old value and rescaled to the length it had before
			// blending, so the axis turns without shrinking; if the blend cancels to zero, the old
			// column is kept. Position blends plainly: interpolate 0.25 gives 0.25 of the new
			// value plus 0.75 of the old.
			for (int i = 0; i < 3; i++) {
				float len = 0;
				float oldLen = 0;
				for (int j = 0; j < 3; j++) {
					oldLen += (units[j][i] * units[j][i]);
					units[j][i] = units[j][i] * interpolate + oldUnits[j][i]
							* (1 - interpolate);
					len += units[j][i] * units[j][i];
				}
				oldLen = (float) Math.sqrt(oldLen);
				len = (float) Math.sqrt(len);

				if (len != 0) {
					for (int j = 0; j < 3; j++) {
						units[j][i] *= oldLen / len;
					}
				} else {
					units[2][i] = oldUnits[2][i];
					units[1][i] = oldUnits[1][i];
					units[0][i] = oldUnits[0][i];
				}

				currentPosition[i] = currentPosition[i] * interpolate
						+ oldPosition[i] * (1 - interpolate);
			}
		}

		// offset output position with the post offset
		if (usePostOffset) {
			currentPosition[0] += postOffset[0];
			currentPosition[1] += postOffset[1];
			currentPosition[2] += postOffset[2];
		}
	}

	public String toString() {
		return name + ", ";
	}

	public void setFrameNumber(int frames) {
		// Call after all enable calls because the size depends on blockSize: 100 frames at 6
		// floats gives 600.
		data = new float[frames * blockSize];
		currentDataPosition = 0;
	}

	/**
	 * Appends one block per call, so frames must arrive in order; position is where this bone's
	 * block starts in the source row.
	 */
	public void addData(float[] data, int position) {
		System.arraycopy(data, position, this.data, currentDataPosition,
				blockSize);
		currentDataPosition += blockSize;
	}

	public void setPositionData(int frame, float x, float y, float z) {
		if (!posData)
			System.err.println("No location data for that bone!");
		// The method only warns when position is missing; the write still goes to the block start.
		int off = frame * blockSize;
		data[off] = x;
		data[off + 1] = y;
		data[off + 2] = z;
	}

	public void setRotationData(int frame, float x, float y, float z) {
		if (!rotData)
			System.err.println("No rotation data for that bone!");
		// Rotation follows position inside a block.
		int off = frame * blockSize;
		if (posData)
			off += 3;
		data[off] = x;
		data[off + 1] = y;
		data[off + 2] = z;
	}

	public int getBlockSize() {
		return blockSize;
	}

	/**
	 * A name ending in ".R" pairs with the same name ending in ".L", and the other way round. For
	 * example, "arm.R" pairs with "arm.L". Unsuffixed bones, and bones without a partner, mirror
	 * themselves.
	 */
	public void findMirror() {
		// Relies on the armature's boneMap already holding every bone, so callers run it after all
		// bones exist.
		if (name.endsWith(".R")) {
			mirrorBone = armature
					.getBone(name.substring(0, name.length() - 2) + ".L");
		} else if (name.endsWith(".L")) {
			mirrorBone = armature
					.getBone(name.substring(0, name.length() - 2) + ".R");
		}
		if (mirrorBone == null) {
			mirrorBone = this;
		}
	}

	/**
	 * The position getters read the first three floats of the frame's block.
	 */
	public float getX(int frame) {
		if (!posData)
			System.err.println("No location data for that bone!");
		int off = frame * blockSize;
		return data[off];
	}

	public float getY(int frame) {
		if (!posData)
			System.err.println("No location data for that bone!");
		int off = frame * blockSize;
		return data[off + 1];
	}

	public float getZ(int frame) {
		if (!posData)
			System.err.println("No location data for that bone!");
		int off = frame * blockSize;
		return data[off + 2];
	}

	/**
	 * Rotation sits 3 floats further in when the bone has position data.
	 */
	public float getXRot(int frame) {
		if (!rotData)
			System.err.println("No rotation data for that bone!");
		int off = frame * blockSize;
		if (posData)
			off += 3;
		return data[off];
	}

	public float getYRot(int frame) {
		if (!rotData)
			System.err.println("No rotation data for that bone!");
		int off = frame * blockSize;
		if (posData)
			off += 3;
		return data[off + 1];
	}

	public float getZRot(int frame) {
		if (!rotData)
			System.err.println("No rotation data for that bone!");
		int off = frame * blockSize;
		if (posData)
			off += 3;
		return data[off + 2];
	}

	public boolean hasPosData() {
		return posData;
	}

	public void copyPostMatrix(float[][] src) {
		// Copies values, so later changes to src do not affect this bone; usePostMatrix must still
		// be set for compute to apply it.
		for (int i = 0; i < 3; i++) {
			System.arraycopy(src[i], 0, postMatrix[i], 0, 3);
		}
	}

	public void setParent(Bone bone) {
		this.parent = bone;
	}

}
