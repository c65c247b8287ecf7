/*
 * Downloads a media URL over HTTP and streams its bytes straight into the device gallery. The
 * public suspend functions switch to the IO dispatcher, build a file name from the title and call
 * save once per URL. save checks the HTTP status before openTarget creates the gallery entry, so a
 * non-2xx response creates no entry. Any IOException reaches the caller, and the success message
 * is returned only after every copy has finished.
 */
package com.zalterix.douyin.download

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * 下载视频/图片并保存到相册：Android Q 起经 MediaStore，之前写入公共 Movies / Pictures 目录。
 */
object MediaSaver {

    suspend fun saveVideo(context: Context, title: String, videoUrl: String): String =
        withContext(Dispatchers.IO) {
            save(context, videoUrl, "${fileName(title)}.mp4", "video/mp4",
                Environment.DIRECTORY_MOVIES, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
            "视频已保存到相册"
        }

    /**
     * Images are saved one after another. If one fails, the exception ends the loop and the images
     * already saved stay. An empty list sends no request and returns "0 张图片已保存到相册".
     */
    suspend fun saveImages(context: Context, title: String, urls: List<String>): String =
        withContext(Dispatchers.IO) {
            // Numbering starts at 1, so the title "图集" gives 图集_1.jpg and 图集_2.jpg.
            urls.forEachIndexed { i, url ->
                save(context, url, "${fileName(title)}_${i + 1}.jpg", "image/jpeg",
                    Environment.DIRECTORY_PICTURES, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            }
            "${urls.size} 张图片已保存到相册"
        }

    /** 去掉文件名中不允许的字符。 */
    private fun fileName(title: String) =
        title.replace(Regex("""[\\/:*?"<>|\s]+"""), "_").take(60).ifEmpty { "douyin" }

    /**
     * Both streams are closed by use, and the target is closed before the connection is released.
     */
    private fun save(
        context: Context, url: String, name: String, mime: String, dir: String, collection: Uri
    ) {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            // Reading responseCode sends the request. A code outside 200..299, such as 404, throws
            // IOException("HTTP 404") before any target is opened.
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
            conn.inputStream.use { input ->
                openTarget(context, name, mime, dir, collection).use { input.copyTo(it) }
            }
        } finally {
            // Runs even when the status check or the copy throws.
            conn.disconnect()
        }
    }

    /**
     * Returns a stream that the caller must close. On Q and later it writes through a new
     * MediaStore row, and on earlier versions straight to a file.
     */
    private fun openTarget(
        context: Context, name: String, mime: String, dir: String, collection: Uri
    ): OutputStream {
        // RELATIVE_PATH places the row under the given standard directory, such as Movies, without
        // file-path access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, dir)
            }
            val resolver = context.contentResolver
            // insert and openOutputStream may return null. Either case becomes an IOException, so
            // the caller reports a failure.
            val uri = resolver.insert(collection, values) ?: throw IOException("无法写入相册")
            return resolver.openOutputStream(uri) ?: throw IOException("无法写入相册")
        }
        // mkdirs creates the public directory if it is missing. An existing file with the same
        // name is truncated and overwritten.
        val file = File(Environment.getExternalStoragePublicDirectory(dir).apply { mkdirs() }, name)
        return object : FileOutputStream(file) {
            // The scan is requested only after super.close(), so the file is complete when the
            // media scanner indexes it.
            override fun close() {
                super.close()
                MediaScannerConnection.scanFile(context, arrayOf(file.path), arrayOf(mime), null)
            }
        }
    }
}
