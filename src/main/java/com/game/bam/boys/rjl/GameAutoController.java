package com.game.bam.boys.rjl;

public class GameAutoController {

    public static final int LEFT = -1;
    public static final int STAND = 0;
    public static final int RIGHT = 1;
    //auto/recorded controls
    public int[] dir = null;
    public boolean[] jump = null;
    public boolean[] pressing_jump = null;
    public boolean[] stomp = null;
    public boolean on = true;

    public GameAutoController() {
        resetController(RIGHT);
    }

    /**
     * Replaces all four per-player arrays with fresh ones, so references to the old arrays stop
     * seeing updates. Every player starts facing theDirection with no jump or stomp.
     */
    public void resetController(int theDirection) {
        dir = new int[4];
        jump = new boolean[4];
        stomp = new boolean[4];
        pressing_jump = new boolean[4];
        for (int p = 0; p < 4; p++) {
            dir[p] = theDirection;
            jump[p] = false;
            stomp[p] = false;
            pressing_jump[p] = false;
        }
    }
}
