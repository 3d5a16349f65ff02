/*
 * Checks that the install activity, started with an APK in the default download directory, hands
 * that file to the system installer and finishes right after it is created.
 */
package com.tapsdk.tapad.stub.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tapsdk.tapad.internal.runtime.download.DownloadUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Stub_Install_or_OpenApp_Translucent_ActivityTest {

    // The installer must get the APK as a readable FileProvider content URI, then the stub finishes.
    @Test
    public void startsSystemInstallerForApkAndFinishes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = DownloadUtils.getDefaultDownloadDir(context);
        // mkdirs returns false when the folder already exists, so either result is accepted.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        File apk = new File(dir, "com.example_0a.apk");
        // One byte is enough, because only the URI, type and flags of the outgoing intent are
        // checked.
        Files.write(apk.toPath(), new byte[]{1});

        Intent intent = Stub_Install_or_OpenApp_Translucent_Activity.newIntent(context, apk, 7);
        Activity activity = Robolectric.buildActivity(Stub_Install_or_OpenApp_Translucent_Activity.class, intent)
                .create().get();

        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        // The authority is the app's package name plus a fixed suffix, and the last path segment
        // keeps the file name.
        assertEquals(context.getPackageName() + ".com.tds.ad.fileprovider", installer.getData().getAuthority());
        assertEquals(apk.getName(), installer.getData().getLastPathSegment());
        // Without the read grant, the installer could not open a content URI that it does not own.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(activity.isFinishing());
    }
}
