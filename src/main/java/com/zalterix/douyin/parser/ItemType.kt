/*
 * Kind of a parsed work, held in DouyinItem.type: video or images.
 */
package com.zalterix.douyin.parser

enum class ItemType { VIDEO, IMAGE }
