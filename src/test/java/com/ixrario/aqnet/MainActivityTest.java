/*
 * Without the StandIn rule or any account, MainActivity starts the sign-in screen for a result
 * with request code 888.
 */
package com.ixrario.aqnet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void withoutAccountAsksForSignIn() {
        // No account is added, so start-up goes straight to sign-in.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SyncAuthenticatorActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(888, signIn.requestCode);
    }
}
