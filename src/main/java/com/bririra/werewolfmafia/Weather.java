/*
 * Picks a random rain and wind ambience from raw sound resources and plays each as a looping
 * sound. The constructor rolls two numbers scaled by player count: low rolls choose a numbered
 * sound, high rolls choose silence (type 0). All fields are static, so each new instance replaces
 * the previous types and players.
 */
package com.bririra.werewolfmafia;

import android.content.Context;

import java.util.Random;

public class Weather {
	private static Context context;
	private static LoopMediaPlayer rainPlayer;
	private static LoopMediaPlayer windPlayer;
	
	private static int numberOfPlayers;
	private static final int numberOfWindTypes = 4;
	private static final int numberOfRainTypes = 5;
	private static int windType;
	private static int rainType;
	
	private static final float rainVolume = 0.8f;
	private static final float fullVolume = 1.0f;
	
	
	public Weather(Context  current, int number)
	{
		context = current;
		
		// The minimum of 3 keeps each roll range at least 3000.
		if(number < 3)
			numberOfPlayers = 3;
		else
			numberOfPlayers = number;
		
		Random rand = new Random();
		// With 3 players x is 0 to 2999: below 70 gives rain6, 200 or more gives no rain, and 150
		// gives 150 % 5 + 1 = rain1.
		int x = rand.nextInt(numberOfPlayers * 1000);
		int y = rand.nextInt(numberOfPlayers * 1000);
				
		// The lowest rolls pick the extra rain sound, which is played quieter
		if(x < (numberOfRainTypes * 10)+20)
			rainType = numberOfRainTypes+1;
		else if(x >= ((numberOfRainTypes * 10)*4))
			rainType = 0;
		else
			rainType = (x % numberOfRainTypes) + 1;
		
		// With 3 players, y of 400 or more means no wind; 37 gives 37 % 4 + 1 = wind2.
		if(y >= ((numberOfWindTypes * 10)*10))
			windType = 0;
		else
			windType = (y % numberOfWindTypes) + 1;
		
		if(rainType != 0){
			String mSoundURI = "rain"+rainType; 
			int resID=context.getResources().getIdentifier(mSoundURI, "raw", context.getPackageName());
			rainPlayer = new LoopMediaPlayer(context, resID);
			if(rainType == numberOfRainTypes+1)
				rainPlayer.setVolume(rainVolume);
			else
				rainPlayer.setVolume(fullVolume);
		}
		
		if(windType != 0) {
			String mSoundURI = "wind"+windType;
			int resID=context.getResources().getIdentifier(mSoundURI, "raw", context.getPackageName());
			windPlayer = new LoopMediaPlayer(context, resID);
			windPlayer.setVolume(fullVolume);
		}
	}
	
	public void startSound()
	{
		if(rainType != 0)
			if(rainPlayer != null)
				rainPlayer.start();
		if(windType != 0)
			if(windPlayer != null)
				windPlayer.start();
	}
	
	public void stopSound()
	{
		if(rainType != 0)
			if(rainPlayer != null) {
				rainPlayer.stop();
				// Nulling means startSound does nothing until a new Weather is built.
				rainPlayer = null;
			}
		if(windType != 0)
			if(windPlayer != null) {
				windPlayer.stop();
				windPlayer = null;
			}	}
	
}
