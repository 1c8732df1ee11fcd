/*
 * Plays a sleeping person's sounds: an optional yawn, then bursts of snoring, with each counted
 * burst ended by a snort, repeating until stopSound. Media completion listeners choose the next
 * step and post delayed messages to MyInnerHandler, whose handleMessage calls back into playSnore
 * or playSnort, so the sequence is a chain of callbacks rather than a loop. All players, counters
 * and the handler are static, so every Person shares them, and building a new Person replaces the
 * previous one's context, handler and snore choice. stopSound ends the chain by setting a flag the
 * play methods check and by clearing queued messages.
 */
package com.bririra.werewolfmafia;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Random;

public class Person implements ProximateNoise {

    /**
     * Message codes for MyInnerHandler: START_SNORING and SNORT_COMPLETED both lead to playSnore,
     * and SNORT_FIRED leads to playSnort.
     */
    private static final int START_SNORING = 1;
    private static final int SNORT_FIRED = 2;
    private static final int SNORT_COMPLETED = 3;

    private static final float personVolume = 0.2F;

    /**
     * Intervals are in seconds and become milliseconds when posted; the ranges drawn are 1 to 6 s
     * after a yawn, 1 to 5 s between snores and 0 to 6 s after a snort.
     */
    private static final int maximumIntervalAfterYawn = 6;
    private static final int maximumIntervalBetweenSnores = 5;
    private static final int maximumIntervalAfterSnort = 7;
    /**
     * A burst length is drawn from 0 to 60, where 0 means loop forever; the sound counts bound the
     * numeric suffix of the raw resources snoreN, snortN and gotosleepN.
     */
    private static final int maximumNumberOfSnores = 61;
    private static final int numberOfSnoreSounds = 23;
    private static final int numberOfSnortSounds = 26;
    private static final int numberOfYawnSounds = 9;
    private static final int minimumIntervalAfterYawn = 1;

    private static Context context;
    private static MediaPlayer snorePlayer;
    private static MediaPlayer yawnPlayer;
    private static MediaPlayer snortPlayer;

    /**
     * 0 means this person never snores: no snore player is created, and playSnore and playSnort
     * then do nothing.
     */
    private static int snoreNumber;
    private static  int intervalBetweenSnores;
    /**
     * Snores left in the current burst; reaching 0 in the completion listener schedules a snort,
     * and playSnore draws a new count only when it is 0.
     */
    private static int numberOfSnoresRemaining;

    /**
     * Set by stopSound so a message already being handled cannot restart playback; only the
     * constructor resets it.
     */
    private static boolean playerStoppedSound;

    private static MyInnerHandler handler;

    public Person(Context current) {

        context = current;
        // Handler() binds to the calling thread's Looper, so a Person must be constructed on a
        // thread that has one.
        handler = new MyInnerHandler(this);

        playerStoppedSound = false;

        // Choose a random person;
        Random rand = new Random();
        // choose a snore (will return nothing sometimes)
        snoreNumber = rand.nextInt(numberOfSnoreSounds + 1);
        // choose an interval between snores
        intervalBetweenSnores = rand.nextInt(maximumIntervalBetweenSnores) + 1;

        // nextInt(24) gives 0 to 23, so about one person in 24 stays silent; any other value loads
        // snore1 to snore23 by resource name.
        if (snoreNumber != 0) {

            String path = "snore" + snoreNumber;
            int resID = context.getResources().getIdentifier(path, "raw", context.getPackageName());
            snorePlayer = MediaPlayer.create(context, resID);
            snorePlayer.setVolume(personVolume, personVolume);
            // Fires only for non-looping playback: a burst of N snores replays the clip N times,
            // one completion each, spaced intervalBetweenSnores seconds apart.
            snorePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    --numberOfSnoresRemaining;
                    if (numberOfSnoresRemaining == 0) {
                        // choose a random interval before the snort
                        Random random = new Random();
                        // Draws 0 to intervalBetweenSnores-1 seconds, so the snort comes no later
                        // than the next snore would have; with a 3 s interval the delay is 0, 1 or
                        // 2 s.
                        int intervalbeforeSnort = random.nextInt(intervalBetweenSnores);
                        // tell the handler to fire a snort after this interval
                        Message msg = handler.obtainMessage(SNORT_FIRED);
                        handler.sendMessageDelayed(msg, intervalbeforeSnort * 1000);
                    } else {
                        // tell the handler to repeat the snore after the designated interval
                        Message msg = handler.obtainMessage(START_SNORING);
                        handler.sendMessageDelayed(msg, intervalBetweenSnores * 1000);
                    }
                }
            });
        }
    }

    @Override
    public void startSound() {
        // start the person asleep process
        goToBed();
    }

    @Override
    public void stopSound() {
        // the user has chosen to stop hearing this person, so nothing queued may play after this
        playerStoppedSound = true;
        // A null token removes every pending message of this handler, so no delayed snore or snort
        // fires after stopping.
        handler.removeCallbacksAndMessages(null);
         if (snorePlayer != null) {
             if (snorePlayer.isPlaying()) snorePlayer.stop();
             snorePlayer.release();
             snorePlayer = null;
         }
        if (snortPlayer != null) {
            if (snortPlayer.isPlaying()) snortPlayer.stop();
            snortPlayer.release();
            snortPlayer = null;
        }
        if (yawnPlayer != null) {
            if (yawnPlayer.isPlaying()) yawnPlayer.stop();
            yawnPlayer.release();
            yawnPlayer = null;
        }
    }

    private void goToBed() {

        // choosing a sleep statement
        Random random = new Random();
        // Gives 1 to 27, so 1 to 9 (one chance in three) plays a yawn clip and the rest go
        // straight to snoring.
        int yawnNumber = random.nextInt(27) + 1;

        if (yawnNumber>0 && yawnNumber <=numberOfYawnSounds) {

            // yawn
            String path = "gotosleep" + yawnNumber;
            int resID = context.getResources().getIdentifier(path, "raw", context.getPackageName());
            yawnPlayer = MediaPlayer.create(context, resID);
            yawnPlayer.setVolume(personVolume, personVolume);
            yawnPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Snoring begins only after the yawn finishes, 1 to 6 s later through
                    // START_SNORING.
                    yawnPlayer.release();
                    yawnPlayer = null;
                    // choose the interval before starting to snore
                    Random rand = new Random();
                    int intervalAfterYawn = minimumIntervalAfterYawn + rand.nextInt(maximumIntervalAfterYawn);
                    // tell the handler to start snoring after the designated interval
                    Message msg = handler.obtainMessage(START_SNORING);
                    handler.sendMessageDelayed(msg, intervalAfterYawn * 1000);
                }
            });
            if (yawnPlayer != null) yawnPlayer.start();

        } else {

            // just snore
            playSnore();

        }
    }

    private static void playSnore() {

        // Both a silent person and a stopped one are ignored here, which is what lets stopSound
        // end the handler chain.
        if (snoreNumber > 0 && !playerStoppedSound) {

            // choose how many snores
            if (numberOfSnoresRemaining == 0) {
                Random random = new Random();
                numberOfSnoresRemaining = random.nextInt(maximumNumberOfSnores);
                // A count of 0 turns on looping, so the completion listener never runs and this
                // burst never reaches a snort; a count of 3 plays three times and then schedules a
                // snort.
                if (numberOfSnoresRemaining==0) {
                    // infinite snoring!
                    if (snorePlayer != null) snorePlayer.setLooping(true);
                } else {
                    // loop through a number of times using the OnCompletionListener
                    if (snorePlayer != null) snorePlayer.setLooping(false);
                }
            }

            if (snorePlayer != null) snorePlayer.start();
        }
    }

    private static void playSnort() {

        if (snoreNumber > 0 && !playerStoppedSound) {

            // choose a random snort
            Random random = new Random();
            int snortNumber = random.nextInt(numberOfSnortSounds) + 1;
            // 18 and 19 are redrawn once, making those two clips less likely than the others but
            // still possible.
            if (snortNumber==18 || snortNumber==19) snortNumber = random.nextInt(numberOfSnortSounds) + 1;

            String path = "snort" + snortNumber;
            int resID = context.getResources().getIdentifier(path, "raw", context.getPackageName());
            snortPlayer = MediaPlayer.create(context, resID);
            snortPlayer.setLooping(false);
            snortPlayer.setVolume(personVolume, personVolume);
            snortPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    snortPlayer.release();
                    snortPlayer = null;
                    // choose the interval before starting to snore
                    Random random = new Random();
                    int intervalAfterSnort = random.nextInt(maximumIntervalAfterSnort);
                    // tell the handler to start snoring after the designated interval
                    Message msg = handler.obtainMessage(SNORT_COMPLETED);
                    // SNORT_COMPLETED reaches playSnore with the count at 0, so a fresh burst
                    // length is drawn.
                    handler.sendMessageDelayed(msg, intervalAfterSnort * 1000);
                }
            });

            if (snortPlayer != null) snortPlayer.start();
        }
    }

    // handler for the snoring sequence
    static class MyInnerHandler extends Handler {

        WeakReference<Person> mPerson;

        MyInnerHandler(Person aPerson) {
            mPerson = new WeakReference<>(aPerson);
        }

        @Override
        public void handleMessage(Message message) {

            switch (message.what) {
                case START_SNORING:
                    playSnore();
                    break;
                case SNORT_FIRED:
                    playSnort();
                    break;
                case SNORT_COMPLETED:
                    playSnore();
                    break;
                default:
                    break;
            }
        }
    }
}
