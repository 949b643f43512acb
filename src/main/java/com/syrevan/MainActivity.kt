/*
 * Shows the React Native component registered in JavaScript as "SyreVan".
 */
package com.syrevan

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {

  override fun getMainComponentName(): String = "SyreVan"
}
