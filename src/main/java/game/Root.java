package game;

import calc.V3D;

import mechanics.Entity;

/**
 * The game's root entity, which creates the game's entities.
 */
public class Root extends Entity {
	
	public Root(V3D pos) {
		super(pos);
		// Each is made at the origin, and none of them is kept here.
		new View(new V3D(0, 0, 0));
		new TestCircle(new V3D(0, 0, 0));
		new Overlay(new V3D(0, 0, 0));
	}
}
