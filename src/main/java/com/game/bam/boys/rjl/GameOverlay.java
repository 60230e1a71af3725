/*
 * Pairs a sprite with an x/y position; the constructor leaves posw and posh at -1.
 */
package com.game.bam.boys.rjl;

public class GameOverlay {
    public double xpos;
    public double ypos;

    public Sprite s = null;
    public double posw = -1, posh = -1;

    public GameOverlay(double x, double y, Sprite sprite){
        this.xpos = x;
        this.ypos = y;
        this.s = sprite;
    }

}
