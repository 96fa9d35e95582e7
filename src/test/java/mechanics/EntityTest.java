/*
 * Tests Entity through Thing, which counts animation ends and records alarm indexes: scene order
 * by depth, what one step does, and how destruction notifies listeners.
 */
package mechanics;

import static org.junit.jupiter.api.Assertions.*;

import calc.V3D;

import graphics.Tex;

import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class EntityTest {

	static class Thing extends Entity {
		int animationEnds;
		ArrayList<Integer> alarms = new ArrayList<Integer>();

		Thing(int depth) {
			super(new V3D(0, 0, 0));
			setDepth(depth);
		}

		@Override
		public void animationEnd() {
			animationEnds++;
		}

		@Override
		public void alarm(int index) {
			alarms.add(index);
		}
	}

	@BeforeAll
	static void scene() {
		new Scene(640, 480);
	}

	/**
	 * Every test starts from an empty scene, so instance counts such as the 0 and 10 below hold.
	 */
	@BeforeEach
	void empty() {
		Scene.destroyInstances();
	}

	/**
	 * Checks that each instance's list position equals its index and that depths never rise along
	 * the array.
	 */
	static void assertOrdered() {
		Entity[] all = Scene.getInstances();
		for (int i = 0; i < all.length; i++) {
			assertEquals(i, all[i].getListPosition());
			if (i > 0) assertTrue(all[i-1].getDepth() >= all[i].getDepth());
		}
	}

	@Test
	void sceneKeepsDescendingDepth() {
		Thing[] things = new Thing[12];
		int[] depths = {5, -3, 10, 0, 5, 7, -8, 2, 10, -3, 1, 6};
		for (int i = 0; i < things.length; i++) things[i] = new Thing(depths[i]);
		assertOrdered();
		things[3].setDepth(20);
		things[2].setDepth(-20);
		things[7].setDepth(5);
		assertOrdered();
		// Depth 20 is now the largest, so things[3] must lead.
		assertEquals(things[3], Scene.getInstances()[0]);
		things[5].destroy();
		things[0].destroy();
		assertEquals(10, Scene.getInstances().length);
		assertOrdered();
	}

	@Test
	void stepMovesAnimatesAndFiresAlarms() {
		Thing t = new Thing(0);
		t.speed = new V3D(1, 2, 0);
		t.tex = new Tex("t", new int[3], 1, 1);
		t.imageSpeed = 7.5f;
		// The alarm set to 2 does not fire on the first step, fires index 2 on the second and
		// stays quiet on the third.
		t.alarm[2] = 2;
		t.step();
		assertEquals(1, t.pos.x());
		assertEquals(2, t.pos.y());
		assertEquals(0, t.lastPos.x());
		// 7.5 frames on from 0 wraps past the end twice, but ends the animation once
		assertEquals(1.5f, t.image);
		assertEquals(1, t.animationEnds);
		assertTrue(t.alarms.isEmpty());
		// Going back 2 from 1.5 gives -0.5, which wraps to 2.5 over the three frames the 7.5 to
		// 1.5 case implies, and counts as another animation end.
		t.imageSpeed = -2;
		t.step();
		assertEquals(2.5f, t.image);
		assertEquals(2, t.animationEnds);
		assertEquals(java.util.List.of(2), t.alarms);
		t.step();
		assertEquals(java.util.List.of(2), t.alarms);
	}

	@Test
	void destroyTellsListenersOnce() {
		Thing t = new Thing(0);
		ArrayList<Entity> heard = new ArrayList<Entity>();
		t.addDestructionListener(heard::add);
		t.destroy();
		t.destroy();
		assertEquals(java.util.List.of(t), heard);
		assertTrue(t.isDestroyed());
		assertEquals(0, Scene.getInstances().length);
	}

	@Test
	void aListenerMayRemoveItselfWhenTold() {
		Thing t = new Thing(0);
		ArrayList<Entity> heard = new ArrayList<Entity>();
		// This listener drops itself while being told, and the later listener must still hear the
		// destruction.
		t.addDestructionListener(new DestructionListener() {
			public void instanceDestroyed(Entity r) {
				r.removeDestructionListener(this);
			}
		});
		t.addDestructionListener(heard::add);
		t.destroy();
		assertEquals(java.util.List.of(t), heard);
	}
}
