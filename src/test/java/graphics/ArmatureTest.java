package graphics;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

/*
Armatures: res/armature/arm.bvh (test data) is a root "hip" with 6 channels and two 3-channel
children arm.L at (1,0,0) and arm.R at (-1,0,0). Frame 0 is the rest pose; in frame 1 hip is at
(2,0,0) turned 90 degrees about Z and arm.R is turned 30 degrees about Z. No GL is needed.
 */
public class ArmatureTest {

	/**
	 * Tolerance for float comparisons of positions and axes.
	 */
	static final float E = 1e-5f;

	/**
	 * Rows of the rotation about Z, counter-clockwise for positive degrees, in the same layout as
	 * Bone.units.
	 */
	static float[][] rotZ(double degrees) {
		float c = (float) Math.cos(Math.toRadians(degrees)), s = (float) Math.sin(Math.toRadians(degrees));
		return new float[][] { { c, -s, 0 }, { s, c, 0 }, { 0, 0, 1 } };
	}

	static void assertPose(Bone b, float[] position, float[][] units) {
		assertArrayEquals(position, b.currentPosition, E, b.name + " position");
		for (int i = 0; i < 3; i++)
			assertArrayEquals(units[i], b.units[i], E, b.name + " units row " + i);
	}

	@Test
	void loadsHierarchyChannelsAndMotion() {
		Armature a = Armature.get("arm.bvh");
		assertEquals(2, a.frames);
		assertEquals(0.04f, a.frameTime, E);
		assertEquals(3, a.bones.length);
		Bone hip = a.bones[0], left = a.bones[1], right = a.bones[2];
		assertSame(hip, a.getBone("hip"));
		assertSame(left, a.getBone("arm.L"));
		assertSame(right, a.getBone("arm.R"));
		assertNull(hip.parent);
		assertSame(hip, left.parent);
		assertSame(hip, right.parent); // the End Site of arm.L closes without leaving arm.L as parent
		assertEquals(6, hip.getBlockSize());
		assertEquals(3, left.getBlockSize());
		assertArrayEquals(new float[] { 1, 0, 0 }, left.undeformedPosition, E); // End Site offset ignored
		assertArrayEquals(new float[] { -1, 0, 0 }, right.undeformedPosition, E);
		assertEquals(2, hip.getX(1), E);
		assertEquals(90, hip.getZRot(1), E);
		assertEquals(0, left.getZRot(1), E);
		assertEquals(30, right.getZRot(1), E);
	}

	@Test
	void childrenFollowTheirRotatedParent() {
		Armature a = Armature.get("arm.bvh");
		// Frame 1 at full weight, not mirrored.
		a.computeFrame(1, 1, false);
		assertPose(a.getBone("hip"), new float[] { 2, 0, 0 }, rotZ(90));
		// arm.L's offset (1,0,0) turned 90 degrees is (0,1,0), plus the hip at (2,0,0). arm.R's
		// own 30 degrees adds to the hip's 90, giving 120.
		assertPose(a.getBone("arm.L"), new float[] { 2, 1, 0 }, rotZ(90));
		assertPose(a.getBone("arm.R"), new float[] { 2, -1, 0 }, rotZ(120));
	}

	@Test
	void interpolationBlendsFromTheLastPose() {
		Armature a = Armature.get("arm.bvh");
		a.computeFrame(0, 1, false);
		// From the rest pose halfway to frame 1: x is (0 + 2) / 2 = 1 and the turn is 45 degrees.
		a.computeFrame(1, 0.5f, false);
		// halfway in position; the blended axes are scaled back to unit length
		assertPose(a.getBone("hip"), new float[] { 1, 0, 0 }, rotZ(45));
	}

	@Test
	void mirroringSwapsLeftAndRightAcrossX() {
		Armature a = Armature.get("arm.bvh");
		a.computeFrame(1, 1, true);
		// hip mirrors itself; arm.L takes arm.R's motion and the other way round
		assertPose(a.getBone("hip"), new float[] { -2, 0, 0 }, rotZ(-90));
		// arm.L takes arm.R's 30 degrees on top of the hip's 90, negated: -120 degrees, at
		// (-2,-1,0).
		assertPose(a.getBone("arm.L"), new float[] { -2, -1, 0 }, rotZ(-120));
		assertPose(a.getBone("arm.R"), new float[] { -2, 1, 0 }, rotZ(-90));
	}

	@Test
	void softCopyHasItsOwnPose() {
		Armature a = Armature.get("arm.bvh");
		a.computeFrame(0, 1, false);
		Armature copy = a.softCopy();
		assertSame(copy.getBone("hip"), copy.getBone("arm.L").parent);
		assertSame(copy.getBone("arm.L"), copy.getBone("arm.R").mirrorBone);
		copy.computeFrame(1, 1, false);
		assertPose(copy.getBone("arm.L"), new float[] { 2, 1, 0 }, rotZ(90));
		// The original is still at the rest pose computed before the copy was made.
		assertPose(a.getBone("arm.L"), new float[] { 1, 0, 0 }, rotZ(0));
		assertEquals(a.frameTime, copy.frameTime, E);
		assertEquals(a.frames, copy.frames); // the copy's bones hold all frames
	}

	@Test
	void joinBVHAppendsMotionAndSumsFrames() {
		File joined = new File("res/armature/joined.bvh");
		try {
			// One frame count per joined file. Frames 2 and 3 of the result repeat arm.bvh's
			// frames 0 and 1.
			assertArrayEquals(new int[] { 2, 2 }, Armature.joinBVH("joined.bvh", "arm.bvh", "arm.bvh"));
			Armature j = Armature.get("joined.bvh");
			assertEquals(4, j.frames);
			assertEquals(0.04f, j.frameTime, E);
			assertEquals(3, j.bones.length);
			Bone hip = j.getBone("hip");
			assertEquals(90, hip.getZRot(1), E);
			assertEquals(0, hip.getZRot(2), E);
			assertEquals(2, hip.getX(3), E);
			assertEquals(90, hip.getZRot(3), E);
			assertEquals(30, j.getBone("arm.R").getZRot(3), E);
		} finally {
			// Deleted in finally so a failed assertion does not leave joined.bvh behind for the
			// next run.
			joined.delete();
		}
	}
}
