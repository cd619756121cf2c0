/*
 * Checks MainActivity as launchApp starts it from the manifest under Robolectric. The splash
 * screen must hold it, and its delegate must be Expo's wrapper around a
 * DefaultReactActivityDelegate for the component "main". Back must either move the task back or
 * finish the activity, depending on the SDK level and on whether the activity is the task root.
 */
package com.solvimex.deeplayer

import android.os.Build
import android.view.ViewGroup
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import launchApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherStartsMainComponentThroughExpoWrapper() {
        val activity = launchApp()
        assertSame(activity, SplashScreenManager.registeredActivity)
        val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
        assertTrue(wrapper.delegate is DefaultReactActivityDelegate)
        assertEquals("main", wrapper.mainComponentName)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        assertSame(wrapper.reactRootView, content.getChildAt(0))
    }

    @Test
    fun backOnAndroid11MovesRootTaskBackAndFinishesOthers() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static final field, so it is set by reflection and restored in finally;
        // later tests then see the runner's level again.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            val root = launchApp()
            root.onBackPressed()
            assertTrue(shadowOf(root).isTaskMovedToBack)
            assertFalse(root.isFinishing)

            val other = launchApp()
            // Not the task root, so back finishes it instead of moving the task back.
            shadowOf(other).setIsTaskRoot(false)
            other.onBackPressed()
            assertTrue(other.isFinishing)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun backOnAndroid15Finishes() {
        // Runs at the runner's own SDK level, where back finishes even the task root.
        val activity = launchApp()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertFalse(shadowOf(activity).isTaskMovedToBack)
    }
}
