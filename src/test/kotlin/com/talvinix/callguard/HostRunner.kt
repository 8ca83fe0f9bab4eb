package com.talvinix.callguard

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric as the host, doing what Android does at a process start and Robolectric skips by
 * default: the manifest's content providers (androidx.startup's InitializationProvider, which
 * initializes WorkManager) are created before Application.onCreate. Each test starts like a new
 * process, so the previous test's WorkManager and startup
 * initializers are forgotten first.
 */
class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val loader = sandbox.robolectricClassLoader
        listOf(
            "androidx.work.impl.WorkManagerImpl" to "sDefaultInstance",
            "androidx.work.impl.WorkManagerImpl" to "sDelegatedInstance",
            "androidx.startup.AppInitializer" to "sInstance",
        ).forEach { (className, field) ->
            loader.loadClass(className).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        val environment = sandbox.javaClass.getMethod("getTestEnvironment").invoke(sandbox)
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
