/*
 * Picks an identifier provider for the device and keeps the resolved OAID, GAID and MSA OAID in
 * process-wide static fields backed by an encrypted preference store. Construction first restores
 * the cached values, sanitizing each and erasing stored ones that fail validation. Only when no
 * OAID survives, and creation is allowed, does it choose a provider. It tries a vendor-specific
 * implementation by ROM checks, then falls back to MsaImpl and, if GAID collection is allowed, to
 * GmsImpl. Callers feed query results back through the setters, which sanitize before updating
 * both the static field and the store.
 */
package com.tapsdk.tapad.oaid.impl;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.oaid.OaidValidator;
import com.tapsdk.tapad.oaid.IOAID;
import com.tapsdk.tapad.oaid.OAIDErrorReporter;
import com.tapsdk.tapad.oaid.OAIDLog;
import com.tapsdk.tapad.oaid.OAIDRom;

public class OAIDFactory {

    /**
     * These fields are static and volatile, so every factory instance in the process sees the
     * latest values. The setters and restoreCachedIdentifiers overwrite them.
     */
    public static volatile String gaid = "";
    public static volatile String msaOaid = "";
    public static volatile String oaid = "";

    /**
     * Gates createGMSImpl. It is false by default, so the GmsImpl fallback is skipped until a
     * caller enables it.
     */
    private static volatile boolean gaidCollectionAllowed = false;

    public static boolean isGaidCollectionAllowed() {
        return gaidCollectionAllowed;
    }

    public static synchronized void setGaidCollectionAllowed(boolean allowed) {
        gaidCollectionAllowed = allowed;
    }

    IOAID ioaid;
    OAIDSafeSharedPreference sp;

    public OAIDFactory(Context context) {
        this(context, null, true);
    }

    /**
     * Creates a factory that only restores the cached identifiers and does not
     * query any OAID provider.
     */
    public static OAIDFactory createCacheOnly(Context context, OAIDErrorReporter errorReporter) {
        return new OAIDFactory(context, errorReporter, false);
    }

    public OAIDFactory(Context context, OAIDErrorReporter errorReporter) {
        this(context, errorReporter, true);
    }

    /**
     * With allowCreate false, provider lookup is skipped even when the restored OAID is empty,
     * which leaves getIOAID returning null.
     */
    private OAIDFactory(Context context, OAIDErrorReporter errorReporter, boolean allowCreate) {
        sp = (errorReporter == null ? new OAIDSafeSharedPreference(context)
                : new OAIDSafeSharedPreference(context, errorReporter));

        restoreCachedIdentifiers();

        // A non-empty cached OAID skips provider lookup, so ioaid stays null in that case.
        if (allowCreate && TextUtils.isEmpty(oaid)) {
            create(context);
        }
    }

    /**
     * Returns the already chosen provider if there is one. Otherwise it tries the vendor
     * implementation. When that implementation's supported() check throws, it reports the reason
     * and falls back to createUniversalImpl, which may also yield null.
     */
    private IOAID create(Context context) {
        // A context that is not an Application is swapped for its application context before being
        // handed to any provider.
        if (context != null && !(context instanceof Application)) {
            context = context.getApplicationContext();
        }

        if (ioaid != null) return ioaid;

        // 厂商实现优先
        ioaid = createManufacturerImpl(context);
        String errMsg = "Manufacturer interface has not been found";
        // When createManufacturerImpl returned null, calling supported() throws and is caught
        // below, so errMsg keeps its default text.
        try {
            ioaid.supported();
            OAIDLog.print("Manufacturer interface has been found: " + this.ioaid.getName());
            return this.ioaid;
        } catch (Exception e) {
            if (this.ioaid != null) {
                errMsg = e.getMessage() + ":" + this.ioaid.getName();
            }
            OAIDLog.print(errMsg);
        }
        sp.reportOAIDUnsupported(errMsg);
        ioaid = createUniversalImpl(context);
        return ioaid;
    }

    /**
     * While GAID collection is disallowed this returns null without touching ioaid. Otherwise it
     * also stores the GmsImpl in the ioaid field as a side effect, even when that provider turns
     * out to be unsupported.
     */
    private IOAID createGMSImpl(Context context) {
        if (!gaidCollectionAllowed) return null;
        ioaid = new GmsImpl(context);
        try {
            ioaid.supported();
            OAIDLog.print("Google Play Service has been found: " + this.ioaid.getName());
            return this.ioaid;
        } catch (Exception e) {
            OAIDLog.print("Google Play Service has not been found: " + this.ioaid.getName());
        }
        return null;
    }

    private IOAID createMSAImpl(Context context) {
        IOAID msaImpl = new MsaImpl(context);
        try {
            msaImpl.supported();
            OAIDLog.print("Mobile Security Alliance has been found: " + msaImpl.getName());
            return msaImpl;
        } catch (Exception e) {
            OAIDLog.print("Mobile Security Alliance has not been found: " + msaImpl.getName());
        }
        return null;
    }

    /**
     * Checks ROM families in a fixed order and returns the first match, so a device matching
     * several checks gets the earliest branch. It returns null for an unrecognised ROM or when the
     * MIUI Global check matches.
     */
    public static IOAID createManufacturerImpl(Context context) {
        if (OAIDRom.isLenovo() || OAIDRom.isMotorola()) {
            return new LenovoImpl(context);
        }

        if (OAIDRom.isMeizu()) {
            return new MeizuImpl(context);
        }

        if (OAIDRom.isNubia()) {
            return new NubiaImpl(context);
        }

        if (OAIDRom.isXiaomi() || OAIDRom.isBlackShark() || OAIDRom.isMiui()) {
            if (OAIDRom.isMiuiGlobal()) {
                // MIUI Global is not handled
                return null;
            }
            return new XiaomiImpl(context);
        }

        if (OAIDRom.isSamsung()) {
            return new SamsungImpl(context);
        }

        if (OAIDRom.isVivo()) {
            return new VivoImpl(context);
        }

        if (OAIDRom.isASUS()) {
            return new AsusImpl(context);
        }

        // A device that passes the Honor check but not the Huawei check tries HonorImpl first. If
        // its supported() check throws, control falls through to the HuaweiImpl branch below,
        // which also matches Honor devices.
        if (OAIDRom.isHonor() && !OAIDRom.isHuawei()) {
            IOAID impl = new HonorImpl(context);
            try {
                impl.supported();
                return impl;
            } catch (Exception e) {
                // ignored
            }
        }

        if (OAIDRom.isHuawei() || OAIDRom.isHonor() || OAIDRom.isHarmonyOS()
                || OAIDRom.isEmui() || OAIDRom.isMagicUI()) {
            return new HuaweiImpl(context);
        }

        // OppoImpl is returned when its supported() check passes. Otherwise OppoExtImpl is
        // returned without being checked here.
        if (OAIDRom.isOppo() || OAIDRom.isOnePlus()) {
            IOAID impl = new OppoImpl(context);
            try {
                impl.supported();
            } catch (Exception e) {
                impl = new OppoExtImpl(context);
            }
            return impl;
        }

        if (OAIDRom.isCoolpad(context)) {
            return new CoolpadImpl(context);
        }

        if (OAIDRom.isCoosea()) {
            return new CooseaImpl(context);
        }

        if (OAIDRom.isFreeme()) {
            return new FreemeImpl(context);
        }

        if (OAIDRom.is360OS()) {
            return new QikuImpl(context);
        }

        return null;
    }

    /**
     * MsaImpl is tried before GmsImpl. A null result means neither provider passed its supported()
     * check, or GAID collection is disallowed and MsaImpl failed.
     */
    private IOAID createUniversalImpl(Context context) {
        IOAID impl = createMSAImpl(context);
        if (impl != null) {
            return impl;
        }

        impl = createGMSImpl(context);
        if (impl != null) {
            return impl;
        }

        OAIDLog.print("OAID/AAID was not supported on UniversalImp");
        return null;
    }

    public IOAID getIOAID() {
        return ioaid;
    }

    /**
     * Sanitizes again on read, so a value assigned directly to the public static field still goes
     * through the validator.
     */
    public String getOAID() {
        return OaidValidator.sanitize(oaid);
    }

    /**
     * onInvalid runs only when a non-empty stored value sanitizes to empty, meaning the validator
     * rejected it; that erases the stored copy. An already-empty value triggers nothing.
     */
    private String sanitizeStoredValue(String value, Runnable onInvalid) {
        String sanitized = OaidValidator.sanitize(value);
        if (!TextUtils.isEmpty(value) && TextUtils.isEmpty(sanitized) && onInvalid != null) {
            onInvalid.run();
        }
        return sanitized;
    }

    /**
     * Must run before provider lookup, because the constructor decides from the restored OAID
     * whether to query a provider at all.
     */
    private void restoreCachedIdentifiers() {
        oaid = sanitizeStoredValue(sp.getOAID(), () -> sp.setOAID(""));
        gaid = sanitizeStoredValue(sp.getGAID(), () -> sp.setGAID(""));
        msaOaid = sanitizeStoredValue(sp.getMSAOAID(), () -> sp.setMSAOAID(""));

        // An OAID equal to the GAID is treated as a misfiled GAID and cleared in memory and
        // storage. For example, if both restore as the same string, oaid becomes "" while gaid
        // keeps the value.
        if (!TextUtils.isEmpty(oaid) && oaid.equals(gaid)) {
            OAIDLog.print("Clearing identifier incorrectly cached as manufacturer OAID");
            oaid = "";
            sp.setOAID(oaid);
        }
    }

    public void reportOAIDException(Exception e) {
        OAIDLog.print(e.getMessage());
        sp.reportOAIDError(e.getMessage());
    }

    public void setGaid(String gaid) {
        OAIDFactory.gaid = OaidValidator.sanitize(gaid);
        sp.setGAID(OAIDFactory.gaid);
    }

    public void setMsaOaid(String msaOaid) {
        OAIDFactory.msaOaid = OaidValidator.sanitize(msaOaid);
        sp.setMSAOAID(OAIDFactory.msaOaid);
    }

    /**
     * A non-empty input that fails validation clears the stored OAID. Null or empty input only
     * clears the in-memory value and leaves storage untouched.
     */
    public void setOAID(String oaid) {
        String sanitized = OaidValidator.sanitize(oaid);
        OAIDFactory.oaid = sanitized;
        if (TextUtils.isEmpty(sanitized)) {
            if (!TextUtils.isEmpty(oaid)) {
                OAIDLog.print("OAID query produced invalid value, clearing cache");
                sp.setOAID("");
            }
            return;
        }

        OAIDLog.print("OAID query success: " + sanitized);
        sp.setOAID(sanitized);
    }
}
