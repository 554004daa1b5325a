/*
 * Provides the shared Compose form controls: text fields, tap-to-open selection cells, list and
 * combo pickers, date and date-time fields, a checkbox row and two button styles. The controls
 * hold no form data of their own: they show the value they are given and report changes through
 * callbacks, keeping only UI state such as focus, an open flag, the active tab and search text.
 * Selection cells are drawn by FieldBox on top of FieldFrame, and a tap either sets a local open
 * flag that composes PickerDialog or the combo dialog, or shows the platform date and time
 * pickers. Dialog state is created inside the open branch, so closing a dialog discards its tab,
 * search or typed text.
 */
package com.melbefen.mobile.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Build
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogWindowProvider
import com.melbefen.mobile.ui.theme.Brand
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Componenti riutilizzabili dei form: CTTextField, FieldBox (cella trigger compatta),
// PickerDialog (modal di selezione con sfondo oscurato e sfocato), CTSelectField,
// CTEntityPicker, CTDateField/CTDateTimeField, CTComboField,
// CTCheckboxRow, CTPrimaryButton/CTSecondaryButton.

private val romeZone = ZoneId.of("Europe/Rome")

/**
 * Both formatters use the Italian locale, so EEE gives an abbreviated Italian weekday before day,
 * month and year. dateDisplay shows the date only, while dateTimeDisplay adds the 24-hour time
 * from HH:mm.
 */
private val dateDisplay = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ITALIAN)
private val dateTimeDisplay = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ITALIAN)

// Etichetta di un campo, mostrata sopra il bordo del campo stesso.
@Composable
fun FieldLabel(text: String) {
    // CTTextField and FieldBox both use this label with a 3 dp spacer below it, so both kinds of
    // field line up the same way in a form.
    Text(
        text,
        color = Brand.subtle,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
    )
}

// Contenitore base con bordo arrotondato, evidenziato in oro quando il campo
// ha il focus; cliccabile solo se viene passato onClick.
@Composable
fun FieldFrame(
    focused: Boolean = false,
    singleLine: Boolean = true,
    onClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // Multiline frames get a taller 76 dp minimum, so a text area looks like one even when it is
    // empty. Single-line frames use the shared field height.
    val minHeight = if (singleLine) Dim.fieldHeight else 76.dp
    // The focused look has two parts, a thicker border and the gold colour. An unfocused frame
    // draws a 1 dp line in the neutral line colour.
    val borderWidth = if (focused) 1.5.dp else 1.dp
    val borderColor = if (focused) Brand.gold else Brand.line
    // clickable sits between border and padding, so the whole frame, inner padding included,
    // reacts to taps. A frame with no onClick, as in CTTextField, gets no click handling and
    // leaves taps to the input inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // heightIn (min), non height: il contenuto multilinea può crescere.
            .heightIn(min = minHeight)
            .border(borderWidth, borderColor, RoundedCornerShape(Dim.radiusField))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top,
    ) { content() }
}

// Campo di testo: etichetta sopra, input dentro FieldFrame con il bordo
// evidenziato quando ha il focus.
@Composable
fun CTTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    singleLine: Boolean = true,
    numeric: Boolean = false,
    keyboardType: KeyboardType? = null,
    enabled: Boolean = true,
) {
    // Stato del focus, usato da FieldFrame per evidenziare il bordo.
    var focused by remember { mutableStateOf(false) }
    // The vertical padding uses the shared gap to space consecutive fields in a form, with the
    // label and frame stacked left-aligned.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = Dim.fieldGap),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Etichetta sopra il campo, solo se presente.
        if (label.isNotBlank()) {
            FieldLabel(label)
            Spacer(Modifier.height(3.dp))
        }
        // The focus flag flows one way: the input's onFocusChanged writes it, and FieldFrame reads
        // it on the next recomposition to redraw the border.
        FieldFrame(focused = focused, singleLine = singleLine) {
            // The input is controlled: it shows value and forwards each edit to onValueChange, so
            // the text changes on screen only when the caller passes the new value back. An
            // explicit keyboardType wins over numeric. For example, numeric true with a null
            // keyboardType gives the number keyboard, while keyboardType Phone gives the phone
            // keyboard whatever numeric says.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { focused = it.isFocused },
                enabled = enabled,
                singleLine = singleLine,
                textStyle = TextStyle(color = Brand.ink, fontSize = 15.sp),
                keyboardOptions = KeyboardOptions(
                    keyboardType = keyboardType ?: if (numeric) KeyboardType.Number else KeyboardType.Text,
                ),
                cursorBrush = SolidColor(Brand.gold),
                decorationBox = { inner ->
                    Box {
                        // The placeholder is drawn under the input only while the value is empty,
                        // so the first typed character hides it. An empty placeholder string draws
                        // nothing.
                        if (value.isEmpty() && placeholder.isNotEmpty()) {
                            Text(placeholder, color = Brand.subtle, fontSize = 15.sp)
                        }
                        // inner must be called on every path because it is the editable text
                        // itself. Leaving it out would hide the input and its cursor.
                        inner()
                    }
                },
            )
        }
    }
}

// Cella trigger che apre un modal di selezione (PickerDialog/DatePicker/
// TimePicker), con l'etichetta sopra il bordo come CTTextField.
@Composable
fun FieldBox(
    label: String,
    displayText: String?,
    placeholder: String,
    onClick: () -> Unit,
    onClear: (() -> Unit)? = null,
    enabled: Boolean = true,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = Dim.fieldGap),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (label.isNotBlank()) {
            FieldLabel(label)
            Spacer(Modifier.height(3.dp))
        }
        // A disabled box passes no onClick, so FieldFrame attaches no click handling and the
        // picker cannot be opened.
        FieldFrame(onClick = if (enabled) onClick else null) {
            // A null or blank display text falls back to the placeholder in the subtle colour. For
            // example, displayText "" with placeholder "Scegli data" shows "Scegli data".
            val shown = displayText?.takeIf { it.isNotBlank() } ?: placeholder
            // weight(1f) pushes the trailing icon to the right edge, and maxLines 1 keeps the cell
            // at single-line height even for a long label.
            Text(
                shown,
                modifier = Modifier.weight(1f),
                color = if (displayText.isNullOrBlank()) Brand.subtle else Brand.ink,
                fontSize = 15.sp,
                maxLines = 1,
            )
            // The clear button appears only when the caller supplies onClear and something is
            // shown; otherwise the down arrow marks the cell as a dropdown. The clear target is
            // its own 28 dp clickable box, so tapping it calls onClear rather than the frame's
            // onClick.
            if (onClear != null && !displayText.isNullOrBlank()) {
                Box(Modifier.size(28.dp).clickable(onClick = onClear), contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Close, contentDescription = "Azzera", modifier = Modifier.size(18.dp), tint = Brand.subtle)
                }
            } else {
                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null, tint = Brand.subtle)
            }
        }
    }
}

// Oscura lo sfondo dietro il dialog e, da Android 12 in su, lo sfoca.
@Composable
private fun GlassDialogWindow() {
    // The effect is keyed on the view, so it runs when the dialog content first composes. The
    // window is reached through that view's parent.
    val view = LocalView.current
    LaunchedEffect(view) {
        // If the parent does not provide a dialog window, for example when this is composed
        // outside a Dialog, the effect returns and nothing is dimmed or blurred.
        val window = (view.parent as? DialogWindowProvider)?.window ?: return@LaunchedEffect
        // The dim amount runs from 0 to 1, and 0.4 is applied on every Android version.
        window.setDimAmount(0.4f)
        // blurBehindRadius exists only from API level 31, so older devices keep just the dim.
        if (Build.VERSION.SDK_INT >= 31) {
            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            // The layout params are read, changed and assigned back because setting
            // window.attributes is what applies the new radius. The flag turns the blur on, but
            // its radius, in pixels, comes from the params.
            val params = window.attributes
            params.blurBehindRadius = 48
            window.attributes = params
        }
    }
}

// Pop-up elenco: modal a 3 tab (Seleziona | + Nuovo | Cerca).
@Composable
fun PickerDialog(
    title: String?,
    options: List<Pair<String, String>>,
    selected: String?,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
    onCreateNew: (() -> Unit)? = null,
    forceSearch: Boolean = false,
) {
    // Tapping outside or pressing back calls onDismiss. The close button in the title row and
    // picking any list item also call it.
    Dialog(onDismissRequest = onDismiss) {
        GlassDialogWindow()
        // Bordo arrotondato come le altre card/pop-up.
        Card(
            shape = RoundedCornerShape(Dim.radiusSheet),
            colors = CardDefaults.cardColors(containerColor = Brand.card),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        ) {
            // tab and search live inside the dialog content, so each opening starts on the
            // Seleziona tab with an empty search. Switching tabs within one opening keeps the
            // typed search text.
            var tab by remember { mutableStateOf(0) }
            var search by remember { mutableStateOf("") }
            // Tabs appear only when a create action exists and search is not forced. CTSelectField
            // never passes onCreateNew, and CTEntityPicker passes it only when its own caller
            // does.
            val showTabs = onCreateNew != null && !forceSearch

            // The 560 dp cap keeps long lists inside the dialog, and imePadding lifts the content
            // above the keyboard while the search field is in use.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 560.dp)
                    .padding(20.dp)
                    .imePadding(),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        title.orEmpty(),
                        modifier = Modifier.weight(1f),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = Brand.ink,
                    )
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Filled.Close, contentDescription = "Chiudi")
                    }
                }

                if (showTabs) {
                    TabRow(
                        selectedTabIndex = tab,
                        containerColor = Brand.card,
                        contentColor = Brand.navy,
                        indicator = {},
                        divider = {},
                    ) {
                        // The label order fixes the indices the when below switches on: 0 lists
                        // every option, 1 offers creation and 2 searches.
                        val tabsLabels = listOf("Seleziona", "+ Nuovo", "Cerca")
                        tabsLabels.forEachIndexed { i, label ->
                            val selectedTab = tab == i
                            Tab(
                                selected = selectedTab,
                                onClick = { tab = i },
                                text = {
                                    Text(
                                        label,
                                        fontWeight = if (selectedTab) FontWeight.SemiBold else FontWeight.Medium,
                                    )
                                },
                            )
                        }
                    }
                }

                // When tabs are hidden (no onCreateNew, or forceSearch), the search view is always
                // shown, whatever the value of tab. CTSelectField ends up here, and CTEntityPicker
                // too when it has no create action.
                val effectiveTab = if (showTabs) tab else 2
                when (effectiveTab) {
                    0 -> {
                        val listState = rememberLazyListState()
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 12.dp)
                                .clip(RoundedCornerShape(14.dp)),
                            state = listState,
                            contentPadding = PaddingValues(end = 3.dp),
                        ) {
                            // Each option is a pair of a stored value and a shown label. Selection
                            // is matched on the value, so two options with the same label are
                            // still told apart.
                            items(options) { (value, label) ->
                                val selectedItem = value == selected
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        // Evidenziazione: la voce selezionata prende il gold.
                                        .background(if (selectedItem) Brand.gold else Brand.card)
                                        .clickable {
                                            // Selecting reports the value first and then closes
                                            // the dialog, so the caller's state is updated before
                                            // the picker leaves the composition.
                                            onSelect(value)
                                            onDismiss()
                                        }
                                        .padding(horizontal = 4.dp, vertical = 14.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Spunta visibile solo sulla voce selezionata.
                                    Icon(
                                        Icons.Filled.Check,
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(28.dp)
                                            .padding(start = 6.dp, end = 12.dp),
                                        tint = if (selectedItem) Brand.navy else Color.Transparent,
                                    )
                                    Text(
                                        label,
                                        color = Brand.ink,
                                        fontSize = 16.sp,
                                        fontWeight = if (selectedItem) FontWeight.SemiBold else FontWeight.Medium,
                                    )
                                }
                                // A divider follows every row, including the last one.
                                HorizontalDivider(color = Brand.line)
                            }
                        }
                    }
                    1 -> {
                        Column(Modifier.fillMaxWidth().padding(top = 14.dp)) {
                            Text(
                                "Questo elemento non esiste ancora: crealo qui, poi selezionalo.",
                                color = Brand.subtle,
                                fontSize = 14.sp,
                            )
                            Spacer(Modifier.height(10.dp))
                            // The create button only calls onCreateNew and the dialog stays open.
                            // Once the caller adds the new item to options, it can be chosen from
                            // the list.
                            CTPrimaryButton("+ Crea nuovo", onClick = { onCreateNew?.invoke() })
                        }
                    }
                    else -> {
                        // Cerca (forceSearch)
                        OutlinedTextField(
                            value = search,
                            onValueChange = { search = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                // spazio verticale attorno al campo di ricerca
                                .padding(top = 18.dp, bottom = 18.dp)
                                // bordo come FieldFrame
                                .border(1.dp, Brand.line, RoundedCornerShape(Dim.radiusField)),
                            singleLine = true,
                            placeholder = { Text("Cerca…") },
                            shape = RoundedCornerShape(Dim.radiusField),
                            colors = OutlinedTextFieldDefaults.colors(
                                unfocusedContainerColor = Color.Transparent,
                                focusedContainerColor = Color.Transparent,
                                unfocusedBorderColor = Color.Transparent,
                                focusedBorderColor = Color.Transparent,
                            ),
                        )
                        // Voci filtrate per il testo cercato.
                        val listState = rememberLazyListState()
                        // Filtering is a case-insensitive substring match on the label, not the
                        // value. An empty search matches every option, and "ros" matches a label
                        // "Rossi". The list is recomputed whenever a change to search causes
                        // recomposition.
                        val matches = options.filter { it.second.contains(search, ignoreCase = true) }
                        LazyColumn(
                            state = listState,
                            modifier = Modifier
                                .fillMaxWidth()
                                // leggero stacco orizzontale dal bordo del modal
                                .padding(start = 6.dp, end = 6.dp)
                                .clip(RoundedCornerShape(14.dp)),
                            contentPadding = PaddingValues(end = 3.dp),
                        ) {
                            // These rows behave like those of the Seleziona tab, so the current
                            // selection stays highlighted when it passes the filter.
                            items(matches) { (value, label) ->
                                val selectedItem = value == selected
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        // Evidenziazione: la voce selezionata prende il gold.
                                        .background(if (selectedItem) Brand.gold else Brand.card)
                                        .clickable {
                                            onSelect(value)
                                            onDismiss()
                                        }
                                        .padding(horizontal = 4.dp, vertical = 14.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(
                                        Icons.Filled.Check,
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(28.dp)
                                            .padding(start = 6.dp, end = 12.dp),
                                        tint = if (selectedItem) Brand.navy else Color.Transparent,
                                    )
                                    Text(
                                        label,
                                        color = Brand.ink,
                                        fontSize = 16.sp,
                                        fontWeight = if (selectedItem) FontWeight.SemiBold else FontWeight.Medium,
                                    )
                                }
                                HorizontalDivider(color = Brand.line)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A plain dropdown: with no create action, PickerDialog opens straight on its search view.
 */
@Composable
fun CTSelectField(label: String, options: List<Pair<String, String>>, selected: String?, onSelect: (String) -> Unit, placeholder: String = "Seleziona…") {
    var open by remember { mutableStateOf(false) }
    // The shown label is that of the first option whose value equals selected. A null selected, or
    // a value not in options, gives null, and FieldBox then shows the placeholder.
    val display = options.firstOrNull { it.first == selected }?.second
    // No onClear is passed, so once a value is chosen it can only be replaced, not emptied.
    FieldBox(label, display, placeholder, onClick = { open = true })
    if (open) {
        // Closing only resets the local open flag, because the selection was already reported
        // through onSelect before the dialog dismissed itself.
        PickerDialog(label, options, selected, onSelect, onDismiss = { open = false })
    }
}

// Selezione con ricerca e opzione di creare una voce nuova al volo.
@Composable
fun CTEntityPicker(
    label: String,
    options: List<Pair<String, String>>,
    selected: String?,
    onSelect: (String?) -> Unit,
    clearable: Boolean = false,
    onCreateNew: (() -> Unit)? = null,
    placeholder: String = "Seleziona…",
) {
    // open is local to this composable, so each picker on a screen controls its own dialog.
    var open by remember { mutableStateOf(false) }
    val display = options.firstOrNull { it.first == selected }?.second
    // With clearable set, the cross next to a shown value reports null to onSelect. Otherwise the
    // down arrow is shown and the field cannot be emptied from here.
    FieldBox(
        label,
        display,
        placeholder,
        onClick = { open = true },
        onClear = if (clearable) {
            { onSelect(null) }
        } else {
            null
        },
    )
    if (open) {
        // Passing onCreateNew enables the three tabs. Without it the dialog behaves like
        // CTSelectField's and shows only the search view.
        PickerDialog(
            title = label,
            options = options,
            selected = selected,
            onSelect = { onSelect(it) },
            onDismiss = { open = false },
            onCreateNew = onCreateNew,
        )
    }
}

/**
 * The caller owns the date; the field only shows it and reports picks or clears through onChange.
 */
@Composable
fun CTDateField(label: String, value: LocalDate?, onChange: (LocalDate?) -> Unit) {
    val context = LocalContext.current
    // A null date leaves shown null, so FieldBox displays the placeholder and hides the clear
    // button.
    val shown = value?.format(dateDisplay)
    // The platform picker opens on the current value or, when there is none, on today in the
    // Europe/Rome zone rather than the device zone. Its months count from 0, hence monthValue - 1
    // going in and m + 1 coming back: March, monthValue 3, is passed as 2 and comes back as 2
    // before becoming 3. Cancelling the picker calls nothing, so the value is unchanged.
    FieldBox(
        label, shown, "Scegli data",
        onClick = {
            val base = value ?: LocalDate.now(romeZone)
            DatePickerDialog(
                context,
                { _, y, m, d -> onChange(LocalDate.of(y, m + 1, d)) },
                base.year, base.monthValue - 1, base.dayOfMonth,
            ).show()
        },
        onClear = { onChange(null) },
    )
}

/**
 * The pick has two steps, a date dialog and then a time dialog built from the chosen date.
 * onChange is called only after both.
 */
@Composable
fun CTDateTimeField(label: String, value: LocalDateTime?, onChange: (LocalDateTime?) -> Unit) {
    val context = LocalContext.current
    val shown = value?.format(dateTimeDisplay)
    // With no current value, the pickers start from the present Rome time cut to the whole hour,
    // so a tap at 14:37 proposes 14:00. Otherwise the value's own date and time are proposed.
    // Cancelling either dialog leaves the value unchanged, because onChange runs only in the time
    // callback.
    FieldBox(
        label, shown, "Scegli data e ora",
        onClick = {
            val base = value ?: LocalDateTime.now(romeZone).withMinute(0).withSecond(0)
            DatePickerDialog(
                context,
                { _, y, m, d ->
                    // Scelta la data, si apre il picker dell'ora.
                    val withDate = base.withYear(y).withMonth(m + 1).withDayOfMonth(d)
                    // The time picker starts from withDate's hour and minute in 24-hour mode.
                    // Seconds are set to zero in the result, since the pickers and the HH:mm
                    // display work in whole minutes.
                    TimePickerDialog(
                        context,
                        { _, h, min -> onChange(withDate.withHour(h).withMinute(min).withSecond(0)) },
                        withDate.hour, withDate.minute, true,
                    ).show()
                },
                base.year, base.monthValue - 1, base.dayOfMonth,
            ).show()
        },
        onClear = { onChange(null) },
    )
}

// Suggerimenti da elenco, ma qualunque valore è scrivibile a mano.
@Composable
fun CTComboField(label: String, value: String, options: List<Pair<String, String>>, onChange: (String) -> Unit, placeholder: String = "Scegli o scrivi…") {
    // The combo uses its own dialog: a free text field with suggestions below it, and a confirm
    // button that accepts whatever was typed.
    var open by remember { mutableStateOf(false) }
    // ifBlank turns an empty or whitespace value into null, so the placeholder shows and the clear
    // cross is hidden. Clearing reports an empty string, not null.
    FieldBox(
        label, value.ifBlank { null }, placeholder,
        onClick = { open = true },
        onClear = { onChange("") },
    )
    if (open) {
        // typed is remembered inside the open branch, so it is seeded from the current value on
        // every opening. Unconfirmed edits are dropped when the dialog is dismissed.
        var typed by remember { mutableStateOf(value) }
        Dialog(onDismissRequest = { open = false }) {
            Card(
                shape = RoundedCornerShape(Dim.radiusSheet),
                colors = CardDefaults.cardColors(containerColor = Brand.card),
            ) {
                Column(Modifier.fillMaxWidth().padding(20.dp)) {
                    Text(label, color = Brand.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = typed,
                        onValueChange = { typed = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        placeholder = { Text(placeholder) },
                        shape = RoundedCornerShape(Dim.radiusField),
                    )
                    // Suggerimenti filtrati per il testo digitato.
                    val matches = options.filter { it.second.contains(typed, ignoreCase = true) }
                    // Weight with fill set to false lets the suggestion list take only the room it
                    // needs, up to what is left in the card, so the confirm button below stays
                    // visible when there are many matches.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f, fill = false)
                            .padding(top = 8.dp),
                    ) {
                        // Suggestions are filtered by a case-insensitive substring match on the
                        // label, so empty text lists them all.
                        items(matches) { (optionValue, optionLabel) ->
                            Text(
                                optionLabel,
                                color = Brand.ink,
                                fontSize = 16.sp,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // A tapped suggestion reports its value, which may differ
                                        // from the label shown, and closes the dialog without
                                        // using the typed text.
                                        onChange(optionValue)
                                        open = false
                                    }
                                    .padding(vertical = 12.dp),
                            )
                            HorizontalDivider(color = Brand.line)
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // Confirm reports the typed text exactly as entered, so confirming a blank
                    // field empties the value much as the clear cross does.
                    CTPrimaryButton("Conferma", onClick = {
                        onChange(typed)
                        open = false
                    })
                }
            }
        }
    }
}

/**
 * The row is controlled: checked changes only when the caller passes the new state back.
 */
@Composable
fun CTCheckboxRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // L'intera riga è cliccabile e inverte lo stato della checkbox.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onChange(!checked) }
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box reports its new state directly, which equals the !checked sent by a tap
        // elsewhere on the row, so both paths give the caller the same value.
        Checkbox(
            checked = checked,
            onCheckedChange = onChange,
            colors = CheckboxDefaults.colors(
                checkedColor = Brand.navy,
                uncheckedColor = Brand.subtle,
            ),
        )
        Spacer(Modifier.width(4.dp))
        Text(label, color = Brand.ink, fontSize = 14.sp)
    }
}

/**
 * loading disables the button and swaps its label for a spinner, so a pending action cannot be
 * started again from this button while it is shown.
 */
@Composable
fun CTPrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, loading: Boolean = false) {
    // fillMaxWidth and the 50 dp height come after the caller's modifier, so the primary button
    // always spans the available width. The disabled colours reuse the brand colours at reduced
    // alpha.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(50.dp),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(Dim.radiusButton),
        colors = ButtonDefaults.buttonColors(
            containerColor = Brand.gold,
            contentColor = Brand.navy,
            disabledContainerColor = Brand.gold.copy(alpha = 0.5f),
            disabledContentColor = Brand.navy.copy(alpha = 0.7f),
        ),
    ) {
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Brand.navy, strokeWidth = 2.dp)
        } else {
            Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Unlike the primary button, this one takes its width from the caller's modifier or its text, and
 * it has no loading state.
 */
@Composable
fun CTSecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(50.dp),
        enabled = enabled,
        shape = RoundedCornerShape(Dim.radiusButton),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Brand.navy),
    ) {
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}
