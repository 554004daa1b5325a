/*
 * Reads a picked document through its content URI and uploads it as the employee's payslip for the
 * chosen year and month, then reloads the payslip list. Errors are written into msg as text, and
 * busy is cleared however the call ends.
 */
package com.melbefen.mobile.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.AttachmentDto
import kotlinx.coroutines.CancellationException

internal suspend fun uploadPickedPayslip(
    context: Context,
    uri: Uri,
    vm: AppViewModel,
    employeeId: String,
    msg: MutableState<String?>,
    year: MutableState<Int>,
    month: MutableState<Int>,
    items: MutableState<List<AttachmentDto>?>,
    busy: MutableState<Boolean>
) {
    try {
        val (bytes, fileName, mime) = readContentUri(context, uri)
        // An empty read counts as unreadable, so nothing is uploaded.
        if (bytes == null || bytes.isEmpty()) {
            msg.value = "File non leggibile."
        } else {
            // Payslip period as "yyyy-MM"
            vm.uploadPayslip(employeeId, bytes, fileName, mime, String.format("%04d-%02d", year.value, month.value))
            // Reached only if the upload did not throw.
            reloadPayslips(vm, employeeId, items, msg)
        }
    } catch (e: ApiException) {
        msg.value = e.message
    } catch (e: CancellationException) {
        // This branch comes before the generic one because CancellationException is itself an
        // Exception; rethrowing it lets a cancelled coroutine stop instead of showing an upload
        // error.
        throw e
    } catch (e: Exception) {
        msg.value = "Errore caricamento."
    } finally {
        // Clears busy on success and on every failure.
        busy.value = false
    }
}
