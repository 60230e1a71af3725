/*
 * Hosts the game on Android in a fullscreen, landscape layout, with the GameView underneath and an
 * ad banner on top. Key events go to wiiGameInput, and the back button moves between paused and
 * playing states. The current round is saved to SharedPreferences on pause and stop. On start, a
 * saved round only sets gameIsRestorable, while restoreGameStatus rebuilds the world from the
 * saved values.
 */
package com.game.bam.boys.rjl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class MainActivity extends Activity {
	/**
	 * Created in onCreate; onPause and onBackPressed use it without a null check.
	 */
	private GameView v_gameView = null;
    private wiiGameInput gameInput = null;
    private SoundSystem soundSystem = null;
    private RelativeLayout layout = null;
    private boolean musicPlayerPaused = false;
    private AdView adView;
    private AdRequest adRequest;
    ProgressDialog barProgressDialog;

    private String adUnitId = "_redacted_";
    /**
     * Set to true by checkRestoreGameStatus; nothing in this class sets it back to false.
     */
    public Boolean gameIsRestorable = false;

    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, which is called
		// later in this method.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            				 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        gameInput = new wiiGameInput(this);
        soundSystem = new SoundSystem(this.getApplicationContext());
        layout = new RelativeLayout(this);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);

        adView = new AdView(this, AdSize.BANNER, adUnitId);

        v_gameView = new GameView(this, gameInput, soundSystem, adView);
        layout.addView(v_gameView);

        RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pins the banner to the top centre. It is added after the game view, so it draws over it.
        adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        adLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
        layout.addView(adView, adLayoutParams);
        AdRequest adRequest = new AdRequest();
        adView.loadAd(adRequest);

        setContentView(layout);

        // Assigned last in onCreate, before onStart and onPause can call the save and restore
        // methods that read it.
        mPrefs = getSharedPreferences(GameView.PREFS_NAME, Context.MODE_PRIVATE);
    }


    private SharedPreferences mPrefs;

    /**
     * Sends the subject and text as plain text through the system chooser, so the user picks the
     * target app.
     */
    void shareScore(String subj, String msg){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        sendIntent.setType("text/plain");

        Intent openInChooser = Intent.createChooser(sendIntent, "Share with...");

        startActivity(openInChooser);
    }

    @Override
    public void onPause()
    {
        // Only live gameplay is pauseable here; btnToggle.sx is set before the state change.
        if (v_gameView.gameState == GameView.State.GAMEPLAY) {
            v_gameView.btnToggle.sx = 15;
            v_gameView.changeGameState(GameView.State.PAUSED, true);
        }

        // The state is saved before super.onPause so that a pause caused by leaving the app is
        // recorded.
        updateGameStatus();
        super.onPause();
    }

    public void updateGameStatus() {
        if (v_gameView == null || v_gameView.gw == null) return;
        SharedPreferences.Editor ed = mPrefs.edit();
        // Menu and score states write reset values (round 0, three lives, zero scores), and
        // restore_easy keeps its previous value. GET_READY, GAMEPLAY and PAUSED store the live
        // world, and any other state writes nothing.
        switch(v_gameView.gameState) {
            case TITLE_SCREEN:
            case PICK_DIFFICULTY:
            case SCORE_SCREEN:
                ed.putBoolean("restore_stillplaying", false);
                ed.putInt("restore_round", 0);
                ed.putInt("restore_nLives", 3);
                ed.putInt("restore_curScore", 0);
                ed.putInt("restore_maxScore", 0);
                ed.putInt("restore_pnum", 0);
                ed.commit();
                break;
            case GET_READY:
            case GAMEPLAY:
            case PAUSED:
                ed.putBoolean("restore_stillplaying", true);
                ed.putInt("restore_round", v_gameView.gw.roundNum);
                ed.putInt("restore_nLives", v_gameView.gw.nLives);
                ed.putBoolean("restore_easy", v_gameView.gw.easy);
                // restore_curScore and restore_maxScore are the fields saved; on restore they are
                // read back into curScore and maxScore.
                ed.putInt("restore_curScore", v_gameView.gw.restore_curScore);
                ed.putInt("restore_maxScore", v_gameView.gw.restore_maxScore);
                ed.putInt("restore_pnum", v_gameView.gw.restore_pnum);
                ed.commit();
                break;
            default:
                break;
        }
    }
    public void checkRestoreGameStatus() {
        // Only flags a saved game as restorable; the restore itself happens in restoreGameStatus().
        if (mPrefs.getBoolean("restore_stillplaying", false)) {
            // A saved game is offered only while the splash screen is showing.
            if (v_gameView != null && v_gameView.gameState == GameView.State.SPLASH_SCREEN){
                gameIsRestorable = true;
            }
        }
    }
    public void restoreGameStatus() {
        if (mPrefs.getBoolean("restore_stillplaying", false)) {
            if (v_gameView != null && v_gameView.gameState == GameView.State.SPLASH_SCREEN){
                // The game is started through pressedPlay first, and the saved fields are written
                // into gw after that call.
                v_gameView.pressedPlay(true);
                int rnum = mPrefs.getInt("restore_round", 1);

                // Saved round 3 sets roundNum to 2 before nextArena is called with the Lua script.
                // A saved round of 0 is stored as is and no arena is loaded.
                if (rnum == 0) {
                    v_gameView.gw.roundNum = rnum;
                }
                else{
                    v_gameView.gw.roundNum = rnum-1;
                    v_gameView.gw.nextArena("bamquest_mobile.lua");
                }

                v_gameView.gw.easy = mPrefs.getBoolean("restore_easy", true);
                // These defaults (easy, scores of 25, three lives, player 0) apply only when a key
                // is missing from the preferences.
                v_gameView.gw.curScore = mPrefs.getInt("restore_curScore", 25);
                v_gameView.gw.maxScore = mPrefs.getInt("restore_maxScore", 25);
                v_gameView.gw.nLives = mPrefs.getInt("restore_nLives", 3);
                v_gameView.gw.restore_pnum = mPrefs.getInt("restore_pnum", 0);
                // The saved player number indexes playclass to relabel player 0.
                v_gameView.gw.player[0].changePlayerLabel(v_gameView.gw.playclass.get(v_gameView.gw.restore_pnum));
                v_gameView.changeGameState(GameView.State.GET_READY, false);
            }
        }
    }

    @Override
    public void onResume(){
        // gw can be null here, so both the view and the world are checked.
        if (v_gameView != null && v_gameView.gw != null) {
            v_gameView.gw.reset_dt();
        }
        super.onResume();
    }
    @Override
    protected void onDestroy()
    {
        adView.destroy();
        super.onDestroy();
    }
    @Override
    public void onStop()
    {
        super.onStop();
        // Saves again after the activity stops, so a state change between pause and stop is also
        // recorded.
        updateGameStatus();
    }
    @Override
    public void onStart()
    {
        super.onStart();
        // Only flags a restorable game; nothing is loaded here.
        checkRestoreGameStatus();
    }
    @Override
    public void onRestart()
    {
        super.onRestart();
    }
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys go to gameInput first, and the default handling's result is returned, so forwarding
        // never consumes a key.
        this.gameInput.onKeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        this.gameInput.onKeyUp(keyCode, event);
        return super.onKeyUp(keyCode, event);
    }
    public void rateGame() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The market URI opens the store listing for this app's package.
        i.setData(Uri.parse("market://details?id=com.game.bam.boys.rjl"));
        startActivity(i);
    }
    @Override
    public void onBackPressed() {
        // Back exits only from the splash or title screen. It pauses gameplay, resumes a paused
        // game, and is ignored in every other state.
        switch (v_gameView.gameState) {
            case SPLASH_SCREEN:
            case TITLE_SCREEN:
                super.onBackPressed();
                break;
            case GAMEPLAY:
                v_gameView.changeGameState(GameView.State.PAUSED, true);
                break;
            case PAUSED:
                v_gameView.unpauseGame();
                break;
            default:
                break;
        }
    }
}
