/*
 * Checks that a shortcut intent reaches the web twice. First, when the activity starts from the
 * fichar shortcut, the web reads it as the launch URL through App.getLaunchUrl. Then, after the
 * web registers an appUrlOpen listener, a second shortcut intent sent to the running activity
 * arrives as that event with the incidencia URL.
 */
package com.talbevan.alejandra;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AtajosTest {

    @Test
    public void elAtajoLlegaALaWebComoUrlDeArranqueYLuegoComoAppUrlOpen() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> app =
                Robolectric.buildActivity(MainActivity.class, Arranque.atajo(c, "fichar")).setup();
        JSONObject r = Web.llamar(app.get(), "App", "getLaunchUrl", null);
        assertEquals("com.talbevan.alejandra://fichar", r.getJSONObject("data").getString("url"));

        // The listener must be registered before newIntent, because the assertion reads the last
        // message sent to the web and expects it to be the appUrlOpen event.
        Web.llamar(app.get(), "App", "addListener", new JSONObject().put("eventName", "appUrlOpen"));
        app.newIntent(Arranque.atajo(c, "incidencia"));
        assertEquals("com.talbevan.alejandra://incidencia",
                Web.ultima(app.get()).getJSONObject("data").getString("url"));
    }
}
