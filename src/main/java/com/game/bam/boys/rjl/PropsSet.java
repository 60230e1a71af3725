package com.game.bam.boys.rjl;

//used for objects that are fixed/immovable (blocks, tiles, walls, scenery, platforms, etc)
public class PropsSet {
	boolean forcesImmune;
	
	/**
	 * Each face is solid or not on its own, so an object can block from above only.
	 */
	boolean topSolid;
	boolean sideSolid;
	boolean bottomSolid;
	
	public PropsSet(boolean fi, boolean ts, boolean ss, boolean bs)
	{
		forcesImmune = fi;
		topSolid = ts;
		sideSolid = ss;
		bottomSolid = bs;
	}
}
