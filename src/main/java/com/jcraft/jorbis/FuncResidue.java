/*
 * Abstract operations of a residue type; residue_P maps indices 0, 1 and 2 to Residue0, Residue1
 * and Residue2.
 */
package com.jcraft.jorbis;

import com.jcraft.jogg.Buffer;

abstract class FuncResidue {
		
	abstract void pack(Object vr, Buffer opb);
	abstract Object unpack(Info vi, Buffer opb);
	abstract Object look(DspState vd, InfoMode vm, Object vr);
	abstract void free_info(Object i);
	abstract void free_look(Object i);
	abstract int inverse(Block vb, Object vl, float[][] in, int[] nonzero, int ch);

	public static FuncResidue[] residue_P = { new Residue0(), new Residue1(), new Residue2() };
}
