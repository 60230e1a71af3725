/*
 * Holds one actor's settings: its ActorType, a constant velocity, animation, which kinds of
 * contact cause damage with an Object attached to each, and movement and pickup flags. The three
 * constructors differ only in which fields come from arguments. The first takes type, name,
 * velocity and the actor-collision flag, the second adds animation plus bump, jump and touch
 * damage, and the third adds animation, the slider flag and a timer. All other fields start with
 * no damage, clipping and fall looping on, special1 and fallframe at -1, and an empty onPickup.
 */
package com.game.bam.boys.rjl;

public class PropsActor {
	public ActorType type;
	public String name;
	public fPoint vel_constant;
	public boolean ignoreActorCollisions;
	
	public int anim;
	public boolean animloop;
	
	/**
	 * Each ...Prop object pairs with the same-named damage flag below; this class only stores them
	 * and never reads them.
	 */
	public Object changeTimerProp;
	public Object jumpDamageProp;
	public Object stompDamageProp;
	public Object bumpDamageProp;
	public Object touchDamageProp;
	public Object sliderDamageProp;
	public Object explosionDamageProp;
	
	public boolean bumpDamage;
	public boolean jumpDamage;
	public boolean stompDamage;
	public boolean touchDamage;
	public boolean sliderDamage;
	public boolean explosionDamage;
	
	public boolean stompstun;
	
	/**
	 * Stays 0 unless the third constructor supplies it.
	 */
	public int _timer;
	
	public boolean isSlider;
	public boolean isSafe;
	public boolean isBouncy;
	
	/**
	 * Defaults to -1 in every constructor.
	 */
	public int special1;

	public boolean clipping;
	public boolean nomove;
	public int fallframe;
	public boolean fallloop;
	
	/**
	 * Empty string by default, never null.
	 */
	public String onPickup;
	
	public PropsActor(ActorType type, String name, fPoint vc, boolean ignoreact) {
		this.type = type;
		this.name = name;
		vel_constant = vc;
		changeTimerProp = null;
		ignoreActorCollisions = ignoreact;
		anim = 0;
		animloop = true;
		jumpDamageProp = null;
		stompDamageProp = null;
		bumpDamageProp = null;
		sliderDamageProp = null;
		touchDamageProp = null;
		explosionDamageProp = null;
		bumpDamage = false;
		jumpDamage = false;
		stompDamage = false;
		sliderDamage = false;
		touchDamage = false;
		explosionDamage = false;
		stompstun = false;
		_timer = 0;
		isSlider = false;
		isSafe = false;
		isBouncy = false;
		special1 = -1;
		clipping = true;
		nomove = false;
		fallframe = -1;
		fallloop = true;
		onPickup = "";
	}
	
	public PropsActor(String name, ActorType type, int anim, boolean animloop, fPoint vc, boolean ignoreact, boolean bumpdamage,
				Object bumpdamageProp,
				boolean jumpdamage, Object jumpdamageProp,
				boolean touchdamage, Object touchdamageProp) {
		
		this.type = type;
		this.name = name;
		vel_constant = vc;
		changeTimerProp = null;
		this.anim = anim;
		this.ignoreActorCollisions = ignoreact;
		this.animloop = animloop;
		// All props are nulled first and three are then overwritten, so this constructor ends with
		// only the bump, jump and touch props taken from its arguments.
		this.jumpDamageProp = null;
		this.stompDamageProp = null;
		this.bumpDamageProp = null;
		this.sliderDamageProp = null;
		this.touchDamageProp = null;
		this.explosionDamageProp = null;
		bumpDamage = bumpdamage;
		this.bumpDamageProp = bumpdamageProp;
		this.jumpDamage = jumpdamage;
		this.jumpDamageProp = jumpdamageProp;
		this.touchDamage = touchdamage;
		this.touchDamageProp = touchdamageProp;
		this.stompDamage = false;
		this.sliderDamage = false;
		this.explosionDamage = false;
		this.stompstun = false;
		_timer = 0;
		isSlider = false;
		isSafe = false;
		isBouncy = false;
		special1 = -1;
		clipping = true;
		nomove = false;
		fallframe = -1;
		fallloop = true;
		onPickup = "";
	}
	
	public PropsActor(String name, ActorType type, fPoint vc, int anim, boolean animloop, boolean ignoreact, boolean slider,
				int timer)
	{
		this.name = name;
		this.type = type;
		vel_constant = vc;
		changeTimerProp = null;
		this.anim = anim;
		this.animloop = animloop;
		this.ignoreActorCollisions = ignoreact;
		this.jumpDamageProp = null;
		this.stompDamageProp = null;
		this.bumpDamageProp = null;
		this.sliderDamageProp = null;
		this.explosionDamageProp = null;
		bumpDamage = false;
		jumpDamage = false;
		stompDamage = false;
		touchDamage = false;
		sliderDamage = false;
		explosionDamage = false;
		stompstun = false;
		// Only this constructor takes the timer and slider flag; the others leave them at 0 and
		// false.
		this._timer = timer;
		this.isSlider = slider;
		this.isSafe = false;
		this.isBouncy = false;
		special1 = -1;
		clipping = true;
		nomove = false;
		fallframe = -1;
		fallloop = true;
		onPickup = "";
	}
	
	enum ActorType {NONE, POWERUP, BASICWALKER, BASICHOPPER, TIMEDFLOATER, ONSCREENBOUNCER, CHANGETIMER, DEFEATTIMER};
}
