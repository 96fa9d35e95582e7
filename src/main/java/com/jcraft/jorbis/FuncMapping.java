/*
 * Abstract operations a mapping type provides; mapping_P holds the only implementation, Mapping0,
 * at index 0.
 */
package com.jcraft.jorbis;

import com.jcraft.jogg.Buffer;

abstract class FuncMapping {
	
	abstract void pack(Info vi, Object mapping, Buffer buffer);
	abstract Object unpack(Info vi, Buffer buffer);
	abstract Object look(DspState vd, InfoMode vm, Object m);
	abstract void free_info(Object imap);
	abstract void free_look(Object imap);
	abstract int inverse(Block vb, Object l);

	public static FuncMapping[] mapping_P = { new Mapping0() };
}
