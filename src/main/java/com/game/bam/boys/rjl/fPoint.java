/*
 * Mutable float 2D point. The constructors and set() overwrite the coordinates, and add() adds to
 * them. The overloads that take a scale multiply the incoming coordinates first. For example,
 * add(2, 3, 0.5f) on (1, 1) gives (2, 2.5).
 */
package com.game.bam.boys.rjl;

public class fPoint {
	public float x;
	public float y;
	
	public fPoint() {
		x = 0;
		y = 0;
	}
	
	public fPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	public fPoint(fPoint p) {
		this.x = p.x;
		this.y = p.y;
	}
	
	public fPoint(float x, float y, float scale) {
		this.x = x * scale;
		this.y = y * scale;
	}
	
	public fPoint(fPoint p, float scale) {
		this.x = p.x * scale;
		this.y = p.y * scale;
	}
	
	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	public void set(fPoint p) {
		this.x = p.x;
		this.y = p.y;
	}
	
	public void set(float x, float y, float scale) {
		this.x = x * scale;
		this.y = y * scale;
	}
	
	public void set(fPoint p, float scale) {
		this.x = p.x * scale;
		this.y = p.y * scale;
	}
	
	public void add(float x, float y) {
		this.x += x;
		this.y += y;
	}
	
	public void add(fPoint p) {
		this.x += p.x;
		this.y += p.y;
	}
	
	public void add(float x, float y, float scale) {
		this.x += (x * scale);
		this.y += (y * scale);
	}
	
	public void add(fPoint p, float scale) {
		this.x += (p.x * scale);
		this.y += (p.y * scale);
	}
}
