/*
 * Draws the game's menu screens onto a Canvas and keeps the arena and rules script lists that the
 * pickers step through. The screens are a timed splash, a timed title image, player-count,
 * character, rules and arena pickers, and a round score or final winner screen. The constructor
 * fills arena_files with every .lua name under maps and rules_files with every _init.lua name
 * under scripts/rules, and updateMapList later narrows arena_files to the maps the selected rules
 * allow. The timed screens share start_time, where -1 marks an unstarted timer, and the title and
 * arena screens share bmp as a lazily loaded image. Every screen uses the one Paint and sets its
 * size, alignment or colour before drawing.
 */
package com.game.bam.boys.rjl;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import com.game.bam.boys.rjl.GameView.State;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MenuScreen
{
	private GameView view;
	private Typeface fontFace;
	private Paint fontPaint;
	/**
	 * Millisecond timestamp of the first frame of a timed screen; while it is -1 the next
	 * draw_splash or draw_title call stamps it, and nothing in this class sets it back to -1.
	 */
	public long start_time = -1;
	/**
	 * Set once the beep has played, so it fires only on the first frame of the 1–4 second window
	 * rather than on every frame.
	 */
	public boolean splash_snd = false;
	private Random r = new Random();
	/**
	 * Image shared by draw_title (title art) and draw_arena_select (arena preview); either method
	 * loads a new image only while this is null.
	 */
	public Bitmap bmp = null;
	
	/**
	 * Index into arena_files; draw_arena_select wraps it back to 0 when it points past the end,
	 * for example after updateMapList shrinks the list.
	 */
	public int selected_arena = 0;
	/**
	 * Bare file names with the .lua suffix, not paths; the display name is the name minus those 4
	 * characters.
	 */
	public List<String> arena_files = new ArrayList<String>();
	public int selected_rules = 0;
	/**
	 * Rules script names ending in _init.lua; the game-type name is the part before that
	 * 9-character suffix.
	 */
	public List<String> rules_files = new ArrayList<String>();
	/**
	 * Which score-screen option is highlighted: true for CONTINUE, false for EXIT.
	 */
	public boolean score_continue = true;
	
	public MenuScreen(GameView g)
	{

		this.view = g;
		
		/* Create a new Typeface */
		fontFace = Typeface.createFromAsset(view.getResources().getAssets(), "fonts/orangekid.ttf");
		
		/* Create a new paint with default settings */
		fontPaint = new Paint();
		// Opaque white; size 40 is the base size that each draw method returns to after drawing
		// larger headings.
		fontPaint.setARGB(255, 255, 255, 255);
		fontPaint.setAntiAlias(true);
		fontPaint.setTypeface(fontFace);
		fontPaint.setTextSize(40.0f);
		
		AssetManager aMan = g.getContext().getAssets();
		try
		{
			// AssetManager.list returns names relative to the folder; if listing throws, the trace
			// is printed and the list stays empty.
			String[] all_files = aMan.list("maps");
			for(int i = 0; i < all_files.length; i++) {
				if(all_files[i].endsWith(".lua")) {
					arena_files.add(all_files[i]);
				}
			}
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		
		try
		{
			String[] all_files = aMan.list("scripts/rules");
			for(int i = 0; i < all_files.length; i++) {
				// Only names ending in _init.lua count as game types; other files in the folder
				// are skipped.
				if(all_files[i].endsWith("_init.lua")) {
					rules_files.add(all_files[i]);
				}
			}
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs a 5-second splash from wall-clock time, one frame per call: 0–1 s black, 1–4 s the
	 * caption with one beep, 4–5 s black, and after that each call asks the view to switch to
	 * TITLE_SCREEN.
	 */
	public void draw_splash(Canvas c) 
	{
		if (start_time == -1) {
			start_time = System.currentTimeMillis();
		}
		
		long delta_time = System.currentTimeMillis()-start_time;
		
		if (delta_time < 1000) { 
			//black background
			c.drawColor(Color.BLACK);
		}
		else if (delta_time < 4000) { 
			//play sound, display text
			if(splash_snd == false) {
				splash_snd = true;
			view.playSound("arcade_beep", System.currentTimeMillis());
			}
			fontPaint.setTextAlign(Align.CENTER);
			// Subtracting half of descent plus ascent centres the text vertically because ascent
			// is negative; with ascent -30 and descent 8 the baseline sits 11 px below mid-height.
			c.drawText("based on a true story...", c.getWidth()/2, (int) (c.getHeight()/2 - ((fontPaint.descent() + fontPaint.ascent()) / 2)), fontPaint);
		}
		else if (delta_time < 5000) { 
			//black background
			splash_snd = false;
			c.drawColor(Color.BLACK);
		}
		else
		{
			view.changeGameState(State.TITLE_SCREEN, true);
		}
	}
	
	/**
	 * Opens images/<name> from the app assets; an unopenable file throws IOException, while
	 * undecodable data makes BitmapFactory return null.
	 */
	private Bitmap getBitmapFromAsset(String strName) throws IOException {
		AssetManager assetManager = view.getResources().getAssets();
		InputStream istr = assetManager.open("images/" + strName);
		Bitmap bitmap = BitmapFactory.decodeStream(istr);
		istr.close();
		return bitmap;
	}
	
	private Bitmap getBitmapFromMapAsset(String strName) throws IOException {
		AssetManager assetManager = view.getResources().getAssets();
		InputStream istr = assetManager.open("maps/" + strName);
		Bitmap bitmap = BitmapFactory.decodeStream(istr);
		istr.close();
		return bitmap;
	}
	
	/**
	 * Logs an asset error and returns null instead of throwing, so callers must check for null
	 * before drawing.
	 */
	private Bitmap loadBitmap(String file) {
			Bitmap b = null;
			try {
				b = getBitmapFromAsset(file);
			} catch (IOException e) {
				Log.i("menuscreen.loadbitmap.error", e.getMessage());
			}
			return b;
	}
	
	/**
	 * Same as loadBitmap but reads from the maps folder, where the arena preview images sit beside
	 * the .lua files.
	 */
	private Bitmap loadMapBitmap(String file) {
		Bitmap b = null;
		try {
			b = getBitmapFromMapAsset(file);
		} catch (IOException e) {
			Log.i("menuscreen.loadbitmap.error", e.getMessage());
		}
		return b;
	}
		
		
	/**
	 * Loads the title art only when start_time is -1, stretches it over the whole view for 20 s,
	 * then drops bmp, moves to player-count select and plays a bleep.
	 */
	public void draw_title(Canvas c)
	{
		if(start_time == -1)
		{
			start_time = System.currentTimeMillis();
			bmp = loadBitmap("BamBoysTitle2.png");
		}
		// The 20 s is counted from whatever start_time holds, and draw_splash writes the same
		// field.
		if(System.currentTimeMillis() - start_time < 20000)
		{
			if (bmp != null) {
					c.drawBitmap(bmp, new Rect(0,0, bmp.getWidth(), bmp.getHeight()), 
							new Rect(0,0, view.getWidth(), view.getHeight()), null);
				}
						
		}
		else {
			// Releasing bmp lets draw_arena_select load its own preview into the same field.
			bmp = null;
			view.changeGameState(State.NUM_PLAYERS_SELECT, true);
			view.playSound("splash_bleep", System.currentTimeMillis());
		}
	}

	public void draw_char_select(Canvas c, GameObject[] player, int numplay)
	{		
		c.drawColor(Color.DKGRAY);
		
		fontPaint.setTextAlign(Align.CENTER);
		
		fontPaint.setTextSize(60.0f);
		c.drawText("Character Select", c.getWidth()/2, (int) (c.getHeight() * 0.15), fontPaint);
		fontPaint.setTextSize(40.0f);
		
		for(int i = 0; i < numplay; i++)
		{
			player[i].s.setAnim(GameWorld.PLAYER_ANIM_STANDING, true);
			// The sprite box is 0.1 of the canvas width and (0.15 / w) * _h of its height, so
			// taller sprites get taller boxes; w 30 and _h 40 give 0.2 of the height.
			player[i].s.draw(c, player[i].x_off, player[i].y_off, canvasRect(c, 0.15 + 0.2 * i, 0.4, 0.1, (0.15/player[i].w) * player[i]._h), 
					false, false, System.currentTimeMillis());
			// With centre alignment, x of 0.2 + 0.2*i is the middle of the sprite box spanning
			// 0.15 + 0.2*i to 0.25 + 0.2*i.
			c.drawText("Player " + (i+1), (int) (c.getWidth() * (0.2 + 0.2 * i)), (int) (c.getHeight() * 0.3) - ((fontPaint.descent() + fontPaint.ascent()) / 2), fontPaint);
			c.drawText(player[i].label, (int) (c.getWidth() * (0.2 + 0.2 * i)), (int) (c.getHeight() * 0.65) - ((fontPaint.descent() + fontPaint.ascent()) / 2), fontPaint);
		}
		
		c.drawText("Press UP/DOWN to change character", c.getWidth()/2,(int) (c.getHeight() * 0.8), fontPaint);
		c.drawText("Press JUMP button to continue", c.getWidth()/2, (int) (c.getHeight() * 0.9), fontPaint);
	}
	
	/**
	 * Shows the round summary while no player has 5 arena wins, and the winner screen once
	 * view.arenaWinner() names a player with 5 or more.
	 */
	public void draw_score(Canvas c, GameObject[] player, int numplay, GameWorld _gw)
	{
		c.drawColor(Color.DKGRAY);
		
		// -1 from arenaWinner means no winner, and the || short-circuits so player[-1] is never
		// read.
		if(view.arenaWinner() == -1 || player[view.arenaWinner()].arena_wins < 5)
		{
			fontPaint.setTextAlign(Align.CENTER);
			
			fontPaint.setTextSize(60.0f);
			
			c.drawText("Round " + _gw.roundNum + " Complete", c.getWidth()/2, (int) (c.getHeight() * 0.15), fontPaint);
			
			fontPaint.setTextSize(40.0f);
			
			for(int i = 0; i < numplay; i++)
			{
				player[i].s.setAnim(GameWorld.PLAYER_ANIM_STANDING, true);
			}
			// The round winner, if any, is drawn jumping while the others stand.
			if(view.arenaWinner() != -1) {
				player[view.arenaWinner()].s.setAnim(GameWorld.PLAYER_ANIM_JUMPING, true);
			}
			
			// If the gold-star image fails to load, the sprites and stars are both skipped and
			// only the text is drawn.
			Bitmap b = view.loadBitmap("misc_goldstar.png");
			if (b != null) {
					// Players sit in a 2x2 layout, 1 and 3 on the left at x 0.15 and 2 and 4 on
					// the right at x 0.75; left stars grow rightward and right stars grow
					// leftward, 0.04 of the width apart.
					if(view.numActivePlayers() >= 1) {
						player[0].s.draw(c, player[0].x_off, player[0].y_off, canvasRect(c, 0.15, 0.2, 0.1, (0.15/player[0].w) * player[0]._h), 
								false, false, System.currentTimeMillis());
						// One star per arena win; 3 wins puts stars at x 0.15, 0.19 and 0.23 of
						// the width.
						for(int i = 0; i < player[0].arena_wins; i++) {
							c.drawBitmap(b, new Rect(0,0, b.getWidth(), b.getHeight()), 
									canvasRect(c, 0.15 + i * 0.04, 0.4, 0.035, 0.05), null);
						}
					}

					if(view.numActivePlayers() >= 2) {
						player[1].s.draw(c, player[1].x_off, player[1].y_off, canvasRect(c, 0.75, 0.2, 0.1, (0.15/player[1].w) * player[1]._h), 
							false, false, System.currentTimeMillis());
						for(int i = 0; i < player[1].arena_wins; i++) {
							c.drawBitmap(b, new Rect(0,0, b.getWidth(), b.getHeight()), 
									canvasRect(c, 0.8 - i * 0.04, 0.4, 0.035, 0.05), null);
						}
					}
	
					if(view.numActivePlayers() >= 3) {
						player[2].s.draw(c, player[2].x_off, player[2].y_off, canvasRect(c, 0.15, 0.5, 0.1, (0.15/player[2].w) * player[2]._h), 
							false, false, System.currentTimeMillis());
						for(int i = 0; i < player[2].arena_wins; i++) {
							c.drawBitmap(b, new Rect(0,0, b.getWidth(), b.getHeight()), 
									canvasRect(c, 0.15 + i * 0.04, 0.7, 0.035, 0.05), null);
						}
					}
	
					if(view.numActivePlayers() >= 4) {
						player[3].s.draw(c, player[3].x_off, player[3].y_off, canvasRect(c, 0.75, 0.5, 0.1, (0.15/player[3].w) * player[3]._h), 
							false, false, System.currentTimeMillis());
						for(int i = 0; i < player[3].arena_wins; i++) {
							c.drawBitmap(b, new Rect(0,0, b.getWidth(), b.getHeight()), 
									canvasRect(c, 0.8 - i * 0.04, 0.7, 0.035, 0.05), null);
						}
					}
			}
			fontPaint.setTextSize(60.0f);
			c.drawText("VS", c.getWidth() / 2, c.getHeight() / 2 - ((fontPaint.descent() + fontPaint.ascent()) / 2),
					fontPaint);
			fontPaint.setTextSize(40.0f);
			
			// The highlighted option is white and the other grey; both branches leave the paint
			// white for later text.
			if(score_continue)
			{
				fontPaint.setColor(Color.WHITE);
				c.drawText("CONTINUE", (int) (c.getWidth() * 0.4), (int) (c.getHeight() * (0.9)), fontPaint);
				fontPaint.setColor(Color.GRAY);
				c.drawText("EXIT", (int) (c.getWidth() * 0.6), (int) (c.getHeight() * (0.9)), fontPaint);
				fontPaint.setColor(Color.WHITE);
			}
			else
			{
				fontPaint.setColor(Color.GRAY);
				c.drawText("CONTINUE", (int) (c.getWidth() * 0.4), (int) (c.getHeight() * (0.9)), fontPaint);
				fontPaint.setColor(Color.WHITE);
				c.drawText("EXIT", (int) (c.getWidth() * 0.6), (int) (c.getHeight() * (0.9)), fontPaint);
			}
		}
		else if(view.arenaWinner() != -1 && player[view.arenaWinner()].arena_wins >= 5)
		{
			fontPaint.setTextAlign(Align.CENTER);
			
			fontPaint.setTextSize(60.0f);
			
			c.drawText("PLAYER " + (view.arenaWinner()+1), c.getWidth()/2, (int) (c.getHeight() * 0.25), fontPaint);
			c.drawText("WINS!!!", c.getWidth()/2, (int) (c.getHeight() * 0.60), fontPaint);
			
			fontPaint.setTextSize(40.0f);
			
			player[view.arenaWinner()].s.setAnim(GameWorld.PLAYER_ANIM_JUMPING, true);
			player[view.arenaWinner()].s.draw(c, player[view.arenaWinner()].x_off,
					player[view.arenaWinner()].y_off, canvasRect(c, 0.45, 0.3, 0.1, (0.15/player[view.arenaWinner()].w) * player[view.arenaWinner()]._h), 
					false, true, System.currentTimeMillis());
		}
	}
	
	/**
	 * The count is drawn at size 200 and centred on 40% of the height, using the same
	 * ascent/descent offset as the splash caption.
	 */
	public void draw_numplay(Canvas c, int numplay)
	{
		c.drawColor(Color.DKGRAY);
		
		fontPaint.setTextAlign(Align.CENTER);
		
		fontPaint.setTextSize(60.0f);
		c.drawText("Number of Players", c.getWidth()/2, (int) (c.getHeight() * 0.15), fontPaint);
		
		fontPaint.setTextSize(200.0f);
		c.drawText("" + numplay, c.getWidth()/2, (int) (c.getHeight() * 0.4 - ((fontPaint.descent() + fontPaint.ascent()) / 2)), fontPaint);
		
		
		fontPaint.setTextSize(40.0f);
		
		c.drawText("Press UP/DOWN to change number of players", c.getWidth()/2,(int) (c.getHeight() * 0.8), fontPaint);
		c.drawText("Press JUMP button to continue", c.getWidth()/2, (int) (c.getHeight() * 0.9), fontPaint);
	}
	
	/**
	 * The preview is the .png in maps whose name replaces the 4-character .lua suffix, so
	 * castle.lua gives castle.png; the name is drawn upper-cased beside it.
	 */
	public void draw_arena_select(Canvas c)
	{
		// Wraps a stale index back to the first arena when the list has shrunk below it.
		if(selected_arena >= arena_files.size()) {
			selected_arena = 0;
		}
		
		c.drawColor(Color.DKGRAY);
		
		fontPaint.setTextAlign(Align.CENTER);
		
		fontPaint.setTextSize(60.0f);
		c.drawText("Arena Select", c.getWidth()/2, (int) (c.getHeight() * 0.15), fontPaint);
		
		// The preview loads once and is kept in bmp; a failed load leaves bmp null, so loading is
		// retried on every frame.
		if(bmp == null) {
			Log.i("debug", "trying to load "+
			arena_files.get(selected_arena).substring(0, arena_files.get(selected_arena).length()-4) + ".png");
			bmp = loadMapBitmap(arena_files.get(selected_arena).substring(0, arena_files.get(selected_arena).length()-4) + ".png");
			if(bmp == null) {
				Log.i("debug", "fail");
			}
		}
		if (bmp != null) {
			c.drawBitmap(bmp, new Rect(0,0, bmp.getWidth(), bmp.getHeight()), 
					canvasRect(c, 0.10, 0.30, 0.35, 0.3), null);
		}
		
		fontPaint.setTextAlign(Align.LEFT);
		
		fontPaint.setTextSize(50.0f);
		// Left-aligned from mid-screen so the name sits right of the preview, which spans 10%–45%
		// of the width.
		c.drawText(arena_files.get(selected_arena).substring(0, arena_files.get(selected_arena).length()-4).toUpperCase(), (int) (c.getWidth() * 0.5), (int) (c.getHeight() * 0.4), fontPaint);
		
		fontPaint.setTextAlign(Align.CENTER);
		fontPaint.setTextSize(40.0f);
		
		c.drawText("Press UP/DOWN to change arena", c.getWidth()/2,(int) (c.getHeight() * 0.8), fontPaint);
		c.drawText("Press JUMP button to continue", c.getWidth()/2, (int) (c.getHeight() * 0.9), fontPaint);
	}
	
	public void draw_rules_select(Canvas c)
	{		
		c.drawColor(Color.DKGRAY);
		
		fontPaint.setTextAlign(Align.CENTER);
		
		fontPaint.setTextSize(60.0f);
		c.drawText("Select Game Type", c.getWidth()/2, (int) (c.getHeight() * 0.15), fontPaint);
		// Strips the 9-character _init.lua suffix and upper-cases the rest, so deathmatch_init.lua
		// shows as DEATHMATCH.
		c.drawText(rules_files.get(selected_rules).substring(0, rules_files.get(selected_rules).length()-9).toUpperCase(), c.getWidth()/2, (int) (c.getHeight() * 0.45), fontPaint);
		fontPaint.setTextSize(40.0f);
		
		c.drawText("Press UP/DOWN to change rules", c.getWidth()/2,(int) (c.getHeight() * 0.8), fontPaint);
		c.drawText("Press JUMP button to continue", c.getWidth()/2, (int) (c.getHeight() * 0.9), fontPaint);
	}
	
	/**
	 * Converts fractions of the canvas to a pixel Rect, with x and y as the top-left corner and w
	 * and h as the size; on 800x480, (0.15, 0.4, 0.1, 0.2) gives left 120, top 192, right 200,
	 * bottom 288.
	 */
	private Rect canvasRect(Canvas c, double x_percent, double y_percent, double w, double h) {
		return new Rect((int) (c.getWidth() * (x_percent)),
				(int) (c.getHeight() * (y_percent)), 
				(int) (c.getWidth() * (x_percent + w)),
				(int) (c.getHeight() * (y_percent + h)));
	}
	
	public void updateMapList() {
		AssetManager aMan = view.getContext().getAssets();
		
		try {
			// This first pass only counts lines to size approved_maps, and the file is opened
			// again for the second pass because a BufferedReader cannot rewind.
			BufferedReader countReader = new BufferedReader(new InputStreamReader(aMan.open("scripts/rules/" + 
						rules_files.get(selected_rules).substring(0, rules_files.get(selected_rules).length()-9) +
						"_maps.txt")));
			int num_approved_maps = 0;
			while(countReader.readLine() != null)
			{
				num_approved_maps++;
			}
			countReader.close();
			String[] approved_maps = new String[num_approved_maps];
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(aMan.open("scripts/rules/" + 
					rules_files.get(selected_rules).substring(0, rules_files.get(selected_rules).length()-9) +
					"_maps.txt")));
			boolean eof = false;
			int index = 0;
			
			while(eof == false) {
				String line = reader.readLine();
				if(line != null)
				{
					approved_maps[index] = line;
					index++;
				}
				else
				{
					eof = true;
				}
			}
			reader.close();
			

			// The list is cleared only after the approved names are read, so a _maps.txt that
			// cannot be opened leaves the current arena list unchanged.
			arena_files.clear();
			
			try
			{
				String[] all_files = aMan.list("maps");
				for(int i = 0; i < all_files.length; i++) {
					if(all_files[i].endsWith(".lua")) {
						for(int j = 0; j < num_approved_maps; j++)
						{
							// Names are compared without .lua and ignoring case, so Castle.lua
							// matches a line castle; break keeps a map from being added twice when
							// several lines match it.
							if(approved_maps[j].toLowerCase().equals("*all*") || 
									all_files[i].substring(0, all_files[i].length()-4).toLowerCase().equals(approved_maps[j].toLowerCase()))
							{
								arena_files.add(all_files[i]);
								break;
							}
						}
					}
				}
			}
			catch(IOException e) {
				Log.i("error.updateMapList", "error updating map list: " + e.getMessage());
				e.printStackTrace();
			}
			
		}
		catch(IOException e) {
			Log.i("error.updateMapList", "error updating map list: " + e.getMessage());
		}
		
	}
}
