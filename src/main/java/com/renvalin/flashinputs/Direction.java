/*
 * Nine values: no direction, the four sides and the four diagonals.
 */
package com.renvalin.flashinputs;

public enum Direction {
	 NONE, TOP, LEFT, BOTTOM, RIGHT, 
	 TOP_LEFT, TOP_RIGHT, 
	 BOTTOM_LEFT, BOTTOM_RIGHT
}
