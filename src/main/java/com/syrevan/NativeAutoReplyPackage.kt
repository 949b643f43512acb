/*
 * Registers NativeAutoReplyModule with React Native as a TurboModule. getReactModuleInfoProvider
 * announces its name and flags up front, with no eager init and no override of an existing module.
 * getModule builds the module only when asked for that exact name and gives null for any other
 * name.
 */
package com.syrevan

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class NativeAutoReplyPackage : BaseReactPackage() {

  /**
   * Each call builds a new module around the given context, and tests obtain theirs this same way.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == NativeAutoReplyModule.NAME) NativeAutoReplyModule(reactContext) else null

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    mapOf(
      NativeAutoReplyModule.NAME to
        ReactModuleInfo(
          NativeAutoReplyModule.NAME,
          NativeAutoReplyModule.NAME,
          false, // canOverrideExistingModule
          false, // needsEagerInit
          false, // isCxxModule
          true, // isTurboModule
        )
    )
  }
}
