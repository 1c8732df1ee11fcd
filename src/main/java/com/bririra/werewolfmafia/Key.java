/*
 * Wraps the role data in two ways: encodeKey draws a random role-order string through Roleset,
 * while the five-argument constructor turns such a string and the player list into a
 * RoleAllocation. Every getter after getKeyAsString forwards to that RoleAllocation, so those
 * getters need a Key built by that constructor; encodeKey alone fills only roleset and
 * rolesString.
 */
package com.bririra.werewolfmafia;

import android.util.Log;

import com.parse.ParseUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * This class is essentially an intermediary to make further calls easier.
 * 
 * 
 * @see {@link RoleAllocation}
 * 
 */
public class Key implements Serializable {

    private Roleset roleset;
    /**
     * Package-private, unlike the other fields; it holds the encoded role order that
     * getKeyAsString returns.
     */
    String rolesString;
    private RoleAllocation roleAllocation;

    public void encodeKey(final boolean hasWitch, final boolean hasSeer, final boolean hasHunter, final boolean hasCupid, final boolean hasLoudmouth, final boolean hasSaboteur, final boolean hasMason, final boolean hasMartyr, final boolean hasBodyguard, final int showOnDeath, final int numberOfPlayers, final int numberOfWW) {
	// Roleset takes showOnDeath last, after the player and werewolf counts, unlike this method's
	// parameter order.
	this.roleset = new Roleset(hasWitch, hasSeer, hasHunter, hasCupid, hasLoudmouth, hasSaboteur, hasMason, hasMartyr, hasBodyguard, numberOfPlayers, numberOfWW, showOnDeath);
	// Each call draws a fresh random order, so calling encodeKey again replaces the previous key.
	this.rolesString = this.roleset.getRandomRoleOrder();
	Log.d("Key", "Key generated: " + this.rolesString);
    }

    public Key() {
    }

    public Key(final String rolesString, final int showOnDeath, final int numberOfPlayers, final int numberOfWW, final ArrayList<ParseUser> players) {
	this.rolesString = rolesString;
	// The role string is decoded here once; later calls read roles and names from this allocation,
	// not from rolesString.
	this.roleAllocation = new RoleAllocation(rolesString, showOnDeath, numberOfPlayers, numberOfWW, players);
    }

    public String getKeyAsString() {
	return this.rolesString;
    }

    public String getRoleOfPlayer(final int player) {
	return this.roleAllocation.getRoleOfPlayer(player);
    }

    public String getNameOfPlayer(final int player) {
	return this.roleAllocation.getNameOfPlayer(player);
    }

    ArrayList<Integer> getWerewolves() {
	return this.roleAllocation.getWerewolves();
    }

    Map<String, Integer> getSpecialRolesAllocation() {
	return this.roleAllocation.getSpecialRolesAllocation();
    }

    ArrayList<Integer> getRegularVillagers() {
	return this.roleAllocation.getRegularVillagers();
    }

    String getListOfSpecialRoles() {
	return this.roleAllocation.getListOfSpecialRoles();
    }

    public int getPlayerWithSpecialRole(final String role) {
	return this.roleAllocation.getPlayerWithSpecialRole(role);
    }

    public int getNumberOfPlayers() {
	return this.roleAllocation.getNumberOfPlayers();
    }

    public int getNumberOfWerewolves() {
	return this.roleAllocation.getNumberOfWerewolves();
    }

    public int getShowOnDeath() {
	return this.roleAllocation.getShowOnDeath();
    }

    public ArrayList<String> getPlayersToNames() {
	return this.roleAllocation.getPlayersToNames();
    }
}
