package com.bririra.werewolfmafia;

import java.io.Serializable;

/**
 * Counts the days of a game: the game opens on the first night, so each morning starts a new day.
 */
public class DayCounter implements Serializable {

    private int day = 0;

    public void incrementDay() {
        day++;
    }

    public String getDay() {
        return "Day " + day;
    }
}
