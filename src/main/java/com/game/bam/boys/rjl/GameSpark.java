/*
 * Runs a short visual effect cut from a region of a bitmap. It works in one of two modes: with
 * frames it steps through the frames, and without them it grows by step and fades out. update
 * advances the effect at most once per tps milliseconds and returns false when the effect is over.
 */
package com.game.bam.boys.rjl;

import android.graphics.Bitmap;
import android.graphics.Paint;

public class GameSpark {
    public Bitmap s;
    public Paint p;
    public fPoint position;
    public long lastTick;

    public int sx, sy, w, h, enlarge, step, sw, sh, cframe, nframes, fadesteps;
    public long tps;

    public GameSpark(Bitmap bmp, float x, float y, int width, int height, int bx, int by, int bw, int bh, int frames, int ticks, int my_step, int my_fadesteps) {
        this.p = new Paint();
        this.lastTick = System.currentTimeMillis();
        this.s = bmp;
        this.position = new fPoint(x,y);
        this.w = width;
        this.h = height;
        this.tps = ticks;
        this.enlarge = 0;
        this.cframe = 0;
        this.nframes = frames;
        this.step = my_step;
        this.fadesteps = my_fadesteps;
        this.sx = bx;
        this.sy = by;
        this.sw = bw;
        this.sh = bh;
    }

    public boolean update(long curTick){
        // The check is strictly greater than, so with tps 50 and lastTick 1000 the first advance
        // happens at tick 1051.
        if (curTick > this.tps + this.lastTick) {
            this.lastTick = curTick;
            if (this.nframes > 0){
                this.cframe++;
                // With nframes 4 the effect ends on the fourth advance, and cframe goes back to 0.
                if (this.cframe >= this.nframes) {
                    this.cframe = 0;
                    return false;
                }
            }
            else {
                this.enlarge += this.step;
                int newAlpha = this.p.getAlpha();
                // Integer division sets the fade rate: fadesteps 10 removes 25 each time from new
                // Paint's default alpha of 255. That goes 255, 230, ..., 5, and the eleventh
                // advance clamps to 0 and ends the effect.
                newAlpha -= (255 / this.fadesteps);
                if (newAlpha < 0) newAlpha = 0;
                this.p.setAlpha(newAlpha);
                if (newAlpha == 0) return false;
            }
        }
        return true;
    }
}
