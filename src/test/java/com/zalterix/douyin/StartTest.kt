/*
 * Checks that a plain launch of MainActivity leaves all three buttons enabled, has the link field,
 * progress bar and status view, and gives its WebView JavaScript plus a JsBridge registered under
 * the name "Android", the name MainActivityTest calls through.
 */
package com.zalterix.douyin

import android.webkit.WebView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app: MainActivity from the manifest, as the launcher would. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun mainActivityStartsWithItsViewsAndTheJsBridge() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        listOf(R.id.btnPaste, R.id.btnClear, R.id.btnDownload)
            .forEach { assertTrue(activity.requireViewById<MaterialButton>(it).isEnabled) }
        // requireViewById already throws when an id is missing, so these assertions mainly record
        // which views must exist.
        assertNotNull(activity.requireViewById<EditText>(R.id.etLink))
        assertNotNull(activity.requireViewById<ProgressBar>(R.id.progress))
        assertNotNull(activity.requireViewById<TextView>(R.id.tvStatus))
        val webView = activity.requireViewById<WebView>(R.id.webview)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is MainActivity.JsBridge)
    }
}
