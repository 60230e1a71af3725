package com.game.bam.boys.rjl;

import android.graphics.Canvas;
import android.graphics.Rect;

public class GameFX {

    public Sprite s;
    public int x_off;
    public int y_off;
    public int w, h;
    public fPoint position;
    public fPoint velocity;
    public boolean oneloop;
    public boolean draw_mirror = false;
    public int timer;

    public GameFX(Sprite sprite, int xoff, int yoff, int theWidth, int theHeight,
            fPoint pos, fPoint vel, boolean single, int time) {
        s = sprite;
        x_off = xoff;
        y_off = yoff;
        w = theWidth;
        h = theHeight;
        oneloop = single;
        position = pos;
        velocity = vel;
        timer = time;
    }

    /* 
     * update method
     * - count down the timer (if one is set)
     * - return false once it has run out and the effect needs to die
     */
    public boolean update(float dt) {
        // A negative timer means no time limit. The timer is in milliseconds and the int
        // subtraction truncates, e.g. dt 0.016 takes 16.
        if (timer >= 0) {
            timer -= (1000.0f * dt);
            if (timer < 0) {
                return false;
            }
        }
        return true;
    }

    /* 
     * draw method
     * - draw sprite
     * - return false once a one-loop animation has finished
     */
    public boolean draw(Canvas canvas, Rect src, boolean mirror, long curTime) {
        boolean doDraw = true;

        if (s != null) {
            //draw it
            s.draw(canvas, x_off, y_off, src, mirror, true, curTime);

            //determine whether we need to delete it
            if (oneloop
                    && s.cn != null
                    && s.cf >= s.cn[s.ca] - 1) {
                doDraw = false;
            }
        }

        return doDraw;
    }
}
