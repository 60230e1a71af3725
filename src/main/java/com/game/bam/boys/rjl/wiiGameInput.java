/*
 * Routes key presses for up to NUM_PLAYERS players through GameInput. A fresh press of a player's
 * menu key also tells the view which player pressed it.
 */
package com.game.bam.boys.rjl;

import android.content.Context;
import android.view.KeyEvent;

/**
 * The key input of the game, for the touch screen's keys, keyboards and Wiimotes: GameInput's
 * key tables for four players, with the menu key of each player handed to the view.
 */
public class wiiGameInput extends GameInput {
	// Set by GameWorld when it is created
	public GameView view = null;
	public GameWorld world = null;
	
	public wiiGameInput(Context context) {
		super();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		// A fresh press of a player's menu key (not a held repeat) reaches the view
		for (int p = 0; p < NUM_PLAYERS; p++) {
			// keyReleased is read before super.onKeyDown records this press, so the repeats of a
			// held key fall through to the plain call at the end.
			if (keyCode == keyMenu[p] && keyReleased(KEY_MENU, p) && view != null) {
				super.onKeyDown(keyCode, e);
				// Between frames, so that no frame sees half of the change
				synchronized (view) {
					view.menuPressed(p);
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, e);
	}
}
