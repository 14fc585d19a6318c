package unnamed;

import com.renrolia.sherlockholmes.main.SherlockHolmesMidlet;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Manages audio for the game
 */
public final class SoundManager implements Runnable {
	
	// Audio format constants NULL, MID, OGG
	private static final int AUDIO_FORMAT_NULL		= 0;	
	private static final int AUDIO_FORMAT_MID		= 1;	
	private static final int AUDIO_FORMAT_OGG		= 2;	
	
	//Audio flags
	private static boolean rewindOnStart 	= true;
	private static boolean paused 			= false;
	private static boolean volumeEnabled 	= true;
	private static boolean sfxEnabled 		= true;
	private static boolean inGame 			= false;
	private static boolean trackPending 	= false;
	private static boolean soundOn 			= true;

	//Audio objects
	private static VolumeControl volumeControl;
	private static int volumeLevel;
	private static byte audioFormat = AUDIO_FORMAT_NULL;

	//Base names of the audio files
	private final static String[] DEFAULT_TRACKS_PATH = {
		"mainMenu", 
		"beginLevel",
		"loseLevel",
		"smsFx"
	};

	/*
	 * Current audio tracks
	 */
	private static Player musicPlayer;
	private static Player[] sfxPlayers;

	private static volatile boolean running;

	//Time of the last update
	private static long lastUpdate;

	//Audio states
	private static final byte ACTION_NONE 			= 0;
	private static final byte ACTION_RESUME 		= 1;
	private static final byte ACTION_SOUND_CHECK 	= 2;
	private static final byte ACTION_TRACK_CHECK 	= 3;
	private static final byte ACTION_GAME_CHANGE 	= 4;

	private static volatile byte pendingAction;
	private static byte requestedTrack;
	private static byte currentTrack;
	private static byte queuedTrack;
	private static byte lastPlayedTrack;

	//Constructor 
	public SoundManager() {
		
		// The format must be set before preloadSfx, which returns without loading anything while
		// the format is AUDIO_FORMAT_NULL.
		audioFormat = AUDIO_FORMAT_MID;
		
		preloadSfx();
		running = true;
		inGame = false;
		volumeLevel = 90;
		currentTrack = -1;
		queuedTrack = -1;
		lastPlayedTrack = 0;
		pendingAction = ACTION_NONE;
	}

	/**
	 * Stop the thread
	 */
	public static void requestStop() {
		running = false;
	}

	/**
	 * Preload audio effects
	 */
	private void preloadSfx() {

		//Exit function of theres no sound or audio is null
		if(!sfxEnabled || audioFormat == AUDIO_FORMAT_NULL) {
			return;
		}
		
		// Track ids 3 and up are effects stored at index id - 3; with one slot only id 3 ("smsFx")
		// has a player.
		sfxPlayers = new Player[1]; //ONLY ONE IS NEEDED

		//Trace the loading steps
		GameCanvas.message+=1;
		
		try {

			for(int sfx = 0; sfx < sfxPlayers.length; sfx++) {
				
				//Separate format loading
				switch(audioFormat) {
					case AUDIO_FORMAT_MID:
						sfxPlayers[sfx] = Manager.createPlayer(
							getClass().getResourceAsStream(
								"/" + DEFAULT_TRACKS_PATH[3 + sfx] + ".mid"
							), 
							"audio/midi"
						);
						GameCanvas.message+=2;
					break;

					case AUDIO_FORMAT_OGG:
						sfxPlayers[sfx] = Manager.createPlayer(
							getClass().getResourceAsStream(
								"/" + DEFAULT_TRACKS_PATH[3 + sfx] + ".ogg" 
							), 
							"audio/x-wav"
						);
					break;
				}
				
				GameCanvas.message+=3;

				//Perpare the track to reduce to minimal the audio play lag
				sfxPlayers[sfx].prefetch();

				GameCanvas.message+=4;
				
				//Check for rewind on mediatime 
				if(rewindOnStart) {
					// Leaves the prefetched effect positioned at its end; applyTrack sets the
					// media time back to 0 before every start.
					sfxPlayers[sfx].setMediaTime(Long.MAX_VALUE);
				}
			}
		} catch(Exception ex) {
			GameCanvas.message+=ex.toString();
			ex.printStackTrace();
		}
	}	

	/**
	 * Stops and releases all the players
	 */
	private static void releasePlayers() {

		//Check if music player exist
		if(musicPlayer != null){
			try{
				musicPlayer.stop();
				musicPlayer.close();
			}catch(Exception ex){
				ex.printStackTrace();
			}
			musicPlayer = null;
		}
		
		//Release sfx players
		if(sfxPlayers != null){
			// Covers index 0 only, matching the single effect slot created in preloadSfx.
			for(int i = 0; i <= 0; i++)
			{
				if(sfxPlayers[i] != null){
					try{
						sfxPlayers[i].stop();
						sfxPlayers[i].close();
					}catch(Exception ex){
						ex.printStackTrace();
					}
					sfxPlayers[i] = null;
				}
			}
		}
	}	

	/**
	 * Volume getter
	 * @return volumeLevel Level of volume
	 */
	public static int getVolume() {
		return volumeLevel;
	}	
	
	//Volume setter
	public static void setVolume(int level){
		if (volumeEnabled){
			// The raw argument is compared before clamping, so repeating an out-of-range value
			// clamps and sets the level again.
			if (volumeLevel != level){
				// Clamped to 0..90, e.g. 120 becomes 90 and -5 becomes 0.
				volumeLevel = level < 0 ? 0 : (level > 90 ? 90 : level);
				//Set the volume level
				if (volumeControl != null){
					volumeControl.setLevel(volumeLevel);
				}
			}
		}		
	}	

	//Enter in the game
	public static void enterGame() {
		if(audioFormat != AUDIO_FORMAT_NULL) {
			inGame = true;
			pendingAction = ACTION_GAME_CHANGE;
			// Forces the next music request to reload its player even if the id matches the last
			// one played.
			lastPlayedTrack = -1;
		}
	}	

	//Pending exit of the game
	public static void exitGame() {
		pendingAction = ACTION_GAME_CHANGE;
		inGame = false;
	}

	public static void setSoundEnabled(boolean enabled) {
		pendingAction = ACTION_SOUND_CHECK;
		soundOn = enabled;
		trackPending = false;		
	}

	public static void requestResume() {
		pendingAction = ACTION_RESUME;
	}	

	public static void playTrack(byte id) {

		//Keep this track to resume it after a sound effect
		if(id <= 0) {
			queuedTrack = id;
		}

		requestedTrack = id;

		if(soundOn) {
			// With sound off no track becomes pending, and updatePlayback then keeps the players
			// stopped.
			trackPending = true;
		}

		// Only one pending action is held, so a later request replaces an earlier one that has not
		// been processed. Set last, so the sound thread sees the request whole.
		pendingAction = ACTION_TRACK_CHECK;
	}		

	//Play a track by id
	public static void startSound(int id) {
		playTrack((byte) id);
	}

	//Stop the music player when it holds this track
	public static void stopSound(int id) {
		if (lastPlayedTrack == id) {
			stopMusicPlayer();
		}
	}

	private static void stopSfxPlayers() {
		
		if (sfxEnabled){
			for (int i = 0; i < sfxPlayers.length; i++){
				
				if (sfxPlayers[i] != null && sfxPlayers[i].getState() == Player.STARTED){
					
					try{
						sfxPlayers[i].stop();						
					}catch(Exception ex){
						ex.printStackTrace();
					}

				}	
				
			}
		}
		
	}

	private static void stopMusicPlayer() {
		if (musicPlayer != null && musicPlayer.getState() == Player.STARTED){
			
			try{
				musicPlayer.stop();				
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
		}
	}

	private static void restoreTrack() {
		//Configure the attributes
		requestedTrack = currentTrack;
		// Setting -1 makes applyTrack reload the player instead of reusing it.
		lastPlayedTrack = -1;
		trackPending = true;
		applyTrack();
	}	

	private static void applyTrack() {
		
		//Check if is in the game
		if(inGame) {

			/*
			 * 0 - Can't play the track
			 * 1 - Background music, kept to be resumed
			 * 2 - Music track
			 * 3 - Sound effect
			 */
			byte type = (byte)
			(requestedTrack >= 3 ? 
			3 : (requestedTrack > 0 ? 
			2 : (requestedTrack >= 0 ? 
			1 : 
			0)));
			
			if (type == 1){
				currentTrack = requestedTrack;
			} else if (type == 3){
				// After an effect, the queued background track becomes the one restoreTrack
				// resumes; with none queued in this cycle the current one stays.
				if (queuedTrack != -1){
					currentTrack = queuedTrack;
				}
			} else {
				currentTrack = -1;
			}
			
			queuedTrack = -1;

			// Only ids 0 to 3 have a file name in DEFAULT_TRACKS_PATH.
			if (requestedTrack < 4){

				//Test track type
				if (type >= 3 && sfxEnabled){
					//Getting a sfx
					try{
						// When effects are not rewound they are rebuilt from the file on every
						// play rather than reused.
						if (!rewindOnStart){
							if ( (sfxPlayers[requestedTrack - 3]) != null){
								//Stop the player
								
								sfxPlayers[requestedTrack - 3].stop();
								
								//Release the resources
								sfxPlayers[requestedTrack - 3].close();
								
								sfxPlayers[requestedTrack - 3] = null;
							}

							//Load the sfx based on audio format
							switch(audioFormat){
								case AUDIO_FORMAT_MID:
									sfxPlayers[requestedTrack - 3] = Manager.createPlayer(SherlockHolmesMidlet.ms_vMIDlet.getClass().getResourceAsStream(
												"/" + DEFAULT_TRACKS_PATH[requestedTrack] + ".mid"
										),
										"audio/midi"
									);
								break;
								
								case AUDIO_FORMAT_OGG:
									sfxPlayers[requestedTrack - 3] = Manager.createPlayer(SherlockHolmesMidlet.ms_vMIDlet.getClass().getResourceAsStream(
												"/" + DEFAULT_TRACKS_PATH[requestedTrack] + ".ogg"
										),
										"audio/x-wav"
									);
								break;
							}

							//Prefetch to reduce the play latency
							sfxPlayers[requestedTrack-3].prefetch();
						}

						if ( (sfxPlayers[requestedTrack-3]) != null ){

							//Rewind before playing
							if (rewindOnStart){
								sfxPlayers[requestedTrack-3].setMediaTime(0L);
							}

							//Start playback
							sfxPlayers[requestedTrack-3].start();
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
				} else{
					//Get the music track
					if (type > 0){
						try{

							// The same track as last time reuses the existing player and only
							// rewinds and restarts it.
							if (lastPlayedTrack != requestedTrack || type == 3){
								
								if (musicPlayer != null){
									musicPlayer.stop();
									musicPlayer.close();
									musicPlayer = null;
								}
								
								//Load the file based on audio format
								switch (audioFormat){
									case AUDIO_FORMAT_MID:
										musicPlayer = Manager.createPlayer(SherlockHolmesMidlet.ms_vMIDlet.getClass().getResourceAsStream(
													"/" + DEFAULT_TRACKS_PATH[requestedTrack] + ".mid"
											),
											"audio/midi"
										);
										break;
										
									case AUDIO_FORMAT_OGG:
										musicPlayer = Manager.createPlayer(SherlockHolmesMidlet.ms_vMIDlet.getClass().getResourceAsStream(
													"/" + DEFAULT_TRACKS_PATH[requestedTrack] + ".ogg"
											),
											"audio/x-wav"
										);
									break;
								}
								
								if (musicPlayer != null){
									try {
										//Prepare for playing 
										musicPlayer.realize();
										
										// Each new player has its own control, so the reference is
										// refreshed and the stored level reapplied.
										if (volumeEnabled){
											//Setup the volume control
											volumeControl = (VolumeControl)(musicPlayer.getControl("VolumeControl"));

											//config the volume
											volumeControl.setLevel(volumeLevel);
										}
										
										musicPlayer.prefetch();
									}catch(Exception ex1){
										ex1.printStackTrace();
									}
								}
							}
							if (musicPlayer != null){

								//Rewind before playing
								if (rewindOnStart){
									musicPlayer.setMediaTime(0L);
								}

								//Start playback
								musicPlayer.start(); 
							}
						}catch (Exception ex){
							ex.printStackTrace();
						}
					}
				}
			}
			// Recorded even when nothing played, so the next request for this id skips reloading.
			lastPlayedTrack = requestedTrack;
			requestedTrack = -1;
			
		}
		
	}

	private static void processPendingAction() {
		
		if(pendingAction != ACTION_NONE) {

			// Taken before it is handled, so a request made meanwhile waits for the next cycle.
			byte action = pendingAction;
			pendingAction = ACTION_NONE;

			// ACTION_GAME_CHANGE has no case; it only makes the next cycle run at once, where
			// updatePlayback reacts to inGame.
			switch(action) {

				case ACTION_RESUME:
					restoreTrack();
					break;

				case ACTION_SOUND_CHECK:
					stopSfxPlayers();
					stopMusicPlayer();
					break;

				case ACTION_TRACK_CHECK:
					if(trackPending) {
						applyTrack();
					}
					break;

			}			
		}		
	}

	private static void updatePlayback() {
		if(inGame) {
			// Once the music stops, the current track is started again on the next update, so
			// background music repeats about once a second at most.
			if (trackPending && (musicPlayer == null || musicPlayer.getState() != Player.STARTED)){
				restoreTrack();
			}
			if (!trackPending){
				stopSfxPlayers();
				stopMusicPlayer();
			}
		} else {

			// Outside the game effects are stopped, while the music player is stopped but kept for
			// reuse.
			stopSfxPlayers();

			if (musicPlayer != null && musicPlayer.getState() == Player.STARTED){
				try{
					musicPlayer.stop();
				} catch (Exception ex){
					ex.printStackTrace();
				}
			}
		}		
	}	
		

	/**
	 * Runs an update when more than 1000 ms have passed or an action is waiting, and releases the
	 * players after requestStop.
	 */
	public final void run()	{
		lastUpdate = System.currentTimeMillis();

		while (running) {
			//Time for update or queued command
			if((System.currentTimeMillis() - lastUpdate) > 1000 || pendingAction != ACTION_NONE)
			{
				//Process pending action
				processPendingAction();	

				//Update music if required
				updatePlayback();

				//Update the time
				lastUpdate = System.currentTimeMillis();
			}

			//Let other threads run
			Thread.yield();
		}

		//Release the players
		releasePlayers();
	}

	//	Update
	public static void tick() {
		// Same cycle as run for callers driving it from their own loop; after requestStop every
		// call releases the players.
		if(running) {
			//Time for update or queued command
			if((System.currentTimeMillis() - lastUpdate) > 1000 || pendingAction != ACTION_NONE){
				//Process pending action
				processPendingAction();	

				//Update music if required
				updatePlayback();

				//Update the time
				lastUpdate = System.currentTimeMillis();
			}
		} else {
			releasePlayers();
		}
	}


}
