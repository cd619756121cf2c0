// Stand-in for expo-splash-screen's SplashScreenManager (the host, not rebuilt here). The real one
// installs the splash screen on the activity; this one only records the activity it was given.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
    var registeredActivity: Activity? = null
        private set

    fun registerOnActivity(activity: Activity) {
        registeredActivity = activity
    }
}
