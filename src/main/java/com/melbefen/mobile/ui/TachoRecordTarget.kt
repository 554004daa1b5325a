package com.melbefen.mobile.ui

/** Target azione su record tachigrafo. */
private data class TachoRecordTarget(val target: String, val id: String, val label: String)
