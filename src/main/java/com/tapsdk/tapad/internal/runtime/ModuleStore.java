package com.tapsdk.tapad.internal.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * The runtime's loaded modules by name. Used from the runtime queue and from callers' threads, so
 * every access holds the store's lock.
 */
final class ModuleStore {

    private final Map<String, WasmModule> mModules = new HashMap<>();

    synchronized WasmModule get(String name) {
        return mModules.get(name);
    }

    synchronized void put(String name, WasmModule module) {
        mModules.put(name, module);
    }

    /**
     * Returns the removed module, or null; the caller marks it unloaded and unloads it natively.
     */
    synchronized WasmModule remove(String name) {
        return mModules.remove(name);
    }

    /**
     * Marks every module unloaded before dropping them all, so a module still held elsewhere no
     * longer reaches native code once the runtime is destroyed.
     */
    synchronized void invalidateAllAndClear() {
        for (WasmModule module : mModules.values()) {
            module.markUnloaded();
        }
        mModules.clear();
    }
}
