/*
 * Checks that the application object is the Multi_Dex class, that the chat store singleton can be
 * obtained, and that the splash activity goes through setup and has a window.
 */
package com.belrazo.eztalk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.belrazo.eztalk.common.util.Multi_Dex;

import app.db.ChatDatabase;

/** The application class and the launcher activity start. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationOpensTheStoreAndTheSplashStarts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Multi_Dex);
        assertNotNull(ChatDatabase.getInstance());
        // setup() drives the activity through create, start and resume, so a failure in any of
        // them fails the test.
        EZTalkSplashActivity splash = Robolectric.buildActivity(EZTalkSplashActivity.class).setup().get();
        assertNotNull(splash.getWindow());
    }
}
