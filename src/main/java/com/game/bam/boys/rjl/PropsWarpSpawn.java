/*
 * Holds a portal's exit side, whether it moves actors and players, its WarpQueue and a whenWarp
 * time. Each instance starts with its own empty lists of objects spawning from it and warping
 * through it.
 */
package com.game.bam.boys.rjl;

import java.util.ArrayList;
import java.util.List;

//used by tiles/objects that have warps/portals or things that spawn
public class PropsWarpSpawn {
	
	enum PortalDir {NONE, LEFT, RIGHT, TOP, BOTTOM};
	
	public static final int YOFFSET = 4;
	
	public PortalDir portalDir;
	
	public boolean warpsActors;
	
	public boolean warpsPlayers;
	
	WarpQueue warpQueue;
	
	public long whenWarp;
	
	public List<GameObject> spawning;
	
	public List<GameObject> warping;
	

	public PropsWarpSpawn(PortalDir dir, boolean warpActors, boolean warpPlayers, WarpQueue warpQueue, long whenWarp) {
		this.portalDir = dir;
		warpsActors = warpActors;
		warpsPlayers = warpPlayers;
		this.warpQueue = warpQueue;
		this.whenWarp = whenWarp;
		spawning = new ArrayList<GameObject>();
		warping = new ArrayList<GameObject>();
	}
}
