package com.bririra.werewolfmafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTest {

    @Test
    public void firstStartMakesTheAccountAndShowsTheMenu() throws Exception {
        MainActivity main = startToMenu().get();

        ParseUser user = ParseUser.getCurrentUser();
        assertNotNull(user);
        assertEquals(25, user.getUsername().length());
        JSONObject installation = rest("GET", "/installations/" + ParseInstallation.getCurrentInstallation().getObjectId(), null);
        assertEquals(user.getObjectId(), installation.getJSONObject("user").getString("objectId"));
        for (int id : new int[] {R.id.button_narrator, R.id.button_player, R.id.rules_button, R.id.cards_button, R.id.faq_button}) {
            assertTrue(shown(main.findViewById(id)));
        }
        assertEquals("Narrator", ((Button) main.findViewById(R.id.button_narrator)).getText().toString());
    }
}
