package com.belrazo.eztalk;

import static org.junit.Assert.assertEquals;

import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Device;
import standin.Servers;
import standin.ShadowPlayServices;

/** A seeded user logs in by password from the launcher, is synced and reaches PIN set-up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class PasswordLoginTest {
    private Device device;

    @Before
    public void setUp() throws Exception {
        Servers.startFresh();
        device = new Device(null, new PrintStream(System.out));
        device.boot();
        device.launch(EZTalkSplashActivity.class.getName(), null);
    }

    @Test
    public void rightPasswordSyncsAndAsksForAPin() throws Exception {
        assertEquals(EZTalkLoginActivity.class, device.awaitActivity(EZTalkLoginActivity.class, 20000).getClass());
        device.command("type et_id alice");
        device.command("type et_pass alice123");
        device.command("type et_compid belrazo");
        device.command("click btn_login");
        assertEquals(EZTalkPinLoginInputActivity.class,
                device.awaitActivity(EZTalkPinLoginInputActivity.class, 30000).getClass());
    }
}
