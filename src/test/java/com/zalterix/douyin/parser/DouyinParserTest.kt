/*
 * Tests DouyinParser's link and id extraction as plain JVM unit tests, with no Android runtime
 * involved.
 */
package com.zalterix.douyin.parser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DouyinParserTest {

    private val parser = DouyinParser()

    @Test
    fun extractLinkTrimsTrailingPunctuationAndNeedsALink() {
        // Trailing full-width punctuation and a trailing "?" are expected to be cut from the link.
        assertEquals("https://v.douyin.com/AbC123/", parser.extractLink("看看 https://v.douyin.com/AbC123/。！"))
        assertEquals("http://v.douyin.com/x", parser.extractLink("http://v.douyin.com/x?"))
        assertNull(parser.extractLink("复制打开抖音，看看"))
    }

    @Test
    fun extractIdFromUrlPrefersThePathIdThenALongNumber() {
        // An id in a video or note path wins over a longer number in the query. Without such a
        // path, a query number is taken, but a number in a user path gives no id.
        assertEquals("73012", parser.extractIdFromUrl("https://www.douyin.com/video/73012?ref=123456789012345678"))
        assertEquals("7301234567", parser.extractIdFromUrl("https://www.douyin.com/note/7301234567"))
        assertEquals("123456789012345", parser.extractIdFromUrl("https://m.douyin.com/share?id=123456789012345&x=1"))
        assertNull(parser.extractIdFromUrl("https://www.douyin.com/user/12345678901234"))
    }
}
