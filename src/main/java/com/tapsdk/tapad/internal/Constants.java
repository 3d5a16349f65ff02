/*
 * Groups shared constants: cache key names, the default unknown error code, this SDK's OAID error
 * codes with their messages, codes from the MSA OAID library, a web view event id, a header name,
 * interaction types, WX install and open-SDK support states, and runtime environment flags.
 */
package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.constants.ErrorCodeEnum;

public class Constants {

    /**
     * These strings are the stored keys and store name. Renaming one makes data already saved
     * under the old string unreachable.
     */
    public static class CacheKeys {

        public static final String OAID = "oaid";

        public static final String DEVICE_ID = "td_c7";
        public static final String PREFERENCES_NAME = "tap_cache";
        public static final String PERMISSION_REQUESTED = "permission_requested";
    }

    public static class AdError {
        /**
         * Read from ErrorCodeEnum when the class initialises, so it matches that enum's unknown
         * code.
         */
        public static final int ERROR_CODE_UNKNOWN = ErrorCodeEnum.UNKNOWN_ERROR.getCode();
    }

    /**
     * Codes in the 1000s come from the init stage and codes in the 2000s from the fetch stage; 0
     * means success and -1 unknown.
     */
    public static class OAIDErrorCode {

        public static final int OK = 0;

        // 未知错误
        public static final int UNKNOWN = -1;

        // 初始化阶段：MSA OAID SDK 未引入或版本不支持
        public static final int OAID_CLIENT_MSA_CONFIGURATION_ERROR = 1001;

        // 初始化阶段：证书配置异常，整个OAID不可用
        public static final int OAID_CLIENT_INIT_CERTIFICATE_CONFIGURATION_FAIL = 1002;

        // 初始化阶段：线程中断
        public static final int OAID_CLIENT_INIT_INTERRUPTED = 1004;

        // 获取OAID阶段：获取OAID发生了MSA异常
        public static final int OAID_CLIENT_FETCH_MSA_INTERFACE_ERROR_1 = 2001;

        // 获取OAID阶段：获取OAID发生了MSA异常
        public static final int OAID_CLIENT_FETCH_MSA_INTERFACE_ERROR_2 = 2002;

        // 获取OAID阶段：获取OAID发生了超时
        public static final int OAID_CLIENT_FETCH_TIMEOUT = 2003;

        // 获取OAID阶段：线程中断
        public static final int OAID_CLIENT_FETCH_INTERRUPTED = 2004;

        // MSA返回了无效的OAID
        public static final int OAID_INVALID_RESULT = 2005;
    }

    /**
     * Messages pair with OAIDErrorCode entries by field name.
     */
    public static class OAIDErrorMessage {
        public static final String OK_MESSAGE = "NO ERROR";
        public static final String UNKNOWN = "未知错误";
        public static final String OAID_CLIENT_MSA_CONFIGURATION_ERROR = "The MSA OAID SDK is Not imported into the project / UnSupported MSA OAID SDK version";
        /**
         * ${packageName} is literal text that Java does not substitute; the reader must put the
         * app's package name in its place.
         */
        public static final String OAID_CLIENT_INIT_CERTIFICATE_CONFIGURATION_FAIL = "The certificate configuration is abnormal; Pls check certificate file name is ${packageName}.cert.pem and file is placed in the src/main/assets";
        public static final String OAID_CLIENT_INIT_INTERRUPTED = "OAID client init interrupted";
        public static final String OAID_CLIENT_FETCH_MSA_INTERFACE_ERROR_2 = "MSA interface error";
        public static final String OAID_CLIENT_FETCH_TIMEOUT = "OAID client fetch timeout";
        public static final String OAID_CLIENT_FETCH_INTERRUPTED = "OAID client fetch interrupted";
        public static final String OAID_INVALID_RESULT = "OAID client fetch result is invalid";
    }

    /**
     * Values as the MSA library reports them. INIT_RESULT_OK marks success, and each failure code
     * counts up by one from it.
     */
    public static class MSAOAIDErrorCode {

        public static final int INIT_RESULT_OK = 1008610;

        // 厂商不支持
        public static final int INIT_ERROR_MANUFACTURER_NO_SUPPORT = 1008611;

        // 设备不支持
        public static final int INIT_ERROR_DEVICE_NO_SUPPORT = 1008612;

        // 证书加载失败，检查证书配置
        public static final int INIT_ERROR_LOAD_CONFIG_FILE = 1008613;

        // 执行耗时过久
        public static final int INIT_ERROR_RESULT_DELAY = 1008614;

        // 内部错误
        public static final int INIT_ERROR_HELPER_CALL_ERROR = 1008615;
    }

    /**
     * These names match the MSAOAIDErrorCode failures, apart from INIT_ERROR_INIT_SDK_ERROR.
     */
    public static class MSAOAIDErrorMessage {
        public static final String INIT_ERROR_MANUFACTURER_NO_SUPPORT = "Unsupported manufactures";

        public static final String INIT_ERROR_DEVICE_NO_SUPPORT = "UnSupported devices";

        public static final String INIT_ERROR_LOAD_CONFIG_FILE = "Load certificate error.Pls confirm msa certificate";

        public static final String INIT_ERROR_INIT_SDK_ERROR = "Call msa sdk error";
    }

    public static class WebViewEventType {
        public static int DOWNLOAD_COMPLETE = 18;
    }

    public static class HTTP_STANDARD_HEADERS {
        public static final String USER_AGENT = "User-Agent";
    }

    public static class InteractionType {
        public static final int DEEPLINK   = 2;
        public static final int H5URL      = 3;
        public static final int MINIPROGRAM = 4;
    }

    public static class WXInstalledState {
        public static final int NOT_INSTALLED    = 0;
        public static final int INSTALLED        = 1;
    }

    /**
     * Unlike WXInstalledState, these values start at 1.
     */
    public static class SupportWXOpenSDKState {
        public static final int SUPPORTED        = 1;
        public static final int NOT_SUPPORTED    = 2;
    }


    public static class RuntimeEnvironment {
        public static final int NON_TAP_SANDBOX    = 0;
        public static final int TAP_SANDBOX = 1;
    }

}
