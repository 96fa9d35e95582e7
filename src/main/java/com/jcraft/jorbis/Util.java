/*
 * Bit helpers: ilog(5)=3 counts significant bits, ilog2(5)=2 floors log2, icount(5)=2 counts set
 * bits.
 */
package com.jcraft.jorbis;

class Util{
	static int ilog(int v){
		int ret=0;
		while(v!=0){
			ret++;
			v>>>=1;
		}
		return(ret);
	}
	static int ilog2(int v){
		int ret=0;
		while(v>1){
			ret++;
			v>>>=1;
		}
		return(ret);
	}
	static int icount(int v){
		int ret=0;
		while(v!=0){
			ret+=(v&1);
			v>>>=1;
		}
		return(ret);
	}
}
