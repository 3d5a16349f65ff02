/*
 * Reports whether the app may install packages from its own source on Android O and later, as a
 * State value. getState queries the PackageManager through FrameworkPermissionQuery. query holds
 * the mapping from SDK level and query result to State and accepts any PermissionQuery
 * implementation.
 */
package com.tapsdk.tapad.internal.install;

import android.content.Context;
import android.os.Build;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Android O+ 安装来源授权状态。
 */
public final class InstallPermissionCompat {

    private static final AtomicBoolean DID_LOG_NOT_DECLARED = new AtomicBoolean(false);
    private static final AtomicBoolean DID_LOG_UNKNOWN = new AtomicBoolean(false);

    private InstallPermissionCompat() {
    }

    public enum State {
        /** Android O 以下：无需授权。 */
        NOT_REQUIRED,
        GRANTED,
        DENIED,
        /** 未在 Manifest 声明 REQUEST_INSTALL_PACKAGES。 */
        NOT_DECLARED,
        /** 无法查询或其他异常。 */
        UNKNOWN
    }

    /**
     * Abstraction over the permission check, so query can run without a real PackageManager.
     */
    public interface PermissionQuery {
        boolean canRequestPackageInstalls();
    }

    public static final class FrameworkPermissionQuery implements PermissionQuery {
        private final Context context;

        public FrameworkPermissionQuery(Context context) {
            this.context = context;
        }

        @Override
        public boolean canRequestPackageInstalls() {
            return context.getPackageManager().canRequestPackageInstalls();
        }
    }

    /**
     * Below O, the method returns NOT_REQUIRED before touching the context. On O and later, a null
     * context reaches query with a null query and maps to UNKNOWN.
     */
    public static State getState(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return State.NOT_REQUIRED;
        }
        if (context == null) {
            State result = query(Build.VERSION.SDK_INT, null);
            logUnavailableStateOnce(result);
            return result;
        }
        State result = query(Build.VERSION.SDK_INT, new FrameworkPermissionQuery(context));
        logUnavailableStateOnce(result);
        return result;
    }

    /**
     * Mapping: an SDK below O gives NOT_REQUIRED, a null query gives UNKNOWN, true gives GRANTED
     * and false gives DENIED. The SecurityException catch comes before the Throwable catch, so
     * that exception yields NOT_DECLARED while any other throw yields UNKNOWN.
     */
    public static State query(int sdkInt, PermissionQuery query) {
        if (sdkInt < Build.VERSION_CODES.O) {
            return State.NOT_REQUIRED;
        }
        if (query == null) {
            return State.UNKNOWN;
        }

        try {
            if (query.canRequestPackageInstalls()) {
                return State.GRANTED;
            }
            return State.DENIED;
        } catch (SecurityException e) {
            return State.NOT_DECLARED;
        } catch (Throwable t) {
            return State.UNKNOWN;
        }
    }

    private static void logUnavailableStateOnce(State state) {
        if (state == State.NOT_DECLARED && DID_LOG_NOT_DECLARED.compareAndSet(false, true)) {
            return;
        }
        if (state == State.UNKNOWN && DID_LOG_UNKNOWN.compareAndSet(false, true)) {
            return;
        }
    }
}
