package com.melbefen.mobile.ui

import com.melbefen.mobile.AppViewModel
import kotlinx.coroutines.delay

/** Polling chat: refresh ogni 4 s. */
internal suspend fun pollChatLoop(vm: AppViewModel) {
    // Runs until the calling coroutine is cancelled; delay is where cancellation takes effect.
    while (true) {
        vm.pollChat()
        delay(4000)
    }
}
