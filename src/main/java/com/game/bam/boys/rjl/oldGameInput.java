/*
 * Tracks key state in two 256-slot arrays indexed by Android keycode, filled by onKeyDown and
 * onKeyUp. Queries take a game key and a player number, which keyMap turns into a keycode. A key
 * counts as pressed only when it goes down after being released, so a press cleared by the caller
 * stays cleared until the key is let go and pressed again.
 */
package com.game.bam.boys.rjl;

import android.view.KeyEvent;

public class oldGameInput {
	/**
	 * Game-key numbers select a row of four entries in keyMap, one entry per player.
	 */
	public static final int KEY_LEFT = 0;
	public static final int KEY_RIGHT = 1;
	public static final int KEY_UP = 2;
	public static final int KEY_DOWN = 3;
	
	public static final int KEY_JUMP = 4;
	public static final int KEY_ACTN = 5;
	public static final int KEY_STOMP = 6;
	public static final int KEY_MENU = 7;
	
	public static final int KEYBUFFER_SIZE = 256;
	
	public static final int NUM_KEYS_PER_PLAYER = 8;
	public static final int NUM_PLAYERS = 4;

	/**
	 * Laid out the same way as keyMap.
	 */
	public int wiiKeyMap[] = {
		KeyEvent.KEYCODE_DPAD_LEFT,KeyEvent.KEYCODE_M,KeyEvent.KEYCODE_M,KeyEvent.KEYCODE_M,
		KeyEvent.KEYCODE_DPAD_RIGHT,KeyEvent.KEYCODE_P,KeyEvent.KEYCODE_P,KeyEvent.KEYCODE_P,
		KeyEvent.KEYCODE_DPAD_UP,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X,
		KeyEvent.KEYCODE_DPAD_DOWN,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X,
		KeyEvent.KEYCODE_2,KeyEvent.KEYCODE_DPAD_CENTER,KeyEvent.KEYCODE_DPAD_CENTER,KeyEvent.KEYCODE_DPAD_CENTER,
		KeyEvent.KEYCODE_1,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X,
		KeyEvent.KEYCODE_BACK,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X,
		KeyEvent.KEYCODE_H,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X
	};
	/**
	 * Entry for a game key and player is at gamekey*4+player; for example KEY_JUMP (4) for player
	 * 0 is index 16, BUTTON_A. Player must be 0 to 3 and the game key 0 to 7.
	 */
	public int keyMap[] = {
		KeyEvent.KEYCODE_DPAD_LEFT,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X,
		KeyEvent.KEYCODE_DPAD_RIGHT,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X,
		KeyEvent.KEYCODE_DPAD_UP,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X,
		KeyEvent.KEYCODE_DPAD_DOWN,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X,
		KeyEvent.KEYCODE_BUTTON_A,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X,
		KeyEvent.KEYCODE_BUTTON_X,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X,
		KeyEvent.KEYCODE_BUTTON_R2,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X,
		KeyEvent.KEYCODE_MENU,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_X
	};
	
	/**
	 * Indexed directly by Android keycode; codes of 256 or higher are dropped.
	 */
	private boolean[] key_is_pressed = new boolean[KEYBUFFER_SIZE];
	/**
	 * All keys start as released, so the first down event of each key counts as a press.
	 */
	private boolean[] key_is_released = new boolean[KEYBUFFER_SIZE];
	
	public oldGameInput() {
		//Clear keybuffer
		for (int i=0;i<KEYBUFFER_SIZE;i++)
		{
			key_is_pressed[i] = false;
			key_is_released[i] = true;
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keycodes outside the buffer are dropped but still reported as handled.
		if (keyCode >= KEYBUFFER_SIZE)
			return true;
		//New key pressed, put into keypressed array
		if(key_is_released[keyCode])
		{
			// Repeated down events while a key is held do nothing, because released is already
			// false.
			key_is_pressed[keyCode] = true;
			key_is_released[keyCode] = false;
		}
		return true;
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode >= KEYBUFFER_SIZE)
			return true;
		// Letting the key go marks it released again, which arms the next down event.
		key_is_pressed[keyCode] = false;
		key_is_released[keyCode] = true;
		return true;
	}
	
	public boolean keyPressed(int gamekey, int player) {
		return key_is_pressed[keyMap[gamekey * 4 + player]];
	}
	
	public void keyPressed(int gamekey, int player, boolean state) {
		key_is_pressed[keyMap[gamekey * 4 + player]] = state;
	}
	
	/**
	 * Lets a caller consume a press, so it is reported only once per physical press.
	 */
	public void clearKeyPressed(int gamekey, int player) {
		key_is_pressed[keyMap[gamekey * 4 + player]] = false;
	}
	
	public boolean keyReleased(int gamekey, int player) {
		return key_is_released[keyMap[gamekey * 4 + player]];
	}
	
	public void keyReleased(int gamekey, int player, boolean state) {
		key_is_released[keyMap[gamekey * 4 + player]] = state;
	}
	
	/**
	 * Marking a key not released also blocks onKeyDown from setting pressed until an onKeyUp
	 * arrives.
	 */
	public void clearKeyReleased(int gamekey, int player) {
		key_is_released[keyMap[gamekey * 4 + player]] = false;
	}
}
