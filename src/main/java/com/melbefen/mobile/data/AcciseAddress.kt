package com.melbefen.mobile.data

/** Indirizzo del dichiarante: la stessa forma di AddressLite. */
typealias AcciseAddress = AddressLite
