package com.melbefen.mobile.ui

// Default content type for lazy list items: none.
internal val MandatiItemsDefaultKey: (Any?) -> Any? = { null }
