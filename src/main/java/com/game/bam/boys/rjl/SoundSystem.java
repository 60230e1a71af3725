/*
 * Loads every file in the "sounds" asset folder into one SoundPool when it is built, keyed by file
 * name without its extension, lowercased. Callers then play sounds by that name. Effects go
 * through playSound(String, long), which plays a sound at most once per tick. Music is tracked as
 * a single stream ID. Nothing plays until the first load-complete callback sets activated.
 */
package com.game.bam.boys.rjl;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SoundSystem {
	private SoundPool soundPool;
	private boolean activated = false;
	 /**
	  * SoundPool stream ID of the current music; 0 means none.
	  */
	 private int music = 0;
	 public boolean muted = false;
	 
	 private Map<String, SoundObj> sound = new HashMap<String, SoundObj>();

	 Context context;

	 @SuppressWarnings("deprecation")
	public SoundSystem(Context c) {
		 context = c;
         soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0); //up to 10 streams at once
         
         soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
             public void onLoadComplete(SoundPool soundPool, int sampleId,
                 int status) {
             		// Set on any completed load, whatever its status, so playback is enabled from
             		// the first sample onward.
             		activated = true;
             }
         });
         //Load all the game sounds
         AssetManager assets = context.getAssets();
    	 try {
	    	 String[] all_files = assets.list("sounds");
	    	 for (int i=0;i<all_files.length;i++) {
	    		 // Strips only the last extension and lowercases the name, so "Jump.OGG" is stored
	    		 // as "jump". If two files reduce to the same key, the later one replaces the
	    		 // earlier.
	    		 sound.put(all_files[i].replaceFirst("[.][^.]+$", "").toLowerCase(), new SoundObj(getSound(all_files[i])));
	    	 }
    	 } catch (IOException e1) {
    		e1.printStackTrace();
    	 }
	 }
	 
	 public int playSound(String s, long tick) {
		 if (!muted) {
			 SoundObj so = sound.get(s.toLowerCase());
			 if (so == null)
				 return 0;
			 // A second call with the same or an older tick returns 0 without playing. Otherwise
			 // the stream ID from playSound(int) is returned.
			 if (so.lastplay < tick) {
				 so.lastplay = tick;
				 return playSound(so.snd_id);
			 }
		 }
		 return 0;
	 }
	 
	 public int getSound(String sndfile) {
         int sndID = 0;
         try {
        	 AssetFileDescriptor soundAsset = context.getResources().getAssets().openFd("sounds/" + sndfile); //MUST BE IN THE SOUNDS DIRECTORY
        	 sndID = soundPool.load(soundAsset, 1);
        	 soundAsset.close();
         } catch (IOException e) {
        	 Log.i("soundsystem.error","error loading sound " + sndfile);
         }
         // Stays 0 if the file couldn't be opened.
         return sndID;
     }

     public int playSound(int snd) {
    	 // Full left and right volume, priority 1, no repeat, normal rate; returns 0 when muted or
    	 // not yet activated.
    	 return !muted && activated ? soundPool.play(snd, 1, 1, 1, 0, 1) : 0;
     }

     public void stopSound(int sid) {
    	 if (activated)
    		 soundPool.stop(sid);
     }

     public int playMusic(String s, boolean loop) {
    	 // Only one music stream is tracked, so any earlier one is stopped first.
    	 stopMusic();
         int rv = 0;
    	 SoundObj so = sound.get(s.toLowerCase());
    	 // This check ignores muted.
    	 if (activated && so != null) {
    		 // A loop count of -1 makes SoundPool repeat the track until it is stopped.
    		 rv = soundPool.play(so.snd_id, 1, 1, 1, loop ? -1 : 0, 1);
             music = rv;
         }
         return rv;
     }

     public void stopMusic() {
    	 if (music != 0)
    		 soundPool.stop(music);
    	 music = 0;
     }

     public boolean isMusic() {
         return music != 0;
     }
     
     public boolean isActivated() { return activated; }
}
