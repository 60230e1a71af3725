/*
 * Holds a template for one actor type (sprite sheet region, frames, animation timing and behaviour
 * flags) and builds live GameObjects from it. The two constructors differ only in timing: one
 * takes a single FPS and leaves ticks null, the other takes per-frame tick tables and sets FPS to
 * -1. spawn picks the matching Sprite constructor by testing ticks, loads the sheet through the
 * view, then copies the flag fields onto the new object.
 */
package com.game.bam.boys.rjl;

import android.graphics.Rect;

public class ClassActor {

    public String name;
    public String spritefile;
    public boolean canmirror;
    public int xoff;
    public int yoff;
    public int w;
    public int h;
    public int[] frames;
    public int FPS;
    /**
     * When non-null, ticks decides the Sprite timing in spawn and FPS is ignored.
     */
    public long[][] ticks;
    public PropsActor props;

    //for automatically spawn objects
    public boolean clip_upwards = false;
    public boolean clip_downwards = true;
    public boolean clip_sideways = true;
    public boolean canwarp = true;
    public boolean isexplosion = false;
    public boolean all_collision = false;
    public boolean forcesImmune = false;
    public boolean autoCollect = false;
    

    public ClassActor(String theName, PropsActor theProps, String theSpritefile, boolean cm,
            int xof, int yof, int theWidth, int theHeight, int[] theFrames, int theFPS) {
        name = theName;
        props = theProps;
        spritefile = theSpritefile;
        canmirror = cm;
        xoff = xof;
        yoff = yof;
        w = theWidth;
        h = theHeight;
        frames = theFrames;
        FPS = theFPS;
        ticks = null;
    }

    public ClassActor(String theName, PropsActor theProps, String theSpritefile, boolean cm,
            int xof, int yof, int theWidth, int theHeight, int[] theFrames, long[][] theTicks) {
        name = theName;
        props = theProps;
        spritefile = theSpritefile;
        canmirror = cm;
        xoff = xof;
        yoff = yof;
        w = theWidth;
        h = theHeight;
        frames = theFrames;
        // -1 marks that timing comes from ticks; spawn never reads FPS on this path.
        FPS = -1;
        ticks = theTicks;
    }

    public GameObject spawn(GameWorld gw, GameView gview, fPoint pos) {
        GameObject newObject = null;
        // The source rectangle starts at (xoff, yoff) and spans w by h; for example xoff 32, yoff
        // 0, w 16, h 16 gives Rect(32, 0, 48, 16).
        if (ticks != null) {
            newObject = new GameObject(
                    gw,
                    name,
                    GameObject.GameObjType.ACTOR,
                    props, null, pos, 1, 0,
                    new Sprite(
                    gview.loadBitmap(spritefile),
                    new Rect(xoff, yoff, xoff + w, yoff + h),
                    frames, ticks, canmirror),
                    xoff, yoff, w, h);
        } else {
            newObject = new GameObject(
                    gw,
                    name,
                    GameObject.GameObjType.ACTOR,
                    props, null, pos, 1, 0,
                    new Sprite(
                    gview.loadBitmap(spritefile),
                    new Rect(xoff, yoff, xoff + w, yoff + h),
                    frames, FPS, canmirror),
                    xoff, yoff, w, h);
        }
        // The flags below are primitive copies, so changing this template afterwards does not
        // affect objects already spawned.
        newObject.setActorProps(props);

        //set proper clipping
        newObject.clip_upwards = clip_upwards;
        newObject.clip_downwards = clip_downwards;
        newObject.clip_sideways = clip_sideways;
        newObject.canwarp = canwarp;
        newObject.isexplosion = isexplosion;
        newObject.all_collision = all_collision;
        newObject.forcesImmune = forcesImmune;
        newObject.autoCollect = autoCollect;

        return newObject;
    }
}
