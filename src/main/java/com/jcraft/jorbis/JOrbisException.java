/*
 * Checked exception; a given message gets a "JOrbis: " prefix.
 */
package com.jcraft.jorbis;

public class JOrbisException extends Exception{
	private static final long serialVersionUID = 1L;
	public JOrbisException(){
		super();
	}
	public JOrbisException(String s){
		super("JOrbis: "+s);
	}
}
