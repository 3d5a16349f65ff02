/*
 * Keeps a registry of surface sessions keyed by generated surface ids, plus an index from instance
 * id to that instance's surface ids in creation order, with both maps guarded by one lock.
 * createSurface assigns an id and records the session in both maps. destroySurface removes it from
 * both under the lock, then finishes its handlers and marks it destroyed outside the lock. Lookups
 * such as getLive hide sessions whose isAlive is false, and per-instance queries snapshot the id
 * list under the lock before resolving each id. Surface callbacks run on the main looper, and are
 * posted there when called from another thread.
 */
package com.tapsdk.tapad.internal.runtime;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;

import java.util.ArrayList;
import java.util.List;

public final class SurfaceSessionRegistry {

    /**
     * Guards both sparse arrays and mNextSurfaceId; session methods such as finishHandlers and
     * markDestroyed are called after it is released.
     */
    private final Object mLock = new Object();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final SparseArray<SurfaceSession> mBySurfaceId = new SparseArray<>();
    /**
     * Ids are appended in creation order, so the last entry of a list is the newest surface of
     * that instance.
     */
    private final SparseArray<List<Integer>> mSurfaceIdsByInstanceId = new SparseArray<>();

    /**
     * Ids start at 1, so -1 stays free to mean "no surface" in createSurface and
     * activeSurfaceIdForInstance.
     */
    private int mNextSurfaceId = 1;

    /**
     * Finishes the callback handlers of the given session.
     * No-op if the session is null.
     */
    private static void finishSessionHandlers(SurfaceSession session) {
        if (session == null) return;
        session.finishHandlers();
    }

    /**
     * Caller must hold mLock. When the counter reaches Integer.MAX_VALUE it restarts at 1, so
     * MAX_VALUE itself is never returned.
     */
    private int nextSurfaceIdLocked() {
        if (mNextSurfaceId == Integer.MAX_VALUE) {
            mNextSurfaceId = 1;
        }
        return mNextSurfaceId++;
    }

    private void removeSurfaceFromInstanceLocked(int instanceId, int surfaceId) {
        List<Integer> surfaceIds = mSurfaceIdsByInstanceId.get(instanceId);
        if (surfaceIds == null) {
            return;
        }
        // Iterates backwards so each removal does not shift entries not yet visited; null entries
        // are dropped along the way.
        for (int index = surfaceIds.size() - 1; index >= 0; index--) {
            Integer existingSurfaceId = surfaceIds.get(index);
            if (existingSurfaceId == null || existingSurfaceId == surfaceId) {
                surfaceIds.remove(index);
            }
        }
        // Drops the emptied list so an instance with no surfaces has no entry and later lookups
        // take the null path.
        if (surfaceIds.isEmpty()) {
            mSurfaceIdsByInstanceId.remove(instanceId);
        }
    }

    /**
     * Scans newest first and prefers a session with a renderer. For ids [3, 5, 7] where 7 has no
     * renderer and 5 has one, fallback becomes 7 and 5 is returned. With no renderers it returns
     * 7, and with no live sessions it returns -1.
     */
    public int activeSurfaceIdForInstance(int instanceId) {
        List<SurfaceSession> sessions = sessionsForInstance(instanceId);
        int fallbackSurfaceId = -1;
        for (int index = sessions.size() - 1; index >= 0; index--) {
            SurfaceSession session = sessions.get(index);
            if (session != null && session.isAlive()) {
                if (fallbackSurfaceId < 0) {
                    fallbackSurfaceId = session.surfaceId();
                }
                if (session.renderer() != null) {
                    return session.surfaceId();
                }
            }
        }
        return fallbackSurfaceId;
    }

    public boolean attachRenderer(int surfaceId, ViewRenderer renderer) {
        SurfaceSession session = getLive(surfaceId);
        if (session == null || renderer == null) {
            return false;
        }
        session.attachRenderer(renderer);
        return true;
    }

    public void clear() {
        // Sessions are gathered under the lock, then finished and marked destroyed after it, so
        // session code never runs while mLock is held. The id counter also restarts at 1.
        ArrayList<SurfaceSession> sessions = new ArrayList<>();
        synchronized (mLock) {
            for (int index = 0; index < mBySurfaceId.size(); index++) {
                SurfaceSession session = mBySurfaceId.valueAt(index);
                if (session != null) {
                    sessions.add(session);
                }
            }
            mBySurfaceId.clear();
            mSurfaceIdsByInstanceId.clear();
            mNextSurfaceId = 1;
        }
        for (SurfaceSession session : sessions) {
            finishSessionHandlers(session);
            session.markDestroyed();
        }
    }

    public int createSurface(
            int instanceId,
            WasmModule wasmModule,
            Object adImpl,
            String wasmFunction,
            BaseAdActivity.AdActivityConfig config,
            AdCallbackListener callbackListener
    ) {
        // Rejects a negative instance id or a null module before an id is taken, so a failed call
        // does not advance the counter.
        if (instanceId < 0 || wasmModule == null) {
            return -1;
        }
        synchronized (mLock) {
            int surfaceId = nextSurfaceIdLocked();
            SurfaceSession session = new SurfaceSession(
                    surfaceId,
                    instanceId,
                    wasmModule,
                    adImpl,
                    wasmFunction,
                    config,
                    callbackListener
            );
            mBySurfaceId.put(surfaceId, session);
            List<Integer> surfaceIds = mSurfaceIdsByInstanceId.get(instanceId);
            if (surfaceIds == null) {
                surfaceIds = new ArrayList<>();
                mSurfaceIdsByInstanceId.put(instanceId, surfaceIds);
            }
            surfaceIds.add(surfaceId);
            return surfaceId;
        }
    }

    public SurfaceSession destroySurface(int surfaceId) {
        return destroySurface(surfaceId, true);
    }

    public List<SurfaceSession> destroySurfacesForInstance(int instanceId) {
        ArrayList<SurfaceSession> destroyed = new ArrayList<>();
        List<Integer> surfaceIds;
        synchronized (mLock) {
            List<Integer> registeredIds = mSurfaceIdsByInstanceId.get(instanceId);
            if (registeredIds == null || registeredIds.isEmpty()) {
                return destroyed;
            }
            // Copies the ids because destroySurface edits the same list through
            // removeSurfaceFromInstanceLocked. Each destroy takes the lock again, so an id already
            // removed elsewhere yields null and is skipped.
            surfaceIds = new ArrayList<>(registeredIds);
        }
        for (Integer surfaceId : surfaceIds) {
            if (surfaceId == null) {
                continue;
            }
            SurfaceSession session = destroySurface(surfaceId, true);
            if (session != null) {
                destroyed.add(session);
            }
        }
        return destroyed;
    }

    public boolean detachRenderer(int surfaceId, ViewRenderer renderer) {
        // Uses get rather than getLive, so a renderer can still be detached from a session that is
        // no longer alive.
        SurfaceSession session = get(surfaceId);
        return session != null && session.detachRenderer(renderer);
    }

    public boolean dispatchSurfaceCallback(int surfaceId, String callbackName, String paramsJson) {
        SurfaceSession session = getLive(surfaceId);
        if (session == null) {
            return false;
        }
        Runnable dispatch = () -> session.dispatchCallback(callbackName, paramsJson);
        // On the main thread the callback runs inline; otherwise it is posted. True means only
        // that a live session was found at call time, not that the callback has run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch.run();
        } else {
            mMainHandler.post(dispatch);
        }
        return true;
    }

    /**
     * Only sessions still alive get their handlers finished; none are removed from the registry.
     */
    public void finishSurfacesForInstance(int instanceId) {
        for (SurfaceSession session : sessionsForInstance(instanceId)) {
            finishSessionHandlers(session);
        }
    }

    public SurfaceSession get(int surfaceId) {
        synchronized (mLock) {
            return mBySurfaceId.get(surfaceId);
        }
    }

    public SurfaceSession getLive(int surfaceId) {
        SurfaceSession session = get(surfaceId);
        return session != null && session.isAlive() ? session : null;
    }

    public boolean hasLiveRenderedSurface() {
        // The whole scan stays under the lock, so no session can be added or removed during the
        // check.
        synchronized (mLock) {
            for (int index = 0; index < mBySurfaceId.size(); index++) {
                SurfaceSession session = mBySurfaceId.valueAt(index);
                if (session != null && session.isAlive() && session.renderer() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isLive(int surfaceId) {
        return getLive(surfaceId) != null;
    }

    public void registerCallbackHandler(int surfaceId, SurfaceSession.CallbackHandler handler) {
        SurfaceSession session = getLive(surfaceId);
        if (session != null) {
            session.registerHandler(handler);
        }
    }

    public ViewRenderer rendererForSurface(int surfaceId) {
        SurfaceSession session = getLive(surfaceId);
        return session != null ? session.renderer() : null;
    }

    public List<SurfaceSession> sessionsForInstance(int instanceId) {
        List<Integer> values;
        synchronized (mLock) {
            List<Integer> surfaceIds = mSurfaceIdsByInstanceId.get(instanceId);
            if (surfaceIds == null || surfaceIds.isEmpty()) {
                return new ArrayList<>();
            }
            values = new ArrayList<>(surfaceIds);
        }
        ArrayList<SurfaceSession> sessions = new ArrayList<>(values.size());
        for (Integer value : values) {
            if (value == null) {
                continue;
            }
            SurfaceSession session = getLive(value);
            if (session != null) {
                sessions.add(session);
            }
        }
        return sessions;
    }

    public void unregisterCallbackHandler(int surfaceId, SurfaceSession.CallbackHandler handler) {
        // Uses get, so a handler can be removed from a session that is no longer alive but still
        // registered.
        SurfaceSession session = get(surfaceId);
        if (session != null) {
            session.unregisterHandler(handler);
        }
    }

    /**
     * With finishHandlers false, the session is still unregistered and marked destroyed, but its
     * handlers are left as they are. It returns null for an unknown id, so a second destroy of the
     * same id does nothing.
     */
    public SurfaceSession destroySurface(int surfaceId, boolean finishHandlers) {
        SurfaceSession session;
        synchronized (mLock) {
            session = mBySurfaceId.get(surfaceId);
            if (session == null) {
                return null;
            }
            mBySurfaceId.remove(surfaceId);
            removeSurfaceFromInstanceLocked(session.instanceId(), surfaceId);
        }
        if (finishHandlers) {
            finishSessionHandlers(session);
        }
        session.markDestroyed();
        return session;
    }
}
