// Stand-in for Expo's ReactActivityDelegateWrapper (the host, not rebuilt here): it hands the
// activity's delegate calls on to the wrapped delegate.
package expo.modules

import android.os.Bundle
import android.view.ViewGroup
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    val isNewArchitectureEnabled: Boolean,
    val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, null) {
    override fun getMainComponentName(): String? = delegate.mainComponentName

    override fun getReactRootView(): ViewGroup? = delegate.reactRootView

    override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}
