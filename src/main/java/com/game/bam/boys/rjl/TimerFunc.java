package com.game.bam.boys.rjl;

/**
 * Countdown in ms. update takes dt in seconds, so dt 0.016 subtracts 16 ms.
 */
public class TimerFunc {
	private double timer = 0;				//Time in MS of the timer
	private double current_timer = 0;		//Current time in MS
	public String command = "";				//Name of the command to call
	public boolean loop = false;			//Should the timer loop when it hits?
	
	public TimerFunc(float time, String cmd, Boolean l) {
		timer = time;
		current_timer = time;
		command = cmd;
		loop = l;
	}
	
	public void resetTimer(double _timer) {
		timer = _timer;
		current_timer = timer;
	}
	
	//returns true when done
	public boolean update(double dt) {
		//Get time passed
		current_timer += -(1000.0 * dt);
		
		//Check if hit, reset
		if (current_timer <= 0) {
			//We hit, reset to starting time
			current_timer = timer;
			// It resets to the start time whether or not loop is set; the caller reads loop.
			return true;
		}
		
		return false;
	}
}
