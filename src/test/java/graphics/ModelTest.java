package graphics;

import static graphics.GLTestContext.assertRGB;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import main.Main;

/*
Models, and models skinned to an armature. res/models/quad.obj (test data) holds a red quad
(-1..0 x -1..1, with normals) and a blue triangle (0.2,-1) (1,-1) (1,1) without normals, vertex
groups hip, arm.L and tail (no such bone), and materials from res/models/quad.mtl. The armature is
res/armature/arm.bvh (see ArmatureTest). Drawn lighting off, x and y from -4 to 4.
 */
public class ModelTest {

	static final int[] RED = { 255, 0, 0 }, BLUE = { 0, 0, 255 }, BLACK = { 0, 0, 0 }, GREY = { 204, 204, 204 };
	static final float E = 1e-5f;
	static Armature armature;

	static Model model() {
		// The first call sets up GL, the -4..4 projection, materials and the armature; later calls
		// reuse them.
		if (armature == null) {
			GLTestContext.start();
			GLTestContext.ortho(-4, 4, -4, 4);
			new MTL();
			armature = Armature.get("arm.bvh");
		}
		return Model.get("quad.obj", armature);
	}

	@AfterEach
	void reset() {
		Main.useVBO = true;
	}

	/** Output vertex i (1-based, in face order) of transformedVertices. */
	static float[] posed(Model m, int i) {
		return new float[] { m.transformedVertices[i * 3], m.transformedVertices[i * 3 + 1], m.transformedVertices[i * 3 + 2] };
	}

	@Test
	void stripDropsTheKeywordAndTheComment() {
		// The number is how many leading characters to drop. "v" leaves "1 2 3", "#@N" leaves
		// "name", and everything from '#' onward is cut.
		assertEquals("1 2 3", MTL.strip("v 1 2 3 #@0 0.7", 1));
		assertEquals("name", MTL.strip("#@N name", 3));
		assertEquals("", MTL.strip("# only a comment", 0));
	}

	@Test
	void loadsQuadsMissingNormalsMaterialsGroupsAndWeights() {
		Model m = model();
		assertEquals("quad", m.objName);
		// the quad 1 2 3 4 becomes 1 2 3 and 3 4 1; each corner tuple is one output vertex
		assertArrayEquals(new int[] { 1, 2, 3, 3, 4, 1, 5, 6, 7 }, m.faceTuples);
		// The material changes at tuple 0 and at tuple 6, after the quad's two triangles.
		assertArrayEquals(new int[] { 0, 6 }, m.faceMaterialIndices);
		assertArrayEquals(new float[] { 1, 0, 0, 1 }, m.faceMaterials[0].diffuse, E);
		assertSame(MTL.getMaterial("quad.mtl", "blue"), m.faceMaterials[1]);
		assertArrayEquals(new float[] { 0, 0, 1, 1 }, m.faceMaterials[1].diffuse, E);
		assertArrayEquals(new String[] { "hip", "arm.L", "tail" }, m.groupNames);
		assertArrayEquals(new int[] { 0, 1, -1 }, m.groupIndices);
		for (int i = 1; i <= 7; i++) // given for the quad, made from the winding for the triangle
			assertArrayEquals(new float[] { 0, 0, 1 }, new float[] { m.normals[i * 3], m.normals[i * 3 + 1], m.normals[i * 3 + 2] }, E, "normal " + i);
		// Vertex 5, stored at 5 * 3 = 15 since index 0 is unused.
		assertArrayEquals(new float[] { 0.2f, -1, 0 }, new float[] { m.vertices[15], m.vertices[16], m.vertices[17] }, E);
		// weights rescaled to the bones that exist: 0.6, 0.2 -> 0.75, 0.25 and 0.5 on tail -> 0
		assertArrayEquals(new int[] { 0, 1 }, m.vertexGroups[6]);
		assertArrayEquals(new float[] { 0.75f, 0.25f }, m.vertexGroupInfluence[6], E);
		assertArrayEquals(new int[] { 1, 2 }, m.vertexGroups[7]);
		assertArrayEquals(new float[] { 1, 0 }, m.vertexGroupInfluence[7], E);
	}

	@Test
	void rendersEachMaterialsDiffuseColourWithAndWithoutVBO() {
		Model m = model();
		for (boolean vbo : new boolean[] { true, false }) {
			Main.useVBO = vbo;
			GLTestContext.clear(0, 0, 0);
			m.render();
			// Eight pixels per unit with y up: pixel 28,32 is (-0.5, 0) in the quad, 38,34 is
			// (0.75, -0.25) in the triangle, and 33,30 is x = 0.125, which lies in the gap.
			assertRGB(RED, 28, 32);
			assertRGB(RED, 26, 24);
			assertRGB(BLUE, 38, 34);
			assertRGB(BLACK, 33, 30); // between the quad and the triangle
			assertRGB(BLACK, 44, 32);
		}
	}

	@Test
	void aModelWithoutMaterialsIsDrawnInTheDefaultOne() {
		model();
		Model plain = Model.get("plain.obj", null); // one triangle (-1,-1) (1,-1) (0,1), no usemtl
		GLTestContext.clear(0, 0, 0);
		plain.render();
		// 204 is 0.8 of 255.
		assertRGB(GREY, 32, 34);
		assertRGB(BLACK, 32, 20);
	}

	@Test
	void aSoftCopyIsPosedByItsOwnArmature() {
		Model m = model();
		Armature own = armature.softCopy();
		Model copy = m.softCopy(own);
		own.computeFrame(1, 1, false); // hip at (2,0,0) turned 90 degrees about Z
		copy.updateToArmature();
		// (-1,-1,0) turned 90 degrees is (1,-1,0), plus the hip's (2,0,0).
		assertArrayEquals(new float[] { 3, -1, 0 }, posed(copy, 1), E); // on hip
		assertArrayEquals(new float[] { 3, 0.2f, 0 }, posed(copy, 5), E); // on arm.L
		assertArrayEquals(new float[] { 3, 1, 0 }, posed(copy, 6), E); // 0.75 hip, 0.25 arm.L
		// Posing the copy leaves the original's transformed vertices unchanged.
		assertArrayEquals(new float[] { -1, -1, 0 }, posed(m, 1), E);
		GLTestContext.clear(0, 0, 0);
		copy.render();
		// Pixel 44,36 is (1.5, -0.5), where the posed quad now lies.
		assertRGB(RED, 44, 36);
		assertRGB(BLACK, 28, 32);
		// then pushed out along the posed normals, on the copy only
		copy.extendAlongNormals(0.5f);
		// The normal (0,0,1) is unchanged by a turn about Z, so only z grows by 0.5.
		assertArrayEquals(new float[] { 3, -1, 0.5f }, posed(copy, 1), E);
		assertArrayEquals(new float[] { 3, 0.2f, 0.5f }, posed(copy, 5), E);
		assertArrayEquals(new float[] { -1, -1, 0 }, posed(m, 1), E);
	}
}
