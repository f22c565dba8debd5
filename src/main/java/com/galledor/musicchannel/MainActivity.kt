/*
 * Runs a single web app full screen in a WebView on a TV-style device and turns remote-control
 * keys into synthetic keydown events dispatched on the page's document. D-pad arrows and Back map
 * directly to ArrowUp/Down/Left/Right and Escape. Center/Enter is timed: a short press sends Enter
 * on release, and holding it for the delay sends Space instead. The page can close the app through
 * a JavaScript bridge, and the lifecycle callbacks forward pause and resume to the WebView and
 * reapply immersive mode.
 */
package com.galledor.musicchannel

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private val webAppUrl = "https://webapp.example/"

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by the runnable and cleared on each fresh center/Enter press; onKeyUp reads it to decide
     * whether Enter still has to be sent.
     */
    private var isLongPressTriggered = false
    private val longPressDelay: Long = 500 // 0.5 seconds

    /**
     * Runs only if the key is still held when the delay elapses, so a hold sends Space while held
     * and suppresses Enter on release.
     */
    private val longPressRunnable = Runnable {
        isLongPressTriggered = true
        injectKeyEvent(" ") // Spacebar
    }

    inner class AndroidInterface {
        @JavascriptInterface
        fun closeApp() {
            // Bridge methods are called off the UI thread, so finishing the task is posted to the
            // UI thread.
            runOnUiThread {
                finishAndRemoveTask()
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        hideSystemUI()
        setContentView(R.layout.activity_main)
        
        webView = findViewById(R.id.webview)
        
        // Keep key handling in the activity instead of the WebView
        webView.isFocusable = false
        webView.isFocusableInTouchMode = false
        
        // Use hardware acceleration
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Configure WebView Settings
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            
            // Append app identifier to the default user agent
            // The web app can detect this shell by the suffix.
            userAgentString = "$userAgentString NMTV_AndroidTV"
            
            allowContentAccess = true
            allowFileAccess = true
            // Cached copies are used only while fresh, so updates to the web app are fetched.
            cacheMode = WebSettings.LOAD_DEFAULT
            
            setRenderPriority(WebSettings.RenderPriority.HIGH)
            setEnableSmoothTransition(true)
            
            // Disable zoom
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false

            loadsImagesAutomatically = true
            blockNetworkImage = false
            
            setSafeBrowsingEnabled(false)
        }
        
        // Add JavaScript interface
        webView.addJavascriptInterface(AndroidInterface(), "AndroidInterface")
        
        // Use WebViewClient to handle links inside the app
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = WebChromeClient()
        
        webView.loadUrl(webAppUrl)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                injectKeyEvent("ArrowUp")
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                injectKeyEvent("ArrowDown")
                true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                injectKeyEvent("ArrowLeft")
                true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                injectKeyEvent("ArrowRight")
                true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // Only the first down event starts the timer, because auto-repeat downs while the
                // key is held would otherwise re-post it. For example, a 200 ms tap is released
                // before 500 ms, so Enter is sent; an 800 ms hold fires Space at 500 ms, and the
                // release sends nothing. A null event posts nothing.
                if (event?.repeatCount == 0) {
                    isLongPressTriggered = false
                    handler.postDelayed(longPressRunnable, longPressDelay)
                }
                true
            }
            KeyEvent.KEYCODE_BACK -> {
                // Back is consumed here and becomes Escape for the page rather than leaving the
                // activity.
                injectKeyEvent("Escape")
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // Cancelling here stops a pending Space from firing after a short press has ended.
                handler.removeCallbacks(longPressRunnable)
                if (!isLongPressTriggered) {
                    injectKeyEvent("Enter")
                }
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }

    /**
     * The key name is placed inside JavaScript string literals without escaping, so callers pass
     * only fixed names. Only a keydown is dispatched, with no matching keyup. Space, Enter and
     * Escape get keyCodes 32, 13 and 27. Arrow names fall to the default branch, which sets code
     * to the key name and keyCode to 0.
     */
    private fun injectKeyEvent(key: String) {
        val javascript = """
            (function() {
                let code, keyCode;
                switch('$key') {
                    case ' ':
                        code = 'Space';
                        keyCode = 32;
                        break;
                    case 'Enter':
                        code = 'Enter';
                        keyCode = 13;
                        break;
                    case 'Escape':
                        code = 'Escape';
                        keyCode = 27;
                        break;
                    default:
                        code = '$key';
                        keyCode = 0;
                }
                const event = new KeyboardEvent('keydown', {
                    key: '$key',
                    code: code,
                    keyCode: keyCode,
                    which: keyCode,
                    bubbles: true,
                    cancelable: true
                });
                document.dispatchEvent(event);
            })();
        """.trimIndent()
        // The result of the script is not needed, so no callback is given.
        webView.evaluateJavascript(javascript, null)
    }

    private fun hideSystemUI() {
        // Sticky immersive flags hide the status and navigation bars while the layout still
        // extends under them.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Reapplied whenever the window regains focus so the bars are hidden again.
            hideSystemUI()
        }
    }

    override fun onBackPressed() {
        // Back is also turned into Escape here rather than finishing the activity; leaving is done
        // through closeApp.
        injectKeyEvent("Escape")
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        hideSystemUI()
    }

    override fun onDestroy() {
        // The pending long-press is removed before destroy so it cannot run script on a destroyed
        // WebView.
        handler.removeCallbacks(longPressRunnable)
        webView.destroy()
        super.onDestroy()
    }
}
