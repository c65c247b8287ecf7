package com.zalterix.douyin.parser

/**
 * 从分享文本中提取链接 + 从 URL 中抽取作品 ID，并生成详情页注入用的 JS。
 */
class DouyinParser {

    /** 规则 1：从分享文本提取首个 http(s) 链接，并去掉末尾的标点。 */
    fun extractLink(text: String): String? {
        val match = Regex("""https?://[A-Za-z0-9./?=&#%_\-]+""").find(text) ?: return null
        return match.value.trimEnd('，', '。', ',', '.', ';', '；', '!', '！', '?', '？')
    }

    /**
     * 规则 2：从 URL 里抽取作品/笔记 ID。
     * 优先匹配 `/video/ID` 或 `/note/ID`，否则取首个 15 位以上的数字串。
     */
    fun extractIdFromUrl(url: String): String? {
        // A path ID needs only 5 digits and wins over any longer number elsewhere.
        Regex("""/(?:video|note)/(\d{5,})""").find(url)
            ?.let { return it.groupValues[1] }
        // The first run of 15 or more digits is taken whole, even from the query string.
        Regex("""(\d{15,})""").find(url)?.let { return it.groupValues[1] }
        return null
    }

    /**
     * 规则 3：注入页面的 JS，轮询 <video> 的 src，并通过 `Android.onResult` 回传结果。
     *
     * 关键点：
     * 1. 轮询间隔 500ms，超过 60 次后回传错误。
     * 2. 标题去掉末尾的 “- 抖音…” 后缀。
     */
    fun buildDetailJs(itemId: String): String = """
        (function() {
          function done(s) { try { Android.onResult(s); } catch(e) {} }
          var tries = 0;
          function poll() {
            var v = document.querySelector('video');
            var src = null;
            if (v) { src = v.currentSrc || v.src; }
            if ((!src || src.indexOf('http') !== 0) && v) {
              var s = v.querySelector('source');
              if (s) src = s.src;
            }
            if (src && src.indexOf('http') === 0) {
              var title = (document.title || '抖音作品').replace(/\s*-\s*抖音.*${'$'}/, '');
              done('RESULT:' + JSON.stringify({type: 'video', title: title, videoUrl: src}));
              return;
            }
            if (++tries > 60) { done('ERR:页面未加载出视频，请稍后重试'); return; }
            setTimeout(poll, 500);
          }
          poll();
        })()
    """.trimIndent()
}
