/*
 * Starts MainActivity with no stored login and walks the intro pages by their next buttons, then
 * checks that the welcome screen follows with its sign-up and login buttons.
 */
package com.ralnerix.smarthome.heater.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.ralnerix.smarthome.heater.fragments.FragPreWelcome;
import com.ralnerix.smarthome.heater.fragments.FragWelcome;

import org.junit.Test;

/** MainActivity as the launcher starts it. */
public class MainActivityTest extends ScreenTestBase {

    @Test
    public void withoutLoginTheIntroLeadsToTheWelcomeScreen() {
        MainActivity activity = start();
        assertTrue(shownFragment(activity) instanceof FragPreWelcome);

        // At most three pages are clicked, and the loop ends as soon as the intro is gone;
        // shownFragment idles the main looper first, so each click's fragment change has already
        // run.
        for (int page = 0; page < 3 && shownFragment(activity) instanceof FragPreWelcome; page++) {
            View next = findShown(shownFragment(activity).requireView(), R.id.button_ok);
            assertNotNull("intro page " + page + " has a next button", next);
            next.performClick();
        }
        Fragment shown = shownFragment(activity);
        assertTrue("welcome after the intro, not " + shown, shown instanceof FragWelcome);
        assertNotNull(findShown(shown.requireView(), R.id.sign_up_button));
        assertNotNull(findShown(shown.requireView(), R.id.button_login));
        assertEquals(View.VISIBLE, shown.requireView().getVisibility());
    }
}
