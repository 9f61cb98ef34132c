package com.melvovio.app.utils

/** An image source offered in the picker's option dialog. */
data class SourceOption(val id: Int, val label: String)
