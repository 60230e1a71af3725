package com.game.bam.boys.rjl;

/**
 * Links a SoundPool sample ID to the tick it last played at.
 */
public class SoundObj {
	public int snd_id = -1;		//the soundbank ID for this sound
	public long lastplay = -1;	//The last scene time this sound was played at, we don't play sounds that still linger over
	
	public SoundObj(int snd) {
		snd_id = snd;
	}
}
