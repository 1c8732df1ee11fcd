package com.bririra.werewolfmafia;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.Random;

/*
 * Plays the night-time weather and a nearby noise, and when the night ends
 * plays a wake-up sound, or a rooster crow for the player who owns the rooster.
 *
 * @see {@link Game}
 */
public class NightSoundPlayer {

	private MediaPlayer wakeUpPlayer;
	/**
	 * Volume for both channels of the wake-up sound, about a third of full.
	 */
	private static final float personVolume = 0.33f;

	private Weather currentWeather;
	private ProximateNoise proximateNoise;

	private boolean ownsRooster;

	private static final int numberOfWakeUpSounds = 21;
	private static final int numberOfRoosterSounds = 2;

	private static Context context;

	public NightSoundPlayer(Context current, Game currentGame, int index, int numberOfPlayers, int soundBoardNumber) {

		// The application's context: the static field (and Weather's and Person's) must not keep
		// an activity alive.
		context = current.getApplicationContext();
		Random randy = new Random();
		// Draws 0 to 9; 5 to 9 pick a Person noise, so about half the devices get one.
		int personalSoundSetter = randy.nextInt(10);

		currentWeather = new Weather(context, numberOfPlayers);

		if (personalSoundSetter > 4) {
			proximateNoise = new Person(context);
		} else {
			proximateNoise = new Atmosphere(context);
		}

		// Exactly one index in each block of numberOfPlayers*3 values of soundBoardNumber owns the
		// rooster. Example: 4 players, soundBoardNumber 14 gives 14 % 12 = 2, so index 2 crows.
		if (soundBoardNumber % (currentGame.getNumberOfPlayers() * 3) == index) {
			ownsRooster = true;
		} else {
			ownsRooster = false;
		}
	}

	public void startSound() {
		currentWeather.startSound();
		proximateNoise.startSound();
	}

	public void stopSound() {
		currentWeather.stopSound();
		proximateNoise.stopSound();
		// The wake-up sound is part of stopping, so stopSound marks the end of the night.
		wakeUp();
	}

	/**
	 * Unlike stopSound, plays no wake-up sound and frees any player still holding one.
	 */
	public void kill() {
		currentWeather.stopSound();
		proximateNoise.stopSound();
		if (wakeUpPlayer != null) {
			if (wakeUpPlayer.isPlaying()) {
				wakeUpPlayer.stop();
			}
			wakeUpPlayer.release();
			wakeUpPlayer = null;
		}
	}

	private void wakeUp() {
		Random rand = new Random();
		String wakeUpRef;

		if (ownsRooster) {
			// nextInt(2) + 1 gives rooster1 or rooster2.
			int crowNumber = rand.nextInt(numberOfRoosterSounds) + 1;
			wakeUpRef = "rooster" + crowNumber;
		} else {
			// 0 means no sound; 20 and 21 are drawn again
			int wakeUpNumber = rand.nextInt(numberOfWakeUpSounds + 1);
			if (wakeUpNumber == 0) {
				return;
			} else if (wakeUpNumber == 20 || wakeUpNumber == 21) {
				// The redraw spans 1 to 21 and is not repeated, so 20 or 21 can still come out.
				wakeUpNumber = rand.nextInt(numberOfWakeUpSounds) + 1;
			}
			wakeUpRef = "wakeup" + wakeUpNumber;
		}

		// Resource looked up by name at run time; a name with no matching raw file yields id 0.
		int soundID = context.getResources().getIdentifier(wakeUpRef, "raw", context.getPackageName());

		wakeUpPlayer = MediaPlayer.create(context, soundID);
		wakeUpPlayer.setVolume(personVolume, personVolume);
		wakeUpPlayer.setLooping(false);

		wakeUpPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Frees the player once playback ends so kill does not act on a finished one.
				wakeUpPlayer.release();
				wakeUpPlayer = null;
			}
		});
		wakeUpPlayer.start();
	}


}
