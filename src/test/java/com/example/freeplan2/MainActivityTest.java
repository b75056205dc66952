/*
 * Checks MainActivity's built-in controls after a granted launch: the screen layout and fullscreen
 * flags, the LED button's on, off and disabled states, the star and planet switches, and the two
 * speed bars with their direction buttons. Each check reads the command text the control queues
 * and, for buttons, the background colour it shows.
 */
package com.example.freeplan2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startsFromLauncher() throws InterruptedException {
        MainActivity activity = start();
        assertTrue(activity.done);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button3).getVisibility());
        // n from 15 to 20 maps to buttons[12] through buttons[17], all hidden at start.
        for (int n = 15; n <= 20; n++) {
            assertEquals(View.INVISIBLE, activity.buttons[n - 3].btn.getVisibility());
        }
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.b_page1).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.b_page3).getVisibility());
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Masked so other bits in the decor view's flags do not matter.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                flags & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
    }

    @Test
    public void ledButtonTogglesAndLongPressDisablesIt() throws InterruptedException {
        MainActivity activity = start();
        Button led = activity.findViewById(R.id.button3);
        // button3 drives LED index 00: on is :PLo00# and Dark_Red, off is :PLf00# and black.
        led.performClick();
        assertEquals(color(activity, R.color.Dark_Red), background(led));
        assertEquals(":PLo00#", sent(activity));
        led.performClick();
        assertEquals(color(activity, R.color.black), background(led));
        assertEquals(":PLf00#", sent(activity));

        // After a long press the button shows Text_Red and a click sends nothing.
        led.performLongClick();
        led.performClick();
        assertEquals(color(activity, R.color.Text_Red), background(led));
        assertEquals("", sent(activity));
    }

    @Test
    public void starsAndPlanetsTurnOnAndOff() throws InterruptedException {
        MainActivity activity = start();
        Button stars = activity.findViewById(R.id.b_stars);
        Button planets = activity.findViewById(R.id.b_planets);
        stars.performClick();
        assertEquals(":PSo#", sent(activity));
        assertEquals(color(activity, R.color.Dark_Red), background(stars));
        stars.performClick();
        assertEquals(":PSf#", sent(activity));
        planets.performClick();
        assertEquals(":PPo#", sent(activity));
        planets.performClick();
        assertEquals(":PPf#", sent(activity));
        assertEquals(color(activity, R.color.black), background(planets));
    }

    @Test
    public void speedBarsAndDirectionButtonsSendSpeed() throws InterruptedException {
        MainActivity activity = start();
        SeekBar planets = activity.findViewById(R.id.seekBar);
        SeekBar stars = activity.findViewById(R.id.seekBar2);
        waitFor(() -> shadowOf(stars).getOnSeekBarChangeListener() != null); // set just after done
        // Progress 42 on the planet bar gives :PMp+00042#: p or s names the bar, followed by a
        // sign and the value in five digits.
        planets.setProgress(42);
        assertEquals(":PMp+00042#", sent(activity));
        stars.setProgress(42);
        assertEquals(":PMs+00042#", sent(activity));

        // The direction button flips the sign and resends the bar's current value; later moves
        // keep the new sign.
        activity.findViewById(R.id.b_planet_dir).performClick();
        assertEquals(":PMp-00042#", sent(activity));
        planets.setProgress(43);
        assertEquals(":PMp-00043#", sent(activity));
        activity.findViewById(R.id.b_planet_dir).performClick();
        assertEquals(":PMp+00043#", sent(activity));
        // The star direction is separate: it flips only its own sign and resends 42.
        activity.findViewById(R.id.b_stars_dir).performClick();
        assertEquals(":PMs-00042#", sent(activity));
    }
}
