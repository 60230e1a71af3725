package com.game.bam.boys.rjl;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Random;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
	
	// Debug Rectangle
	private int maxFPS = 0;
	/**
	 * Starts high so the first measured frame replaces it.
	 */
	private int minFPS = 999;
	private boolean debugText = false;
	private String lastMsg = "This is a test message";
	Paint debugpaint = new Paint();
	
	/**
	 * Touch point of the last first-finger down or up; -1 before any touch.
	 */
	private float screenTouchX = -1, screenTouchY = -1;
	public boolean screenDownLeft = false, screenDownRight = false;
	public boolean screenDownLeftUpper = false, screenDownRightUpper = false;
	public boolean screenTouched = false, screenReleased = false, screenDown = false;
	public boolean expertControls = true;
	public boolean loadingDone = true;
	
	// Pauses the Drawing and Updates
	public boolean drawPaused = false;
	private boolean gameStarted = false;
	
	// Current State of Game
	enum State { SPLASH_SCREEN, TITLE_SCREEN, NUM_PLAYERS_SELECT, CHARACTER_SELECT, MAP_SELECT, RULES_SELECT, LOADING, GET_READY, PICK_DIFFICULTY, GAMEPLAY, PAUSED, SCORE_SCREEN };
	/**
	 * Null until initGame enters SPLASH_SCREEN; onDraw and checkInput switch on it and would throw
	 * before then.
	 */
	public State gameState = null;
	
	// The menu state machine for the buttons
	private MenuScreen menuScreen = null;
	
	// Paint variable for drawing the FPS
	private TextPaint paint = new TextPaint();
	
	// Bitmap library to load tile sheets from
	private BitmapLibrary bmpLib = null;
	
	// GameLoop thread
	private GameLoop gameLoop;
	
	// The Wiimote input class
	private wiiGameInput gameInput;
	
	public GameWorld gw = null;
	
	// Sound System for playing sounds
	private SoundSystem soundSystem;
	
	// Semi transparent background paint
	private Paint BackPaint = null;
	
	// The admob ad banner to display
	private AdView adView = null;
	
	// The surface holder for locking the canvas
	private SurfaceHolder holder;
	
	// The size of the Tiles in the Tile Sheet
	private int numTilesX = 32;
	private int numTilesY = 16;
	public int tileWidth;
	public int tileHeight;
	
	private Bitmap bmpSmallText = null;
	public Bitmap bmpScore = null;
	public boolean gameOverTitle = false;
	private int scoreY = 0, gameOverY = 0;
	/**
	 * -1 until the score card finishes sliding, then the time of the last score tick.
	 */
	public long lastTick = -1;
	/**
	 * Milliseconds per score point during the count-up, set on entering SCORE_SCREEN.
	 */
	private long scoreTicks = -1;
	private int cur_score;
	private String score_rank;
	private boolean score_is_new = false;
	private int topscore = -1, toprank = -1;
	
	private GameButton[] btnButton= new GameButton[3];
	public  GameButton btnToggle;
	public  int soundVal = 1;  // 1 = on, 0 = off

	public final static String PREFS_NAME = "BAM_BOYS_RJL_TAG";
	private SharedPreferences mSettings;
	  
	/**
	 * For each digit 0 to 9, the x offset and width of its glyph in textLevelNums.png; the 0 glyph
	 * has the largest offset.
	 */
	private int[] levelnum_offs = { 566, 0, 59, 122, 185, 247, 308, 370, 437, 504 };
	private int[] levelnum_widths = { 58, 52, 54, 54, 53, 54, 54, 58, 56, 54 };
	/**
	 * The same per-digit layout for textMaxCoinsNum.png.
	 */
	private int[] maxnum_offs = { 246, 0, 25, 53, 80, 107, 134, 160, 190, 219 };
	private int[] maxnum_widths = { 26, 24, 24, 24, 25, 26, 24, 27, 25, 25 };

	// Class Constructor
	public GameView(Context context, wiiGameInput input, SoundSystem sound, AdView ad) {
		super(context);

		// create a surface holder and get a reference
		holder = getHolder();
		holder.addCallback(this);
		
		// create thread only, not surface
		gameLoop = new GameLoop(this);
		
		// Get the reference to the wiimote input class
		gameInput = input;
		
		// Get a reference to the sound system
		soundSystem = sound;
		
		// Create the semi-opaque background paint
		BackPaint = new Paint();
		BackPaint.setColor(Color.argb(127, 32, 32, 32));
		BackPaint.setStyle(Paint.Style.FILL);
	
		// Create Admob ad object
		adView = ad;
		
		// Restore preferences
		mSettings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// Called when the surface is destroyed by the Android OS
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		// we have to tell thread to shut down & wait for it to finish,
		// or else it might touch the Surface after we return and explode
		boolean retry = true;
		
		// Stop the loop, then keep joining until the thread has exited. An interrupt only logs and
		// retries, so this returns only after the loop is gone.
		gameLoop.setRunning(false);
		while (retry) {
			try {
				gameLoop.join();
				retry = false;
			} 
			catch (InterruptedException e) {
				Log.i("gameview.error","gameLoop.join failed: " + e.getMessage());
			}
		}
	}

	// Called when the surface is created by the Android OS
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Have to call this here to make sure the surface exists
		// before loading any images.
		initGame();
		
		// create thread and start it
		// restart game loop
		if (gameLoop.getState() == Thread.State.TERMINATED) {
			// A finished Thread cannot be started again, so a new GameLoop replaces it when the
			// surface returns.
			gameLoop = new GameLoop(this);
		}
		gameLoop.setRunning(true);
		gameLoop.start();
	}
	
	// Called when the surface changes somewhow
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}
	
	// Play a sound
	public int playSound(String snd, long tick) {
		
		// If Sound System exists, listen
		if (soundSystem != null) {
			// Returns the id that stopSound expects, or 0 when there is no sound system.
			return soundSystem.playSound(snd, tick);
		}
		
		// Otherwise return 0
		return 0;
	}
	
	// Stop a sound
	public void stopSound(int sid) {
		
		// If Sound System exists
		if (soundSystem != null) {
			soundSystem.stopSound(sid);
		}
	}
	
	// Play a music file (mp3)
	public void playMusic(String music_file, boolean loop) {
		soundSystem.playMusic(music_file, loop);
	}
	
	// Stop a music file
	public void stopMusic() {
		soundSystem.stopMusic();
	}
	
	/*************************************************
	 * Game Class Initialization
	 *************************************************/
	
	// The method that will perform all the class initialization
	private void initGame() {
		
		//prevent from running twice
		if (!gameStarted) {
			
		// Create the Bitmap library
		bmpLib = new BitmapLibrary(this);
		menuScreen = new MenuScreen(this);
		
		// Create the world for the game to play in
		gw = new GameWorld(this, gameInput);
		try {
			// The default player script loads before anything else; a missing asset is logged and
			// startup continues.
			gw.lua.execute("scripts/players/default_player.lua", getResources().getAssets().open("scripts/players/default_player.lua"));
		} catch(IOException e) {
			Log.i("gamescript.error", e.getMessage());
		}
		
		// Calculate the tile sizes
		tileWidth = getWidth() / numTilesX;
		// The screen is a 32 by 16 grid: 1280x720 gives 40x45-pixel tiles, with the remainder
		// dropped. Everything sized in tiles depends on this running once the surface has a size.
		tileHeight = getHeight() / numTilesY;
		
		// Create the 3 button objects to be used in the menus
		btnButton[0] = new GameButton(bmpLib.loadBitmap("buttons.png"), -1f, -1f, tileWidth*9/2, tileHeight*3/2, 0, 0, 40, 14);
		btnButton[1] = new GameButton(bmpLib.loadBitmap("buttons.png"), -1f, -1f, tileWidth*9/2, tileHeight*3/2, 0, 0, 40, 14);
		btnButton[2] = new GameButton(bmpLib.loadBitmap("buttons.png"), -1f, -1f, tileWidth*9/2, tileHeight*3/2, 0, 0, 40, 14);
		btnToggle = new GameButton(bmpLib.loadBitmap("toggles.png"), getWidth()-tileWidth*2, tileHeight/2, tileWidth*3/2, tileHeight*3/2, 0, 0, 15, 14);
		
		// Get the small font and score bitmaps
		bmpSmallText = bmpLib.loadBitmap("smallText.png");
		bmpScore = bmpLib.loadBitmap("score_text.png");
		
		// A saved sound setting overrides the default of on.
		if (mSettings.getString("sound_on", null)!=null) {
        	soundVal = Integer.parseInt(mSettings.getString("sound_on", null));
        }
		
		// soundSystem must exist here, unlike in playSound, which checks for null.
		if (soundVal == 0) { soundSystem.muted = true; }
		else               { soundSystem.muted = false; }
		
		// Start on the splash screen
		changeGameState(State.SPLASH_SCREEN, true);

		// Set last, so a later surfaceCreated keeps the existing world, buttons and bitmaps.
		gameStarted = true;
		}
	}

	/*************************************************
	 * Draw All Objects
	 *************************************************/

	@Override
	protected void onDraw(Canvas c) {
	    
	    // If we're supposed to, check for player input and draw the world
		if (c != null && !drawPaused) {

			// Check for player input
			checkInput();

			// Draw the world
	    	switch(gameState) {
	    	// roundNum is reset to 0 on every splash frame.
	    	case SPLASH_SCREEN:
	    		
	    		// Reset round number
	    		gw.roundNum = 0;
	    		  
	            // With a saved game, the restore card and its two buttons replace the logo.
	            if (((MainActivity) getContext()).gameIsRestorable) {
	    		  
	            	Bitmap bmp = bmpLib.loadBitmap("restore_card.png");
	            	c.drawBitmap(bmp,
	        				new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
	        				new Rect(getWidth() * 2/10, getHeight() * 3/10, getWidth() * 8/10, getHeight() * 6/10),
	        				null);
	            	
	            	// Draw the restore and discard buttons
	            	btnButton[0].draw(c);
	            	btnButton[1].draw(c);
	            } else {
	        
	            	// Draw the logo
	            	menuScreen.draw_splash(c);
	            }
	            
	    		break;
	    	case TITLE_SCREEN:
	    		
	    		// Update the player positions
	    		gw.update();
	    		
	    		// Draw the world
	    		gw.draw(c);
	    		
	    		// Draw the logo
				Bitmap bmp = bmpLib.loadBitmap("BAM_title.png");
				c.drawBitmap(bmp,
	    				new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
	    				new Rect(getWidth() * 2/10, getHeight() * 2/10, getWidth() * 8/10, getHeight() * 4/10),
	    				null);
	    		
	    		// Draw the copyright text
	    		bmp = bmpLib.loadBitmap("copyright.png");
	    		c.drawBitmap(bmp,
	    				new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
	    				new Rect(getWidth() * 35/100, getHeight() * 92/100, getWidth() * 65/100, getHeight() * 10/10),
	    				null);

	    		// Draw the Wii Motion Plus controller icon
	            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
	            	// The Wiimote icon is drawn only on API level 16 and below.
	            	bmp = bmpLib.loadBitmap("wiimote_icon.png");
		            c.drawBitmap(bmp,
		            		new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
		            		new Rect(getWidth() * 0/100, getHeight() * 86/100, getWidth() * 18/100, getHeight() * 100/100),
		            		null);
	            }
	    		
	    		// Draw the buttons for the menu
	    		btnToggle.draw(c);
	    		btnButton[0].draw(c);
	    		btnButton[1].draw(c);
	    		if (gw.curRank > 1) {
	    			btnButton[2].draw(c);
	    		}
	    		btnButton[2].draw(c);
	    		
	    		break;
	    	case NUM_PLAYERS_SELECT:
	    		
	    		// Draw the number of players you can choose
	    		menuScreen.draw_numplay(c, gw.numActivePlayers);
	    		
	    		break;
	    	case CHARACTER_SELECT:
	    		
	    		// Call the character select animation
	    		menuScreen.draw_char_select(c, gw.player, gw.numActivePlayers);
	    		
	    		break;
	        case MAP_SELECT:
	    		
	    		// Call the arena select menu
	    		menuScreen.draw_arena_select(c);
	    		
	    		break;
	        case RULES_SELECT:
	    		
	    		// Call the rules select menu
	    		menuScreen.draw_rules_select(c);
	    		
	    		break;
	    	case GET_READY:
	    		
	    		// Hide the ad if it's showing
	    		hideAd();
	    		
	    		// Draw the world
	    		gw.draw(c);
	    		
	    		// Draw the dimmed background
	    		c.drawRect(0, 0, getWidth(), getHeight(), BackPaint);
	    		
	    		// Depending on whether it's the first round or not
	    		if (gw.roundNum == 0) {
	    			
	    			// First round only: show control hints, two for expert controls (left and
	    			// right halves), one otherwise.
	    			if (expertControls) {
	    				
	    				bmp = bmpLib.loadBitmap("tap_left_wtext2.png");
	    				c.drawBitmap(bmp,
	    						new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
	    						new Rect(getWidth() * 12/100, getHeight() * 2/10, getWidth() * 4/10, getHeight() * 10/10),
	    						null);
	    				
	    				bmp = bmpLib.loadBitmap("tap_right_wtext2.png");
	    				c.drawBitmap(bmp,
	    						new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
	    						new Rect(getWidth() * 6/10, getHeight() * 2/10, getWidth() * 88/100, getHeight() * 10/10),
	    						null);
	    				
	    			} else {
	    				
	    				// Load up the "tap (1) touch" bitmap
	    				Bitmap bmp1 = bmpLib.loadBitmap("tap_1touch.png");
	    				c.drawBitmap(bmp1,
	    						new Rect(0, 0, bmp1.getWidth(), bmp1.getHeight()),
	    						new Rect(getWidth() * 4/10, getHeight() * 3/10, getWidth() * 6/10, getHeight() * 9/10),
	    						null);
	    				
	    			}
	    			
	    	        // Draw "GET READY!" text
	    			bmp = bmpLib.loadBitmap("textGetReady.png");
					c.drawBitmap(bmp,
							new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
							new Rect(getWidth() * 2/10, getHeight() * 1/20, getWidth() * 8/10, getHeight() * 5/20),
							null);
					
				// Later rounds
	    		} else {
	    			
	    	        // Draw "LEVEL" text
	    			bmp = bmpLib.loadBitmap("textLevel.png");
					c.drawBitmap(bmp,
							new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
							new Rect(getWidth() * 2/10, getHeight() * 5/20, getWidth() * 6/10, getHeight() * 9/20),
							null);
					
	    	        // Draw "SCORE IS" text
					bmp = bmpLib.loadBitmap("textScoreIs.png");
					c.drawBitmap(bmp,
							new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
							new Rect(getWidth() * 5/20, getHeight() * 10/20, getWidth() * 12/20, getHeight() * 12/20),
							null);
					
	    	        // Draw "MAX COINS:" text
					bmp = bmpLib.loadBitmap("textMaxCoins.png");
					c.drawBitmap(bmp,
							new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
							new Rect(getWidth() * 5/20, getHeight() * 12/20, getWidth() * 12/20, getHeight() * 14/20),
							null);
					
					// get level number
					int roundNumTens  = (gw.roundNum+1) % 10;
					int roundNumTens2 = (gw.roundNum+1) / 10;

	    			// Two-digit level number
	    			if (roundNumTens2 > 0) {
		    			// Get level number bitmap
						bmp = bmpLib.loadBitmap("textLevelNums.png");
						c.drawBitmap(bmp,
								new Rect(levelnum_offs[roundNumTens2], 0,
										 levelnum_offs[roundNumTens2]+levelnum_widths[roundNumTens2], bmp.getHeight()),
								new Rect(getWidth() * 6/10, getHeight() * 5/20, getWidth() * 7/10, getHeight() * 9/20),
								null);
						
						// get level number bitmap again
						bmp = bmpLib.loadBitmap("textLevelNums.png");
						c.drawBitmap(bmp,
								new Rect(levelnum_offs[roundNumTens],0,
										 levelnum_offs[roundNumTens]+levelnum_widths[roundNumTens], bmp.getHeight()),
								new Rect(getWidth() * 7/10, getHeight() * 5/20, getWidth() * 8/10, getHeight() * 9/20),
								null);
	    				
	    			// Single-digit level number
	    			} else {

	    				// get level number bitmap again
						bmp = bmpLib.loadBitmap("textLevelNums.png");
						c.drawBitmap(bmp,
								new Rect(levelnum_offs[roundNumTens],0,
										 levelnum_offs[roundNumTens]+levelnum_widths[roundNumTens], bmp.getHeight()),
								new Rect(getWidth() * 6/10, getHeight() * 5/20, getWidth() * 7/10, getHeight() * 9/20),
								null);
				
	    			}

	    			// Get the max score
	    			int maxScore = gw.roundNum+1;
	    			if (gw.easy) { maxScore = 1; }
	    			if (maxScore < 1) { maxScore = 1; }
	    			int maxScoreTens = maxScore % 10;
	    			int maxScoreTens2 = maxScore / 10;

	    			// Two-digit max score
	    			if (maxScoreTens2 > 0) {

	    				// Draw the first digit of the max score
						bmp = bmpLib.loadBitmap("textMaxCoinsNum.png");
						c.drawBitmap(bmp,
								new Rect(maxnum_offs[maxScoreTens2], 0,
										maxnum_offs[maxScoreTens2]+maxnum_widths[maxScoreTens2], bmp.getHeight()),
								new Rect(getWidth() * 12/20, getHeight() * 12/20, getWidth() * 13/20, getHeight() * 14/20),
								null);
	    			
	    				// Draw the second digit of the max score
						bmp = bmpLib.loadBitmap("textMaxCoinsNum.png");
						c.drawBitmap(bmp,
								new Rect(maxnum_offs[maxScoreTens], 0,
										maxnum_offs[maxScoreTens]+maxnum_widths[maxScoreTens], bmp.getHeight()),
								new Rect(getWidth() * 13/20, getHeight() * 12/20, getWidth() * 14/20, getHeight() * 14/20),
								null);
	    			
	    			// Single-digit max score
	    			} else {
	    				
	    				// Draw the only digit of the max score
						bmp = bmpLib.loadBitmap("textMaxCoinsNum.png");
						c.drawBitmap(bmp,
								new Rect(maxnum_offs[maxScoreTens], 0,
										maxnum_offs[maxScoreTens]+maxnum_widths[maxScoreTens], bmp.getHeight()),
								new Rect(getWidth() * 12/20, getHeight() * 12/20, getWidth() * 13/20, getHeight() * 14/20),
								null);
	    				
	    			}

	    		}
	    		
				// Draw the sound on/off toggle button
				btnToggle.draw(c);
	    		
	    		break;
	    	case PICK_DIFFICULTY:
	    		// Hide the ad if it's showing
	    		hideAd();
	    		
	    		// Update the game status display
	    		((MainActivity) getContext()).updateGameStatus();
	    		
	    		// Draw the world
	    		gw.draw(c);
	    		
	    		// Draw the dimmed background
	    		c.drawRect(0, 0, getWidth(), getHeight(), BackPaint);
	    		
    	        // Draw "CHOOSE DIFFICULTY" text
				bmp = bmpLib.loadBitmap("textDifficulty.png");
				c.drawBitmap(bmp,
	        			new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
	        			new Rect(getWidth() * 2/10, getHeight() * 1/20, getWidth() * 8/10, getHeight() * 6/20),
	        			null);
				
    		    // Draw the two options you can choose from
        		btnButton[0].draw(c);
        		btnButton[1].draw(c);
        		
    		    // Draw the labels of the two options
        		bmp = bmpLib.loadBitmap("textEasy.png");
				c.drawBitmap(bmp,
	        			new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
	        			new Rect(getWidth() * 20/100, getHeight() * 12/20, getWidth() * 48/100, getHeight() * 18/20),
	        			null);
				
        		bmp = bmpLib.loadBitmap("textHard.png");
				c.drawBitmap(bmp,
	        			new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
	        			new Rect(getWidth() * 55/100, getHeight() * 12/20, getWidth() * 78/100, getHeight() * 18/20),
	        			null);
				
				// Draw the sound on/off toggle button
				btnToggle.draw(c);
	    		
	    		break;
	    	case GAMEPLAY:
	    		
	    		// For traditional controls, keep facing right
	    		if (!expertControls) {
	    			// With traditional controls the player is turned right on every frame it
	    			// stands on a platform; touches only jump.
	    			if (gw.player[0].onPlatform) {
	    				gw.dirControl(0, 1);
	    			}
	    		}

	    		// Update and draw the world
	    		gw.update();
	            gw.draw(c);
			
				// Draw the sound on/off toggle button
				btnToggle.draw(c);
	    		
	    		break;
	    	case PAUSED:
	    		// Draw the world
	    		gw.draw(c);
	    		
	    		// Draw the dimmed background over the paused game
	    		c.drawRect(0, 0, getWidth(), getHeight(), BackPaint);
	    		
	            // Draw the paused text
	    		bmp = bmpLib.loadBitmap("textPaused.png");
				c.drawBitmap(bmp,
	        			new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
	        			new Rect(tileWidth*8, getHeight()/2-tileHeight*2, getWidth()-tileWidth*8, getHeight()/2+tileHeight*2),
	        			null);
			
				// Draw the sound on/off toggle button
				btnToggle.draw(c);
	    		
	    		break;
	    	case SCORE_SCREEN:
	    		
	    		// Draw the world
	    		gw.draw(c);
	    		
	    		// Draw the dimmed background over the paused game
		    	c.drawRect(0, 0, getWidth(), getHeight(), BackPaint);
	    		
	    		// Draw the two options you can choose from
	    		btnButton[0].draw(c);
	    		btnButton[1].draw(c);
	    		
	    		// Slide the score card up
	    		if (scoreY > (int)(getHeight()*0.25)) {
	    			// The step scales with frame rate to keep the slide time steady: on an
	    			// 800-pixel screen it is 800/25*60/fps, 32 px per frame at 60 FPS and 64 at
	    			// 30, about 1920 px per second either way.
	    			scoreY -= getHeight()/25*60/(int) gameLoop.currentFPS();
	    		} 
	        	// lastTick stays -1 until the card reaches its resting place, so counting starts
	        	// only after the slide.
	        	if (lastTick == -1) {
	        		if (scoreY <= (int)(getHeight()*0.25)) {
	        			scoreY = (int)(getHeight()*0.25);
	        			lastTick = System.currentTimeMillis();
	        		}
	        	}
	        	
	    		
	            // Draw the score screen img
	        	Rect src = new Rect(0, 0, bmpLib.loadBitmap("score_card.png").getWidth(), bmpLib.loadBitmap("score_card.png").getHeight());
	    		Rect dst = new Rect(tileWidth*7, scoreY, getWidth()-tileWidth*5, scoreY+tileHeight*9);
	    		
	        	// Draw the score screen card
	        	c.drawBitmap(bmpLib.loadBitmap("score_card.png"), src, dst, null);
	        	
	        	// If it's time to increase the score
	        	if (lastTick != -1 && System.currentTimeMillis() > lastTick+scoreTicks) {
	        		long num_ticks = (System.currentTimeMillis()-lastTick)/scoreTicks;
	        		if (num_ticks < 1) { num_ticks = 1; }
	        		
	        		boolean playBlip = false, play1Up = false;
	        		for (int l = 0; l < num_ticks; l++) {
	        			// Counting stops at gw.maxScore, so later ticks add nothing and play no
	        			// sound.
	        			if (cur_score < gw.maxScore) {
	        				cur_score ++;
	        				playBlip = true;
	        				// Each multiple of rankStep advances the displayed rank, and the
	        				// rank-up sound then takes priority over the plain blip.
	        				if (cur_score % gw.rankStep == 0) {
	        					score_rank = gw.rankName[cur_score/gw.rankStep];
	        					play1Up = true;
	        				}
	        			}
	        		}
	        		
	        		// Play the one up sound
	        		if (play1Up) {
	        			playSound("Player_1Up_J&M", System.currentTimeMillis());
	        		} else 
	        		if (playBlip) {
	        			playSound("Menu_Blop", System.currentTimeMillis());
	        		}
	        		
	        		lastTick = System.currentTimeMillis();
	        	}
	        	
	        	// Print out the rank and score
	        	drawNumber(c, cur_score, (int)(tileWidth*14.5), scoreY+tileHeight*5/4, 0);	
	        	drawSmallWord(c, score_rank, (int)(tileWidth*14.5), scoreY+tileHeight*10/4, 0);
	        	
	        	// drawNumber draws nothing for negative values, so a missing top score (-1) shows
	        	// as blank.
	        	drawNumber(c, topscore, (int)(tileWidth*14.5), scoreY+tileHeight*21/4, 0);	
	        	// With no stored record toprank is -1; clamp it to 0 so rankName can be indexed.
	        	if (toprank == -1) { toprank = 0; }
	        	drawSmallWord(c, gw.rankName[toprank], (int)(tileWidth*14.5), scoreY+tileHeight*26/4, 0);
	        	
	        	// The NEW badge appears only when this run set the stored top score.
	        	if (gw.maxScore == topscore && score_is_new) {
		        	c.drawBitmap(bmpLib.loadBitmap("new.png"), 
		        			new Rect(0, 0, bmpLib.loadBitmap("new.png").getWidth(), bmpLib.loadBitmap("new.png").getHeight()),
		        			new Rect(dst.left+tileWidth*7/2, dst.top+tileHeight*13/2, dst.left+tileWidth*11/2, dst.top+tileHeight*15/2),
		        			null);
	        	}
	    		
		        if (gameOverTitle) {
		        	if (gameOverY < (int)(getHeight()*0.1)) {
		        		// Same frame-rate scaling at a smaller step: 800/40*60/60 = 20 px per
		        		// frame at 60 FPS, then held at a tenth of the height.
		        		gameOverY += getHeight()/40*60/(int)gameLoop.currentFPS();
		        	}
		        	if (gameOverY > (int)(getHeight()*0.1)) {
		        		gameOverY = (int)(getHeight()*0.1);
		        	}
		        	
					// Draw the game over logo
		        	src = new Rect(0, 0, bmpLib.loadBitmap("textGameOver.png").getWidth(), bmpLib.loadBitmap("textGameOver.png").getHeight());
		    		dst = new Rect(tileWidth*6+tileWidth, gameOverY-tileHeight, getWidth()-tileWidth*6+tileWidth, gameOverY+tileHeight*2);
					c.drawBitmap(bmpLib.loadBitmap("textGameOver.png"), src, dst, null);
		        } else {
		        	if (gameOverY < (int)(getHeight()*0.1)) {
		        		gameOverY += getHeight()/40*60/(int)gameLoop.currentFPS();
		        	}
		        	if (gameOverY > (int)(getHeight()*0.1)) {
		        		gameOverY = (int)(getHeight()*0.1);
		        	}
		        	
		            // Draw the score screen logo
		        	src = new Rect(0, 0, bmpLib.loadBitmap("textScore.png").getWidth(), bmpLib.loadBitmap("textScore.png").getHeight());
		    		dst = new Rect(tileWidth*8+tileWidth, gameOverY-tileHeight, getWidth()-tileWidth*8+tileWidth, gameOverY+tileHeight*2);
					c.drawBitmap(bmpLib.loadBitmap("textScore.png"), src, dst, null);
		        }
	    		
	    		break;
	    	}
	    	
	    	// Debug Text
	        if (debugText) {
	            debugpaint.setStyle(Paint.Style.FILL);
	            debugpaint.setARGB(255, 0, 0, 0);
	            c.drawRect(new Rect(0,this.getHeight()-70,300, this.getHeight()), debugpaint);
	            // Draw the FPS
	        	paint.setColor(Color.WHITE);
	        	paint.setTextSize(20);
	        	paint.setTypeface(Typeface.DEFAULT_BOLD);
	        	paint.setAntiAlias(true);
	    	    // Min and max are kept over the whole session.
	    	    int FPS = (int)gameLoop.currentFPS();
	        	if (FPS > maxFPS) { maxFPS = FPS; }
	        	if (FPS < minFPS) { minFPS = FPS; }
	    	    lastMsg = "FPS:" + FPS + " (" + maxFPS + "/" + minFPS + ")";
	    		c.drawText(lastMsg, 5, this.getHeight()-50, paint);
	        }
		}
	}
	
	// Controls the input for each state of the game
	public void checkInput() {
		
		// Whether the sound/pause toggle button is checked in this state
		boolean checkToggle = false;
		
		// Loop through the check input based on current game state
		switch(gameState) {
		// With a saved game, only buttons 0 (restore) and 1 (discard) are checked. A button shows
		// pressed while held, and its action fires only when the finger is lifted over it.
		case SPLASH_SCREEN:
			
    		// If you CAN restore from the last game
			if (((MainActivity) getContext()).gameIsRestorable) {
				
	            // Check for button 0 press
	        	for (int i = 0; i < btnButton.length-1; i++) {
	        		
	        		// If the button is pressed on the screen
	        		if (screenDown && btnButton[i].isTouched(screenTouchX, screenTouchY)) {
	        			
	    				// Toogle the state of the button
	    				if (!btnButton[i].isPressed) {
	    					btnButton[i].isPressed = true;
	    					
	    					// Play the menu sound
	    					playSound("Menu_Blop", System.currentTimeMillis());
	    				}
	        		} else

					// If the screen was released on the button
	        		if (screenReleased && btnButton[i].isTouched(screenTouchX, screenTouchY)) {
						
						// Return the screen is not released state
						screenReleased = false;
				        	
						// Toggle the state of the button
						btnButton[i].isPressed = false;
				        	
						// Depending on which button was pressed
						switch(i) {
						
						// Restore the last game
						case 0:
							((MainActivity) getContext()).restoreGameStatus();
							break;
						case 1:
							((MainActivity) getContext()).gameIsRestorable = false;
							break;
						}
					} else {
						
	    				// Toogle the state of the button
	    				btnButton[i].isPressed = false;
					}
	        	}
			}
			
    		break;
		case TITLE_SCREEN:
			
			// The title uses all three buttons with the same rule: pressed look while held, action
			// on release over the button, otherwise the pressed look is cleared.
			checkToggle = true;
			
	        // Check for button press
	    	for (int i = 0; i < btnButton.length; i++) {
	    		
	    		// If the button is pressed on the screen
	    		if (screenDown && btnButton[i].isTouched(screenTouchX, screenTouchY)) {
	    			
					// Toogle the state of the button
					if (!btnButton[i].isPressed) {
						btnButton[i].isPressed = true;
						
						// Play the menu sound
						playSound("Menu_Blop", System.currentTimeMillis());
					}
	    		} else 

				// If the screen was released on the button
	    		if (screenReleased && btnButton[i].isTouched(screenTouchX, screenTouchY)) {
					
					// Return the screen is not released state
					screenReleased = false;
			        	
					// Toggle the state of the button
					btnButton[i].isPressed = false;
			        	
					// Depending on which button was pressed
					switch(gameState) {
					case TITLE_SCREEN:
						
						// Depending on which button was pressed on the title screen
						switch(i) {
						case 0:
							
							// Start the BAM QUEST game
				    		pressedPlay(false);
							
							break;
						case 1:
	
							// Show the score screen
							changeGameState(State.SCORE_SCREEN, true);
							// Entered from the title, the score screen shows the "score" heading
							// instead of "game over".
							gameOverTitle = false;
							
							break;
						case 2:
							
							// Rate the game
							((MainActivity) getContext()).rateGame();
							
							break;
						}
						break;
					}
				} else {
					
	    			// Toogle the state of the button
	    			btnButton[i].isPressed = false;
				}
	    	}
			
			break;
		case GET_READY:
			
			checkToggle = true;
			
			break;
		case PICK_DIFFICULTY:
			
			// Only buttons 0 (easy) and 1 (hard) are used. Both start with three lives and differ
			// only in gw.easy, which fixes the coin target and score multiplier at 1.
			checkToggle = true;
			
	        // Check for button press
	    	for (int i = 0; i < btnButton.length-1; i++) {
	    		
	    		// If the button is pressed on the screen
	    		if (screenDown && btnButton[i].isTouched(screenTouchX, screenTouchY)) {
	    			
					// Toogle the state of the button
					if (!btnButton[i].isPressed) {
						btnButton[i].isPressed = true;
						
						// Play the menu sound
						playSound("Menu_Blop", System.currentTimeMillis());
					}
	    		} else 

				// If the screen was released on the button
	    		if (screenReleased && btnButton[i].isTouched(screenTouchX, screenTouchY)) {
					
					// Return the screen is not released state
					screenReleased = false;
			        	
					// Toggle the state of the button
					btnButton[i].isPressed = false;
			        	
					// Depending on which button was pressed
					switch(i) {
					case 0:
						
						// Start the easy level
						gw.easy = true;
						gw.nLives = 3;
						changeGameState(State.GET_READY, true);
						
						break;
					case 1:
						
						// Start the hard level
						gw.easy = false;
						gw.nLives = 3;
						changeGameState(State.GET_READY, true);
						
						break;
					}
				} else {
					
	    			// Toogle the state of the button
	    			btnButton[i].isPressed = false;
				}
	    	}
		
			break;
		case GAMEPLAY:
			
			checkToggle = true;
			
			break;
		case NUM_PLAYERS_SELECT:

			// Check the Wiimotes for input
			// Make both Wiimotes able to select number of players
	        for (int nplay = 0; nplay < gw.NUM_PLAYERS; nplay++) {

	        	// Add a player
	        	if (gameInput.keyPressed(GameInput.KEY_UP, nplay)) {
					gameInput.clearKeyPressed(GameInput.KEY_UP, nplay);
					soundSystem.playSound("menu_blop", System.currentTimeMillis());
					
					gw.numActivePlayers++;
					// Cycle upward: with NUM_PLAYERS 2 the count runs 1, 2, then 3 % 3 = 0, which
					// is raised back to 1.
					gw.numActivePlayers = gw.numActivePlayers % (gw.NUM_PLAYERS+1);
					if (gw.numActivePlayers < 1) { gw.numActivePlayers = 1; }
	
				// Remove a player
	        	} else if (gameInput.keyPressed(GameInput.KEY_DOWN, nplay)) {
					gameInput.clearKeyPressed(GameInput.KEY_DOWN, nplay);
					soundSystem.playSound("menu_blop", System.currentTimeMillis());

					gw.numActivePlayers--;
					// Cycle downward: going below 1 wraps to NUM_PLAYERS.
					if (gw.numActivePlayers < 1) { gw.numActivePlayers = gw.NUM_PLAYERS; }
	
				// Continue
	        	} else if (gameInput.keyPressed(GameInput.KEY_JUMP, nplay)) {
	            	gameInput.clearKeyPressed(GameInput.KEY_JUMP, nplay);
	
					// Move to the next state
					changeGameState(State.CHARACTER_SELECT, false);
					soundSystem.playSound("Menu_Splash_Bleep", System.currentTimeMillis());
	    		
				// Go back to the title screen
	        	} else if (gameInput.keyPressed(GameInput.KEY_BACK, nplay)) {
					gameInput.clearKeyPressed(GameInput.KEY_BACK, nplay);
					soundSystem.playSound("menu_tear", System.currentTimeMillis());

	        		// Change the game state
	    			changeGameState(State.TITLE_SCREEN, false);
				}
	        }
	        
			// If the screen is released
			if (screenReleased) {
				screenReleased = false;
				
				changeGameState(State.CHARACTER_SELECT, false);
				soundSystem.playSound("Menu_Splash_Bleep", System.currentTimeMillis());
			}
	        
	        
			break;
		case CHARACTER_SELECT:
			
			// Check the Wiimotes for input
			// Make both Wiimotes able to select character
	        for (int nplay = 0; nplay < gw.NUM_PLAYERS; nplay++) {

	        	// Select the previous player class
	        	if (gameInput.keyPressed(GameInput.KEY_UP, nplay)) {
					gameInput.clearKeyPressed(GameInput.KEY_UP, nplay);
					soundSystem.playSound("menu_blop", System.currentTimeMillis());
					
			        // Switch to the previous player class
		        	for (int i = 0; i < gw.playclass.size(); i++) {
		        		if (gw.playclass.get(i).equalsIgnoreCase(gw.player[nplay].label)) {
		        			
		        			// Get the index of the previous player
		        			int previ = i - 1;
		        			// Wrap from the first class to the last. If the current label is not
		        			// in playclass, nothing changes.
		        			if (previ < 0) {
		        				previ = gw.playclass.size() - 1;
		        			}
		        			
		        			// Switch to that player class
		        			gw.player[nplay].changePlayerLabel(gw.playclass.get(previ));
		        			
		        			// Break the loop
		        			break;
		        		}
		        	}
	
				// Select the next player class
	        	} else if (gameInput.keyPressed(GameInput.KEY_DOWN, nplay)) {
					gameInput.clearKeyPressed(GameInput.KEY_DOWN, nplay);
					soundSystem.playSound("menu_blop", System.currentTimeMillis());
					
			        // Switch to the next player class
		        	for (int i = 0; i < gw.playclass.size(); i++) {
		        		if (gw.playclass.get(i).equalsIgnoreCase(gw.player[nplay].label)) {
		        			gw.player[nplay].changePlayerLabel(gw.playclass.get((i + 1) % gw.playclass.size()));
		        			break;
		        		}
		        	}

				// Go back to the previous menu
	        	} else if (gameInput.keyPressed(GameInput.KEY_BACK, nplay)) {
	            	gameInput.clearKeyPressed(GameInput.KEY_BACK, nplay);
					soundSystem.playSound("menu_tear", System.currentTimeMillis());
		
	            	// Return to the previous state
	            	changeGameState(State.NUM_PLAYERS_SELECT, false);

				// Continue
	        	} else if (gameInput.keyPressed(GameInput.KEY_JUMP, nplay)) {
	            	gameInput.clearKeyPressed(GameInput.KEY_JUMP, nplay);

	            	// Check for character class uniqueness
	            	for (int y = 0; y < gw.numActivePlayers; y++) {
			        	for (int z = 0; z < gw.numActivePlayers; z++) {
			        		
			        		// If two different players picked the same class
			        		if (y != z && gw.player[y].label.equalsIgnoreCase(gw.player[z].label)) {
			        			soundSystem.playSound("menu_tear", System.currentTimeMillis());
			    				return;
			        		}
			        	}
			        }
					
					soundSystem.playSound("Menu_Splash_Bleep", System.currentTimeMillis());
					changeGameState(State.RULES_SELECT, false);
				}
	        }
	        
			// If the screen is released
			if (screenReleased) {
				screenReleased = false;
				
				changeGameState(State.RULES_SELECT, false);
				soundSystem.playSound("Menu_Splash_Bleep", System.currentTimeMillis());
			}
			
			break;
		case MAP_SELECT:

			// Check the Wiimotes for input
			// Make both Wiimotes able to select the arena
	        for (int nplay = 0; nplay < gw.NUM_PLAYERS; nplay++) {

				// Start that game
	        	if (gameInput.keyPressed(GameInput.KEY_JUMP, nplay)) {
	            	gameInput.clearKeyPressed(GameInput.KEY_JUMP, nplay);

					// Start the game on the selected arena
					soundSystem.playSound("Menu_Splash_Bleep", System.currentTimeMillis());
					// The state is changed before the arena loads, so the touch flags are cleared
					// and GAMEPLAY is set up first; then roundNum is reset and playArena runs.
					changeGameState(State.GAMEPLAY, true);
					
					// Set the number of rounds and lookup table for arenas
					gw.roundNum = 0;
					gw.playArena(menuScreen.rules_files.get(menuScreen.selected_rules), menuScreen.arena_files.get(menuScreen.selected_arena), 
							menuScreen.rules_files.get(menuScreen.selected_rules).substring(0, menuScreen.rules_files.get(menuScreen.selected_rules).length()-9) + "_funcs.lua");
					
	        	} else

	        	// Go back to rules selection
	        	if (gameInput.keyPressed(GameInput.KEY_BACK, nplay)) {
	            	gameInput.clearKeyPressed(GameInput.KEY_BACK, nplay);
					soundSystem.playSound("menu_tear", System.currentTimeMillis());

	            	// Return to the previous state
	            	changeGameState(State.RULES_SELECT, false);

				// Previous arena
	        	} else if (gameInput.keyPressed(GameInput.KEY_UP, nplay)) {
	            	gameInput.clearKeyPressed(GameInput.KEY_UP, nplay);
					soundSystem.playSound("menu_blop", System.currentTimeMillis());

					// Move to the previous arena file
			    	menuScreen.selected_arena--;
			    	menuScreen.bmp = null;
					if (menuScreen.selected_arena < 0) {
						menuScreen.selected_arena = menuScreen.arena_files.size() - 1;
					}
			        
				// Next arena
	        	} else if (gameInput.keyPressed(GameInput.KEY_DOWN, nplay)) {
	            	gameInput.clearKeyPressed(GameInput.KEY_DOWN, nplay);
					soundSystem.playSound("menu_blop", System.currentTimeMillis());

					// Move to the next arena file
					menuScreen.selected_arena++;
			    	menuScreen.bmp = null;
			    	if (menuScreen.selected_arena >= menuScreen.arena_files.size()) {
			    		menuScreen.selected_arena = 0;
			    	}
	        	}
	        	
	        }
	        
			break;
		case RULES_SELECT:

			// Check the Wiimotes for input
			// Make both Wiimotes able to select the rules
	        for (int nplay = 0; nplay < gw.NUM_PLAYERS; nplay++) {

				// Continue to arena selection
	        	if (gameInput.keyPressed(GameInput.KEY_JUMP, nplay)) {
	            	gameInput.clearKeyPressed(GameInput.KEY_JUMP, nplay);

					// Go to the arena select menu                    
					soundSystem.playSound("Menu_Splash_Bleep", System.currentTimeMillis());
					changeGameState(State.MAP_SELECT, false);
					
	        	} else

	        	// Go back to character selection
	        	if (gameInput.keyPressed(GameInput.KEY_BACK, nplay)) {
	            	gameInput.clearKeyPressed(GameInput.KEY_BACK, nplay);
					soundSystem.playSound("menu_tear", System.currentTimeMillis());

	            	// Return to the previous state
	            	changeGameState(State.CHARACTER_SELECT, false);

				// Previous rules
	        	} else if (gameInput.keyPressed(GameInput.KEY_UP, nplay)) {
	            	gameInput.clearKeyPressed(GameInput.KEY_UP, nplay);
					soundSystem.playSound("menu_blop", System.currentTimeMillis());

					// Move to the previous rules file
	            	menuScreen.selected_rules--;
					if (menuScreen.selected_rules < 0) {
						menuScreen.selected_rules = menuScreen.rules_files.size() - 1;
					}
					
				// Next rules
	        	} else if (gameInput.keyPressed(GameInput.KEY_DOWN, nplay)) {
	            	gameInput.clearKeyPressed(GameInput.KEY_DOWN, nplay);
					soundSystem.playSound("menu_blop", System.currentTimeMillis());

					// Move to the next rules file
	            	menuScreen.selected_rules++;
					if (menuScreen.selected_rules >= menuScreen.rules_files.size()) {
						menuScreen.selected_rules = 0;
					}
	        	}
	        	
	        }


			// If the screen is released
			if (screenReleased) {
				screenReleased = false;
				
				// Go to the arena select menu                    
				changeGameState(State.MAP_SELECT, false);
				soundSystem.playSound("Menu_Splash_Bleep", System.currentTimeMillis());
			}

			break;
		case PAUSED:
			
			checkToggle = true;
			
			break;
		// Button 0 returns to the title and button 1 shares the score; the share text marks a new
		// high score only when this run set the record.
		case SCORE_SCREEN:
			
	        // Check for button press
	    	for (int i = 0; i < btnButton.length-1; i++) {
	    		
	    		// If the button is pressed on the screen
	    		if (screenDown && btnButton[i].isTouched(screenTouchX, screenTouchY)) {
	    			
					// Toogle the state of the button
					if (!btnButton[i].isPressed) {
						btnButton[i].isPressed = true;
						
						// Play the menu sound
						playSound("Menu_Blop", System.currentTimeMillis());
					}
	    		} else 

				// If the screen was released on the button
	    		if (screenReleased && btnButton[i].isTouched(screenTouchX, screenTouchY)) {
					
					// Return the screen is not released state
					screenReleased = false;
			        	
					// Toggle the state of the button
					btnButton[i].isPressed = false;
			        	
					// Depending on which button was pressed
					if (i == 0) {
						
						// Return to the title state
	            		changeGameState(State.TITLE_SCREEN, true);
						
			    	} else
					if (i == 1) {
						
						// Check to see if you have the high score
						if (gw.maxScore == topscore && score_is_new) {
							((MainActivity) getContext()).shareScore("Bam Boys!", "Just attained a rank of " + gw.rankName[gw.curRank] + " (" + gw.maxScore + ") in Bam Boys! A NEW HIGH SCORE! \n\nhttps://play.google.com/store/apps/details?id=com.game.bam.boys.rjl");
						} else {
			            	((MainActivity) getContext()).shareScore("Bam Boys!", "Just attained a rank of " + gw.rankName[gw.curRank] + " (" + gw.maxScore + ") in Bam Boys! \n\nhttps://play.google.com/store/apps/details?id=com.game.bam.boys.rjl");
						}
					}
				} else {
					
	    			// Toogle the state of the button
	    			btnButton[i].isPressed = false;
				}
	    	}
			
			break;
		}

		// The toggle uses the same press-then-release rule. On menu screens it switches sound, in
		// GAMEPLAY it pauses, and in PAUSED it resumes.
		if (checkToggle) {
	    	
	    	// If the button is pressed on the screen
			if (screenDown && btnToggle.isTouched(screenTouchX, screenTouchY)) {
				
				// Toogle the state of the button
				if (!btnToggle.isPressed) {
					btnToggle.isPressed = true;
					
					// Play the menu sound
					playSound("Menu_Blop", System.currentTimeMillis());
				}
			} else 

				// If the screen was released on the button
			if (screenReleased && btnToggle.isTouched(screenTouchX, screenTouchY)) {
					
				// Return the screen is not released state
				screenReleased = false;
			        	
				// Toggle the state of the button
				btnToggle.isPressed = false;
			        	
				// Depending on which button was pressed
				switch (gameState) {
				case TITLE_SCREEN:
				case GET_READY:
				case PICK_DIFFICULTY:
							
					// Toggle the sound option
					if (soundVal == 0) {
						soundVal = 1;
						// sx selects the toggle face: 0 while sound is on, 15 while it is off,
						// also used as the paused face.
						btnToggle.sx = 0;	
						playSound("Menu_Blop", System.currentTimeMillis());
						
						((MainActivity)getContext()).runOnUiThread(new Runnable() {
							public void run() {
								// A Toast needs a thread with a Looper, hence the post to the
								// activity's UI thread.
								Toast toast = Toast.makeText(getContext(), "Sound On", Toast.LENGTH_SHORT);
								toast.show();
						  	}
						});
						
					// If sound was enabled
					} else {
						soundVal = 0;
						btnToggle.sx = 15;	
						
						((MainActivity)getContext()).runOnUiThread(new Runnable() {
							public void run() {
								Toast toast = Toast.makeText(getContext(), "Sound Off", Toast.LENGTH_SHORT);
								toast.show();
						  	}
						});

					}
					
					// save settings
					SharedPreferences.Editor editor = mSettings.edit();
					// Stored as the string "1" or "0", which initGame reads back with parseInt.
					editor.putString("sound_on", Integer.toString(soundVal));
					// commit writes synchronously, so the setting is on disk before the next
					// frame.
					editor.commit();
					
					// Mute or unmute the sound system
					if (soundVal == 0) {
						soundSystem.muted = true;
					} else {
						soundSystem.muted = false;
						playSound("Menu_Blop", System.currentTimeMillis());
					}
					
					break;
				case GAMEPLAY:
					
					// The paused face is set before switching state.
					btnToggle.sx = 15;
					changeGameState(State.PAUSED, true);
							
					break;
				case PAUSED:

					unpauseGame();

					break;
				}
			} else {
				
				// Toogle the state of the button
				btnToggle.isPressed = false;
			}
		}
		
		// Screen releases that move on from the splash and get ready screens
		switch (gameState) {
		// This runs after the toggle check, which clears screenReleased when the release landed on
		// the toggle. That way tapping sound on or off on the get-ready screen does not also start
		// play.
		case SPLASH_SCREEN:
			
			// Go to the title screen unless a game can be restored
			if (!((MainActivity) getContext()).gameIsRestorable && screenReleased) {
				screenReleased = false;
				changeGameState(State.TITLE_SCREEN, false);
				soundSystem.playSound("Menu_Splash_Bleep", System.currentTimeMillis());
			}
			
			break;
		case GET_READY:
			
			// Start playing once the screen is released
			if (screenReleased) {
				screenReleased = false;
				changeGameState(State.GAMEPLAY, false);
				soundSystem.playSound("Menu_Splash_Bleep", System.currentTimeMillis());
			}
			
			break;
		default:
			break;
		}
	}

	// Resume gameplay from the paused state
	public void unpauseGame() {
    	hideAd();
    	btnToggle.sx = 0;
		// The state is set directly, not through changeGameState, so the touch flags, button
		// layout and ads set there are left as they are; hideAd and reset_dt repeat what entering
		// GAMEPLAY does.
		gameState = State.GAMEPLAY;
		gw.drawPaused = false;
		playSound("Menu_Blop", System.currentTimeMillis());
		gw.reset_dt();
	}
	
	// Shows a popup message
	public void showMessage(final CharSequence title, final CharSequence msg) {
		// Posted to the view so the dialog is built on the UI thread.
		this.post(new Runnable() {
			public void run() {
				AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
				alertDialog.setTitle(title);
				alertDialog.setMessage(msg);
				alertDialog.show();
				// Just show the message.  No further actions.
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { }
				});
			}
		});
	}
	
	// Load up a bitmap
	public Bitmap loadBitmap(String file) {
		Bitmap bmp = null;
		// Before initGame creates the library, this shows an error dialog and returns null.
		if (null != bmpLib)
			bmp = bmpLib.loadBitmap(file);
		else
			showMessage("error", "file not found: " + file);
		return bmp;
	}
	
	// Get the current frames per second
	public double FPS() {
		return gameLoop.currentFPS();
	}
	
	/*************************************************
	 * Game State Controlling
	 *************************************************/
	
	public int numActivePlayers() {
		return gw.numActivePlayers;
	}
	
	/**
	 * Returns the winner index only when it names an active player; otherwise -1, also when there
	 * is no world.
	 */
	public int arenaWinner() {
		
		// If the world exists and has a value
		if (gw != null && gw.arena_winner >= 0 && gw.arena_winner < gw.numActivePlayers) {
			return gw.arena_winner;
		}
		
		return -1;
	}
	
	// Change the game state of the world
	public void changeGameState(State newstate, boolean stopmusic) {
		
		// Clear every touch flag so a press or release from the previous screen cannot trigger
		// anything on the new one.
		screenDownLeft = false;
		screenDownLeftUpper = false;
		screenDownRight = false;
		screenDownRightUpper = false;
		screenDown = false;
		screenReleased = false;
		menuScreen.bmp = null;
		// Menu screen state is reset so the new screen starts without cached artwork or pending
		// splash sound.
		menuScreen.start_time = -1;
		menuScreen.splash_snd = false;

		// Stop the music (if it's supposed to be stopped)
		if (stopmusic) {
			stopMusic();
		}
		
		// Change the game state
		gameState = newstate;
		
		// Start any game state logic at this point
		switch(gameState) {
		case SPLASH_SCREEN:
			
			// Just for good measure
			hideAd();
			
			((MainActivity) getContext()).checkRestoreGameStatus();
			
    		// If you CAN restore from the last game
			if (((MainActivity) getContext()).gameIsRestorable) {
				
            	// Set the button positions and callback states
	            btnButton[0].position.x = getWidth()/2 - btnButton[0].w - tileWidth * 2;
	            // Two buttons centred two tiles either side of the middle, seven tiles down; sy
	            // picks the face drawn from buttons.png.
	            btnButton[0].position.y = tileHeight * 7;
				btnButton[0].sy = 98;
				btnButton[0].isPressed = false;
	
	            btnButton[1].position.x = getWidth()/2 + tileWidth * 2;
	            btnButton[1].position.y = tileHeight * 7;
				btnButton[1].sy = 112;
				btnButton[1].isPressed = false;
			}
			
			break;
		// drawPaused suspends onDraw while the title arena reloads, and is cleared at the end of
		// this case.
		case TITLE_SCREEN:
			
			// Pause the game
			drawPaused = true;
			
			// update the game status
    		((MainActivity) getContext()).updateGameStatus();
    		
    		// Just for good measure
    		hideAd();
			
    		// Reset the characters
			for (int i = 0; i < gw.NUM_PLAYERS; i++) {
		        // Players take the first classes in order, so playclass needs at least NUM_PLAYERS
		        // entries.
		        gw.player[i].changePlayerLabel(gw.playclass.get(i));
		        gw.player[i].timer = -1;
			}
			
			// Captured before roundNum is reset; it decides whether the rate button appears.
			int oldround = gw.roundNum;
			
			// Reset the level to the autoplay mode
	    	gw.roundNum = 0;
			// The title runs an automatic demo with every player in the title arena.
			gw.numActivePlayers = gw.NUM_PLAYERS;
			gw.playArena("title_init.lua", "bamquest_title.lua", "title_funcs.lua");
			gw.onTitle = true;
			gw.update(true);
			
			// Hide the scores on the arena
			gw.drawScore = false;
			gw.drawPaused = false;
			
			// Play the title sound
			soundSystem.playSound("Menu_Splash_Bleep", System.currentTimeMillis());

			gw.auto_con.on = true;
			
			// Set the button positions and callback states
            btnButton[0].position.x = getWidth()/2 - btnButton[0].w - tileWidth * 3;
            btnButton[0].position.y = tileHeight * 7;
			btnButton[0].sy = 0;
			btnButton[0].isPressed = false;
			
            btnButton[1].position.x = getWidth()/2 + tileWidth * 3;
            btnButton[1].position.y = tileHeight * 7;
			btnButton[1].sy = 14;
			btnButton[1].isPressed = false;
			
			// Move the rate button off the screen if need be
            btnButton[2].position.x = getWidth()/2 - btnButton[2].w - tileWidth * 3;
            btnButton[2].position.y = tileHeight * 9;
			btnButton[2].isPressed = false;
            
            // The rate button is parked four tiles above the screen until a round of 3 or more was
            // reached or the top score is at least 200.
            if (oldround < 3 && topscore < 200) {
            	btnButton[2].position.y = -tileHeight*4;
            } else {
            	btnButton[2].sy = 28;
            }
    		
			btnToggle.isPressed = false;
			btnToggle.sy = 0;
			if (soundVal == 1)
				btnToggle.sx = 0;
			else
				btnToggle.sx = 15;
			
			showTopAd();
			
			drawPaused = false;
			
			break;
		case NUM_PLAYERS_SELECT:
			
			// Show the ad if it's being hidden
			showBotAd();
			
			break;
		case MAP_SELECT:
			
			// Show the ad if it's being hidden
			showBotAd();
			
            // Update the map list if you're coming to the map select menu
            menuScreen.updateMapList();

            // Reset arena wins per player
            for (int i = 0; i < gw.NUM_PLAYERS; i++) {
            	// Arena wins are reset every time map selection is entered.
            	gw.player[i].arena_wins = 0;
            }

            // Set the score continue to allow a selection of arenas
            menuScreen.score_continue = true;
			
			break;
		case GET_READY:
			
			// Hide the scores on the arena
			gw.drawScore = false;
			
			btnToggle.isPressed = false;
			btnToggle.sy = 0;
			if (soundVal == 1)
				btnToggle.sx = 0;
			else
				btnToggle.sx = 15;
			
			break;
		case PICK_DIFFICULTY:
			
			// Update the game status display
    		((MainActivity) getContext()).updateGameStatus();

            // Set the button positions and callback states
            btnButton[0].position.x = getWidth()/2 - btnButton[0].w - tileWidth * 3;
            btnButton[0].position.y = tileHeight * 7;
			btnButton[0].sy = 70;
			btnButton[0].isPressed = false;
			
            btnButton[1].position.x = getWidth()/2 + tileWidth * 3;
            btnButton[1].position.y = tileHeight * 7;
			btnButton[1].sy = 84;
			btnButton[1].isPressed = false;
			
			// Hide the scores on the arena
			gw.drawScore = false;
			
			btnToggle.isPressed = false;
			btnToggle.sy = 0;
			if (soundVal == 1)
				btnToggle.sx = 0;
			else
				btnToggle.sx = 15;
			
			break;
		case GAMEPLAY:

			// Make sure ad is hidden
			hideAd();
    		
    		// Reset the draw changer
			gw.reset_dt();
			gw.drawPaused = false;
	    	
			// Reset the sound button
			btnToggle.isPressed = false;
			btnToggle.sy = 14;
			btnToggle.sx = 0;
			
			// Draw the score on the game play screen
			gw.drawScore = true;
			
			break;
		case PAUSED:
			
			// Stop the game from modifying any of the actors
			gw.drawPaused = true;
			
			// Show the ad
			showBotAd();
            
			break;
		case SCORE_SCREEN:
			
			// Show the ad because you're on the game over screen
			showBotAd();
			
    		// Update the game status display
    		((MainActivity) getContext()).updateGameStatus();
			
			// The card starts just below the screen and slides up to a quarter of the height in
			// onDraw; the title starts four tiles above the top and slides down.
			scoreY = getHeight();
            gameOverY = -tileHeight*4;
			
        	gw.drawScore = false;
			int maxScore = gw.roundNum+1;
			if (gw.easy) { maxScore = 1; }
			if (maxScore < 1) { maxScore = 1; }
        	// Multiply the collected score by the level reached (roundNum+1), or by 1 on easy.
        	// Example: 30 points finishing on roundNum 4 in hard mode becomes 150.
        	gw.maxScore *= maxScore;
        	// Rank is the number of whole rankSteps in the score and indexes rankName, so rankName
        	// needs an entry for maxScore / rankStep.
        	gw.curRank   = gw.maxScore / gw.rankStep;
        	cur_score = 0;
        	// The count-up starts at zero with the lowest rank.
        	score_rank = gw.rankName[0];
        	lastTick = -1;
        	
        	if (gw.maxScore > 0) {
        		// Spread the count-up over about three seconds: 150 points gives 3000/150 = 20 ms
        		// per point.
        		scoreTicks = 3000/gw.maxScore;
        		// Keep at least one millisecond per score tick
        		if (scoreTicks < 1) { scoreTicks = 1; }
        	}
        	else                    { scoreTicks = -1; }
        	// Cap at 50 ms so small scores still count briskly: 10 points would be 300 ms each,
        	// but run at 50, half a second in all.
        	if (scoreTicks > 50) {
        		scoreTicks = 50;
        	}
        	
            // Set the button positions and states
            btnButton[0].position.x = tileWidth;
            btnButton[0].position.y = tileHeight*6;
    		btnButton[0].sy = 42;
			// Catch up on points missed between frames: at 20 ms per point and 65 ms since the
			// last tick, 65/20 = 3 points are added this frame.
			btnButton[0].isPressed = false;
			
            btnButton[1].position.x = tileWidth;
            btnButton[1].position.y = tileHeight*9;
    		btnButton[1].sy = 56;
			btnButton[1].isPressed = false;
			
            // Both keys must be present, or the record counts as missing (-1). Values are stored
            // as strings and parsed back with parseInt.
            if ( mSettings.getString("topscore", null)!=null &&  mSettings.getString("toprank", null)!=null) {
            	  
            	// Restore preferences
                topscore = Integer.parseInt(mSettings.getString("topscore", null));
                toprank  = Integer.parseInt(mSettings.getString("toprank", null));
            } else {
            	topscore = -1;
            	toprank  = -1;
            }
            
            // Only a positive score above the stored one is saved; with no record topscore is -1,
            // so any positive score wins.
            score_is_new = false;
            if (gw.maxScore > topscore && gw.maxScore > 0) {
            
            	// We need an Editor object to make preference changes.
            	SharedPreferences.Editor editor = mSettings.edit();
            	  
            	editor.putString("topscore", Integer.toString(gw.maxScore));
            	editor.putString("toprank", Integer.toString(gw.curRank));
            	
            	editor.commit();
            	
            	topscore = gw.maxScore;
                toprank = gw.curRank;
            	score_is_new = true;
            }
    		
	    	// Pause the game
	    	gw.drawPaused = true;
			
			break;
		}
		
	}
	
	// Do this when the menu button is pressed
	public void menuPressed(int player) {
		
		// Button does different things depending on the game state
		switch (gameState) {
		// On the title the menu key opens player selection; during play it ends the level toward
		// the score screen.
		case TITLE_SCREEN:

			// Remove the big title
			bmpLib.removeBitmap("BamBoysTitle2.png");
    		
	        // Start the player selection process, without the keys the title demo left pressed
	        changeGameState(State.NUM_PLAYERS_SELECT, true);
	        gameInput.clearAll();
	        soundSystem.playSound("Menu_Splash_Bleep", System.currentTimeMillis());
			
			break;
		case GAMEPLAY:
			
			// End the current round
			gw.endLevel("score_screen");
			
			break;
		}
	}
	
	// Shows the ad at the top of the screen
	public void showTopAd() {
		
		// Show the ad
		((MainActivity)getContext()).runOnUiThread(new Runnable() {
			public void run() {
				
				// Get the layout paramters for the admob ad banner
				RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) adView.getLayoutParams();
				// Anchor the banner to the top; a value of 0 removes the bottom and below rules.
				layoutparams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
				layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				layoutparams.addRule(RelativeLayout.BELOW, 0);
				adView.setLayoutParams(layoutparams);
				
				// Make the view visible
				adView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	// Shows the ad at the bottom of the screen
	public void showBotAd() {
		
		// Show the ad
		((MainActivity)getContext()).runOnUiThread(new Runnable() {
			public void run() {
				
				// Get the layout paramters for the admob ad banner
				RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) adView.getLayoutParams();
				// Anchor the banner to the bottom, removing the top and below rules.
				layoutparams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
				layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
				layoutparams.addRule(RelativeLayout.BELOW, 0);
				adView.setLayoutParams(layoutparams);
				
				// Make the view visible
				adView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	// Hides the ad if it's shown
	public void hideAd() {
		// Visibility is read on the calling thread. Hiding and a fresh ad request are posted to
		// the UI thread, and nothing happens if the banner is already hidden.
		if (adView.getVisibility() == View.VISIBLE) {
			((MainActivity)getContext()).runOnUiThread(new Runnable() {
				public void run() {
					adView.setVisibility(View.INVISIBLE);
					adView.loadAd(new AdRequest());
				}
			});
		}
	}
	
	/*************************************************
	 * Touch Handling
	 *************************************************/
	
	@Override 
	public boolean onTouchEvent(MotionEvent event){
		int action = MotionEventCompat.getActionMasked(event);
		// The action index names the pointer that went down or up, so with two fingers the
		// coordinates are those of the finger that changed.
		int index = MotionEventCompat.getActionIndex(event);
		int xPos = -1;
		int yPos = -1;
		
		if (event.getPointerCount() > 1) {
			xPos = (int) MotionEventCompat.getX(event, index);
			yPos = (int) MotionEventCompat.getY(event, index);
		} else {
			xPos = (int) MotionEventCompat.getX(event, index);
			yPos = (int) MotionEventCompat.getY(event, index);
		}
		
		// Update the arrow controls
		if (gameState == State.GAMEPLAY) {
			// In GAMEPLAY with expert controls, a left-half touch steers and a right-half touch
			// jumps; otherwise any touch jumps. The upper-half flags are cleared only by a release
			// in the upper half.
			switch (action) {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN: {
				
				// Turn on the auto controller
				gw.auto_con.on = true;
				
				// If you clicked the left side of the screen
				if (xPos < getWidth()/2) {
					screenDownLeft = true;
					if (yPos < getHeight()/2) { screenDownLeftUpper = true; }
					else                      { screenDownLeftUpper = false; }
					
				// Clicked the right side of the scren
				} else {
					screenDownRight = true;
					if (yPos < getHeight()/2) { screenDownRightUpper = true; }
					else 		              { screenDownRightUpper = false; }
				}
				screenDown = true;
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				
				// Un-touched the left side of the screen
				if (xPos < getWidth()/2) {
					screenDownLeft = false;

					// If you released the top part
					if (yPos < getHeight()/2) { screenDownLeftUpper = false; }

				// Un-touched the right side of the screen
				} else {
					screenDownRight = false;
					
					// Released the top half
					if (yPos < getHeight()/2) { screenDownRightUpper = false; }
				}
				
				screenDown = false;
				break;
			}

        	// Events over the toggle button leave movement and jumping unchanged.
        	if (!btnToggle.isTouched(xPos, yPos)) {
			// Control the arrows
			
				if (expertControls) {
					// Without a left-half touch the player is steered right, so in expert play the
					// player always moves one way or the other.
					if (screenDownLeft) { gw.dirControl(0, -1); }
					else                { gw.dirControl(0, 1);  }
					
					if (screenDownRight) { gw.jumpControl(0, true);  }
					else                 { gw.jumpControl(0, false); }
				} else {
					if (screenDown) { gw.jumpControl(0, true);  }
					else            { gw.jumpControl(0, false); }
				}
        	}
					
		}
		
		// Only the first finger down and the last finger up set screenDown, screenReleased and the
		// touch point used by menus.
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			
			screenDown = true;
			screenReleased = false;
			
			// Save the screen coords when touched
			screenTouchX = xPos;
			screenTouchY = yPos;
			
			break;
		}
		case MotionEvent.ACTION_UP:
			
			screenDown = false;
			// Stays true until a handler consumes it or changeGameState clears it.
			screenReleased = true;
			
			// Save the screen coords when released
			screenTouchX = xPos;
			screenTouchY = yPos;
			
			break;
		}
		
		return true;
	}
	
	public static String actionToString(int action) {
		switch (action) {
			case MotionEvent.ACTION_DOWN: return "Down";
			case MotionEvent.ACTION_MOVE: return "Move";
			case MotionEvent.ACTION_POINTER_DOWN: return "Pointer Down";
			case MotionEvent.ACTION_UP: return "Up";
			case MotionEvent.ACTION_POINTER_UP: return "Pointer Up";
			case MotionEvent.ACTION_OUTSIDE: return "Outside";
			case MotionEvent.ACTION_CANCEL: return "Cancel";
		}
		// Any other action gives an empty string.
		return "";
	}
	
	/*******************************************************
	* Load Code After Loading Screen is Complete
	*******************************************************/
	
	public void pressedPlay(Boolean reloading) {
		// loadingDone stays false until the end of this method; the dialog's worker thread
		// dismisses the dialog once it turns true.
		loadingDone = false;
		
		// Show a loading dialog until loading is done
		((MainActivity)getContext()).runOnUiThread(new Runnable() {
			public void run() {
				final ProgressDialog ringProgressDialog = ProgressDialog.show(getContext(), "", 
						" Loading ...", false);
				ringProgressDialog.setCancelable(true);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							while (!loadingDone) {
							}
						} catch (Exception e) { }
						ringProgressDialog.dismiss();
					}
				}).start();
			}
		});
        
        // Reset the players
		gw.resetPlayers();
		gw.resetScore();
			Random r = new Random();
			// A random class is chosen for the single player, and its index is kept in
			// restore_pnum.
			gw.restore_pnum = r.nextInt(gw.playclass.size());
			gw.player[0].changePlayerLabel(gw.playclass.get(gw.restore_pnum));

    	// Ask for the difficulty
        if (!reloading) {
        	// When reloading, difficulty selection is skipped.
        	changeGameState(State.PICK_DIFFICULTY, false);
        }
        
        // Start the first level of BAM Quest
        gw.roundNum = 0;
        gw.numActivePlayers = 1;
        
        // Set the default jump velocity
        gw.PLAYER_JUMP_VELOCITY = gw.PLAYER_JUMP_VELOCITY_ORIG;
        gw.playArena("quest_init.lua", "bamquest_firstlevel.lua", "quest_funcs.lua");
        gw.onTitle = false;
			
		// The world stays drawPaused until entering GAMEPLAY clears it.
		gw.update(true);
						
		// Pause the world
		gw.drawPaused = true;
		
		// Play the start of game sound
		soundSystem.playSound("Menu_Splash_Bleep", System.currentTimeMillis());
		loadingDone = true;
		
		
    }
	
	// Draw a number like a scoreboard
	public void drawNumber(Canvas c, int s, int x, int y, int enlarge) {
		Rect score_src = new Rect();
		score_src.top = 0; score_src.bottom = 10;
		LinkedList<Integer> stack = new LinkedList<Integer>();
		
		// Zero still draws a single digit; negative values push nothing and draw nothing.
		if (s != 0) {
			while (s > 0) {
				// Digits come out least significant first and the stack reverses them: 305 pushes
				// 5, 0, 3 and draws 3, 0, 5 left to right.
				stack.push(s % 10);
				s /= 10;
			}
		} else {
			stack.push(0);
		}
		
		int i = 0;
		while (!stack.isEmpty()) {
			// Each digit is a 7 by 10 cell in score_text.png at digit*7, drawn one tile wide per
			// digit.
			score_src.left  = stack.pop()*7;
			score_src.right = score_src.left + 7;
			// enlarge grows the box by enlarge at the top-left and by twice that at the
			// bottom-right.
			c.drawBitmap(bmpScore, score_src,
					new Rect(tileWidth*i+x-enlarge, y-enlarge, tileWidth*(i+1)+x+enlarge*2, tileHeight+y+enlarge*2), null);
			i++;
		}
	}
	
	// Draw a word like a scoreboard
	public void drawSmallWord(Canvas c, String msg, int x, int y, int enlarge) {
		
		// If the message isn't blank
		if (msg != "") {

			Bitmap bmp = getSmallWord(msg);
			c.drawBitmap(bmp, 
        			new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
        			new Rect(x-enlarge, y-enlarge, bmp.getWidth()/7*tileWidth+x+enlarge*2, tileHeight+y+enlarge*2),
        			null);		
			
		}
	}
	
	// Gets a word like a scoreboard
	public Bitmap getSmallWord(String msg) {
		if (msg != "") {

        	// Measure the word and create a bitmap for it
        	int pix_len = 0;
        	for (int i = 0; i < msg.length(); i++) {
        		if      (msg.charAt(i) == 'I') { pix_len += 3; }
        		else if (msg.charAt(i) == 'T') { pix_len += 8; }
        		else                           { pix_len += 7; }
        	}
        	Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        	// Height 10 matches the glyph rows copied below; drawSmallWord scales the result up to
        	// tile size.
        	Bitmap bmp = Bitmap.createBitmap(pix_len, 10, conf);
            Canvas tmp_c = new Canvas(bmp);
            
            Rect src = new Rect(0, 0, 7, 10);
            Rect dst = new Rect(0, 0, 7, 10);
            int next_dst = 0;
            int let_off, x_off;
            for (int i = 0; i < msg.length(); i++) {
            	
            	// Find the letter in the small font sheet
            	let_off = msg.charAt(i)-'A';
            	x_off = let_off*7;
            	// Letter slots in smallText.png are 7 pixels wide except T, which takes 8, so
            	// every letter after T sits one pixel further right. Example: 'V' is index 21, so
            	// x_off = 21*7 + 1 = 148.
            	if (let_off >= 'U'-'A') { x_off += 1; }
            	src.left = x_off;
            	dst.left = next_dst;

            	if (msg.charAt(i) == 'I') {
	            	src.right = x_off+3;
	            	dst.right = next_dst+3;
            	} else if (msg.charAt(i) == 'T') {
	            	src.right = x_off+8;
	            	dst.right = next_dst+8;
            	} else {
	            	src.right = x_off+7;
	            	dst.right = next_dst+7;
            	}
            	tmp_c.drawBitmap(bmpSmallText, src, dst, null);
            	next_dst = dst.right;
            }
            
            return bmp;
		}
		
		return null;
	}

}
