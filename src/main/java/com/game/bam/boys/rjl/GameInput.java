/*
 * Tracks keyboard state for four local players in two 256-entry arrays indexed by Android key
 * code. onKeyDown and onKeyUp write raw events into them; the query, setter and clear methods turn
 * a logical key (KEY_LEFT to KEY_MENU) and a player index into that player's key code through the
 * per-key mapping arrays. A key reads as pressed until it is released or the game clears it, so a
 * press can be consumed once with clearKeyPressed.
 */
package com.game.bam.boys.rjl;

import android.view.KeyEvent;

public class GameInput {

    /**
     * Both state arrays are indexed directly by key code, so codes of 256 or more are dropped.
     */
    public static final int KEYBUFFER_SIZE = 256;
    public static final int NUM_KEYS_PER_PLAYER = 9;
    public static final int NUM_PLAYERS = 4;
    public static final int TOTAL_NUM_KEYS = (NUM_KEYS_PER_PLAYER * NUM_PLAYERS);
    /**
     * These ids select a mapping array in the switch statements below; they are never used as key
     * codes themselves.
     */
    public static final int KEY_LEFT = 0;
    public static final int KEY_RIGHT = 1;
    public static final int KEY_UP = 2;
    public static final int KEY_DOWN = 3;
    public static final int KEY_JUMP = 4;
    public static final int KEY_ACTN = 5;
    public static final int KEY_BACK = 6;
    public static final int KEY_STOMP = 7;
    public static final int KEY_MENU = 8;
    // Android key codes, one per player
    public int[] keyLeft = new int[]{KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_M, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_J};
    public int[] keyRight = new int[]{KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_P, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_K};
    public int[] keyUp = new int[]{KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_L};
    public int[] keyDown = new int[]{KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_M};
    public int[] keyJump = new int[]{KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_N};
    public int[] keyActn = new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_O};
    public int[] keyBack = new int[]{
        KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_G, KeyEvent.KEYCODE_P
    };
    public int[] keyStomp = new int[]{
        KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_U, KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_Q
    };
    public int[] keyMenu = new int[]{
        KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_V, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_R
    };
    /**
     * For any key the two arrays normally hold opposite values, but clearKeyPressed and
     * clearKeyReleased can leave both false.
     */
    public boolean[] key_is_pressed = null;
    public boolean[] key_is_released = null;
    private GameView view = null;

    public GameInput() {
        clearAll();
    }

    public void clearAll() {
        // New arrays are allocated, so a caller still holding the old ones sees no later updates;
        // every key starts released.
        key_is_pressed = new boolean[KEYBUFFER_SIZE];
        key_is_released = new boolean[KEYBUFFER_SIZE];
        for (int i = 0; i < KEYBUFFER_SIZE; i++) {
            key_is_pressed[i] = false;
            key_is_released[i] = true;
        }
    }

    public void setView(GameView v) {
        view = v;
    }

    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // ignore key codes outside the key buffer
        if (keyCode < 0 || keyCode >= KEYBUFFER_SIZE) {
            // Out-of-range codes are still reported as handled.
            return true;
        }
        // Only a released-to-pressed change sets pressed, so key repeats while a key is held do
        // not re-arm a press the game has already cleared.
        if (key_is_released[keyCode]) {
            key_is_pressed[keyCode] = true;
            key_is_released[keyCode] = false;
        }
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent e) {
        // ignore key codes outside the key buffer
        if (keyCode < 0 || keyCode >= KEYBUFFER_SIZE) {
            return true;
        }
        // A key up always resets the key to released, whatever its earlier state.
        key_is_pressed[keyCode] = false;
        key_is_released[keyCode] = true;
        return true;
    }

    /**
     * theKey must be one of the KEY_ constants and player 0 to 3: an unknown key leaves keyBuff
     * null and the lookup throws NullPointerException, and any other player index throws
     * ArrayIndexOutOfBoundsException. For example keyPressed(KEY_JUMP, 0) reads
     * key_is_pressed[KEYCODE_2].
     */
    public boolean keyPressed(int theKey, int player) {
        int[] keyBuff = null;
        switch (theKey) {
            case KEY_LEFT:
                keyBuff = keyLeft;
                break;
            case KEY_RIGHT:
                keyBuff = keyRight;
                break;
            case KEY_UP:
                keyBuff = keyUp;
                break;
            case KEY_DOWN:
                keyBuff = keyDown;
                break;
            case KEY_JUMP:
                keyBuff = keyJump;
                break;
            case KEY_ACTN:
                keyBuff = keyActn;
                break;
            case KEY_BACK:
                keyBuff = keyBack;
                break;
            case KEY_STOMP:
                keyBuff = keyStomp;
                break;
            case KEY_MENU:
                keyBuff = keyMenu;
                break;
        }
        return key_is_pressed[keyBuff[player]];
    }

    /**
     * Sets the pressed state without a key event and leaves key_is_released unchanged; same
     * preconditions as the query.
     */
    public void keyPressed(int theKey, int player, boolean val) {
        int[] keyBuff = null;
        switch (theKey) {
            case KEY_LEFT:
                keyBuff = keyLeft;
                break;
            case KEY_RIGHT:
                keyBuff = keyRight;
                break;
            case KEY_UP:
                keyBuff = keyUp;
                break;
            case KEY_DOWN:
                keyBuff = keyDown;
                break;
            case KEY_JUMP:
                keyBuff = keyJump;
                break;
            case KEY_ACTN:
                keyBuff = keyActn;
                break;
            case KEY_BACK:
                keyBuff = keyBack;
                break;
            case KEY_STOMP:
                keyBuff = keyStomp;
                break;
            case KEY_MENU:
                keyBuff = keyMenu;
                break;
        }
        key_is_pressed[keyBuff[player]] = val;
    }

    /**
     * Consumes a press: the key reads as not pressed until it is released and pressed again,
     * because onKeyDown ignores downs while key_is_released is false.
     */
    public void clearKeyPressed(int theKey, int player) {
        int[] keyBuff = null;
        switch (theKey) {
            case KEY_LEFT:
                keyBuff = keyLeft;
                break;
            case KEY_RIGHT:
                keyBuff = keyRight;
                break;
            case KEY_UP:
                keyBuff = keyUp;
                break;
            case KEY_DOWN:
                keyBuff = keyDown;
                break;
            case KEY_JUMP:
                keyBuff = keyJump;
                break;
            case KEY_ACTN:
                keyBuff = keyActn;
                break;
            case KEY_BACK:
                keyBuff = keyBack;
                break;
            case KEY_STOMP:
                keyBuff = keyStomp;
                break;
            case KEY_MENU:
                keyBuff = keyMenu;
                break;
        }
        key_is_pressed[keyBuff[player]] = false;
    }

    /**
     * True from clearAll until the first key down and again after each key up; getLandedOn reads
     * it for KEY_DOWN to tell whether a stomp is still held.
     */
    public boolean keyReleased(int theKey, int player) {
        int[] keyBuff = null;
        switch (theKey) {
            case KEY_LEFT:
                keyBuff = keyLeft;
                break;
            case KEY_RIGHT:
                keyBuff = keyRight;
                break;
            case KEY_UP:
                keyBuff = keyUp;
                break;
            case KEY_DOWN:
                keyBuff = keyDown;
                break;
            case KEY_JUMP:
                keyBuff = keyJump;
                break;
            case KEY_ACTN:
                keyBuff = keyActn;
                break;
            case KEY_BACK:
                keyBuff = keyBack;
                break;
            case KEY_STOMP:
                keyBuff = keyStomp;
                break;
            case KEY_MENU:
                keyBuff = keyMenu;
                break;
        }
        return key_is_released[keyBuff[player]];
    }

    /**
     * Sets the released state directly without touching key_is_pressed, so both flags can end up
     * true or both false.
     */
    public void keyReleased(int theKey, int player, boolean val) {
        int[] keyBuff = null;
        switch (theKey) {
            case KEY_LEFT:
                keyBuff = keyLeft;
                break;
            case KEY_RIGHT:
                keyBuff = keyRight;
                break;
            case KEY_UP:
                keyBuff = keyUp;
                break;
            case KEY_DOWN:
                keyBuff = keyDown;
                break;
            case KEY_JUMP:
                keyBuff = keyJump;
                break;
            case KEY_ACTN:
                keyBuff = keyActn;
                break;
            case KEY_BACK:
                keyBuff = keyBack;
                break;
            case KEY_STOMP:
                keyBuff = keyStomp;
                break;
            case KEY_MENU:
                keyBuff = keyMenu;
                break;
        }

        key_is_released[keyBuff[player]] = val;
    }

    /**
     * Marks the key as not released without marking it pressed; until a real key up arrives,
     * onKeyDown ignores that key entirely.
     */
    public void clearKeyReleased(int theKey, int player) {
        int[] keyBuff = null;
        switch (theKey) {
            case KEY_LEFT:
                keyBuff = keyLeft;
                break;
            case KEY_RIGHT:
                keyBuff = keyRight;
                break;
            case KEY_UP:
                keyBuff = keyUp;
                break;
            case KEY_DOWN:
                keyBuff = keyDown;
                break;
            case KEY_JUMP:
                keyBuff = keyJump;
                break;
            case KEY_ACTN:
                keyBuff = keyActn;
                break;
            case KEY_BACK:
                keyBuff = keyBack;
                break;
            case KEY_STOMP:
                keyBuff = keyStomp;
                break;
            case KEY_MENU:
                keyBuff = keyMenu;
                break;
        }

        key_is_released[keyBuff[player]] = false;
    }
}
