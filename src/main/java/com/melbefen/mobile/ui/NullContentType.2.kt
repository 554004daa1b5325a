package com.melbefen.mobile.ui

/** contentType predefinito di items(): null per ogni elemento. */
private val NullContentType: (Any?) -> Nothing? = { null }
