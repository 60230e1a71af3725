/*
 * Describes a projectile as a template and as live copies of it. spawn clones the template with
 * its own copy of the sprite rectangle and start velocity, then attaches the given position and
 * velocity. The template's position and velocity stay null, so the collision and touch handlers
 * work only on spawned copies. Those handlers change a live copy's velocity or set finished when
 * it hits solid ground or an actor.
 */
package com.game.bam.boys.rjl;

import android.graphics.Canvas;
import android.graphics.Rect;

public class GameProjectile {
    private GameWorld gw;
    public fPoint position, velocity, start_vel;
    public int x_off, y_off, w, h;
    public boolean locked = false;
    public boolean checkSolidCollisions;
    public String name;
    public Sprite s;
    public boolean draw_mirror = false;
    public boolean finished = false;
    public int bouncevel;
    public boolean directionalAim;

    public GameProjectile(boolean lock, String name, GameWorld gw, fPoint start_vel, int bouncevel, boolean checksolid, boolean directionalaim,
                          Sprite sprite, int x_offset, int y_offset, int width, int height){
        this.name = name;
        this.locked = lock;
        this.gw = gw;

        this.s = sprite;
        // Only spawn fills position and velocity, on the copy it returns.
        this.position = null;
        this.velocity = null;
        this.x_off = x_offset;
        this.y_off = y_offset;
        this.w = width;
        this.h = height;
        this.start_vel = start_vel;
        this.bouncevel = bouncevel;
        this.checkSolidCollisions = checksolid;
        this.directionalAim = directionalaim;
    }

    /**
     * A sprite with a non-null cn is rebuilt with cn, FPS and true; otherwise only the bitmap and
     * a fresh Rect are passed. The lock flag comes from gw.lockprops, not from this template's
     * locked field, and pos and vel are kept by reference.
     */
    GameProjectile spawn(fPoint pos, fPoint vel) {
        Sprite newSprite;
        if (s.cn != null){
            newSprite = new Sprite(s.bmp, new Rect(s.size.left, s.size.top, s.size.right, s.size.bottom), s.cn, s.FPS, true);
        }
        else{
            newSprite = new Sprite(s.bmp, new Rect(s.size.left, s.size.top, s.size.right, s.size.bottom));
        }

        GameProjectile ret = new GameProjectile(gw.lockprops, this.name, this.gw, new fPoint(this.start_vel.x, this.start_vel.y), this.bouncevel, this.checkSolidCollisions, this.directionalAim, newSprite, this.x_off, this.y_off, this.w, this.h);
        ret.position = pos;
        ret.velocity = vel;
        return ret;
    }

    public void draw(Canvas c, Rect rectWorld, boolean flipx, long step){
        if (s != null) s.draw(c, x_off, y_off, rectWorld, flipx, true, step);
    }
    public void solidCollisionAbove(int posy){
        // Only negative vertical speed is flipped, so -3 becomes 3, while 4 stays 4.
        if (this.velocity.y < 0.0f) this.velocity.y *= -1.0f;
    }
    public void solidCollisionBelow(int posy){
        // A bouncevel of 8 always sets y to -8, whatever the incoming speed. A bouncevel of -1
        // instead reflects positive speed, so 5 becomes -5.
        if (this.bouncevel != -1) this.velocity.y = -this.bouncevel;
        else if (this.velocity.y > 0.0f) this.velocity.y *= -1.0f;
    }
    public void solidCollisionSide(float fx, float fy, int posy, int dx){
        // With bouncevel -1 the horizontal speed reverses; any other bouncevel ends the projectile
        // at the first side hit.
        if (this.bouncevel == -1) this.velocity.x *= -1.0f;
        else finished = true;
    }
    public void touchObject(GameObject o){
        // Objects that are not actors, actors without props, and power-up actors are ignored; any
        // other actor is damaged using the projectile's x and width, and the projectile is
        // finished.
        if (o.type == GameObject.GameObjType.ACTOR && o.props != null && ((PropsActor)o.props).type != PropsActor.ActorType.POWERUP) {
            o.damageActor(null, this.position.x, this.w, null);
            this.finished = true;
        }
    }

}
