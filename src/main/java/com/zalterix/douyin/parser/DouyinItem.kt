/*
 * Result of parsing one work: its type, title, and an optional video URL or image list.
 */
package com.zalterix.douyin.parser

data class DouyinItem(
    val type: ItemType,
    val title: String,
    val videoUrl: String? = null,
    val imageUrls: List<String> = emptyList()
)
