// Stand-in for React Native's DefaultNewArchitectureEntryPoint (the host, not rebuilt here). No
// native New Architecture is loaded on the JVM, so Fabric stays off.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
    val fabricEnabled: Boolean = false
}
