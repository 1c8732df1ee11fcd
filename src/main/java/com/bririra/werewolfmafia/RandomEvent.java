/*
 * Picks one random event text for a day of the game, naming a randomly chosen player. Two
 * scenarios always get their own fixed event; any other scenario draws from a list whose entries
 * depend on which special roles are in play and on the werewolf count. The text is fixed at
 * construction and read back through getRandomEventAsString.
 */
package com.bririra.werewolfmafia;

import java.util.ArrayList;
import java.util.Random;

public class RandomEvent {

    private String randomEvent;
    private ArrayList<String> events;

    public RandomEvent(Scenario scenario, int numberOfPlayers, Game game) {

        // numberOfPlayers must be positive, because nextInt throws for a bound of 0; the player
        // index drawn runs from 0 to numberOfPlayers-1.
        Random rand = new Random();

        // get a random player
        int randomPlayerNumber = rand.nextInt(numberOfPlayers);
        // get the name of that player
        String name = game.getNameOfPlayer(randomPlayerNumber);

        // Scenario names are compared exactly, so any other name falls through to the general
        // list.
        if (scenario.getName().equals("Chiefton")) {

            randomEvent = name + " is the new Chiefton. If alive, they may silence another player or make that player's vote count double for the day.";

        } else if (scenario.getName().equals("Plague")) {

            randomEvent = name + " has the plague and will die the next morning unless cured.";

        } else {

            // build the list of events and pick one at random
            initialiseEvents(name, game);
            int randomEventNumber = rand.nextInt(events.size());
            // The last entry is the lone-werewolf event only when there is more than one werewolf,
            // so only then is it redrawn once; with a Seer, a Cupid and 2 werewolves the list
            // holds 18 events and the last is kept with chance 1/18 × 1/18 = 1/324.
            if (randomEventNumber == events.size() - 1 && game.getNumberOfWerewolves()>1) {
                // pick again once to make the final event less likely
                randomEventNumber = rand.nextInt(events.size());
            }

            randomEvent = events.get(randomEventNumber);

        }

    }

    public String getRandomEventAsString() {
        return randomEvent;
    }

    private void initialiseEvents(String name, Game game) {

        // A result of -1 is treated as no player holding the role: the Seer event needs a Seer,
        // and the lovers event is added only when there is no Cupid.
        int seerNumber = game.getPlayerWithSpecialRole("Seer");
        int cupidNumber = game.getPlayerWithSpecialRole("Cupid");

        // create the list of possible events
        events = new ArrayList<>();
        // Sixteen entries are always present; the werewolf event, when added, has to stay last for
        // the constructor's redraw to apply to it.
        events.add("There will be two lynchings today, one after the other.");
        events.add("No event today.");
        events.add("Nothing out of the ordinary today.");
        events.add(name + " mysteriously finds that they are unable to speak today.");
        events.add(name + " is exiled from the village for the day, returning when a vote is called.");
        events.add(name + " suffers a loss of willpower and cannot vote today.");
        events.add("Today the vote of " + name + " counts double.");
        events.add("Player " + name + " may drink the Potion of Truth.  If they do, they must truthfully say whether or not they are a Werewolf.");
        events.add("Tonight " + name + " may secretly protect any player (including themself) from being killed.");
        events.add(name +  " may immediately select a player who must truthfully say whether or not they are a regular villager with no special powers.");
        events.add(name + " may choose to kill another player immediately.");
        events.add(name + " may choose to kill another player immediately. If the player killed is not a Werewolf, both players die.");
        events.add("If " + name + " dies today or tonight, they may choose to kill another player as they die.");
        events.add("From now on, " + name + " must (when possible) announce at the beginning of each day who they think is a Werewolf. Lying is permitted.");
        events.add(name + " may drink the Potion of Martyrdom.  If they do, the werewolves must target that player tonight (if still alive).");
        events.add(name + " becomes a Saboteur until nightfall.  For today only, they win if the Werewolves win and lose if the Werewolves lose.");
        if (seerNumber != -1) {
            events.add("From now on, " + name + " will appear to the Seer as a Werewolf.");
        }
        if (cupidNumber == -1) {
            events.add( name + " may secretly choose any two players to be lovers. If one dies, the other dies too.");
        }
        if (game.getNumberOfWerewolves()>1) {
            events.add("Only one werewolf can win alone. If there are more werewolves than villagers, the villagers win. All villagers' special powers are lost.");
        }

    }


}
