package com.tapsdk.tapad.stub.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tapsdk.tapad.internal.install.InstallPermissionCompat;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol.InstallEvent;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol.InstallFailure;
import com.tapsdk.tapad.internal.utils.IntentUtil;

import java.io.File;

/**
 * Translucent, content-less Activity that hands a downloaded APK to the system installer, reports
 * the outcome to the runtime as an install event for the task, and finishes at once. Starting the
 * installer from an Activity keeps it in the app's task without FLAG_ACTIVITY_NEW_TASK.
 */
public class Stub_Install_or_OpenApp_Translucent_Activity extends Activity {
    private static final String EXTRA_APK_PATH = "apk_path";
    private static final String EXTRA_TASK_ID = "task_id";

    public static Intent newIntent(Context context, File apk, int taskId) {
        Intent intent = new Intent(context, Stub_Install_or_OpenApp_Translucent_Activity.class);
        intent.putExtra(EXTRA_APK_PATH, apk.getAbsolutePath());
        intent.putExtra(EXTRA_TASK_ID, taskId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchInstaller(getIntent().getIntExtra(EXTRA_TASK_ID, -1),
                getIntent().getStringExtra(EXTRA_APK_PATH));
        finish();
    }

    /**
     * Reports INSTALLER_LAUNCHED, or INSTALLER_FAILED with the InstallFailure code of the step
     * that failed: the manifest lacks REQUEST_INSTALL_PACKAGES, no content URI could be built
     * through TapADFileProvider, no installer exists, or starting it failed.
     */
    private void launchInstaller(int taskId, String apkPath) {
        if (InstallPermissionCompat.getState(this) == InstallPermissionCompat.State.NOT_DECLARED) {
            report(taskId, InstallEvent.INSTALLER_FAILED, InstallFailure.PERMISSION_NOT_DECLARED,
                    "REQUEST_INSTALL_PACKAGES is not declared");
            return;
        }
        Uri uri = apkPath == null ? null : IntentUtil.getInstallFileUri(this, new File(apkPath));
        if (uri == null) {
            report(taskId, InstallEvent.INSTALLER_FAILED, InstallFailure.URI_UNAVAILABLE,
                    "install uri unavailable");
            return;
        }
        try {
            startActivity(IntentUtil.getInstallTaskIntent(uri));
        } catch (ActivityNotFoundException e) {
            report(taskId, InstallEvent.INSTALLER_FAILED, InstallFailure.INSTALLER_UNRESOLVED,
                    "no installer activity");
            return;
        } catch (Throwable t) {
            report(taskId, InstallEvent.INSTALLER_FAILED, InstallFailure.INSTALLER_START_FAILED,
                    t.getClass().getSimpleName());
            return;
        }
        report(taskId, InstallEvent.INSTALLER_LAUNCHED, 0, null);
    }

    private static void report(int taskId, int event, int code, String message) {
        try {
            DirichletRuntime.getInstance().triggerInstallEvent(event, taskId, code, -1, -1, message);
        } catch (Throwable ignored) {
            // Without a runtime there is nobody to tell; the install itself is unaffected.
        }
    }
}
