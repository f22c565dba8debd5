/*
 * Launches MainActivity under Robolectric from the TV launcher intent and checks what reaches its
 * WebView through the shadow: the loaded page and settings, the JavaScript bridge, and the keydown
 * scripts the activity evaluates for remote keys. Tests read the last evaluated script, advance
 * the paused main looper to fire or rule out the OK long-press timer, and read the bar flags on
 * the decor view. JUnit builds a fresh instance, and so a fresh activity, for each test.
 */
package com.galledor.musicchannel

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
    /**
     * setup() drives the activity through create, start and resume, so every test begins with it
     * resumed.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.webview)
    private val page = shadowOf(webView)

    /** The key of the last keydown dispatched into the page, or null if none was. */
    private fun lastKey() = page.lastEvaluatedJavascript?.let { Regex("key: '([^']*)'").find(it)!!.groupValues[1] }

    /**
     * Returns dispatchKeyEvent's result, true when the activity consumed the key.
     */
    private fun key(action: Int, code: Int, repeat: Int = 0) =
        activity.dispatchKeyEvent(KeyEvent(0, 0, action, code, repeat))

    private fun press(code: Int) {
        key(KeyEvent.ACTION_DOWN, code)
        key(KeyEvent.ACTION_UP, code)
    }

    /**
     * Advances the main looper clock, running delayed posts that fall due within the span.
     */
    private fun hold(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Infix and binds tighter than !=, so this is true when either flag is set.
     */
    private fun barsHidden() = activity.window.decorView.systemUiVisibility and
        (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN) != 0

    @Test
    fun launcherStartLoadsTheWebAppWithItsSettingsAndBridge() {
        assertEquals("https://webapp.example/", page.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" NMTV_AndroidTV"))
        assertEquals(WebSettings.LOAD_DEFAULT, webView.settings.cacheMode)
        assertTrue(page.getJavascriptInterface("AndroidInterface") is MainActivity.AndroidInterface)
        assertTrue(barsHidden())
    }

    @Test
    fun arrowsReachThePageAndOtherKeysGoToTheDefaultHandling() {
        // False means the key is left to default handling, and no script is evaluated for it.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        assertNull(lastKey())
        mapOf(
            KeyEvent.KEYCODE_DPAD_UP to "ArrowUp", KeyEvent.KEYCODE_DPAD_DOWN to "ArrowDown",
            KeyEvent.KEYCODE_DPAD_LEFT to "ArrowLeft", KeyEvent.KEYCODE_DPAD_RIGHT to "ArrowRight",
        ).forEach { (code, name) ->
            assertTrue(key(KeyEvent.ACTION_DOWN, code))
            assertEquals(name, lastKey())
        }
    }

    @Test
    fun shortPressOfOkSendsEnterOnRelease() {
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        // 499 ms stays just short of the 500 ms total at which the next test sees the space.
        hold(499)
        assertNull(lastKey())
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("Enter", lastKey())
        // The release must cancel the timer, or a space would replace Enter here.
        hold(1000)
        assertEquals("Enter", lastKey())
    }

    @Test
    fun longPressOfOkSendsSpaceAndNoEnterAndRepeatsDoNotRestartIt() {
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)
        hold(300)
        // This repeat arrives at 300 ms; if it restarted the timer, no space would appear at 500
        // ms.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, repeat = 1)
        hold(200)
        assertEquals(" ", lastKey())
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, repeat = 2)
        // Releasing after a long press sends nothing further.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)
        assertEquals(" ", lastKey())
        // A later short press sends Enter, so the long-press state ends on release.
        press(KeyEvent.KEYCODE_ENTER)
        assertEquals("Enter", lastKey())
    }

    @Test
    fun backSendsEscapeAndDoesNotFinish() {
        press(KeyEvent.KEYCODE_BACK)
        assertEquals("Escape", lastKey())
        // ArrowUp becomes the last key, so the Escape seen afterwards must come from onBackPressed
        // itself.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals("Escape", lastKey())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun pageClosesTheAppFromItsOwnThread() {
        val bridge = page.getJavascriptInterface("AndroidInterface") as MainActivity.AndroidInterface
        // closeApp runs off the main thread, as page calls do; idling the main looper then runs
        // any work it posted there.
        Thread { bridge.closeApp() }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun lifecycleReachesTheWebViewAndHidesTheBarsAgain() {
        // Clearing the flags first makes the re-hiding on resume observable.
        activity.window.decorView.systemUiVisibility = 0
        controller.pause().resume()
        assertTrue(page.wasOnPauseCalled() && page.wasOnResumeCalled())
        assertTrue(barsHidden())
        activity.window.decorView.systemUiVisibility = 0
        activity.onWindowFocusChanged(false)
        assertFalse(barsHidden())
        activity.onWindowFocusChanged(true)
        assertTrue(barsHidden())

        // Starts the long-press timer; after destroy, a 1000 ms wait evaluates nothing.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)
        controller.pause().stop().destroy()
        assertTrue(page.wasDestroyCalled())
        hold(1000)
        assertNull(lastKey())
    }

    @Test
    fun okWithoutAnEventStartsNoTimerAndTheReleaseSendsEnter() {
        // A null event still counts as handled but starts no timer, and the null release sends
        // Enter.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_ENTER, null))
        hold(1000)
        assertNull(lastKey())
        activity.onKeyUp(KeyEvent.KEYCODE_ENTER, null)
        assertEquals("Enter", lastKey())
    }
}
