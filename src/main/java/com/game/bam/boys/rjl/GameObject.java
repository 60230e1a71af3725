/*
 * Holds one game entity, such as a player, an actor, a block-backed tile or a warp portal: its
 * position, velocity, collision box, sprite and many movement and combat flags. The world's
 * collision code calls the solidCollision and touchObject methods when a contact happens. Those
 * methods change this object's flags and velocity, often change the other object too, and call
 * back into GameWorld for sounds, effects, score, prop changes and defeat. update runs once per
 * frame with elapsed seconds, counts down timers and spawns dust, while draw picks the sprite
 * animation. Behaviour depends on type, and props is cast to PropsActor, PropsPlayer or
 * PropsWarpSpawn to match, so props must agree with type.
 */
package com.game.bam.boys.rjl;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

public class GameObject {
	
	public String label = "";
	public Sprite s;
	public fPoint velocity;
	public fPoint position;
	/**
	 * w and h are the collision box size. _h is the full standing height that _unduck and
	 * refreshPlayerProps restore after h shrinks. friction is the drag that checkFriction removes
	 * from velocity.x each second; fall resets it to 0. x_off and y_off are passed to the sprite
	 * when it is drawn.
	 */
	public int x_off, y_off, w, h, _h, friction;
	public long lastdraw = -1, lastupdate = -1;
	/**
	 * canwarp must be true for the warp checks to queue this object, and forcesImmune is cleared
	 * when a bumped coin is set to auto-collect.
	 */
	public boolean clip_upwards = false, clip_downwards = true, clip_sideways = true,
			canwarp = true, all_collision = false, isexplosion = false,
			forcesImmune = false;
	public int arena_wins = 0;
	public GameWorld gw;
	public GameObjType type = GameObjType.SCENERY;
	public boolean isdefeated = false;
	/**
	 * -1 means no input slot drives this object. Any other value indexes gw.input and
	 * gw.auto_con.jump, so code that touches input checks for -1 first.
	 */
	public int controlby = -1;
	public boolean onPlatform = false;
	public boolean isWarping = false;
	/**
	 * While this is above zero, solidCollisionAbove and solidCollisionSide return at once.
	 * playerTouchActor sets it to 50 after a dash knocks out an actor.
	 */
	public int tempPause = 0;
	public boolean airPause = false; //use for air block hits
	public boolean groundPause = false;
	/**
	 * One timestamp, in wall-clock milliseconds, rate-limits dustSkid, dustWall and the
	 * double-jump puff in update, so they share a single DUST_RATE budget. Starting at -1 lets the
	 * first puff fire.
	 */
	private long lastDustSkid = -1;
	public boolean doOneMoreWallSlide = false;
	public boolean didWallJump = false;
	public boolean isDashing = false;
	public boolean isDucking = false;
	public boolean canJumpAgain = false;
	/**
	 * Counts jumps since the last landing or wall slide, which both reset it to 0. A value of 2 or
	 * more turns on the rising puff in update and skips the ceiling air pause in
	 * solidCollisionAbove.
	 */
	public int jumpNumber = 0;
	public boolean isAirSkipping = false;
	/**
	 * Capped by PropsPlayer.PLAYER_AIRSKIPS in jump and reset to 0 when a player lands.
	 */
	public int nAirSkips = 0;
	public boolean readySkip = false; //set when a player hits a solid from below, cleared on landing
	public int onWall = 0; //-1 for left, 1 for right, 0 for not on a wall
	/**
	 * fall sets this when the player leaves a wall, so the next side collision can keep
	 * wall-sliding even if the direction key is not held.
	 */
	public boolean wasOnWall = false;
	public boolean isStomping = false;
	public boolean readyShoot = true;
	public boolean doStompLanding = false;
	public boolean stunned = false;
	public long stuntimer = 0;
	public boolean autoCollect = false;
	/**
	 * Combo count for player 0 stomping enemies in one airtime: it is incremented before each
	 * addScore, so the calls pass 1, 2, 3 and so on. solidCollisionBelow resets it.
	 */
	private int jump_counter = 0;

	public int anim = 0;
	public boolean animloop = true;
	public boolean draw_mirror = false;
	/**
	 * Vertical shift added while ducking, equal to _h - h. It is cleared by _unduck and
	 * refreshPlayerProps.
	 */
	public int y_extra_off = 0;

	public int xdir = 0;
	public int ydir = 0;
	public boolean checkSolidCollisions = true;
	public boolean checkObjectCollisions = true;
	
	/**
	 * Type-specific settings. Code casts this to PropsActor for ACTOR, PropsPlayer for PLAYER and
	 * PropsWarpSpawn for WARPSPAWN without checking the class.
	 */
	public Object props = null;
	public GameBlock block = null;
	/**
	 * Remaining invulnerability in milliseconds. update counts it down, and damagePlayer and the
	 * stomp and bump-swap code do nothing while it is above zero.
	 */
	public long invulnerable = 0;
	public long timer = 0;
	/**
	 * sliderHit skips a hit when the target's collIgnore is the slider. This stops one overlap
	 * that lasts several frames from hitting more than once.
	 */
	public Object collIgnore = null;
	public boolean onHash = false;
	public int hashX1, hashX2, hashY1, hashY2; 
	
	/**
	 * Stores pos by reference rather than copying it, and starts velocity at zero. For actors,
	 * updateAnim reads the starting animation from props before the sprite is set; pic may be
	 * null.
	 */
	public GameObject(GameWorld world, String thelabel, GameObjType type,
			Object props, GameBlock block, fPoint pos, int thexdir, int theydir,
			Sprite pic, int xoff, int yoff, int w, int h) {
		gw = world;
		label = thelabel;
		s = pic;
		velocity = new fPoint(0,0);
		position = pos;
		x_off = xoff;
		y_off = yoff;
		this.w = w;
		this.h = h;
		_h = h;
		friction = 0;
		this.type = type;
		this.props = props;
		this.block = block;
		xdir = thexdir;
		ydir = theydir;
		
		updateAnim();
		if(s != null) {
			s.setAnim(anim, animloop);
		}
	}
	
	@Override
	public GameObject clone() {
		// Builds a fresh Sprite from s's fields, so s must be non-null. props, block and
		// collIgnore are shared by reference with the source. Fields that are not copied below,
		// such as jumpNumber, wasOnWall, didWallJump, tempPause and the dust timestamp, keep their
		// defaults.
		GameObject go = new GameObject(gw, label, type, props, block, null, xdir, ydir,
				new Sprite(s.bmp, s.size, s.cn, s.FPS, s.canmirror), x_off, y_off, w, h);
		
		// null was passed for the position above so the clone gets its own fPoint here instead of
		// sharing the source's.
		if(position != null)
			go.position = new fPoint(position.x, position.y);
		if(velocity != null)
			go.velocity = new fPoint(velocity.x, velocity.y);
		go.controlby = this.controlby;
		go.isdefeated = this.isdefeated;
		go.friction = this.friction;
		go.onPlatform = this.onPlatform;
		go.isWarping = this.isWarping;
		go.airPause = this.airPause;
		go.groundPause = this.groundPause;
		go.isDashing = this.isDashing;
		go.isDucking = this.isDucking;
		go.canJumpAgain = this.canJumpAgain;
		go.isAirSkipping = this.isAirSkipping;
		go.nAirSkips = this.nAirSkips;
		go.readySkip = this.readySkip;
		go.onWall = this.onWall;
		go.isStomping = this.isStomping;
		go.anim = this.anim;
		go.animloop = this.animloop;
		go.draw_mirror = this.draw_mirror;
		go.y_extra_off = this.y_extra_off;
		go.checkSolidCollisions = this.checkSolidCollisions;
		go.checkObjectCollisions = this.checkObjectCollisions;
		go.timer = this.timer;
		go.invulnerable = this.invulnerable;
		go.collIgnore = this.collIgnore;
		go.stunned = this.stunned;
		go.stuntimer = this.stuntimer;
		
		// The clone starts with onHash false whatever the source had.
		go.onHash = false;
		
		// updateAnim may overwrite the copied anim from props for actors, but the sprite is still
		// set to the source's anim and loop.
		go.updateAnim();
		go.s.setAnim(this.anim, this.animloop);
		
		return go;
	}
	
	/**
	 * updateframe lets the caller draw without advancing the animation.
	 */
	public void draw(Canvas c, Rect cameraBox, boolean canmirror, boolean updateframe, long now) {
		if(s != null) {
			// A glittering block shown on frame 0 is drawn with frame advance off, so it holds
			// that frame until gw.doGlitter is set.
			if(block != null && block.glitter && s.cf == 0 && !gw.doGlitter)
				s.draw(c, x_off, y_off, cameraBox, canmirror, false, now);
			else {
				//actors with a fall animation play it while they are airborne
				if(type == GameObjType.ACTOR && props != null && ((PropsActor)props).fallframe != -1) {
                	// Actors with a fallframe switch to it when they leave the ground and switch
                	// back on landing. Comparing s.ca with anim first means setAnim is called only
                	// on the change, not every frame, so neither animation restarts.
                	if(onPlatform) {
                		if(s.ca != anim) {
                			s.setAnim(anim, animloop);
                		}
                	} else if(s.ca == anim) {
                		s.setAnim(((PropsActor)props).fallframe,
                				((PropsActor)props).fallloop);
                	}
                }
				
                s.draw(c, x_off, y_off, cameraBox, canmirror, updateframe, now);
			}
		}
	}
	
	/**
	 * Only ACTOR objects read their animation from props. Other types keep the current anim and
	 * animloop.
	 */
	public void updateAnim() {
		if(props != null) {
			switch(type) {
			case ACTOR:
				anim = ((PropsActor)props).anim;
				animloop = ((PropsActor)props).animloop;
				break;
			}
		}
	}
	
	/**
	 * Lets the block react first, using this object's box.
	 */
	public void getBumped(GameObject collObj) {
		if(block != null) {
			block.getBumped(collObj, position.x, position.y, w, h);
            switch(block.special) {
            case BAM:
                // A BAM block shrinks by 8 on each bump: its top moves down 4 and its bottom moves
                // up 4. Starting at h = 32, the heights are 24, 16 and then 8, so the third bump
                // drops it under 16 and removes it from the map.
                position.y += 4.0f; h -= 8; _h -= 8;
                if(h < 16) {
                    gw.unlockThingFromMap(this);
                    isdefeated = true;
                }
                break;
            }
		}
	}
	
	public void sidebump(GameObject collObj) {
		if(block != null)
			block.sidebump(collObj, position.x, position.y, w, h);
	}
	
	public void getLandedOn(GameObject collObj) {
		if(block != null) {
			block.getLandedOn(collObj, position.x, position.y, w, h);
			// The same shrink as getBumped, but only when the object landing on it is stomping.
			if(collObj.isStomping) {
				switch(block.special) {
	            case BAM:
	                position.y += 4.0f; h -= 8; _h -= 8;
	                if(h < 16) {
	                    gw.unlockThingFromMap(this);
	                    isdefeated = true;
	                }
	                break;
	            }
			}
		}
		switch(type) {
		case WARPSPAWN:
			if(props != null && ((PropsWarpSpawn)props).warpQueue != null &&
					((PropsWarpSpawn)props).portalDir == PropsWarpSpawn.PortalDir.TOP &&
					!collObj.isWarping) {
				// A top portal takes a player whose horizontal centre is in the middle half of the
				// portal. With w = 64, the centre must lie between position.x + 16 and position.x
				// + 48. The player must also have a control slot, have canwarp set, and KEY_DOWN
				// must not be reported as released.
				if(((PropsWarpSpawn)props).warpsPlayers &&
						collObj.type == GameObjType.PLAYER && collObj.controlby != -1 &&
						!gw.input.keyReleased(GameInput.KEY_DOWN, collObj.controlby) && collObj.canwarp &&
						collObj.position.x + collObj.w/2 >= position.x + w/4 &&
						collObj.position.x + collObj.w/2 <= position.x + (w - w/4)) {
					collObj.doWarpDown(this);
				} else if(((PropsWarpSpawn)props).warpsActors &&
						collObj.type == GameObjType.ACTOR &&
						((PropsActor)collObj.props).vel_constant != null &&
						((PropsActor)collObj.props).vel_constant.x != 0 &&
						collObj.position.x + collObj.w/2 >= position.x + w*2/5 &&
						collObj.position.x + collObj.w/2 <= position.x + (w - w*2/5)) {
					gw.unlockThingFromMap(collObj);
					((PropsWarpSpawn)props).warping.add(collObj);
					collObj.isWarping = true;
				}
			}
			break;
		}
	}
	
	/**
	 * Moves velocity.x toward zero by friction*dtime and clamps at zero so the sign never flips.
	 * With friction 400 and dtime 0.016 the step is 6.4, so a speed of 5 stops at 0 instead of
	 * reaching -1.4.
	 */
	public void checkFriction(float dtime) {
		if(velocity != null) {
			if(velocity.x >= 0) {
				velocity.x -= friction*dtime;
				if(velocity.x < 0)
					velocity.x = 0;
			} else {
				velocity.x += friction*dtime;
				if(velocity.x > 0)
					velocity.x = 0;
			}
		}
	}
	
	/**
	 * Called when the object loses its footing. The double-jump setup runs only on the first call
	 * after leaving a platform, because onPlatform is cleared at the end.
	 */
	public void fall() {
		//players keep their double jump when leaving a platform and track wall contact
		if(type == GameObjType.PLAYER) {
			if(onPlatform) {
				// A DOUBLE jumper who walks off a ledge gets jumpNumber 1 and one air jump. Any
				// other jumper who walks off has no air jump.
				if(props != null && ((PropsPlayer)props).specJumpType == PropsPlayer.SpecJump.DOUBLE) {
					jumpNumber = 1;
					canJumpAgain = true;
				} else {
					canJumpAgain = false;
				}
			}
			
			// A stomp clears all wall state. Otherwise, leaving a wall is remembered in wasOnWall
			// for the next side collision.
			if(isStomping) {
				onWall = 0;
				wasOnWall = false;
				doOneMoreWallSlide = false;
			} else if(onWall != 0) {
				wasOnWall = true;
				onWall = 0;
			} else {
				wasOnWall = false;
			}
		}
		onPlatform = false;
		friction = 0;
	}
	
	public void shoot() {
		if(type == GameObjType.PLAYER && props != null &&
				((PropsPlayer)props).projectile != null) {
			// Shot speed is the larger of the projectile's start speed and the player's own
			// horizontal speed, cut to an int. With a start speed of 200 and velocity.x of -300 it
			// becomes 300. draw_mirror false means facing left, so the shot spawns at the left
			// edge moving left.
			int shot_vel = (int) ((PropsPlayer)props).projectile.start_vel.x;
			if(velocity.x > shot_vel|| velocity.x < -shot_vel) {
				shot_vel = (int) Math.abs(velocity.x);
			}
			if(!draw_mirror) {
				gw.projectiles.add(((PropsPlayer)props).projectile.spawn(
						new fPoint(position.x - ((PropsPlayer)props).projectile.w/2,
								position.y + h/2 - ((PropsPlayer)props).projectile.h/2),
						new fPoint(-shot_vel, ((PropsPlayer)props).projectile.start_vel.y)));
			} else {
				// Facing right, the shot spawns centred on the right edge, vertically centred on
				// the body.
				gw.projectiles.add(((PropsPlayer)props).projectile.spawn(
						new fPoint(position.x + w - ((PropsPlayer)props).projectile.w/2,
								position.y + h/2 - ((PropsPlayer)props).projectile.h/2),
						new fPoint(shot_vel, ((PropsPlayer)props).projectile.start_vel.y)));
			}
		}
	}
	
	public boolean jump() {
		//returns true if player successfully jumped
		//returns false if player couldn't jump
		
		//check to make sure he can jump:
		if(groundPause) {
			return false;
		}
		
		doOneMoreWallSlide = false;
		
		if(type == GameObjType.PLAYER && controlby != -1) {
			// Jumps away from the wall: velocity.x = -onWall*125, so a wall on the left (onWall
			// -1) gives +125 and direction control is set to the right.
			if(onWall != 0) { //wall jump:
				gw.playSound("Player_WallJump");
				gw.input.keyPressed(GameInput.KEY_JUMP, controlby, true);
				onPlatform = false;
				airPause = false;
				velocity.y = gw.PLAYER_JUMP_VELOCITY;
				velocity.x = -onWall*125;
				if(velocity.x < 0) {
					gw.dirControl(controlby,-1);
				} else if(velocity.x > 0) {
					gw.dirControl(controlby,1);
				}
				canJumpAgain = false;
				
				// Must run before onWall is cleared below, because it uses onWall to place the
				// spark on the wall's side.
				dustWallJump();
				
				onWall = 0;
				didWallJump = true;
				jumpNumber += 1;
				return true;
			}
			
			// && binds tighter than ||, so the isDucking check only guards the air jump and a
			// ducking player can still jump from the ground. An air jump needs canJumpAgain and
			// downward motion (velocity.y > 0).
			if(onPlatform || (canJumpAgain && velocity.y > 0) && !isDucking) { //normal jump
				canJumpAgain = false;
				if(onPlatform) {
					velocity.y = gw.PLAYER_JUMP_VELOCITY;
				} else {
					gw.input.keyPressed(GameInput.KEY_JUMP, controlby, true);
					
					if(!isDashing) {
						velocity.y = gw.PLAYER_DBLJUMP_VELOCITY;
					} else {
						velocity.y = gw.PLAYER_JUMP_VELOCITY;
							//a double jump while dashing uses the normal jump velocity
					}
				}
				onPlatform = false;
				airPause = false;
				jumpNumber += 1;
				return true;
			} else if(((PropsPlayer)props).specJumpType == PropsPlayer.SpecJump.SKIP &&
					readySkip && nAirSkips < PropsPlayer.PLAYER_AIRSKIPS && !isDucking && velocity.y > 0) {
				if(draw_mirror) {
					velocity.x = 250;
				} else {
					velocity.x = -250;
				}
				didWallJump = true;
				isAirSkipping = true;
				velocity.y = GameWorld.PLAYER_SKIP_CUTOFF;
				nAirSkips += 1;
				return true;
			}
		}
		return false;
	}
	
	public void duck() {
		// Shrinks h to DuckHeight and moves down by the difference so the feet stay put. With _h
		// 48 and DuckHeight 32, position.y grows by 16 and y_extra_off becomes 16.
		if(type == GameObjType.PLAYER && !isDucking && ((PropsPlayer)props).canDuck) {
			isDucking = true;
			h = ((PropsPlayer)props).DuckHeight;
			position.y += _h - h;
			y_extra_off = _h - h;
		}
	}
	
	public void _unduck() {
		if(type == GameObjType.PLAYER && isDucking) {
			isDucking = false;
			// Moves up one less than duck moved down: with _h 48 and h 32 it rises 15. This runs
			// before h is restored, since it needs the ducked height.
			position.y -= _h - h - 1;
			y_extra_off = 0;
			h = _h;
		}
	}
	
	public void stunbump(GameBlock block, int x_imp, float sbx, int sbw) {
		if(block != null) {
			// When a block caused the bump, the object first moves down by the block's Bumped
			// amount.
			position.y += block.Bumped;
		}
		velocity.y = -GameWorld.BUMP_YVELOCITY;
		// The knock is sideways by x_imp, and xdir follows its sign; an x_imp of 0 counts as
		// right. A stuntimer of 0 lets update end the stun on the next landing.
		velocity.x = x_imp;
		if(velocity.x < 0) {
			xdir = -1;
		} else {
			xdir = 1;
		}
		
		stunned = true;
		stuntimer = 0;
		
		onPlatform = false;
		airPause = false;
		groundPause = false;
		isStomping = false;
		
		switch(type) {
		case PLAYER:
			gw.playSound("Player_Stunned_SMW");
			break;
		case ACTOR:
			gw.playSound("Enemy_Bump_SMB");
			// Actors with bumpDamage take bumpDamageProp, using sbx and sbw as the attacker's box,
			// and score 1 at their centre.
			if(((PropsActor)props).bumpDamage) {
				damageActor(((PropsActor)props).bumpDamageProp, sbx, sbw, null);
				gw.addScore(1, position.x + w/2, position.y + h/2);
				gw.playSound("Enemy_Bump_J&M");
			}
			// A bumped coin is flagged so update hands it to player 0 once it starts falling.
			if(props != null && ((PropsActor)props).type == PropsActor.ActorType.POWERUP &&
					((PropsActor)props).name.equalsIgnoreCase("coin")) {
				//bumped coins get collected automatically
				autoCollect = true;
                forcesImmune = false; //make sure it isn't immune!
			}
			break;
		}
	}
	
	public void dropdown() {
		// Drop-through needs the DROP down-jump type while ducking on a platform. The object moves
		// down by the ducked h before _unduck restores the height. fall then runs while onPlatform
		// is still true, so the double-jump setup applies.
		if(type == GameObjType.PLAYER && ((PropsPlayer)props).downJumpType == PropsPlayer.DownJump.DROP &&
				isDucking &&
				onPlatform) {
			position.y += h;
			_unduck();
			fall();
		}
	}
	
	public void dashslide() {
		if(type == GameObjType.PLAYER) {
			isDashing = true;
			airPause = true;
			// Hops upward while dashing horizontally in the facing direction (draw_mirror true is
			// right). It also lifts one unit off the ground and sets airPause.
			velocity.y = -GameWorld.PLAYER_DASH_VELOCITY_Y;
			position.y -= 1;
			if(draw_mirror) {
				velocity.x = GameWorld.PLAYER_DASH_VELOCITY_X;
			} else {
				velocity.x = -GameWorld.PLAYER_DASH_VELOCITY_X;
			}
		}
	}
	
	public void doWarpDown(GameObject w) {
		// The isWarping check queues the object on the portal only once, even if several contacts
		// in one frame call this. Unducking restores full height before the warp.
		if(!isWarping) {
			gw.unlockThingFromMap(this);
			((PropsWarpSpawn)w.props).warping.add(this);
			isWarping = true;
			
			if(isDucking) {
				_unduck();
			}
		}
	}
	
	public void solidCollisionAbove(int new_y) {
		// The ceiling hit is ignored during air pause, stomp or tempPause, and for players once
		// the level is done.
		if(airPause || isStomping || tempPause > 0 || (gw.levelDone && type == GameObjType.PLAYER)) {
			return;
		}
		
		if(position.y < new_y)
			position.y = new_y;
		
		// Below the second jump, a head hit sets a pause speed: onscreen bouncers stop dead and
		// everything else takes gw.AIR_PAUSE. airPause is then set only if that speed is nonzero.
		if(jumpNumber < 2) { //double jumps cancel airpause
			if(type == GameObjType.ACTOR && props != null && 
					((PropsActor)props).type == PropsActor.ActorType.ONSCREENBOUNCER) {
				velocity.y = 0;
			} else {
				velocity.y = gw.AIR_PAUSE;
			}
			if(velocity.y == 0) {
				airPause = false;
			} else {
				airPause = true;
			}
		}
		if(type == GameObjType.PLAYER) { //readySkip
			readySkip = true;
		}
	}
	
	public void solidCollisionBelow(int new_y) {
		// Landing is skipped for a stomper still moving upward.
		if(!(isStomping && velocity != null && velocity.y < 0)) {
			// Puts the bottom one unit inside the surface: with new_y 200 and h 32, position.y
			// becomes 169 and the bottom is at 201.
			position.y = new_y - h + 1; //y position is a float, so...
			
			velocity.y = 0;
			onPlatform = true;
			airPause = false;

			// Landing resets all per-airtime state: combo, wall jump, extra wall slide, dash and
			// jump count. Players also get their skips and air jump back.
			jump_counter = 0;
			didWallJump = false;
			doOneMoreWallSlide = false;
			isDashing = false;
			jumpNumber = 0;
			
			switch(type) {
			case PLAYER:
				nAirSkips = 0;
				isAirSkipping = false;
				readySkip = false;
				
				canJumpAgain = true;
				
				if(controlby != -1) {
					gw.input.clearKeyPressed(GameInput.KEY_JUMP, controlby); //no jump while "still" holding in air
					gw.auto_con.jump[controlby] = false;
				}
				break;
			}
		}
	}
	
	/**
	 * The x_off and xdir parameters shadow the fields; this.xdir below is the object's own walking
	 * direction.
	 */
	public void solidCollisionSide(float obj_x, float obj_y, int x_off, int xdir) {
		if(tempPause > 0 || (gw.levelDone && type == GameObjType.PLAYER)) {
			return;
		}
		// Snaps against the wall. A hit to the left sets position.x = obj_x - x_off; a hit to the
		// right sets obj_x - w + x_off.
		if(xdir == -1) {
			position.x = obj_x - x_off;
		} else {
			position.x = obj_x - w + x_off;
		}
		
		switch(type) {
		case PLAYER:
			//cancel horizontal momentum
			if((xdir == -1 && velocity.x < 0) ||
					(xdir == 1 && velocity.x > 0)) {
				velocity.x = 0;
			}
			
			//check wall slides
			if(((PropsPlayer)props).wallSlideOn &&
					(!isDucking || isDashing) && velocity.y > 0 && 
					(controlby != -1 && 
						(obj_y <= position.y && (
							(xdir == -1 && gw.input.keyPressed(GameInput.KEY_LEFT, controlby)) || 
								(xdir == 1 && gw.input.keyPressed(GameInput.KEY_RIGHT, controlby)) ||
								wasOnWall 
						)
					)
					|| doOneMoreWallSlide)) {
				// The extra slide is used up here and granted again while the wall top stays at or
				// above the player's top, so it carries over one contact at a time.
				if(doOneMoreWallSlide) {
					doOneMoreWallSlide = false;
				}
				if(obj_y <= position.y) {
					doOneMoreWallSlide = true;
				}
				gw.input.clearKeyPressed(GameInput.KEY_JUMP, controlby);
				gw.auto_con.jump[controlby] = false;
				didWallJump = false;
				jumpNumber = 0;
				// onWall records the wall side, and the sprite faces away from it: a left wall
				// sets draw_mirror, which means facing right.
				onWall = xdir;
				if(xdir == -1) {
					draw_mirror = true;
				} else {
					draw_mirror = false;
				}
				velocity.y = GameWorld.PLAYER_WALLSLIDE_SPEED;
			}
			break;
			
		case ACTOR:
			// An actor turns only when the wall is in its own walking direction, so a push from
			// behind does not flip it.
			if(xdir == this.xdir) {
				reverseWalking();
			}
			
			if(props != null && ((PropsActor)props).isSlider) {
				gw.playSound("Enemy_BumpWall_SMB");
			}
			break;
		}
	}
	
	public void touchObjectBelow(GameObject below_obj) {
		//below_obj and this are colliding...
		//so, they hit the bottom of this 
		switch(type) {
		case PLAYER:
			switch(below_obj.type) {
			case PLAYER:
				// A falling stomper, or one not in air pause, knocks the lower player to whichever
				// side that player's centre is on. The lower player is moved one unit clear and
				// stunbumped away from this player.
				if(isStomping && (!airPause || (airPause && velocity.y > 0))) {
					//bump!
					if(below_obj.position.x + below_obj.w/2 >= position.x + w/2) {
						below_obj.position.x = position.x + w + 1;
						below_obj.stunbump(null, -GameWorld.BUMP_XVELOCITY, below_obj.position.x, below_obj.w);
					} else {
						below_obj.position.x = position.x - below_obj.w - 1;
						below_obj.stunbump(null, GameWorld.BUMP_XVELOCITY, below_obj.position.x, below_obj.w);
					}
				} else {
					//bounce off the other player's head
					if(controlby != -1) {
						// A stomp still held in a rising air pause is cancelled so the bounce
						// below can take over.
						if(isStomping && airPause && velocity.y <= 0) {
							isStomping = false;
							airPause = false;
							groundPause = false;
						}
						below_obj.velocity.y = 0;
						
						// If both players are on the ground, the lower one's horizontal speed is
						// halved and it is stunned for 200 ms. If it is in the air with its top
						// below this player's last quarter of height, it is pushed to this
						// player's bottom edge.
						if(below_obj.onPlatform) { //both are on the ground
							below_obj.velocity.x /= 2.0f;
							below_obj.stunned = true;
							below_obj.stuntimer = 200;
						} else if(below_obj.position.y > position.y + h - h/4) {
							below_obj.position.y = position.y + h;
						}
						
						if(onWall != 0 && !gw.input.keyPressed(GameInput.KEY_JUMP, controlby)) { //wall slide
							if(velocity != null) {
								velocity.y = GameWorld.PLAYER_PONP_JUMP_VELOCITY; //used to bound off objects
								if(stunned)
									velocity.y = -300;
							}
						} else {
							// Faking a platform with jumpNumber 0 makes jump() take the
							// ground-jump branch. Its velocity is then replaced by the bounce
							// speed.
							onWall = 0;
							onPlatform = true;
							jumpNumber = 0;
							jump();
							velocity.y = GameWorld.PLAYER_PONP_JUMP_VELOCITY; //used to bound off objects
							if(stunned)
								velocity.y = -300;
						}
						
						if(!gw.input.keyReleased(GameInput.KEY_JUMP, controlby))
							gw.input.keyPressed(GameInput.KEY_JUMP, controlby, true);
						
						gw.playSound("Player_Stunned_SMW");
						//hit spark on bump
						int[] dust = {4};
						// The hitspark's -36 and -30 offsets centre the 72 by 60 frame on the
						// chosen point; the same offsets recur in the other hit sparks.
						gw.fx.add(new GameFX(
								new Sprite(gw.view.loadBitmap("hitspark.png"),
										new Rect(0, 0, 72, 60), dust, 15, true),
										0,0,72,60,
										new fPoint(position.x +  w/2 - 36, position.y + h - 30),
										null, true, -1));
					}
				}
				break;
			case ACTOR:
				// Powerups are collected before any stomp or jump check, so landing on one never
				// hurts either side.
				if(below_obj.props != null && ((PropsActor)below_obj.props).type ==
						PropsActor.ActorType.POWERUP) {
					//collect powerup
					playerTouchPowerup(below_obj);
				} else if(isStomping) { //stomp
					if(((PropsActor)below_obj.props).stompDamage) {
						if(((PropsActor)below_obj.props).stompstun) {
							// With stompstun, the stomper recoils. If its centre is right of the
							// enemy's, it is stunbumped right by 100, placed at the enemy's right
							// edge, and the enemy hops and faces left. The mirror case below does
							// the reverse.
							if(position.x + w/2 >= below_obj.position.x + below_obj.w/2) {
								isStomping = false;
								groundPause = false;
								airPause = false;
								stunbump(null, 100, position.x, w);
								below_obj.xdir = -1;
								if(below_obj.velocity != null)
									below_obj.velocity.y = -300;
								position.x = below_obj.position.x + below_obj.w;
								
								int[] dust = {4};
								gw.fx.add(new GameFX(
										new Sprite(gw.view.loadBitmap("hitspark.png"),
												new Rect(0, 0, 72, 60), dust, 15, true),
												0,0,72,60,
												new fPoint(below_obj.position.x +  below_obj.w - 36, below_obj.position.y + below_obj.h/2 - 30),
												null, true, -1));
							} else {
								isStomping = false;
								groundPause = false;
								airPause = false;
								stunbump(null, -100, position.x, w);
								below_obj.xdir = 1;
								if(below_obj.velocity != null)
									below_obj.velocity.y = -300;
								position.x = below_obj.position.x - w;
								
								int[] dust = {4};
								gw.fx.add(new GameFX(
										new Sprite(gw.view.loadBitmap("hitspark.png"),
												new Rect(0, 0, 72, 60), dust, 15, true),
												0,0,72,60,
												new fPoint(below_obj.position.x - 36, below_obj.position.y + below_obj.h/2 - 30),
												null, true, -1));
							}
						} else {
							// Without stompstun, the enemy is moved to the far side of the
							// stomper: to its left when the stomper's centre is right of the
							// enemy's.
							if(position.x + w/2 >= below_obj.position.x + below_obj.w/2) {
								below_obj.position.x = position.x - below_obj.w;
								
								int[] dust = {4};
								gw.fx.add(new GameFX(
										new Sprite(gw.view.loadBitmap("hitspark.png"),
												new Rect(0, 0, 72, 60), dust, 15, true),
												0,0,72,60,
												new fPoint(below_obj.position.x +  below_obj.w - 36, below_obj.position.y + below_obj.h/2 - 30),
												null, true, -1));
							} else {
								below_obj.position.x = position.x + w;
								
								int[] dust = {4};
								gw.fx.add(new GameFX(
										new Sprite(gw.view.loadBitmap("hitspark.png"),
												new Rect(0, 0, 72, 60), dust, 15, true),
												0,0,72,60,
												new fPoint(below_obj.position.x - 36, below_obj.position.y + below_obj.h/2 - 30),
												null, true, -1));
							}
						}
						below_obj.damageActor(((PropsActor)below_obj.props).stompDamageProp, position.x, w, this);
						if(((PropsActor)below_obj.props).isSlider || ((PropsActor)below_obj.props).isBouncy) {
							gw.playSound("Enemy_ShellClick_SMB");
						}
					} else if(below_obj.props != null && 
							((PropsActor)below_obj.props).isSafe) {
						gw.playSound("Enemy_ShellClick_SMB");
						playerTouchSafeObject(below_obj);
					} else if(((PropsPlayer)props).damageProp != null) {
						if(invulnerable <= 0) {
							s.paint = null;
							gw.soloChangeProps(this, ((PropsPlayer)props).damageProp, 125, 750, true);
							
							gw.playSound("Player_Powerdown_SMB3");
						}
					}
				} else if(position.y + h > below_obj.position.y) { //jump	
					if(((PropsActor)below_obj.props).jumpDamage) {
						
						// A null jumpDamageProp means damageActor defeats the enemy. That is
						// recorded first, because damageActor changes the enemy.
						boolean defeated = false;
						if(((PropsActor)below_obj.props).jumpDamageProp == null) {
							defeated = true;
						}
						below_obj.damageActor(((PropsActor)below_obj.props).jumpDamageProp, position.x, w, this);
						if(((PropsActor)below_obj.props).isSlider) {
							gw.playSound("Enemy_ShellClick_SMB");
							// Only player 0 builds the combo score.
							if(controlby == 0) {
								jump_counter++;
								gw.addScore(jump_counter, below_obj.position.x + below_obj.w/2,
										below_obj.position.y + below_obj.h/2);
							}
							collIgnore = below_obj; //no sliding collisions with him again time around
							if(!gw.input.keyReleased(GameInput.KEY_JUMP, controlby))
								gw.input.keyPressed(GameInput.KEY_JUMP, controlby, true);
							if(onWall != 0 && !gw.input.keyPressed(GameInput.KEY_JUMP, controlby)) { //wall slide
								if(velocity != null)
									velocity.y = -300;
								if(stunned)
									velocity.y = -300;
							} else {
								onPlatform = true; //is gets stuck facing down if it doesn't do this
								jumpNumber = 0;
								jump();
								if(stunned)
									velocity.y = -300;
							}
							
							//hit spark on touch
							if(below_obj.position.x > position.x) {
					    		int[] dust = {4};
					    		gw.fx.add(new GameFX(
					    				new Sprite(gw.view.loadBitmap("hitspark.png"),
					    						new Rect(0, 0, 72, 60), dust, 15, true),
					    						0,0,72,60,
					    						new fPoint(below_obj.position.x - 36, below_obj.position.y + below_obj.h/2 - 30),
					    						null, true, -1));
							} else {
					    		int[] dust = {4};
					    		gw.fx.add(new GameFX(
					    				new Sprite(gw.view.loadBitmap("hitspark.png"),
					    						new Rect(0, 0, 72, 60), dust, 15, true),
					    						0,0,72,60,
					    						new fPoint(below_obj.position.x + below_obj.w - 36, below_obj.position.y + below_obj.h/2 - 30),
					    						null, true, -1));
							}
						} else if(!defeated && controlby != -1) {
							// && binds tighter than ||, so this checks whether the enemy is a
							// slider, or takes jump damage and becomes one.
							if(below_obj.props != null && (((PropsActor)below_obj.props).isSlider || ((PropsActor)below_obj.props).jumpDamage && 
									((PropsActor)((PropsActor)below_obj.props).jumpDamageProp).isSlider)) {
								gw.playSound("Enemy_LandedOn_SMB");
							} else {
								gw.playSound("Player_JumpOnEnemy_J&M");
							}
							
							if(controlby == 0) {
								jump_counter++;
								gw.addScore(jump_counter, below_obj.position.x + below_obj.w/2,
										below_obj.position.y + below_obj.h/2);
							}
							if(!gw.input.keyReleased(GameInput.KEY_JUMP, controlby))
								gw.input.keyPressed(GameInput.KEY_JUMP, controlby, true);
							if(onWall != 0 && !gw.input.keyPressed(GameInput.KEY_JUMP, controlby)) { //wall slide
								if(velocity != null)
									velocity.y = -300;
								if(stunned)
									velocity.y = -300;
							} else {
								onPlatform = true; //is gets stuck facing down if it doesn't do this
								jumpNumber = 0;
								jump();
								if(stunned)
									velocity.y = -300;
							}
						} else {
							gw.playSound("Enemy_ShellClick_SMB");
						}
						
						//prevent enemy sliding:
						if(below_obj.velocity != null && below_obj.onPlatform && !defeated) {
							below_obj.velocity.x = 0;
						}
					} else {
						if(below_obj.props != null &&
								((PropsActor)below_obj.props).isSafe) {
							gw.playSound("Enemy_ShellClick_SMB");
							playerTouchSafeObject(below_obj);
						} else {
							damagePlayer(below_obj);
						}
					}
				}
				break;
			case WARPSPAWN:
				// Same top-portal test as getLandedOn; doWarpDown's isWarping guard stops a double
				// queue when both paths run.
				if(below_obj.props != null && ((PropsWarpSpawn)below_obj.props).warpQueue != null &&
						((PropsWarpSpawn)below_obj.props).portalDir == PropsWarpSpawn.PortalDir.TOP &&
						!isWarping && ((PropsWarpSpawn)below_obj.props).warpsPlayers &&
						type == GameObjType.PLAYER && controlby != -1 &&
						!gw.input.keyReleased(GameInput.KEY_DOWN, controlby) && canwarp &&
						position.x + w/2 >= below_obj.position.x + below_obj.w/4 &&
						position.x + w/2 <= below_obj.position.x + (below_obj.w - below_obj.w/4)) {
					doWarpDown(below_obj);
				}
				break;
			}
			break;
		case ACTOR:
			switch(below_obj.type) {
			case ACTOR:
				if(below_obj.isexplosion) {
					//explosions damage other actors
					if(props != null && ((PropsActor)props).explosionDamage) {
						// A hit from an explosion gives this actor explosionDamageProp and sets
						// its own collIgnore to itself.
						damageActor(((PropsActor)props).explosionDamageProp, below_obj.position.x, below_obj.w, below_obj);
						collIgnore = this;
					}
				}
				if(!((PropsActor)below_obj.props).ignoreActorCollisions) {
					if(((PropsActor)props).isSlider) {
						sliderHit(below_obj);
					}
				}
				break;
			}
			break;
		}
	}
	
	/**
	 * Only a player touched from above by an actor reacts, using the same rules as a side touch.
	 */
	public void touchObjectAbove(GameObject above_obj) {
		//above_obj and this are colliding...
		//so, they hit the top of this 
		switch(type) {
		case PLAYER:
			switch(above_obj.type) {
			case ACTOR:
				playerTouchActor(above_obj);
				break;
			}
			break;
		}
	}
	
	public void touchObjectSide(GameObject side_obj, int xdir) {
		//side_obj and this are colliding...
		switch(type) {
		case PLAYER:
			switch(side_obj.type) {
			case PLAYER:
				// When bump swapping is on, two players with different props and no
				// invulnerability trade props. This needs both props to be non-null.
				if(gw.bump_swap_prop && !props.equals(side_obj.props) &&
						invulnerable <= 0 && side_obj.invulnerable <= 0) {
					gw.soloChangeProps(this, side_obj.props, 75, 525, true);
					gw.soloChangeProps(side_obj, props, 75, 525, true);
					gw.playSound("Powerup_Mystery");
				}
				if(side_obj.isStomping && (side_obj.airPause && side_obj.velocity.y <= 0
						|| side_obj.groundPause) && !stunned) {
					side_obj.isStomping = false;
					side_obj.airPause = false;
					side_obj.groundPause = false;
				}
				if(isStomping && (airPause && velocity.y <= 0 || groundPause)
						&& !side_obj.stunned) {
					isStomping = false;
					airPause = false;
					groundPause = false;
				}
				// xdir 1 pushes side_obj right and this one left. With equal strength both get
				// 125. If side_obj is stronger, this one is pushed 250 and side_obj 125; if this
				// one is stronger, side_obj is pushed 250 and this one 125. A stomping player is
				// never pushed.
				if(xdir == 1) { //push the other player right and this one left
					if(((PropsPlayer)side_obj.props).bumpStrength == ((PropsPlayer)props).bumpStrength) {
						if(!side_obj.isStomping) {
							// The push replaces speed going the wrong way and adds to speed going
							// the right way: -40 becomes 125, while 60 becomes 185.
							if(side_obj.velocity.x < 0) {
								side_obj.velocity.x = 125;
							} else {
								side_obj.velocity.x += 125;
							}
						}
						
						if(!isStomping) {
							velocity.x = -125;
						}
					} else if(((PropsPlayer)side_obj.props).bumpStrength > ((PropsPlayer)props).bumpStrength) {
						if(!side_obj.isStomping) {
							if(side_obj.velocity.x < 0) {
								side_obj.velocity.x = 125;
							} else {
								side_obj.velocity.x += 125;
							}
						}
						
						if(!isStomping) {
							velocity.x = -250;
						}
					} else {
						if(!side_obj.isStomping) {
							if(side_obj.velocity.x < 0) {
								side_obj.velocity.x = 250;
							} else {
								side_obj.velocity.x += 250;
							}
						}
						
						if(!isStomping) {
							velocity.x = -125;
						}
					}
				} else { //push the other player left and this one right
					if(((PropsPlayer)side_obj.props).bumpStrength == ((PropsPlayer)props).bumpStrength) {
						if(!side_obj.isStomping) {
							if(side_obj.velocity.x > 0) {
								side_obj.velocity.x = -125;
							} else {
								side_obj.velocity.x -= 125;
							}
						}
						
						if(!isStomping) {
							velocity.x = 125;
						}
					} else if(((PropsPlayer)side_obj.props).bumpStrength > ((PropsPlayer)props).bumpStrength) {
						if(!side_obj.isStomping) {
							if(side_obj.velocity.x > 0) {
								side_obj.velocity.x = -125;
							} else {
								side_obj.velocity.x -= 125;
							}
						}
						
						if(!isStomping) {
							velocity.x = 250;
						}
					} else {
						if(!side_obj.isStomping) {
							if(side_obj.velocity.x > 0) {
								side_obj.velocity.x = -250;
							} else {
								side_obj.velocity.x -= 250;
							}
						}
						
						if(!isStomping) {
							velocity.x = 125;
						}
					}
				}
				if(!side_obj.isStomping) { //share the bump sound effect:
					gw.playSound("Player_Stunned_SMW");
					//hit spark on collision:
					if(side_obj.position.x > position.x) {
			    		int[] dust = {4};
			    		gw.fx.add(new GameFX(
			    				new Sprite(gw.view.loadBitmap("hitspark.png"),
			    						new Rect(0, 0, 72, 60), dust, 15, true),
			    						0,0,72,60,
			    						new fPoint(side_obj.position.x - 36, side_obj.position.y + side_obj.h/2 - 30),
			    						null, true, -1));
					} else {
			    		int[] dust = {4};
			    		gw.fx.add(new GameFX(
			    				new Sprite(gw.view.loadBitmap("hitspark.png"),
			    						new Rect(0, 0, 72, 60), dust, 15, true),
			    						0,0,72,60,
			    						new fPoint(position.x - 36, side_obj.position.y + side_obj.h/2 - 30),
			    						null, true, -1));
					}
				}
				break;
			case ACTOR:
				playerTouchActor(side_obj);
				break;
			}
			break;
		case ACTOR:
			switch(side_obj.type) {
			case ACTOR:
				
				// An explosion touch ends handling at once, so the walking reversal below does not
				// run for it.
				if(side_obj.isexplosion) {
					//explosions damage other actors
					if(props != null && ((PropsActor)props).explosionDamage) {
						damageActor(((PropsActor)props).explosionDamageProp, side_obj.position.x, side_obj.w, side_obj);
						collIgnore = this;
					}
					break;
				}
				
				if(!((PropsActor)side_obj.props).ignoreActorCollisions) {
					if(((PropsActor)props).isSlider) {
						sliderHit(side_obj);
					} else if(!((PropsActor)props).ignoreActorCollisions) {
						// this always turns. side_obj also turns if it is not a slider and its
						// velocity sign differs. Two actors walking into each other (signs -1 and
						// +1) both turn, while one catching up from behind (same sign) leaves the
						// leader's direction unchanged.
						if((side_obj.props == null || !((PropsActor)side_obj.props).isSlider) && 
								Math.signum(side_obj.velocity.x) != Math.signum(velocity.x)) {
							side_obj.reverseWalking();
						}
						reverseWalking();
					}
				}
				break;
			case WARPSPAWN:
				//only actors moving into the portal's side get warped
				if(!isWarping && canwarp && side_obj.props != null &&
						((PropsWarpSpawn)side_obj.props).warpQueue != null && 
						((PropsWarpSpawn)side_obj.props).warpsActors &&
						props != null && ((PropsActor)props).vel_constant != null &&
						((PropsActor)props).vel_constant.x != 0 &&
						((velocity.x > 0 && 
						((PropsWarpSpawn)side_obj.props).portalDir == PropsWarpSpawn.PortalDir.LEFT) ||
						(velocity.x < 0 && 
						((PropsWarpSpawn)side_obj.props).portalDir == PropsWarpSpawn.PortalDir.RIGHT))) {
					gw.unlockThingFromMap(this);
					((PropsWarpSpawn)side_obj.props).warping.add(this);
					isWarping = true;
				}
				break;
			}
			break;
		}
	}
	
	/**
	 * Does nothing for non-actors or null props. It needs s to be non-null for setAnim.
	 */
	public void setActorProps(Object new_props) {
		if(type != GameObjType.ACTOR || new_props == null) {
			return;
		}
		props = new_props;
		
		anim = ((PropsActor)props).anim;
		animloop = ((PropsActor)props).animloop;
		s.setAnim(anim, animloop);
		
		// A DEFEATTIMER actor is defeated as soon as it gets these props, with a null velocity.
		// Its timer is still loaded afterwards.
		if(((PropsActor)props).type == PropsActor.ActorType.DEFEATTIMER) {
			defeat(null, null);
		}
		
		timer = ((PropsActor)props)._timer;
	}
	
	/**
	 * The props parameter shadows the field: non-null means change into those props, and null
	 * means defeat. tx and tw give the attacker's left edge and width.
	 */
	public void damageActor(Object props, float tx, int tw, GameObject attacker) {
		if(type != GameObjType.ACTOR) {
			return;
		}
		if(props != null) {
			setActorProps(props);
			if(((PropsActor)props).isSlider) {
				
				// A new slider is kicked away from the attacker's centre and overlaps the attacker
				// by 2. With tx 100, tw 32, position.x 120 and w 32: 116 < 136, so xdir becomes 1,
				// a velocity.x of -50 becomes 50, and position.x becomes 130. Equal centres change
				// nothing.
				if(tw/2 + tx < position.x + w/2) {
					xdir = 1;
					if(velocity.x < 0) {
						velocity.x *= -1;
						position.x = tx + tw - 2;
					}
				} else if(tw/2 + tx > position.x + w/2) {
					xdir = -1;
					if(velocity.x > 0) {
						velocity.x *= -1;
						position.x = tx - w + 2;
					}
				}
				
				// Starts the vertical speed from vel_constant only when the actor is not already
				// moving vertically.
				if(velocity.y == 0 && ((PropsActor)props).vel_constant.y != 0) {
					velocity.y = ((PropsActor)props).vel_constant.y;
				}
			} else if(((PropsActor)this.props).isSafe && attacker != null && attacker.isStomping) {
				attacker.playerTouchSafeObject(this);
			}
		} else {
			fPoint newvel = null;
			float x_vel;
			
			// The defeat fling points away from the attacker's left edge: an attacker to the right
			// sends the actor left.
			if(tx > position.x) {
				x_vel = -GameWorld.DEFEAT_VELOCITY_X;
			} else {
				x_vel = GameWorld.DEFEAT_VELOCITY_X;
			}
			
			newvel = new fPoint(x_vel, GameWorld.DEFEAT_VELOCITY_Y);
			
			defeat(attacker, newvel);
		}
	}
	
	private void reverseWalking() {
		xdir *= -1;
		velocity.x *= -1;
	}
	
	public void setFacing(int newxdir) {
		// A negative direction shows the unmirrored, left-facing sprite; zero or positive mirrors
		// it. Speed is flipped only when it points against the new direction, so a direction of 0
		// leaves it unchanged.
		if(newxdir < 0) {
			draw_mirror = false;
		} else {
			draw_mirror = true;
		}
		xdir = newxdir;
		if((newxdir < 0 && velocity.x > 0) || (newxdir > 0 && velocity.x < 0)) {
			velocity.x *= -1;
		}
	}
	
	/**
	 * Called on the slider with the object it hit.
	 */
	public void sliderHit(GameObject side_obj) {
		//ignore slide collisions after they slide from anyone else:
		if(side_obj.collIgnore != this) {
			if(!((PropsActor)side_obj.props).isSlider) {
				side_obj.velocity.y = -300;
				if(((PropsActor)side_obj.props).sliderDamage) {
					side_obj.damageActor(((PropsActor)side_obj.props).sliderDamageProp, position.x, w, this);
					side_obj.collIgnore = this;
					
					// Checked after damageActor may have changed the target's props, so score is
					// given only if the target did not become a slider itself.
					if(side_obj.props == null || !((PropsActor)side_obj.props).isSlider) {
						gw.playSound("Player_JumpOnEnemy_J&M");
						gw.addScore(1, side_obj.position.x + side_obj.w/2,
								side_obj.position.y + side_obj.h/2);
					}
				}
				gw.playSound("Enemy_ShellClick_SMB");
			} else {
				// Two sliders bounce apart. Both hop 300 upward, are separated edge to edge and
				// head in opposite directions, and this slider goes right if its centre is right
				// of the other's.
				if(position.x + w/2 >= side_obj.position.x + side_obj.w/2) {
					side_obj.position.x = position.x - side_obj.w;
					
					xdir = 1;
					side_obj.xdir = -1;
					
					velocity.y = -300;
					side_obj.velocity.y = -300;
					
					int[] dust = {4};
					gw.fx.add(new GameFX(
							new Sprite(gw.view.loadBitmap("hitspark.png"),
									new Rect(0, 0, 72, 60), dust, 15, true),
									0,0,72,60,
									new fPoint(side_obj.position.x +  side_obj.w - 36, side_obj.position.y + side_obj.h/2 - 30),
									null, true, -1));
				} else {
					side_obj.position.x = position.x + w;

					xdir = -1;
					side_obj.xdir = 1;
					
					velocity.y = -300;
					side_obj.velocity.y = -300;
					
					int[] dust = {4};
					gw.fx.add(new GameFX(
							new Sprite(gw.view.loadBitmap("hitspark.png"),
									new Rect(0, 0, 72, 60), dust, 15, true),
									0,0,72,60,
									new fPoint(side_obj.position.x - 36, side_obj.position.y + side_obj.h/2 - 30),
									null, true, -1));
				}
			}
		}
	}
	
	private void playerTouchPowerup(GameObject below_obj) {
		//pickup effect
		int[] dust = {12};
		gw.fx.add(new GameFX(
				new Sprite(gw.view.loadBitmap("picked_up_32x32.png"),
						new Rect(0, 0, 32, 32), dust, 30, true),
						0,0,32,32,
						new fPoint(below_obj.position.x + below_obj.w/2 - 16,
								below_obj.position.y + below_obj.h/2 - 16),
								null, true, -1));
		//powerup player
		gw.powerupPlayer(this, ((PropsActor)below_obj.props).name, below_obj);
		//die
		below_obj.defeat(this, null);
	}
	
	private void playerTouchSafeObject(GameObject below_obj) {
		// Only bouncy safe objects react: they are knocked to the side away from the player at
		// 250, with a 300 upward hop. Other safe objects are left as they are.
		if(((PropsActor)below_obj.props).isBouncy) { //bounce off
			if(position.x + w/2 >= below_obj.position.x + below_obj.w/2) {
				below_obj.xdir = -1;
				if(below_obj.velocity != null) {
					below_obj.velocity.y = -300;
					below_obj.velocity.x = -250;
				}
				below_obj.position.x = position.x - below_obj.w;
				
				int[] dust = {4};
				gw.fx.add(new GameFX(
						new Sprite(gw.view.loadBitmap("hitspark.png"),
								new Rect(0, 0, 72, 60), dust, 15, true),
								0,0,72,60,
								new fPoint(position.x - below_obj.w -36, below_obj.position.y + below_obj.h/2 - 30),
								null, true, -1));
			} else {
				below_obj.xdir = 1;
				if(below_obj.velocity != null) {
					below_obj.velocity.y = -300;
					below_obj.velocity.x = 250;
				}
				below_obj.position.x = position.x + w;
				
				int[] dust = {4};
				gw.fx.add(new GameFX(
						new Sprite(gw.view.loadBitmap("hitspark.png"),
								new Rect(0, 0, 72, 60), dust, 15, true),
								0,0,72,60,
								new fPoint(position.x + w - 36, below_obj.position.y + below_obj.h/2 - 30),
								null, true, -1));
			}
		}
	}
	
	private void playerTouchActor(GameObject side_obj) {
		//collect powerups normally:
		if(side_obj.props != null && ((PropsActor)side_obj.props).type == PropsActor.ActorType.POWERUP) {
			playerTouchPowerup(side_obj);
		}
		//do side hurt
		else if(side_obj.props != null && 
				((PropsActor)side_obj.props).touchDamage) {
			gw.playSound("Enemy_ShellClick_SMB");
			side_obj.damageActor(((PropsActor)side_obj.props).touchDamageProp, position.x, w, this);
			if(((PropsActor)side_obj.props).isSlider) {
				collIgnore = side_obj;
				if(side_obj.position.x > position.x) {
		    		int[] dust = {4};
		    		gw.fx.add(new GameFX(
		    				new Sprite(gw.view.loadBitmap("hitspark.png"),
		    						new Rect(0, 0, 72, 60), dust, 15, true),
		    						0,0,72,60,
		    						new fPoint(side_obj.position.x - 36, side_obj.position.y + side_obj.h/2 - 30),
		    						null, true, -1));
				} else {
		    		int[] dust = {4};
		    		gw.fx.add(new GameFX(
		    				new Sprite(gw.view.loadBitmap("hitspark.png"),
		    						new Rect(0, 0, 72, 60), dust, 15, true),
		    						0,0,72,60,
		    						new fPoint(side_obj.position.x + side_obj.w - 36, side_obj.position.y + side_obj.h/2 - 30),
		    						null, true, -1));
				}
			}
		//do safe damage:
		} else if(side_obj.props != null && 
				((PropsActor)side_obj.props).isSafe) {
			gw.playSound("Enemy_ShellClick_SMB");
			playerTouchSafeObject(side_obj);
		} else if(isDashing && jumpNumber == 0 && side_obj.props != null 
				&& ((PropsActor)side_obj.props).jumpDamage) {
			
			side_obj.damageActor(null, position.x, w, this);
			tempPause = 50;
			
		} else {
			damagePlayer(side_obj);
		}
	}
	
	public void damagePlayer(GameObject side_obj) {
		if(type != GameObjType.PLAYER) {
			Log.i("error", "tried to damagePlayer a non-player object!!!!");
			return;
		}
		// Damage is ignored while invulnerable. With a damageProp the player shrinks, and a player
		// on its second jump is set back to 1 so one jump remains. Without one the player is
		// defeated.
		if(invulnerable <= 0) {
			s.paint = null;
			if(((PropsPlayer)props).damageProp != null) {
				if(jumpNumber > 1) {
					jumpNumber = 1; //dbl jump, so they should have one more jump
				}
				gw.soloChangeProps(this, ((PropsPlayer)props).damageProp, 125, 750, true);
				
				gw.playSound("Player_Powerdown_SMB3");
			} else {
				defeatPlayer(side_obj);
			}
		}
	}
	
	public void defeatPlayer(GameObject side_obj) {
		// No defeat once the level is done. A defeated player is launched upward at 510 on the
		// stunned animation.
		if(!gw.levelDone) {
			isdefeated = true;
			gw.notifyDirector("onDefeatPlayer", side_obj, this);
			velocity = new fPoint(0, -510);
			s.setAnim(GameWorld.PLAYER_ANIM_STUNNED, false);
			gw.soloDefeat(this);
			gw.playSound("Player_Death_SMB2");
		}
	}
	
	public void defeat(GameObject side_obj, fPoint newvel) {
		isdefeated = true;
		gw.notifyDirector("onDefeat", side_obj, this);
		gw.defeatActor(this);
		// newvel may be null. Powerup pickup, timers and falling below the map all pass null.
		velocity = newvel;
	}
	
	public void changePlayerLabel(String newlabel) {
		label = newlabel;
		refreshPlayerProps();
	}
	
	public void updatePlayerProps(Object props) {
		this.props = props;
		refreshPlayerProps();
	}
	
	/**
	 * Needs s, props and position to be non-null.
	 */
	public void refreshPlayerProps() {
		((PropsPlayer)props)._s.ca = s.ca;
		((PropsPlayer)props)._s.cf = s.cf;
		
		s = ((PropsPlayer)props)._s.copy();
		if(s.bmp == null) {
			s.bmp = gw.view.loadBitmap(label + ((PropsPlayer)props).spritefile);
		}
		x_off = ((PropsPlayer)props)._x_off;
		y_off = ((PropsPlayer)props)._y_off;
		// Keeps the feet in place as the height changes: going from h 32 to _h 48 moves position.y
		// up by 16. It uses the current h, so a ducked player is measured from the ducked height.
		position.y += h - ((PropsPlayer)props)._h;
		w = ((PropsPlayer)props)._w;
		h = ((PropsPlayer)props)._h;
		_h = ((PropsPlayer)props)._h;
		y_extra_off = 0;
		s.size = new Rect(x_off,y_off,x_off+w,y_off+h);
	}
	
	public void dustSkid() {
		// Wall-clock time is used here rather than dtime, so the rate does not follow game pauses
		// or frame timing.
		if(lastDustSkid+GameWorld.DUST_RATE <= System.currentTimeMillis()) {
    		// The 10 by 10 puff is centred under the feet: w/2 - 5 centres it across, and h - 9
    		// puts it at the bottom.
    		int[] dust = {4};
    		gw.fx.add(new GameFX(
    				new Sprite(gw.view.loadBitmap("puff_small.png"),
    						new Rect(0, 0, 10, 10), dust, 15, true),
			    			0,0,10,10,
			    			new fPoint(position.x + w/2 - 5, position.y + h - 5 -4),
			    			null, true, -1));
			lastDustSkid = System.currentTimeMillis();
		}
	}
    
	public void dustWall() {
		if(lastDustSkid+GameWorld.DUST_RATE <= System.currentTimeMillis()) {
    		int[] dust = {4};
			
			int dust_w = 12;
			int dust_h = 12;
			
			if(onWall == -1) {
	    		gw.fx.add(new GameFX(
	    				new Sprite(gw.view.loadBitmap("puff_small.png"),
	    						new Rect(0, 0, dust_w, dust_h), dust, 15, true),
				    			0,0,dust_w,dust_h,
				    			new fPoint(position.x - 6, position.y - 6),
				    			null, true, -1));
			} else if(onWall == 1) {
	    		gw.fx.add(new GameFX(
	    				new Sprite(gw.view.loadBitmap("puff_small.png"),
	    						new Rect(0, 0, dust_w, dust_h), dust, 15, true),
				    			0,0,dust_w,dust_h,
				    			new fPoint(position.x + w - 6, position.y - 6),
				    			null, true, -1));
			}
			lastDustSkid = System.currentTimeMillis();
		}
	}
	
	/**
	 * Not rate-limited. onWall 1 puts the spark at the right edge unmirrored; any other value,
	 * including 0, puts it at the left edge mirrored. The local s shadows the field.
	 */
	public void dustWallJump() {
		int spark_size = 36;
		int xpos;
		
		int f[] = {3};
		boolean mirror;
		if(onWall == 1) {
			xpos = (int)(position.x + w - spark_size + 4);
			mirror = false;
		} else {
			xpos = (int)(position.x - 4);
			mirror = true;
		}
		
		Sprite s = new Sprite(gw.view.loadBitmap("spark_wall.png"),
				new Rect(0, 0, spark_size, spark_size), f, 15, true);
		GameFX gfx = new GameFX(s, 0,0, spark_size, spark_size,
				new fPoint(xpos, position.y - 18),
				null, true, -1);
		gfx.draw_mirror = mirror;
		gw.fx.add(gfx);
	}
	
	/**
	 * dtime is in seconds; each millisecond timer drops by (long)(1000*dtime), so a dtime of
	 * 0.0167 takes off 16. Returning false tells the caller this object is gone.
	 */
	public boolean update(float dtime) {
		//returning false means it's not alive anymore
		
		if(props != null && type == GameObjType.ACTOR && ((PropsActor)props).type ==
				PropsActor.ActorType.POWERUP && autoCollect && velocity.y > 0) {
			gw.player[0].playerTouchPowerup(this);
			return false;
		}
		
		// The kill line is one tile below the map's height, measured from the camera's Y.
		if(position.y > gw.getCameraY() + (1+gw.mapHeight)*GameWorld.TILE_HEIGHT) {
			//fell below the map
			if(type == GameObjType.PLAYER) {
				defeatPlayer(null);
			} else {
				defeat(null, null);
			}
			return false;
		}
		
		if(block != null) {
			// A broken block throws four debris pieces from the sprite sheet area 30 units lower,
			// at (-100,-350), (100,-350), (-150,-150) and (150,-150). The object is marked
			// defeated but still returns true this frame.
			if(block.broken) {
				gw.fx.add(new GameFX(
						new Sprite(block.s.bmp, new Rect(block.s.size.left,
								block.s.size.top+30, block.s.size.right,
								block.s.size.bottom+30)),
						0,0,GameWorld.TILE_WIDTH,GameWorld.TILE_HEIGHT,
						new fPoint(position.x, position.y), new fPoint(-100, -350), false, -1));
				gw.fx.add(new GameFX(
						new Sprite(block.s.bmp, new Rect(block.s.size.left,
								block.s.size.top+30, block.s.size.right,
								block.s.size.bottom+30)),
						0,0,GameWorld.TILE_WIDTH,GameWorld.TILE_HEIGHT,
						new fPoint(position.x, position.y), new fPoint(100, -350), false, -1));
				gw.fx.add(new GameFX(
						new Sprite(block.s.bmp, new Rect(block.s.size.left,
								block.s.size.top+30, block.s.size.right,
								block.s.size.bottom+30)),
						0,0,GameWorld.TILE_WIDTH,GameWorld.TILE_HEIGHT,
						new fPoint(position.x, position.y), new fPoint(-150, -150), false, -1));
				gw.fx.add(new GameFX(
						new Sprite(block.s.bmp, new Rect(block.s.size.left,
								block.s.size.top+30, block.s.size.right,
								block.s.size.bottom+30)),
						0,0,GameWorld.TILE_WIDTH,GameWorld.TILE_HEIGHT,
						new fPoint(position.x, position.y), new fPoint(150, -150), false, -1));
				block = null;
				isdefeated = true;
			} else {
				block.update(dtime);
			}
			// Once its warp queue is empty, the block stops being bumpable and both sprites hold
			// frame 1 without looping.
			if(block != null && block.wq != null && block.wq.objects.size() <= 0) {
				block.wq = null;
				block.Bumpable = false;
				if(s != null) {
					anim = 1;
					animloop = false;
				}
				if(block.s != null) {
					block.s.setAnim(1, false);
				}
			}
		}
		
		//dust puffs
		if(onWall != 0) {
			dustWall();
		}
		
		// The rising puff after a second jump shares the dust rate limit.
		if(jumpNumber >= 2 && velocity.y < 0 && lastDustSkid+GameWorld.DUST_RATE <= System.currentTimeMillis()) {
			int size = 36;
			int size_y = 30;
    		int[] dust = {5};
    		Sprite s = new Sprite(gw.view.loadBitmap("puff_big.png"),
    						new Rect(0, 0, size, size_y), dust, 15, true);
			GameFX gfx = new GameFX(s, 
	    			0,0,size,size_y,
	    			new fPoint(position.x +  w/2 - 18, position.y + h - 15),
	    			null, true, -1);
			gw.fx.add(gfx);
			lastDustSkid = System.currentTimeMillis();
		}
		
		// One-shot: two puffs spawn at each side of the feet, and the right one is mirrored.
		if(doStompLanding) {
			doStompLanding = false;
			int size = 52;
			int size_y = 30;
			int launch_off = 10;
    		int[] dust = {4};
    		Sprite sl = new Sprite(gw.view.loadBitmap("puff_stomp.png"),
    						new Rect(0, 0, size, size_y), dust, 15, true);
			GameFX gfxl = new GameFX(sl, 
	    			0,0,size,size_y,
	    			new fPoint(position.x - size + launch_off, position.y + h - 24),
	    			null, true, -1);
			gw.fx.add(gfxl);
			Sprite sr = new Sprite(gw.view.loadBitmap("puff_stomp.png"),
					new Rect(0, 0, size, size_y), dust, 15, true);
			GameFX gfxr = new GameFX(sr, 
					0,0,size,size_y,
					new fPoint(position.x + w - launch_off, position.y + h - 24),
					null, true, -1);
			gfxr.draw_mirror = true;
			gw.fx.add(gfxr);
		}
		
		if(invulnerable > 0) {
			invulnerable -= (long)(1000.0f*dtime);
			// When invulnerability runs out, the sprite paint is cleared.
			if(invulnerable <= 0) {
				s.paint = null;
			}
		}
		
		if(stuntimer > 0) {
			stuntimer -= (long)(1000.0f*dtime);
		}
		if(stunned) {
			// The stun ends only on the ground once stuntimer has run out. The jump key is cleared
			// so a held jump does not fire straight away.
			if(onPlatform && stuntimer <= 0) {
				if(controlby != -1) {
					gw.input.clearKeyPressed(GameInput.KEY_JUMP, controlby); //no jump while "still" holding in air
					gw.auto_con.jump[controlby] = false;
				}
				stunned = false;
			}
		}
		// Only a positive timer counts down, so 0 turns it off. On expiry props is treated as
		// PropsActor.
		if(timer > 0) {
			timer -= (long)(1000.0f*dtime);
			if(timer <= 0) {
				if(((PropsActor)props).type == PropsActor.ActorType.CHANGETIMER) {
					// special1 of -1 changes the actor into changeTimerProp, which reloads the
					// timer through setActorProps. Any other value is an actorclass index: that
					// actor is spawned centred on this one, its timer is loaded, and this actor is
					// defeated.
					if(((PropsActor)props).special1 == -1) { //change to the timer's props
						setActorProps(((PropsActor)props).changeTimerProp);
					} else { //explode
						ClassActor ac = gw.actorclass.get(((PropsActor)props).special1);
						GameObject go = ac.spawn(gw, gw.view,
								new fPoint(position.x + w/2 - ac.w/2, position.y + h/2 - ac.h/2));
						go.timer = ((PropsActor)go.props)._timer;
						gw.lockThingtoMap(go);
						gw.playSound("SFX_BAM");
						defeat(null, null);
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Only PLAYER, ACTOR and WARPSPAWN get their own cases in this class; new objects default to
	 * SCENERY.
	 */
	enum GameObjType {
		SCENERY,
		PLAYER,
		ACTOR,
		WARPSPAWN,
		PROJECTILE,
		PLATFORM,
		THING
	}
}
