// Stand-in for Expo's ExpoView (the host, not rebuilt here): a plain layout that knows its AppContext.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context)
