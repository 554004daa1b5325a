/*
 * Describes one importable entity: its key, labels, required write permission and field list.
 */
package com.melbefen.mobile.ui

internal data class ImpEntity(
    val key: String,
    val labelPlural: String,
    val writePerm: String,
    val matchLabel: String,
    val fields: List<ImpField>,
)
