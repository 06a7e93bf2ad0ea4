/*
 * A Robolectric test checking that the application built from the manifest is CallRecorderApp and
 * that starting it has created channels channel_01 through channel_05. A missing channel fails
 * with its id as the message.
 */
package com.zenrelix.call.recorder.callsbox;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallRecorderAppTest {

    @Test
    public void appFromManifestCreatesNotificationChannels() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CallRecorderApp);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (String id : new String[] {"channel_01", "channel_02", "channel_03", "channel_04", "channel_05"}) {
            assertNotNull(id, nm.getNotificationChannel(id));
        }
    }
}
