/*
 * Turns a Douyin share link into saved media. The link comes from the input field, from the
 * clipboard on each resume, or from an incoming http(s) intent for a douyin.com host, and
 * startDownload hands it to a WebView parse. Once a finished page's URL yields a work ID, script
 * from DouyinParser is injected, and it answers through the Android bridge with a RESULT: JSON or
 * an ERR: string. handleParseResult then saves the work with MediaSaver in a coroutine. The
 * parseInProgress flag and the timeout posted on mainHandler link these steps, and fail resets
 * both.
 */
package com.zalterix.douyin

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.zalterix.douyin.databinding.ActivityMainBinding
import com.zalterix.douyin.download.MediaSaver
import com.zalterix.douyin.parser.DouyinParser
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private val parser = DouyinParser()

    /**
     * True from parseViaWebView until handleParseResult or fail runs. It blocks overlapping parses
     * and makes late timeouts, load errors and bridge callbacks do nothing.
     */
    private var parseInProgress = false
    /**
     * The last clipboard link that was auto-processed, so the same clip does not restart a
     * download on every resume.
     */
    private var lastAutoLink: String? = null
    /**
     * Used only for the parse timeout, so removeCallbacksAndMessages(null) cancels exactly that
     * timeout.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Registered as a property initializer so it exists before the activity starts, as the
     * AndroidX result API requires. On grant it reruns startDownload, which reads the link field
     * again.
     */
    private val requestStoragePermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) startDownload() else toast("需要存储权限才能保存到相册")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnPaste.setOnClickListener { pasteFromClipboard(showToast = true) }
        binding.btnClear.setOnClickListener { binding.etLink.text?.clear() }
        binding.btnDownload.setOnClickListener { startDownload() }

        setupWebView()
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        autoProcessClipboard()
    }

    private fun setupWebView() {
        binding.webview.settings.javaScriptEnabled = true
        binding.webview.settings.domStorageEnabled = true
        binding.webview.settings.mediaPlaybackRequiresUserGesture = false
        binding.webview.settings.userAgentString =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        binding.webview.addJavascriptInterface(JsBridge(), "Android")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Accepts only http or https with host douyin.com or a subdomain. For example, v.douyin.com
     * passes through endsWith(".douyin.com"), while notdouyin.com fails because of the leading
     * dot.
     */
    private fun handleIntent(intent: Intent?) {
        val data = intent?.data ?: return
        val scheme = data.scheme?.lowercase() ?: return
        val host = data.host?.lowercase() ?: return
        if ((scheme == "https" || scheme == "http") &&
            (host == "douyin.com" || host.endsWith(".douyin.com"))
        ) {
            binding.etLink.setText(data.toString())
            startDownload()
        }
    }

    // ── 剪贴板 ────────────────────────────────────────────────────────────────

    private fun getClipboardLink(): String? {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = cm.primaryClip ?: return null
        // Only the first clip item is read. A clip with no Douyin link yields null from
        // extractLink, as the callers treat it.
        val rawText = clip.getItemAt(0)?.text?.toString() ?: return null
        return parser.extractLink(rawText)
    }

    private fun autoProcessClipboard() {
        if (parseInProgress) return
        val link = getClipboardLink() ?: return
        // lastAutoLink is set before startDownload, so a link whose download stops early, for
        // example on a permission denial, is not retried automatically on the next resume.
        if (link == lastAutoLink) return
        lastAutoLink = link
        binding.etLink.setText(link)
        startDownload()
    }

    private fun pasteFromClipboard(showToast: Boolean = true) {
        val link = getClipboardLink()
        if (link != null) {
            binding.etLink.setText(link)
            if (showToast) toast("已从剪贴板读取链接")
        } else {
            if (showToast) toast("剪贴板中没有找到抖音链接")
        }
    }

    // ── 主流程 ────────────────────────────────────────────────────────────────

    private fun startDownload() {
        // Below Android Q, writing to shared storage needs WRITE_EXTERNAL_STORAGE. The request's
        // callback resumes the flow, so this call returns here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !hasStoragePermission()) {
            requestStoragePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        val shareUrl = binding.etLink.text.toString().trim()
        if (shareUrl.isEmpty()) {
            toast("请先粘贴抖音分享链接")
            return
        }
        // Checked after the empty-link check, so an empty field still shows its toast while a
        // parse is running.
        if (parseInProgress) return
        parseViaWebView(shareUrl)
    }

    /**
     * 用 WebView 加载分享链接，页面地址中能提取到作品 ID 后，
     * 注入 JS 提取播放地址，通过 JsBridge 回调。
     */
    private fun parseViaWebView(shareUrl: String) {
        parseInProgress = true
        setBusy(true)
        setStatus("正在解析无水印地址…")

        // 超时保护
        mainHandler.removeCallbacksAndMessages(null)
        // The first deadline, 25 s, covers loading and redirects of the share page until an ID
        // appears in the URL.
        mainHandler.postDelayed({
            if (parseInProgress) {
                fail("解析超时，请检查网络后重试")
            }
        }, 25_000)

        binding.webview.webViewClient = object : WebViewClient() {
            // This runs for every finished page, including redirects. Each page whose URL gives an
            // ID restarts the timer and injects the script again.
            override fun onPageFinished(view: WebView?, pageUrl: String?) {
                if (!parseInProgress) return
                val videoId = pageUrl?.let { parser.extractIdFromUrl(it) }
                if (videoId != null) {
                    // 重新计时，留出 JS 轮询（60 × 500ms）的时间
                    mainHandler.removeCallbacksAndMessages(null)
                    mainHandler.postDelayed({ if (parseInProgress) fail("解析超时，请检查网络后重试") }, 35_000)
                    // 注入 JS 提取数据，结果通过 JsBridge 回传
                    binding.webview.evaluateJavascript(parser.buildDetailJs(videoId), null)
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only main-frame failures abort. Errors from subresources such as images or
                // scripts are ignored.
                if (request?.isForMainFrame == true && parseInProgress) {
                    fail("页面加载失败：${error?.description ?: "网络错误"}")
                }
            }
        }

        binding.webview.loadUrl(shareUrl)
    }

    /** JS 执行完毕后通过 Android.onResult() 回调 */
    private fun handleParseResult(result: String) {
        // The flag is cleared before saving starts, so the busy UI, not the flag, covers the
        // download. setBusy(false) runs in each coroutine's finally.
        parseInProgress = false
        mainHandler.removeCallbacksAndMessages(null)
        // This try only covers synchronous JSON handling, where a missing type, videoUrl or
        // imageUrls makes a getter throw. Save errors are caught inside each launched coroutine,
        // because launch returns at once.
        try {
            when {
                result.startsWith("RESULT:") -> {
                    val json = JSONObject(result.removePrefix("RESULT:"))
                    val type = json.getString("type")
                    // When title is absent, the fallback name is passed to MediaSaver.
                    val title = json.optString("title", "抖音作品")

                    if (type == "video") {
                        val videoUrl = json.getString("videoUrl")
                        lifecycleScope.launch {
                            try {
                                val msg = MediaSaver.saveVideo(this@MainActivity, title, videoUrl)
                                setStatus("✓ $msg"); toast("✓ $msg")
                            } catch (e: Exception) {
                                fail("下载失败：${e.message ?: "未知错误"}")
                            } finally {
                                setBusy(false)
                            }
                        }
                    } else if (type == "image") {
                        val arr = json.getJSONArray("imageUrls")
                        val urls = (0 until arr.length()).map { arr.getString(it) }
                        lifecycleScope.launch {
                            try {
                                val msg = MediaSaver.saveImages(this@MainActivity, title, urls)
                                setStatus("✓ $msg"); toast("✓ $msg")
                            } catch (e: Exception) {
                                fail("下载失败：${e.message ?: "未知错误"}")
                            } finally {
                                setBusy(false)
                            }
                        }
                    } else {
                        fail("未知的解析结果")
                    }
                }
                result.startsWith("ERR:") ->
                    fail("解析失败：${result.removePrefix("ERR:")}")
                else ->
                    fail("解析返回异常：$result")
            }
        } catch (e: Exception) {
            fail("解析结果处理失败：${e.message}")
        }
    }

    /**
     * The common exit for timeout, load error and bad result. It clears the flag and the pending
     * timeout together, so a stale timer cannot fire fail again.
     */
    private fun fail(msg: String) {
        parseInProgress = false
        mainHandler.removeCallbacksAndMessages(null)
        setStatus("✗ $msg"); toast(msg)
        setBusy(false)
    }

    // ── UI 辅助 ───────────────────────────────────────────────────────────────

    private fun setBusy(busy: Boolean) {
        // Disabling the button keeps the busy state from being re-entered by a tap while parsing
        // or saving.
        binding.btnDownload.isEnabled = !busy
        binding.btnDownload.text = if (busy) "处理中…" else "解析并下载"
        binding.progress.visibility = if (busy) View.VISIBLE else View.GONE
    }

    private fun setStatus(text: String) { binding.tvStatus.text = text }

    private fun hasStoragePermission() = ContextCompat.checkSelfPermission(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE
    ) == PackageManager.PERMISSION_GRANTED

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    // ── JS Bridge ─────────────────────────────────────────────────────────────

    inner class JsBridge {
        @JavascriptInterface
        fun onResult(result: String) {
            // JavascriptInterface methods are called off the main thread, and binding, the flag
            // and the handler are used only on the UI thread.
            runOnUiThread {
                // 只接受解析中、且当前页面在抖音域名下的回传
                val host = binding.webview.url?.let { Uri.parse(it).host?.lowercase() } ?: return@runOnUiThread
                // The WebView's current URL is checked at callback time, so a result posted after
                // navigating away from douyin.com, or after a parse ended, is dropped.
                if (parseInProgress && (host == "douyin.com" || host.endsWith(".douyin.com"))) handleParseResult(result)
            }
        }
    }
}
