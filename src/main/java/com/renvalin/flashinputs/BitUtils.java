package com.renvalin.flashinputs;

public final class BitUtils
{
	
	public static boolean isPowerOfTwo(int x) { 
		// -x & x keeps the lowest set bit, so 8 passes and 12 does not; 0 also passes.
		return (-x & x) == x;
	}

	/**
	 * 
	Round up to next higher power of 2 (return x if it's already a power of 2).
	 */
	public static int nextPowerOfTwo(int x) 
	{
		// Decrementing first keeps exact powers: 8 gives 8 and 9 gives 16. 0 gives 0.
		x--;
		x |= x >>> 16;
		x |= x >>> 8;
		x |= x >>> 4;
		x |= x >>> 2;
		x |= x >>> 1;
		return ++x;
	}

}
