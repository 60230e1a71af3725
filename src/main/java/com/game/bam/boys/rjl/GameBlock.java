/*
 * Models one tile of the level map: its sprite, solidity per side, friction, breakability and a
 * displacement used to animate bumps. The world calls getBumped, sidebump or getLandedOn when an
 * object hits the block from below, the side or above; the overloads taking a rectangle may first
 * release one queued object from wq, then call the plain overload, which sets Bumped, may break
 * the block, trigger BAM or the goal, and changes the hitter's state. update eases Bumped back to
 * zero and revives broken blocks on a timer. A block still moving from an earlier bump ignores
 * side hits and landings, and one pushed up (negative Bumped) ignores hits from below.
 */
package com.game.bam.boys.rjl;

import android.graphics.Canvas;
import android.graphics.Rect;

public class GameBlock {

    //pic
    public Sprite s;
    public int x_off;
    public int y_off;
    //preperties
    public int friction;
    /**
     * Starting displacement in pixels: hits from below and the side set Bumped to minus this,
     * stomps set it to plus this.
     */
    public static final int BLOCK_BUMP_SIZE = 12;
    public static final int BLOCK_DECAY_RATE = 48;  // falloff rate in pix/s
    //keep track of grandparent to access stuff
    GameWorld gw = null;
    String label = "";
    boolean forcesImmune = true;
    public boolean topSolid = true;
    public boolean sideSolid = true;
    public boolean bottomSolid = true;
    public boolean glitter = false;
    public boolean Bumpable = false;
    /**
     * Negative after a hit from below or the side, positive after a stomp.
     */
    public float Bumped = 0.0f;  // current amount of displacement
    public boolean isGoal = false;
    public boolean isSloped = false;
    public int rFloor = 0;
    public int lFloor = 0;
    public int breakStrength = 0;
    public boolean broken = false;
    public boolean revives = false;
    /**
     * changeTime is the delay in milliseconds that changeTimer is reloaded with after each
     * revival; with both left at -1, a revivable broken block comes back on the very next update.
     */
    public long changeTime = -1;
    public long changeTimer = -1;
    /**
     * Objects hidden in the block; spawnObject releases them one per qualifying hit.
     */
    public WarpQueue wq = null;
    public GameBlockSpecial special = GameBlockSpecial.NONE;

    public GameBlock(
            GameWorld theGW, Sprite sprite, int theXOffset, int theYOffset, int f,
            boolean imm, boolean topSolid, boolean sideSolid, boolean bottomSolid,
            boolean yBumpable, int breakstrength, GameBlockSpecial gbs) {

        gw = theGW;
        s = sprite;
        x_off = theXOffset;
        y_off = theYOffset;
        friction = f;
        Bumpable = yBumpable;
        Bumped = 0.0f;
        breakStrength = breakstrength;
        forcesImmune = imm;
        this.topSolid = topSolid;
        this.sideSolid = sideSolid;
        this.bottomSolid = bottomSolid;
        special = gbs;
    }

    //sloped block
    public GameBlock(Sprite theSprite, int theXOffset, int theYOffset, int f, int lFloor, int rFloor) {
        // This constructor leaves gw null and the solidity flags at their true defaults; clone
        // builds through it and then copies the rest.
        s = theSprite;
        x_off = theXOffset;
        y_off = theYOffset;
        friction = f;
        isSloped = true;
        this.lFloor = lFloor;
        this.rFloor = rFloor;
    }

    @Override
    public GameBlock clone() {
        // isSloped is set true by this constructor and then overwritten below; glitter, isGoal,
        // revives, changeTime and changeTimer are not copied and keep their defaults, while the
        // sprite and warp queue references are shared.
        GameBlock b = new GameBlock(s, x_off, y_off, friction, lFloor, rFloor);
        b.gw = gw;
        b.label = label;
        b.forcesImmune = forcesImmune;
        b.topSolid = topSolid;
        b.sideSolid = sideSolid;
        b.bottomSolid = bottomSolid;
        b.Bumpable = Bumpable;
        b.Bumped = Bumped;
        b.isSloped = isSloped;
        b.breakStrength = breakStrength;
        b.broken = broken;
        b.wq = wq;
        b.special = special;
        return b;
    }

    public void update(float dt) {
        if (Bumped != 0) {
            // Bumped moves toward zero by 48 pixels per second and snaps to zero rather than
            // overshooting; e.g. -12 with dt 0.1 goes -7.2, -2.4, then 0.
            if (BLOCK_DECAY_RATE * dt > Math.abs(Bumped)) {
                Bumped = 0.0f;
            } else {
                if (Bumped > 0) {
                    Bumped -= BLOCK_DECAY_RATE * dt;
                } else {
                    Bumped += BLOCK_DECAY_RATE * dt;
                }
            }
        }

        if (broken && revives) {
            // changeTimer counts down in milliseconds; once negative it is reloaded from
            // changeTime and the block returns unbroken and at rest.
            changeTimer -= (long) (1000.0f * dt);
            if (changeTimer < 0) {
                changeTimer = changeTime;

                broken = false;
                Bumped = 0.0f;
            }
        }
    }

    public void bump(int dir) {
        if (Bumped == 0.0f) {
            // A bump only starts from rest; dir is used as the displacement in pixels and decays
            // in update.
            Bumped = dir;
        }
    }

    public void breakBlock() {
        if (isGoal) {
            gw.playSound("Player_Poof");
        } else {
            gw.playSound("SFX_BreakBrick_SMB");
        }

        // goalReached fires only on the first break, while the sound plays on every call.
        if (isGoal && !broken) {
            gw.goalReached();
        }
        broken = true;
    }

    public void getBumped(GameObject hitter, float x, float y, int w, int h) {
        if (Bumped < 0.0f) {
            return;
        }
        
        //spawn objects from underneath the block
        if (hitter.type == GameObject.GameObjType.PLAYER) spawnObject(hitter, x, y, w, h, -1);

        // Any queued object is released before the bump logic runs.
        getBumped(hitter);
    }

    public void getBumped(GameObject hitter) {
        if (Bumped < 0.0f) {
            return;
        }

        // A player hitting a goal block breaks it instead of bumping it.
        if (hitter.type == GameObject.GameObjType.PLAYER && isGoal) {
            breakBlock();
        } else if (hitter.type == GameObject.GameObjType.PLAYER) {
            //do a bump
            if (Bumpable) {
                Bumped = -BLOCK_BUMP_SIZE;
            }
            switch (special) {
                case BAM:
                    gw.doBAM();
                    break;
                default:
                    break;
            }

            // breaks under strong stomp attack or dashing punch
            if (breakStrength > 0) {
                // With breakStrength 3, a player of stompStrength 3 breaks it on any hit from
                // below, while stompStrength 2 breaks it only when jumpNumber is at least 2.
                if (((PropsPlayer) hitter.props).stompStrength >= breakStrength
                        || (hitter.jumpNumber >= 2 && ((PropsPlayer) hitter.props).stompStrength >= breakStrength - 1)) {
                    breakBlock();
                    //if it's a double jump, make it so it's possible to do
                    //two jumps or do a single stomp
                    if (hitter.jumpNumber >= 2) {
                        // The longer pause of 120 applies when the break needed the jump
                        // allowance, 40 when stompStrength alone was enough.
                        if (((PropsPlayer) hitter.props).stompStrength < breakStrength) {
                            hitter.tempPause = 120;
                        } else {
                            hitter.tempPause = 40;
                        }
                    }
                    Bumped = -BLOCK_BUMP_SIZE;  // do the bumping AFTER the break
                }
            }
        }

    }

    public void sidebump(GameObject hitter, float x, float y, int w, int h) {
        if (Bumped != 0.0f) {
            return;
        }

        // On side hits only sliders release queued objects.
        if (hitter.type == GameObject.GameObjType.ACTOR && hitter.props != null && ((PropsActor) hitter.props).isSlider) {
            spawnObject(hitter, x, y, w, h, -1);
        }

        //do the regular sidebump
        sidebump(hitter);
    }

    /**
     * Releases at most one object, and only from blocks with breakStrength 0. bumpDirection 1 (a
     * stomp from above) puts it 2 pixels above the block's bottom edge with velocity.y 300; -1
     * puts it resting 6 pixels into the top with velocity.y -300. It is centred on the block, e.g.
     * block x 64, w 32, object w 16 gives x 72, and faces away from the hitter's centre.
     */
    public void spawnObject(GameObject hitter, float x, float y, int w, int h, int bumpDirection) {
        //spawn objects from undernrath the block
        if (breakStrength == 0 && wq != null && wq.objects.size() > 0) {
            for (WarpQueueObj wqo : wq.objects) {
                //warp objects to the location of the block
                if (bumpDirection == 1) {
                    wqo.obj.position = new fPoint(
                            x + w / 2 - wqo.obj.w / 2,
                            y + h - 2);
                } else {
                    wqo.obj.position = new fPoint(
                            x + w / 2 - wqo.obj.w / 2,
                            y - wqo.obj.h + 6);
                }
                //give them beginning velocity moving upwards and the
                //appropariate direction
                wqo.obj.velocity.y = bumpDirection * 300;
                gw.lockThingtoMap(wqo.obj);
                if (hitter.position.x + hitter.w / 2 >= x + w / 2) {
                    wqo.obj.xdir = -1;
                } else {
                    wqo.obj.xdir = 1;
                }
                // The break right after the remove ends the loop, so iteration never continues
                // over the modified list.
                wq.objects.remove(wqo);
                break;
            }
        }
    }

    public void sidebump(GameObject hitter) {
        if (Bumped != 0.0f) {
            return;
        }

        // goal block?
        if (hitter.type == GameObject.GameObjType.PLAYER && isGoal) {
            breakBlock();
        } else {
            // Sliders bump a bumpable block but break it only when breakStrength is exactly 1.
            if (hitter.type == GameObject.GameObjType.ACTOR && hitter.props != null && ((PropsActor) hitter.props).isSlider) {
                //shoot out sliders
                //do a regular bump
                if (Bumpable) {
                    Bumped = -BLOCK_BUMP_SIZE;
                }
                if (breakStrength == 1) {
                    breakBlock();
                }
            } else if (hitter.type == GameObject.GameObjType.PLAYER && hitter.isDashing && hitter.jumpNumber == 0) {
                //breaks under dashing punch
                if (breakStrength > 0 && hitter.props != null && ((PropsPlayer) hitter.props).stompStrength >= breakStrength) {
                    // A side punch breaks the block only while dashing on the ground (jumpNumber
                    // 0) with enough stompStrength, then pauses the hitter for 100.
                    breakBlock();
                    Bumped = -BLOCK_BUMP_SIZE;  // do the bumping AFTER the break
                    hitter.tempPause = 100;
                }
            }
        }
    }

    public void getLandedOn(GameObject hitter, float x, float y, int w, int h) {
        if (Bumped != 0.0f) {
            return;
        }

        // A stomp releases a queued object downward out of the block.
        if (hitter.type == GameObject.GameObjType.PLAYER && hitter.isStomping) {
            spawnObject(hitter, x, y, w, h, 1);
        }

        getLandedOn(hitter);
    }

    public void getLandedOn(GameObject hitter) {
        if (Bumped != 0.0f) {
            return;
        }

        if (hitter.type == GameObject.GameObjType.PLAYER && isGoal) {
            breakBlock();
        } else {
            if (hitter.type == GameObject.GameObjType.PLAYER) {
                if (hitter.isStomping) {
                    // The ground pause, its fixed velocity and the sound happen once per stomp
                    // landing, not on every call while landed.
                    if (!hitter.groundPause) {
                        hitter.groundPause = true;
                        hitter.velocity.y = GameWorld.PLAYER_STOMP_GROUNDPAUSE;
                        gw.playSound("Player_Stomp_nsmbwii");
                    }

                    if (Bumpable) {
                        Bumped = BLOCK_BUMP_SIZE;
                    }
                    switch (special) {
                        case BAM:
                            gw.doBAM();
                            break;
                        default:
                            break;
                    }

                    // Set on every stomping landing, whether or not the block breaks.
                    hitter.doStompLanding = true;
                    // breaks under strong stomp attack
                    if (breakStrength > 0) {
                        if (((PropsPlayer) hitter.props).stompStrength >= breakStrength) {
                            breakBlock();
                            // If the down key has not been released, the stomp carries on through
                            // the broken block: the player keeps stomping with airPause and
                            // velocity.y -250.
                            if (!gw.input.keyReleased(GameInput.KEY_DOWN, hitter.controlby)) {
                                hitter.isStomping = true;
                                hitter.groundPause = false;
                                hitter.airPause = true;
                                hitter.velocity.y = -250.0f;
                            }
                        }
                    }
                } else {
                    // Any landing without a stomp clears groundPause.
                    hitter.groundPause = false;
                }
            }

            // Every non-goal landing, by players or other objects, passes this block's friction to
            // the hitter.
            hitter.friction = friction;
        }
    }

    public void draw(Canvas canvas, Rect src, long curTime) {
        if (s == null) {
            return;
        }

        // The sixth argument is false for a glitter block whose sprite cf is 0 while the world's
        // doGlitter is off; otherwise it is true unless drawing is paused.
        if (glitter && s.cf == 0 && !gw.doGlitter) {
            s.draw(canvas, 0, 0, src, false, false, curTime);
        } else {
            s.draw(canvas, 0, 0, src, false, !gw.drawPaused, curTime);

        }
    }

    /**
     * BAM makes hits from below and stomping landings call gw.doBAM.
     */
    enum GameBlockSpecial {
        NONE, BAM, TOPHURTPLAY
    };
}
