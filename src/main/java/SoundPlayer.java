/*
 * Plays short WAV effects through the Mobile Media API, one at a time. Each play method first
 * calls stopAll, then builds its Player from a bundled resource if its field is null, realizes and
 * prefetches it, fetches its VolumeControl and starts it. Because stopAll closes and nulls each of
 * these players, a sound is normally rebuilt from its resource on every call. The static volume is
 * shared by all instances and is applied only by playSezi1 and playBu. Any failure is printed and
 * swallowed, so a broken sound just stays silent.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer { 
	
	/**
	 * playSezi1 sets the level to volume times 5 and playBu to volume times 10, so the default 15
	 * gives 75 and 150; setLevel clamps levels to the range 0 to 100.
	 */
	static int volume = 15;
	// players that stopAll only stops, without releasing them
	Player firstStopOnlyPlayer = null;
	Player secondStopOnlyPlayer = null;
	Player thirdStopOnlyPlayer = null;
	Player fourthStopOnlyPlayer = null;
	VolumeControl chiVolume;
	VolumeControl pengVolume, minorVolume, extraVolume;
	/**
	 * Each of these is created on demand by its own play method and released again by stopAll.
	 */
	Player chiPlayer = null, gangPlayer = null, 
	huPlayer = null;
	VolumeControl chiVolumeControl, gangVolume, 
	huVolume;
	Player pengPlayer = null;
	VolumeControl pengVolumeControl;
	Player playPlayer = null;
	VolumeControl playVolume;
	Player sezi0Player = null;
	VolumeControl sezi0Volume;
	Player sezi1Player = null;
	VolumeControl sezi1Volume;
	Player buPlayer = null;
	VolumeControl buVolume;

	
	public SoundPlayer(){
		init();
	}
	
	public void init(){
 
	}
	
	/**
	 * The value and cardValue arguments are not read. stopAll runs first, so chiPlayer is null
	 * here unless stopping it threw before the field was cleared.
	 */
	public void playChi(int value, int cardValue){
		stopAll();
		try {
			if (chiPlayer == null) {
				chiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/sound/nvchi_f.wav"), "audio/x-wav");
				// realize must come before getControl, which throws in the unrealized state;
				// prefetch loads the data so start begins with less delay.
				chiPlayer.realize();
				chiPlayer.prefetch();
				chiVolumeControl = (VolumeControl) chiPlayer.getControl("VolumeControl");
			}
			// start returns at once while the sound plays on, so the next play call's stopAll cuts
			// this sound off.
			chiPlayer.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void playGang(int value, int cardValue){
		stopAll();
		try {
			if (gangPlayer == null) {
				gangPlayer = Manager.createPlayer(getClass().getResourceAsStream("/sound/nvgang_f.wav"), "audio/x-wav");
				gangPlayer.realize();
				gangPlayer.prefetch();
				gangVolume = (VolumeControl) gangPlayer.getControl("VolumeControl");
			}
			gangPlayer.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void playHu(int value, int cardValue){
		stopAll();
		try {
			if (huPlayer == null) {
				huPlayer = Manager.createPlayer(getClass().getResourceAsStream("/sound/nvhu_f.wav"), "audio/x-wav");
				huPlayer.realize();
				huPlayer.prefetch();
				huVolume = (VolumeControl) huPlayer.getControl("VolumeControl");
			}
			huPlayer.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void playPeng(int value, int cardValue){
		stopAll();
		try {
			if (pengPlayer == null) {
				pengPlayer = Manager.createPlayer(getClass().getResourceAsStream("/sound/nvpeng_f.wav"), "audio/x-wav");
				pengPlayer.realize();
				pengPlayer.prefetch();
				pengVolumeControl = (VolumeControl) pengPlayer.getControl("VolumeControl");
			}
			pengPlayer.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void playPlay(int value, int cardValue){
		stopAll();
		try {
			if (playPlayer == null) {
				playPlayer = Manager.createPlayer(getClass().getResourceAsStream("/sound/nvplay.wav"), "audio/x-wav");
				playPlayer.realize();
				playPlayer.prefetch();
				playVolume = (VolumeControl) playPlayer.getControl("VolumeControl");
			}
			playPlayer.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void playSezi0(){
		stopAll();
		try {
			if (sezi0Player == null) {
				sezi0Player = Manager.createPlayer(getClass().getResourceAsStream("/sound/sezi0.wav"), "audio/x-wav");
				sezi0Player.realize();
				sezi0Player.prefetch();
				sezi0Volume = (VolumeControl) sezi0Player.getControl("VolumeControl");
			}
			sezi0Player.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void playSezi1(){
		stopAll();
		try {
			if (sezi1Player == null) {
				sezi1Player = Manager.createPlayer(getClass().getResourceAsStream("/sound/sezi1.wav"), "audio/x-wav");
				sezi1Player.realize();
				sezi1Player.prefetch();
				sezi1Volume = (VolumeControl) sezi1Player.getControl("VolumeControl");
			}
			// getControl returns null when the player offers no volume control, so the level is
			// only set when one exists.
			if(sezi1Volume != null){
				sezi1Volume.setLevel(volume * 5);
			}
			sezi1Player.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void playBu( int value, int cardValue){
		stopAll();
		try {
			if (buPlayer == null) {
				buPlayer = Manager.createPlayer(getClass().getResourceAsStream("/sound/bu.wav"), "audio/x-wav");
				buPlayer.realize();
				buPlayer.prefetch();
				buVolume = (VolumeControl) buPlayer.getControl("VolumeControl");
			}
			if(buVolume != null){
				// Unlike most other effects, this one takes the shared volume each time it plays,
				// so a setVolume call affects its next start.
				buVolume.setLevel(volume * 10);
			}
			buPlayer.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Each player is stopped, deallocated, closed and nulled inside its own try; if a step throws,
	 * the rest of that player's steps are skipped and its field stays set, but the later players
	 * are still handled.
	 */
	public void stopAll(){
		if (chiPlayer != null) {
			try {
				chiPlayer.stop();
				chiPlayer.deallocate();
				chiPlayer.close();
				chiPlayer = null;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (gangPlayer != null) {
			try {
				gangPlayer.stop();
				gangPlayer.deallocate();
				gangPlayer.close();
				gangPlayer = null;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (huPlayer != null) {
			try {
				huPlayer.stop();
				huPlayer.deallocate();
				huPlayer.close();
				huPlayer = null;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (pengPlayer != null) {
			try {
				pengPlayer.stop();
				pengPlayer.deallocate();
				pengPlayer.close();
				pengPlayer = null;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (playPlayer != null) {
			try {
				playPlayer.stop();
				playPlayer.deallocate();
				playPlayer.close();
				playPlayer = null;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (sezi0Player != null) {
			try {
				sezi0Player.stop();
				sezi0Player.deallocate();
				sezi0Player.close();
				sezi0Player = null;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (sezi1Player != null) {
			try {
				sezi1Player.stop();
				sezi1Player.deallocate();
				sezi1Player.close();
				sezi1Player = null;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (buPlayer != null) {
			try {
				buPlayer.stop();
				buPlayer.deallocate();
				buPlayer.close();
				buPlayer = null;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (fourthStopOnlyPlayer != null) {
			try {
				fourthStopOnlyPlayer.stop();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (firstStopOnlyPlayer != null) {
			try {
				firstStopOnlyPlayer.stop();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (secondStopOnlyPlayer != null) {
			try {
				secondStopOnlyPlayer.stop();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (thirdStopOnlyPlayer != null) {
			try {
				thirdStopOnlyPlayer.stop();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The value is stored without a range check and only reaches a sound the next time playSezi1
	 * or playBu starts it.
	 */
	public static void setVolume(int v) {
		volume = v;
	}
	
	public static int getVolume() {
		return volume;
	}
}
