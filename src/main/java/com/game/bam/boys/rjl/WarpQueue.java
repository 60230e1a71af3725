/*
 * Names a group with a label and holds two lists: WarpQueueObj entries and destination
 * GameObjects. The first constructor starts both lists empty; the second stores the given lists by
 * reference.
 */
package com.game.bam.boys.rjl;

import java.util.ArrayList;
import java.util.List;

public class WarpQueue {
	public String label = "";
	public List<WarpQueueObj> objects = null;
	public List<GameObject> dests = null;
	
	public WarpQueue(String _label) {
		label = _label;
		objects = new ArrayList<WarpQueueObj>();
		dests = new ArrayList<GameObject>();
	}
	
	public WarpQueue(String _label, List<WarpQueueObj> obj, List<GameObject> _dests) {
		label = _label;
		objects = obj;
		dests = _dests;
	}
}
