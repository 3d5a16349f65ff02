/*
 * Works with an external app's OpenSDK through reflection only, so there is no compile-time
 * reference to those classes. isWXOpenSDKIntegrated checks that the needed classes are on the
 * classpath. isWXInstalledThroughOpenSDK uses PackageManager to check that the hard-coded package
 * is installed and carries the expected signature. launchMiniProgram creates the API object, runs
 * that install check, then builds a launch request by reflection and sends it.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WXUtil {

    /**
     * Any lookup failure returns false, including a package that is not installed or a null
     * context. A true result needs a signature that validateAppSignature accepts.
     */
    public static boolean isWXInstalledThroughOpenSDK(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // GET_SIGNATURES fills packageInfo.signatures, which is compared below.
            PackageInfo packageInfo = pm.getPackageInfo("com.tencent.mm", PackageManager.GET_SIGNATURES);
            if (packageInfo == null) {
                return false;
            }
            return validateAppSignature(packageInfo.signatures, true);
        } catch (Exception e) {
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Loads three classes by name; a missing class or any error while loading gives false.
     */
    public static boolean isWXOpenSDKIntegrated() {
        try {
            Class.forName("com.tencent.mm.opensdk.openapi.IWXAPI");
            Class.forName("com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram$Req");
            Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory");
            return true;
        } catch (Throwable e) {
        }
        return false;
    }

    public static boolean launchMiniProgram(Context context, String appId, String userName, String path, int miniProgramType) {
        try {
            Class<?> iwxapiClass = Class.forName("com.tencent.mm.opensdk.openapi.IWXAPI");
            Class<?> baseReqClass = Class.forName("com.tencent.mm.opensdk.modelbase.BaseReq");
            Class<?> reqClass = Class.forName("com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram$Req");
            Class<?> factoryClass = Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory");

            // createWXAPI is static, so it is invoked with a null receiver; appId is passed
            // through unchanged.
            Method createApi = factoryClass.getDeclaredMethod("createWXAPI", Context.class, String.class);
            Object iwxapi = createApi.invoke(null, context, appId);
            if (iwxapi == null) {
                return false;
            }

            // Returns false without sending when the app is missing or its signature does not
            // match.
            if (!isWXInstalledThroughOpenSDK(context)) {
                return false;
            }

            Method sendReqMethod = iwxapiClass.getDeclaredMethod("sendReq", baseReqClass);
            // The request class needs a no-argument constructor; its fields are then set directly
            // by reflection.
            Object req = reqClass.newInstance();

            Field userNameField = reqClass.getDeclaredField("userName");
            userNameField.set(req, userName);

            Field pathField = reqClass.getDeclaredField("path");
            pathField.set(req, path);

            Field typeField = reqClass.getDeclaredField("miniprogramType");
            // Only 0, 1 and 2 pass unchanged; anything else, such as 5 or -1, is sent as 0.
            if (miniProgramType > 2 || miniProgramType < 0) {
                miniProgramType = 0;
            }
            typeField.setInt(req, miniProgramType);

            Method sendReqInvoke = iwxapiClass.getDeclaredMethod("sendReq", baseReqClass);
            // The value returned by sendReq is ignored, so true means only that the request was
            // handed over without an exception.
            sendReqInvoke.invoke(iwxapi, req);

            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * With isTest false, no comparison is made and true is returned. Otherwise each non-null
     * signature's character form is lowercased and compared with the fixed expected string. The
     * first match returns true, an empty array gives false, and a null array throws.
     */
    public static boolean validateAppSignature(Signature[] signatures, boolean isTest) {
        if (!isTest) {
            return true;
        }
        for (Signature signature : signatures) {
            if (signature == null) {
                continue;
            }
            String sig = signature.toCharsString();
            String signatureHex = sig.toLowerCase();
            String expectedSignatureHex = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";
            if (signatureHex.equals(expectedSignatureHex)) {
                return true;
            }
        }
        return false;
    }
}
