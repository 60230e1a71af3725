/*
 * Pairs an int thing type, where 0 is named THING_NOTHING, with a hit count.
 */
package com.game.bam.boys.rjl;

public class PropsThing {
	public int thingType;
	public int hits;
	public static final int THING_NOTHING = 0;
	public PropsThing(int thingtype, int hits) {
		thingType = thingtype;
		this.hits = hits;
	}
}
