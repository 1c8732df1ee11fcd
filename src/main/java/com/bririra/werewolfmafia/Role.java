/*
 * Pairs a role name with the number of the player holding it; the player starts at 0 until
 * setPlayer is called.
 */
package com.bririra.werewolfmafia;

public class Role {

    // contains details of each available role

    // attributes
    private String role;

    private int player;

    public Role(String roleName) {

        role = roleName;
        player = 0;


    }

    public String getRole() {

        return role;

    }

    public int getPlayer() {

        return player;

    }

    public void setPlayer(int playerNumber) {

        player = playerNumber;

    }
}
