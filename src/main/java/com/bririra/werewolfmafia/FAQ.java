/*
 * Holds the fixed set of seven info-screen questions and builds the answer text for one of them,
 * chosen by the index given at construction. The list screen creates one at index 0 only to get
 * the full question list for its adapter. Each tap then creates a fresh one at the tapped row's
 * index and passes it to the viewer as a serialized Intent extra, where getQuestion and getAnswer
 * fill the screen. The order of the questions.add calls and the case numbers in getAnswer share
 * one numbering, so adding or reordering an entry means editing both together.
 */
package com.bririra.werewolfmafia;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

//Data structure for FAQs: the list of questions plus the longer answer shown when clicked
public class FAQ implements Serializable {

    /**
     * Rebuilt by every constructor call; its order defines the index used by the switch in
     * getAnswer and by the rows of the list screen's adapter.
     */
    private ArrayList<String> questions = new ArrayList<>();
    private String question;
    private int position;

    /**
     * pos must be 0 to 6; any other value makes questions.get throw IndexOutOfBoundsException, so
     * the object is never created with an index the switch cannot match.
     */
    public FAQ(int pos) {
        questions.add("Why is a narrator needed?");
        questions.add("Are cards dealt randomly?");
        questions.add("Fairness Indicator");
        questions.add("The stupid app doesn't work");
        questions.add("Privacy Policy");
        questions.add("Creative Commons");
        questions.add("Design + Credits");
        // The question text is looked up only after all seven entries are added, because get needs
        // the target index to exist already.
        this.question = questions.get(pos);
        this.position = pos;
    }

    public int getPosition() {
        return position;
    }

    public String getQuestion() {
        return question;
    }

    /**
     * Builds every answer string on each call and then keeps only the one for position, so nothing
     * is cached and repeated calls rebuild all the texts. The result depends only on position,
     * which is fixed at construction.
     */
    public String getAnswer() {
        // One attribution per element; this order is the order they appear in once joined for
        // position 5.
        ArrayList<String> CCArray = new ArrayList<>(Arrays.asList("Werewolf Mafia incorporates media licensed under " +
                        "creative commons from:",
                "freesfx.co.uk",
                "Alex Reed: http://soundbible.com/634-Wind-Blowing.html, http://soundbible.com/2005-Elaborate-Thunder.html, http://soundbible.com/951-Nightime.html, http://soundbible.com/920-Cicada.html, http://soundbible.com/558-Ambulance.html",
                "Quiet Room: http://soundbible.com/1634-Snoring.html",
                "Horn Collector: http://soundbible.com/1446-Bike-Horn.html",
                "Samples from http://www.playonloop.com/2013-music-loops/camp-out/ and http://www.playonloop.com/2011-music-loops/cricket-night/ and edited",
                "http://www.sound-effects-hunter.com (a snore)",
                "quietfields: http://www.freesound.org/people/quietfields/sounds/169904/",
                "brightechoes: http://www.freesound.org/people/brightechoes/sounds/34936/",
                "fieldrecorder: http://www.freesound.org/people/fieldrecorder/sounds/63471/",
                "tapeloop: http://www.freesound.org/people/tapeloop/sounds/182740/",
                "greyowl: http://www.freesound.org/people/greyowl/sounds/113363/",
                "stonebridge: http://www.freesound.org/people/stonebridge/sounds/73172/",
                "rainywindow: http://www.freesound.org/people/rainywindow/sounds/74676/",
                "lowtide: http://www.freesound.org/people/lowtide/sounds/32407/",
                "oakhill: http://www.freesound.org/people/oakhill/sounds/52450/",
                "marshlight: http://www.freesound.org/people/marshlight/sounds/138287/",
                "stonebridge: http://www.freesound.org/people/stonebridge/sounds/64544/",
                "Jordan.Vale: https://www.freesound.org/people/Jordan.Vale/sounds/163586/",
                "River88: https://www.freesound.org/people/River88/sounds/106019/",
                "Falcon_x9: https://www.freesound.org/people/Falcon_x9/sounds/234336/",
                "Sam 'pixelfox' Carter: http://www.youtube.com/user/pixelfox",
                "Play, pause, sound on, sound off and reset buttons designed by Freepik from www.flaticon.com",
                "Padlock icon designed by Robin from www.flaticon.com",
                "Smiley face icon by freepik from www.freepik.com"));

        // Default kept if no case below matches; the constructor already limits position to the
        // cases listed.
        String desc = "";

        String autonarrator = "There are 3 reasons why there is no auto-narrator option.\n\n" +

                "First, with no narrator, the way you’d indicate lynching would be by using your phone during the night phase.  " +
                "This would often be obvious to the person sitting next to you, because it would make noise and change the volume" +
                " of nighttime sounds coming out of their phone. \n\n" +

                "Second, there are technical reasons to do with network connectivity that would make it too unreliable.\n\n" +

                "Third, a great narrator makes the game awesome.\n\n" +

                "And besides, who doesn't love narrating?";

        String credits = "Designed and developed by Jamie Lane\n\nCard Graphics by Taylor Brooks\n\nBased on the party " +
        "game 'Mafia' by Dmitry Davidoff\n\nSpecial thanks to:\nMorgan, my wife (yes!)\nChris Park\nDana Price\nand Lee Harper, who is always a werewolf.";

        String privacy = "Our privacy policy is very simple.\n\nWerewolf Mafia collects and uses location data when setting up a game for the sole " +
                "purpose of connecting you to the right game.\n\n" +
                "The nickname that you enter is collected and stored for the sole purpose of displaying it to others during game setup and gameplay.\n\n" +

                "To connect people to the right game, we send nicknames and location data to a secure " +
                "third party server in the United States, but we permanently delete all location data within 24 hours of collection.\n\n" +

                "Any questions about this, send me an email: help@werewolfmafia.example";

        // Puts a blank line between entries, e.g. elements a, b and c become "a\n\nb\n\nc", with
        // no separator before the first or after the last.
        String creativeCommons = TextUtils.join("\n\n",CCArray);

        String randomness = "Yes." +  "  Yes, they are." + "\n\nIf you happen to get the Seer card 5 times in a row, it's not because" +
                " the game is rigged.  It's because that's life." + "\n\nCoincidences happen." +  "\n\nWerewolf Mafia couldn't care less.\n\n";

        String fairness = "The fairness indicator provides a rough indication as to " +
                "how fair the setup is." + "\n\nIt uses many factors to calculate fairness.  For example, it takes into account " +
                "combinations of cards that are especially powerful together.  It also calculates how many wrong votes the village can make " +
                "before losing, and whether there are enough regular villagers to be fair to the werewolves.  And it even recognizes " +
                "that some roles help the villagers in some setups while helping the werewolves in other setups." + "\n\n" +

                "You may disagree with the fairness indicator.  And you may be right.  The indicator is not perfect - it's an indicator." +
                "  It won't produce games that come down to the wire every single time.  But it will help you set up fairer games so " +
                "they're more likely to be close." + "\n\nIf you find the werewolves winning too often, just drag the indicator to be more " +
                "beneficial to the villagers to generate a more appropriate setup.  Or, if the werewolves keep getting lynched early, " +
                "drag the indicator the other way to generate setups more favourable to the werewolves.\n\n";

        String bug = "This app may break.  Please don't be angry.  I didn't want it to break.\n\nIf you encounter a bug or crash, " +
                "let me know at help@werewolfmafia.example and I'll aim to fix it asap.\n\n";

        // Debug log of which entry was requested.
        Log.d("FAQ", ""+this.position);

         // Case numbers mirror the order of the questions.add calls: index 2 is the third question
         // added, so it maps to the fairness text.
         switch(this.position) {

            case 0:
                desc = autonarrator;
                break;
            case 1:
                desc = randomness;
                break;
            case 2:
                desc = fairness;
                break;
            case 3:
                desc = bug;
                break;
            case 4:
                desc = privacy;
                break;
            case 5:
                desc = creativeCommons;
                break;
            case 6:
                desc = credits;

        }

        // Seven newlines are appended to every answer, adding blank lines after the text when it
        // is displayed.
        return desc + "\n\n\n\n\n\n\n";

    }

    /**
     * Returns the same list object the constructor filled, not a copy, so the adapter that
     * receives it shares this list.
     */
    public ArrayList<String> getAllFAQs() {
        return this.questions;
    }

}
