package com.galledor.musicchannel

import android.content.Intent
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
    private val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.webview)
    private val page = shadowOf(webView)

    private fun barsHidden() = activity.window.decorView.systemUiVisibility and
        (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN) != 0

    @Test
    fun launcherStartLoadsTheWebAppWithItsSettingsAndBridge() {
        assertEquals("https://webapp.example/", page.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" NMTV_AndroidTV"))
        assertTrue(page.getJavascriptInterface("AndroidInterface") is MainActivity.AndroidInterface)
        assertTrue(barsHidden())
    }
}
