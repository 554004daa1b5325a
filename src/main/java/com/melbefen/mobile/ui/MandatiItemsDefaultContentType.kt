package com.melbefen.mobile.ui

// Default content type for lazy list items: none.
internal val MandatiItemsDefaultContentType: (Any?) -> Any? = { null }
