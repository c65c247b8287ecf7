/*
 * Drives MainActivity under Robolectric through the paste, clear, download, clipboard-on-resume
 * and VIEW-intent flows, checking its status text, button state and WebView calls. A local
 * HttpServer serves fixed bytes, and each test answers the page script by calling the activity's
 * JsBridge directly, so no real page is involved. Saves are observed through the shadow
 * ContentResolver: insert statements give the file names, and registered output streams catch the
 * bytes. Downloads finish on a background dispatcher, so awaitEnd polls the main looper until a
 * final status appears.
 */
package com.zalterix.douyin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.sun.net.httpserver.HttpServer
import com.zalterix.douyin.parser.DouyinParser
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val link = "https://v.douyin.com/AbC123/"
    /**
     * Paths the local server answers. Any other path, such as /missing.mp4, gets a 404 with no
     * body.
     */
    private val files =
        mapOf("/v.mp4" to byteArrayOf(1, 2, 3), "/a.jpg" to byteArrayOf(4), "/b.jpg" to byteArrayOf(5, 6))
    /**
     * Port 0 lets the system pick a free port. JUnit builds a new instance for each test method,
     * so every test starts its own server, and stopServer stops it.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = files[ex.requestURI.path]
            // A length of -1 tells HttpServer that no body follows. For a 200 response the exact
            // length is sent before the body is written.
            if (body == null) ex.sendResponseHeaders(404, -1)
            else ex.sendResponseHeaders(200, body.size.toLong()).also { ex.responseBody.write(body) }
            ex.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These are getters rather than stored values, so each read looks the view up on the current
     * activity.
     */
    private val activity get() = controller.get()
    private val etLink get() = activity.requireViewById<EditText>(R.id.etLink)
    private val btnDownload get() = activity.requireViewById<MaterialButton>(R.id.btnDownload)
    private val status get() = activity.requireViewById<TextView>(R.id.tvStatus).text.toString()
    private val webView get() = shadowOf(activity.requireViewById<WebView>(R.id.webview))

    @After
    fun stopServer() = server.stop(0)

    /**
     * setup() drives the activity through create, start and resume and makes it visible. An
     * intent, if given, is the one the activity is launched with.
     */
    private fun launch(intent: Intent? = null) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun setClipboard(text: String) {
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("", text))
    }

    /**
     * Calls the interface registered as "Android" the way the page script would, passing a RESULT:
     * or ERR: string.
     */
    private fun bridge(result: String) =
        (webView.getJavascriptInterface("Android") as MainActivity.JsBridge).onResult(result)

    /** Lets MediaSaver's work on Dispatchers.IO finish and its result reach the main thread. */
    private fun awaitEnd() {
        // Gives up after 200 rounds of 25 ms, about 5 seconds, and leaves the following assertions
        // to report the state at that point.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (status.startsWith("✓") || status.startsWith("✗")) return
            Thread.sleep(25)
        }
    }

    /** Robolectric keeps the bytes written to an inserted Uri only in a stream registered for it. */
    private fun savedStreams(collection: Uri, count: Int) = (1..count).map {
        // Registers streams for $collection/1 through $collection/count, which must happen before
        // the result is bridged, because the save starts as soon as the result arrives.
        ByteArrayOutputStream().also { s ->
            shadowOf(activity.contentResolver).registerOutputStream(Uri.parse("$collection/$it"), s)
        }
    }

    /**
     * Display names in insert order, across all collections, so a test can check both the naming
     * and that nothing else was inserted.
     */
    private fun savedNames() = shadowOf(activity.contentResolver).insertStatements
        .map { it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) }

    /**
     * Uses startsWith because final statuses carry further text after their prefix. The button
     * must also be back to enabled with its idle label.
     */
    private fun assertIdle(expectedStatus: String) {
        assertTrue(status, status.startsWith(expectedStatus))
        assertTrue(btnDownload.isEnabled)
        assertEquals("解析并下载", btnDownload.text.toString())
    }

    @Test
    fun pasteTakesTheLinkFromTheClipboard() {
        launch()
        // The link sits inside share text, and only the URL should land in the field.
        setClipboard("复制打开抖音 $link，看看")
        activity.requireViewById<MaterialButton>(R.id.btnPaste).performClick()
        assertEquals(link, etLink.text.toString())
        assertEquals("已从剪贴板读取链接", ShadowToast.getTextOfLatestToast())

        // Clipboard text without a link leaves the field unchanged and only shows a toast.
        setClipboard("没有链接")
        activity.requireViewById<MaterialButton>(R.id.btnPaste).performClick()
        assertEquals(link, etLink.text.toString())
        assertEquals("剪贴板中没有找到抖音链接", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clearEmptiesTheLink() {
        launch()
        etLink.setText(link)
        activity.requireViewById<MaterialButton>(R.id.btnClear).performClick()
        assertEquals("", etLink.text.toString())
    }

    @Test
    fun downloadParsesTheLinkAndSavesTheVideo() {
        launch()
        // With an empty field, no page is loaded.
        btnDownload.performClick()
        assertEquals("请先粘贴抖音分享链接", ShadowToast.getTextOfLatestToast())
        assertNull(webView.lastLoadedUrl)

        etLink.setText(link)
        btnDownload.performClick()
        assertEquals(link, webView.lastLoadedUrl)
        assertEquals("正在解析无水印地址…", status)
        assertFalse(btnDownload.isEnabled)
        assertEquals("处理中…", btnDownload.text.toString())

        val view = activity.requireViewById<WebView>(R.id.webview)
        // A finished page whose URL carries a video id should make the activity evaluate the
        // parser's detail script for that id.
        webView.webViewClient.onPageFinished(view, "https://www.douyin.com/video/7301234567890123456")
        assertEquals(DouyinParser().buildDetailJs("7301234567890123456"), webView.lastEvaluatedJavascript)

        val streams = savedStreams(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1)
        // The space in the title becomes "_" in the saved name.
        bridge("""RESULT:{"type":"video","title":"我的 视频","videoUrl":"$base/v.mp4"}""")
        awaitEnd()
        assertIdle("✓ ")
        assertEquals(listOf("我的_视频.mp4"), savedNames())
        assertArrayEquals(files["/v.mp4"], streams[0].toByteArray())

        // On a second run with a non-Douyin link, the bridged result is expected to save nothing
        // and the status to stay at parsing.
        etLink.setText("https://example.com/video/7301234567890123456")
        btnDownload.performClick()
        bridge("""RESULT:{"type":"video","title":"别的","videoUrl":"$base/v.mp4"}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("正在解析无水印地址…", status)
        assertEquals(listOf("我的_视频.mp4"), savedNames())
    }

    @Test
    fun imageResultSavesEveryImage() {
        launch()
        etLink.setText(link)
        btnDownload.performClick()
        // Two streams for the two images, filled in list order.
        val streams = savedStreams(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2)
        bridge("""RESULT:{"type":"image","title":"图集","imageUrls":["$base/a.jpg","$base/b.jpg"]}""")
        awaitEnd()
        assertIdle("✓ ")
        assertEquals(listOf("图集_1.jpg", "图集_2.jpg"), savedNames())
        assertArrayEquals(files["/a.jpg"], streams[0].toByteArray())
        assertArrayEquals(files["/b.jpg"], streams[1].toByteArray())
    }

    @Test
    fun everyFailureEndsInAnErrorStatusAndAnEnabledButton() {
        launch()
        etLink.setText(link)
        val view = activity.requireViewById<WebView>(R.id.webview)
        // Answers isForMainFrame with true and every other method with null, so the error counts
        // as a main-frame failure. The error argument itself is null.
        val mainFrame = Proxy.newProxyInstance(
            javaClass.classLoader, arrayOf(WebResourceRequest::class.java)
        ) { _, m, _ -> if (m.name == "isForMainFrame") true else null } as WebResourceRequest
        // Each pair is one way to end a run and the status it should produce. They run in turn in
        // the same activity, each after a fresh click.
        val failures = listOf<Pair<() -> Unit, String>>(
            { bridge("ERR:页面未加载出视频") } to "✗ 解析失败：页面未加载出视频",
            { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25)) } to "✗ 解析超时",
            { webView.webViewClient.onReceivedError(view, mainFrame, null) } to "✗ 页面加载失败：网络错误",
            { bridge("""RESULT:{"type":"video","videoUrl":"$base/missing.mp4"}""") } to "✗ 下载失败：HTTP 404",
            { bridge("""RESULT:{"type":"live"}""") } to "✗ 未知的解析结果",
        )
        for ((failure, expected) in failures) {
            btnDownload.performClick()
            // Checking the disabled state first shows that the later enabled check comes from a
            // reset.
            assertFalse(btnDownload.isEnabled)
            failure()
            awaitEnd()
            assertIdle(expected)
        }
    }

    @Test
    fun resumeParsesANewClipboardLinkOnce() {
        launch()
        setClipboard("复制打开抖音 $link，看看")
        // A pause followed by a resume makes the activity read the clipboard, so a new link is put
        // in the field and loaded.
        controller.pause().resume()
        assertEquals(link, etLink.text.toString())
        assertEquals(link, webView.lastLoadedUrl)
        bridge("ERR:x")

        // A second resume with the same clipboard content must not start another parse, so the
        // error status from the first run remains.
        controller.pause().resume()
        assertIdle("✗ 解析失败：x")
    }

    @Test
    fun viewIntentsForDouyinLinksStartParsing() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        assertEquals(link, etLink.text.toString())
        assertEquals(link, webView.lastLoadedUrl)
        bridge("ERR:x")

        val next = "https://www.douyin.com/video/7301234567890123456"
        // A new VIEW intent on the running activity replaces the link and starts another parse.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(next)))
        assertEquals(next, webView.lastLoadedUrl)
        bridge("ERR:x")

        // A non-Douyin link in a new intent is ignored, so the field keeps the previous link and
        // the error status stays.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/video/1")))
        assertEquals(next, etLink.text.toString())
        assertIdle("✗ 解析失败：x")
    }
}
