/*
 * Builds the React Native host with the core package and the app's own auto-reply package, and
 * loads the JS from the "index" entry. onCreate initializes MMKV before any activity or service of
 * the app is created, so every later reader finds the store ready.
 */
package com.syrevan

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.tencent.mmkv.MMKV

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> =
        listOf(MainReactPackage(), NativeAutoReplyPackage())

      override fun getJSMainModuleName(): String = "index"

      // With developer support off, the bundled JS is used instead of a development server.
      override fun getUseDeveloperSupport(): Boolean = false
    }

  override fun onCreate() {
    super.onCreate()
    MMKV.initialize(this)
  }
}
