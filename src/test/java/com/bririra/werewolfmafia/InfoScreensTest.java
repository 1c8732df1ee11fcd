/*
 * Drives the FAQ list, the FAQ answer screen that a list tap opens, and the rules and cards text
 * screens as Robolectric activities. Each test builds an activity, reads its views or string
 * resources, then checks Up with assertUpGoesTo. That helper both requires the home item to be
 * consumed and compares the manifest's parent of the screen.
 */
package com.bririra.werewolfmafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest extends ServerTest {

    @Test
    public void infoListOpensEachAnswerAndUpReturns() {
        FAQS faqs = Robolectric.buildActivity(FAQS.class).setup().get();
        ListView list = faqs.findViewById(R.id.faqs_list);
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("Fairness Indicator", list.getAdapter().getItem(2));

        // The tap only records the started intent, so the viewer is then built from that same
        // intent and the tapped position reaches it through its extras, as it would in the app.
        shadowOf(list).performItemClick(3);
        Intent answer = shadowOf(faqs).getNextStartedActivity();
        FAQViewer viewer = Robolectric.buildActivity(FAQViewer.class, answer).setup().get();
        assertEquals("The stupid app doesn't work", text(viewer, R.id.faqviewer_question));
        // The expected answer comes from FAQ itself, so this checks that the screen shows the
        // right entry rather than its wording.
        assertEquals(new FAQ(3).getAnswer(), text(viewer, R.id.faqviewer_answer));

        assertUpGoesTo(viewer, FAQS.class);
        assertUpGoesTo(faqs, MainActivity.class);
    }

    @Test
    public void rulesAndCardsShowTheirText() {
        Rules rules = Robolectric.buildActivity(Rules.class).setup().get();
        assertTrue(rules.getString(R.string.rules_text).contains("The Villagers win"));
        assertUpGoesTo(rules, MainActivity.class);

        Cards cards = Robolectric.buildActivity(Cards.class).setup().get();
        String text = cards.getString(R.string.cards_text);
        for (String role : new String[] {"Werewolf:", "Villager:", "Seer:", "Witch:", "Hunter:", "Cupid:", "Loudmouth:", "Saboteur:", "Masons:", "Martyr:", "Bodyguard:"}) {
            assertTrue(role, text.contains(role));
        }
        assertUpGoesTo(cards, MainActivity.class);
    }

    /** Up is handled, towards the parent that the manifest gives the screen. */
    private static void assertUpGoesTo(Activity activity, Class<?> parent) {
        // clickMenuItem reports whether a handler consumed the item, so this fails when a screen
        // leaves Up unhandled even if the manifest names a parent.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(parent.getName(), NavUtils.getParentActivityName(activity));
    }
}
