/*
 * Builds a map from each core service interface to the set of classes implementing it.
 */
package com.taptap.sdk.services

import com.taptap.sdk.common.services.GidService
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.gid.GidServiceImpl
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.initializer.service.InitializerServiceImpl
import com.taptap.sdk.openlog.internal.OpenLogServiceImpl
import com.taptap.sdk.servicemanager.ServiceManager

class Sdk_tap_core_ServiceFactory {

    /**
     * A fresh map is built on each call, so no state is shared between callers.
     */
    public fun provide(): Map<Class<out ServiceManager.Service>, Set<Class<out ServiceManager.Service>>> {
        val services = mutableMapOf<Class<out ServiceManager.Service>, Set<Class<out ServiceManager.Service>>>()

        // Adding to the existing set, or to an empty one when the key is absent, means a repeated
        // key would gain another implementation instead of replacing it. Here each key is written
        // once, so each set holds one class.
        services[GidService::class.java] = services[GidService::class.java].orEmpty() + GidServiceImpl::class.java

        services[InitializerService::class.java] = services[InitializerService::class.java].orEmpty() + InitializerServiceImpl::class.java

        services[OpenLogService::class.java] = services[OpenLogService::class.java].orEmpty() + OpenLogServiceImpl::class.java

        return services
    }
}
