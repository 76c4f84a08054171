/*
 * Starts the application under Robolectric and checks its start-up work: the app-open manager and
 * analytics exist, and remote config lookups return the defaults, with an empty string for an
 * unknown key.
 */
package com.callavex.body.builder.photo.suit.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void startsWithRemoteConfigServingTheXmlDefaults() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.appOpenManager);
        assertNotNull(MyApplication.analytics);
        assertEquals("http://127.0.0.1:8089/art/", AppUtils.getRemoteConfig("art_url"));
        assertEquals("output/", AppUtils.getRemoteConfig("art_output_file_link_key_folder"));
        assertEquals("", AppUtils.getRemoteConfig("no_such_key"));
        // The base URL must name the loopback address so the app reaches the local backend during
        // tests.
        assertTrue(app.getString(R.string.base_url).startsWith("http://127.0.0.1:"));
    }
}
