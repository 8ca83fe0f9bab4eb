package com.talvinix.callguard

import java.net.URL
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Host side of the tests: the JVM's HttpURLConnection refuses PATCH, which Android's accepts.
 * Before any test, once per JVM (outside Robolectric's sandboxes), URLs are handed to OkHttp's
 * HttpURLConnection so the app's PATCH calls reach the replacement backend as they would on a phone.
 */
class InstallUrlFactoryListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        if (System.getProperty(INSTALLED) == null) {
            System.setProperty(INSTALLED, "true")
            @Suppress("DEPRECATION")
            URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient()))
        }
    }

    private companion object {
        const val INSTALLED = "callguard.urlStreamHandlerFactory"
    }
}
