/*
 * Names five kinds of entity as plain constants, with no data or behavior.
 */
package com.melbefen.mobile.ui

enum class CreateKind { CLIENT, VEHICLE, TRAILER, DRIVER, VENDOR }
