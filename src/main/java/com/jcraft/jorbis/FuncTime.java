/*
 * Abstract operations of a time type; time_P holds the only implementation, Time0, at index 0.
 */
package com.jcraft.jorbis;

import com.jcraft.jogg.Buffer;

abstract class FuncTime{
	abstract void pack(Object i, Buffer opb);
	abstract Object unpack(Info vi, Buffer opb);
	abstract Object look(DspState vd, InfoMode vm, Object i);
	abstract void free_info(Object i);
	abstract void free_look(Object i);
	abstract int inverse(Block vb, Object i, float[] in, float[] out);

	public static FuncTime[] time_P = { new Time0() };
}
