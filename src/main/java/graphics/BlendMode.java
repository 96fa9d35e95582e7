package graphics;

import javax.media.opengl.GL;

/**
 * How drawing mixes with the screen: NORMAL blends by alpha, ADD adds the source, SUBTRACT takes
 * the source from the screen and MULTIPLY multiplies the screen by the source.
 */
public enum BlendMode {
	NORMAL(GL.GL_FUNC_ADD, GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA),
	ADD(GL.GL_FUNC_ADD, GL.GL_SRC_ALPHA, GL.GL_ONE),
	/**
	 * The screen minus the source weighted by its alpha.
	 */
	SUBTRACT(GL.GL_FUNC_REVERSE_SUBTRACT, GL.GL_SRC_ALPHA, GL.GL_ONE),
	MULTIPLY(GL.GL_FUNC_ADD, GL.GL_DST_COLOR, GL.GL_ZERO);
	
	private final int equation, source, destination;
	
	private BlendMode(int equation, int source, int destination) {
		this.equation = equation;
		this.source = source;
		this.destination = destination;
	}
	
	/**
	 * The equation is set every time, so a mode never inherits SUBTRACT's reverse subtract from
	 * the mode before.
	 */
	public void set() {
		GFX.gl.glBlendEquation(equation);
		GFX.gl.glBlendFunc(source, destination);
	}
}
