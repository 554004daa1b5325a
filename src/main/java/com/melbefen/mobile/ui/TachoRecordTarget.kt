package com.melbefen.mobile.ui

/** Target azione su record tachigrafo. */
internal data class TachoRecordTarget(val kind: String, val id: String, val label: String, val name: String?)
