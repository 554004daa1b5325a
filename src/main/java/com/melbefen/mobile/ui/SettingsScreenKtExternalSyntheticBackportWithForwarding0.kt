/*
 * Declares an empty class with no members and no supertype beyond Any.
 */
package com.melbefen.mobile.ui

class `SettingsScreenKt$$ExternalSyntheticBackportWithForwarding0`
