/*
 * Expo native view holding one WebView that fills it; webView is public so other code can load
 * content into it.
 */
package expo.modules.networkshare

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

@SuppressLint("ViewConstructor")
class NetworkShareView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

    val webView = WebView(context)

    init {

        addView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
}
