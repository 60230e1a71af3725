/*
 * One WarpQueue entry: its GameObject, a spawnIn value defaulting to -1, and a clone flag.
 */
package com.game.bam.boys.rjl;

public class WarpQueueObj {
	public GameObject obj = null;
	public long spawnIn = -1;
	public boolean clone = false;
		
	public WarpQueueObj(GameObject _obj, long _spawnIn, boolean _clone) {
		obj = _obj;
		spawnIn = _spawnIn;
		clone = _clone;
	}
}
