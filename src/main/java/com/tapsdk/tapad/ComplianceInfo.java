/*
 * Getters only: the app name, version and developer, plus URLs for an icon and the function,
 * permission and privacy pages.
 */
package com.tapsdk.tapad;

/**
 * 合规信息
 */
public interface ComplianceInfo {

    String getAdLogIconUrl();

    String getAppName();

    String getAppVersion();

    String getDeveloperName();

    String getFunctionDescUrl();

    String getPermissionUrl();

    String getPrivacyUrl();
}
