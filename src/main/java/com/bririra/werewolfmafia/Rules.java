/*
 * Shows a static screen of text whose layout and title come from two fields that onCreate reads. A
 * subclass such as Cards sets both in its constructor, which runs after these field initializers
 * and before onCreate. Up returns to the parent screen.
 */
package com.bririra.werewolfmafia;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

/**
 * Shows the rules of the game.
 */
public class Rules extends AbstractActivity {

    protected int layout = R.layout.activity_rules;
    protected int title = R.string.rules;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(title);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
