/*
 * Immutable holder of the developer, MSA and manufacturer OAIDs; each with-method returns a new
 * instance, which lets OaidHelper swap the whole set with one compareAndSet.
 */
package com.tapsdk.tapad.internal.oaid;

/**
 * 将三种 OAID 维度汇总以允许原子读取的不可变快照。
 */
public final class OaidSnapshot {
    private final String developerOaid;
    private final String msaOaid;
    private final String manufacturerOaid;

    public OaidSnapshot(String developerOaid, String msaOaid, String manufacturerOaid) {
        // Null components become empty strings, so callers can call isEmpty on any getter without
        // a null check.
        this.developerOaid = safe(developerOaid);
        this.msaOaid = safe(msaOaid);
        this.manufacturerOaid = safe(manufacturerOaid);
    }

    public String getDeveloperOaid() {
        return developerOaid;
    }

    public String getManufacturerOaid() {
        return manufacturerOaid;
    }

    public String getMsaOaid() {
        return msaOaid;
    }

    /**
     * 返回替换开发者 OAID 分量后的新快照。
     */
    public OaidSnapshot withDeveloperOaid(String value) {
        return new OaidSnapshot(value, msaOaid, manufacturerOaid);
    }

    /**
     * 替换两个提供商侧 OAID 分量。
     */
    public OaidSnapshot withProviderOaids(String msaOaid, String manufacturerOaid) {
        // The developer value is carried over unchanged.
        return new OaidSnapshot(developerOaid, msaOaid, manufacturerOaid);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
