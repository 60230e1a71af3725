/*
 * Holds one map cell as a public, mutable column and row pair, with no range checks.
 */
package com.game.bam.boys.rjl;

/**
 * A map cell: its column x and row y, in tiles. GameWorld.iCoord turns it into the key of the
 * tile and object maps.
 */
public class Coordinate {
	public int x;
	public int y;
	
	public Coordinate(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
