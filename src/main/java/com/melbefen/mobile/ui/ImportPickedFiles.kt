/*
 * Sends each picked file's bytes, Base64-encoded, to the view model's extraction call one file at
 * a time, and gathers records, credit totals and per-file error messages in local variables.
 * Progress advances after each file, and the shared states get the results only after the loop
 * ends. The analyzing flag is cleared in the finally block even when an exception escapes.
 */
package com.melbefen.mobile.ui

import android.content.Context
import android.util.Base64
import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException

// Estrae i record di TUTTI i file scelti, in sequenza (con progresso),
// accumulando righe e crediti.
internal suspend fun importPickedFiles(
    picked: List<PickedFile>, context: Context, vm: AppViewModel, entity: ImpEntity,
    progress: MutableState<Pair<Int, Int>?>, rows: MutableState<List<ImpRow>?>,
    creditsCharged: MutableState<Int>, creditsBalance: MutableState<Int?>,
    creditsMetered: MutableState<Boolean>, fileErrors: MutableState<List<String>>,
    analyzing: MutableState<Boolean>,
) {
    val collected = mutableListOf<Map<String, String>>()
    var charged = 0
    // Keeps the last non-null balance reported, so balances 10 then 7 leave 7.
    var balance: Int? = null
    var metered = false
    val errs = mutableListOf<String>()
    try {
        picked.forEachIndexed { i, pf ->
            val (bytes, name, mime) = readPickedFile(context, pf.uri)
            if (bytes == null || bytes.isEmpty()) errs += "$name: file non leggibile."
            else if (bytes.size > 8 * 1024 * 1024) errs += "$name: file troppo grande (max circa 8 MB)."
            else {
                val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                try {
                    val r = vm.importExtract(entity.key, name, mime, b64)
                    if (r.error != null) errs += "$name: ${r.error}"
                    else {
                        collected += r.records
                        val c = r.credits
                        // A null charge counts as 0, and metered stays true once any file reports
                        // it.
                        if (c != null) { charged += c.charged ?: 0; c.balance?.let { balance = it }; if (c.metered) metered = true }
                    }
                } catch (e: ApiException) { errs += "$name: ${e.message ?: "estrazione non riuscita."}" }
            }
            // Also runs for rejected or failed files, so three files always end at 3 to 3.
            progress.value = i + 1 to picked.size
        }
        // When nothing is extracted, rows becomes an empty list rather than null.
        rows.value = collected.map { ImpRow(it) }; creditsCharged.value = charged
        creditsBalance.value = balance; creditsMetered.value = metered; fileErrors.value = errs
    } finally { analyzing.value = false }
}
