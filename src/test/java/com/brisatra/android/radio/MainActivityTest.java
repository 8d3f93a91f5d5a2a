/*
 * Starts MainActivity under Robolectric through Host and checks that Cordova's PluginManager
 * returns, for each of three feature names, an instance of the matching plugin class.
 */
package com.brisatra.android.radio;

import static org.junit.Assert.assertTrue;

import com.brisatra.chat.ChatPlugin;
import com.brisatra.mediafgs.PlayerFGSPlugin;

import org.apache.cordova.Host;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tellera.inLiveCastPlugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndHandsOutEachPluginFromConfigXml() throws Exception {
        // Host.start runs the activity through setup, so config.xml has been read before getPlugin
        // creates each plugin on its first request.
        PluginManager plugins = new Host().start().plugins;
        assertTrue(plugins.getPlugin("ChatPlugin") instanceof ChatPlugin);
        assertTrue(plugins.getPlugin("PlayerFGSPlugin") instanceof PlayerFGSPlugin);
        assertTrue(plugins.getPlugin("inLiveCastPlugin") instanceof inLiveCastPlugin);
    }
}
