/*
 * Exception for parse errors; it carries a message string but no cause.
 */
package com.zalterix.douyin.parser

class ParseException(message: String) : Exception(message)
