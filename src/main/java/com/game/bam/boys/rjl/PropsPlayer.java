/*
 * Holds one playable character's settings: label, lock state, sprite, sprite offsets and size, and
 * ability options. The two constructors differ only in whether spritefile comes from an argument
 * or stays empty. Both start with zero bump and stomp strength, no ducking, no special power, jump
 * or down-jump, wall sliding and stomp jumping on, no water running and no projectile.
 */
package com.game.bam.boys.rjl;

public class PropsPlayer {
	
	enum SpecPower {NONE, INVIS};
	
	enum SpecJump {NONE, DOUBLE, SKIP, QUICK};
	
	enum DownJump {NONE, DROP, DASH};
	
	/**
	 * Fixed at 3 and not read anywhere in this class.
	 */
	public static final int PLAYER_AIRSKIPS = 3;
	
	public String label;
	public boolean locked;
	public byte bumpStrength;
	public byte stompStrength;
	public boolean canDuck;
	
	public int DuckHeight;
	
	public SpecPower specPowerType;
	
	public SpecJump specJumpType;
	
	public DownJump downJumpType;
	
	public boolean wallSlideOn;
	
	public boolean stompJumpOn;
	
	public boolean canRunonWater;
	
	public boolean canShoot;
	
	public GameProjectile projectile;
	
	public Object damageProp;
	
	public Sprite _s;
	
	public String spritefile;
	
	public int _x_off, _y_off, _w, _h;
	
	public PropsPlayer(boolean lock, String label, Sprite s, int x_off, int y_off, int w, int h, Object damageProp) {
		this.label = label;
		this.locked = lock;
		
		this.bumpStrength = 0;
		this.stompStrength = 0;
		
		this.canDuck = false;
		
		// Both constructors default DuckHeight to 30.
		this.DuckHeight = 30;
		
		this.specPowerType = SpecPower.NONE;
		
		this.specJumpType = SpecJump.NONE;
		
		this.downJumpType = DownJump.NONE;
		
		this.wallSlideOn = true;
		
		this.stompJumpOn = true;
		
		this.canRunonWater = false;
		
		this.canShoot = false;
		
		this.projectile = null;
		
		this.damageProp = damageProp;
		
		_s = s;
		
		// This constructor has no sprite file name, so the field stays empty rather than null.
		spritefile = "";
		
		_x_off = x_off;
		_y_off = y_off;
		_w = w;
		_h = h;
	}
	
	public PropsPlayer(boolean lock, String label, String spritefile, Sprite s, int x_off, int y_off, int w, int h, 
			Object damageProp) {
		this.label = label;
		this.locked = lock;
		
		this.bumpStrength = 0;
		this.stompStrength = 0;
		
		this.canDuck = false;
		
		this.DuckHeight = 30;
		
		this.specPowerType = SpecPower.NONE;
		
		this.specJumpType = SpecJump.NONE;
		
		this.downJumpType = DownJump.NONE;
		
		this.wallSlideOn = true;
		
		this.stompJumpOn = true;
		
		this.canRunonWater = false;
		
		this.canShoot = false;
		
		this.projectile = null;
		
		this.damageProp = damageProp;
		
		_s = s;
		
		this.spritefile = spritefile;
		
		_x_off = x_off;
		_y_off = y_off;
		_w = w;
		_h = h;
	}
	
}
