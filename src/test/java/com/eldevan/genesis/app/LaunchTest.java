/*
 * Runs the launcher activity under Robolectric with nobody logged in. It checks that the activity
 * hands off to Register and finishes itself. Register is then built from that same intent, and the
 * test checks which form fields it shows. setUp runs first so each test starts from a fresh
 * process.
 */
package com.eldevan.genesis.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.eldevan.genesis.app.activity.main.HootController;
import com.eldevan.genesis.app.activity.main.Register;

import com.eldevan.genesis.app.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: the launcher activity, with nobody logged in, leads to the sign-up form. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so login state kept by Host in an earlier test cannot change
        // where the launcher sends the user.
        Host.freshProcess();
    }

    @Test
    public void launcherWithoutLoginOpensRegisterForm() {
        // setup() drives create, start and resume, so a screen started in any of those callbacks
        // is already recorded when the next line reads it.
        ActivityController<HootController> launcher = Robolectric.buildActivity(HootController.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();

        // getNextStartedActivity returns the oldest intent started by this activity and removes it
        // from the queue, or null if none was started.
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Register.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.get().isFinishing());

        // Register is built from the recorded intent rather than a fresh one, so any extras the
        // launcher put on it shape the form being checked.
        Register register = Robolectric.buildActivity(Register.class, next).setup().get();
        assertEquals(View.VISIBLE, register.findViewById(R.id.username).getVisibility());
        assertEquals(View.VISIBLE, register.findViewById(R.id.email).getVisibility());
        assertEquals(View.VISIBLE, register.findViewById(R.id.signup_button).getVisibility());
        // A hidden login button together with visible username, e-mail and sign-up fields means
        // the form opened in sign-up mode.
        assertEquals(View.GONE, register.findViewById(R.id.login_button).getVisibility());
    }
}
