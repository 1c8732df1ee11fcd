package com.bririra.werewolfmafia;

/**
 * Shows the role cards, each with what its role does.
 */
public class Cards extends Rules {

    public Cards() {
        layout = R.layout.activity_cards;
        title = R.string.cards;
    }
}
