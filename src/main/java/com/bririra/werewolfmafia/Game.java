/*
 * Holds one game's setup (role key, player and werewolf counts, reveal setting and scenario) and
 * exposes it to the rest of the app, passing most queries on to its Key. One constructor encodes a
 * new key from the chosen role flags and counts. The other rebuilds the key from a key string
 * together with the ParseUser list of players. The counts go both into the key and into plain
 * fields, and the count getters read the fields.
 */
package com.bririra.werewolfmafia;

import com.parse.ParseUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class Game implements Serializable  {

    // The Game object wraps a Key object and exposes the
    // key's data through its own methods.

    private Key gameKey;
    private DayCounter dayCounter;
    private int numberOfPlayersInGame;
    private int numberOfWerewolvesInGame;
    private int showOnDeathInGame;
    private Scenario gameScenario;

    // Generate a Game object based on selected roles
    public Game(boolean witch, boolean seer, boolean hunter,
                boolean cupid, boolean loudmouth, boolean saboteur, boolean mason,
                boolean martyr, boolean bodyguard, int numberOfPlayers,
                int numberOfWerewolves, int showOnDeath, Scenario scenario) {

        // The Key starts empty and is filled by encodeKey, which takes showOnDeath before the two
        // counts, unlike this constructor's parameter order, so check the argument order when
        // editing.
        gameKey = new Key();
        gameKey.encodeKey(witch, seer, hunter, cupid, loudmouth, saboteur,
                mason, martyr, bodyguard,
                showOnDeath, numberOfPlayers, numberOfWerewolves);
        // Each game starts with its own new day counter.
        dayCounter = new DayCounter();
        numberOfPlayersInGame = numberOfPlayers;
        numberOfWerewolvesInGame = numberOfWerewolves;
        showOnDeathInGame = showOnDeath;
        gameScenario = scenario;
    }

    // Generate a Game object based on a key
    public Game(String keyValue, int sod, int nop, int now, ArrayList<ParseUser> players, Scenario scenario) {
        // nop, now and sod are passed to Key and also stored in the player, werewolf and reveal
        // fields below.
        gameKey = new Key(keyValue, sod, nop, now, players);
        dayCounter = new DayCounter();
        numberOfPlayersInGame = nop;
        numberOfWerewolvesInGame = now;
        showOnDeathInGame = sod;
        gameScenario = scenario;
    }

    public Scenario getScenario() {
        return gameScenario;
    }

    public String getKeyAsString() {
        return gameKey.getKeyAsString();
    }

    public int getNumberOfPlayers() {
        return numberOfPlayersInGame;
    }

    public int getShowOnDeath() {
        return showOnDeathInGame;
    }

    public Key getKey() {
        return gameKey;
    }

    /**
     * Advances this game's own counter; getDay reads the same counter, so the day it reports
     * depends on how many times this was called.
     */
    public void incrementDay() { dayCounter.incrementDay(); }

    public String getDay() {
        return dayCounter.getDay();
    }

    public ArrayList<Integer> getArrayOfVillagers() {
        return gameKey.getRegularVillagers();
    }


    public String getNameOfPlayer(int player) { return gameKey.getNameOfPlayer(player);}

    public ArrayList<Integer> getArrayOfWerewolves() { return gameKey.getWerewolves(); }

    public int getNumberOfWerewolves() { return numberOfWerewolvesInGame; }

    /**
     * Computed from the size of the key's villager list on each call, unlike the werewolf count,
     * which comes from the stored field.
     */
    public int getNumberOfRegularVillagers() {
        return gameKey.getRegularVillagers().size(); }

    public String getListOfSpecialRoles() { return gameKey.getListOfSpecialRoles(); }

    public Map<String, Integer> getSpecialRolesAllocation() {return gameKey.getSpecialRolesAllocation(); }

    public int getPlayerWithSpecialRole(String role) { return gameKey.getPlayerWithSpecialRole(role); }

    public ArrayList<String> getPlayersToNames() { return gameKey.getPlayersToNames(); }

}
