/*
 * Renders the category, goods type, name, SKU and description inputs of a warehouse item form.
 * Each input reads and writes a MutableState that the caller owns. The category picker hands its
 * choice to pickCategory together with the name, unit, kind and quantity states. Every other field
 * writes only its own state.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melbefen.mobile.data.WarehouseCategoryDto

/**
 * The quantity and unit states are held only to pass to pickCategory. No field here edits them
 * directly.
 */
internal class WarehouseItemIdentityFields(
    private val categoryId: MutableState<String>,
    private val categories: State<List<WarehouseCategoryDto>>,
    private val name: MutableState<String>,
    private val unit: MutableState<String>,
    private val kind: MutableState<String>,
    private val quantity: MutableState<String>,
    private val sku: MutableState<String>,
    private val description: MutableState<String>,
) {
    @Composable
    fun Content() {
        // Options pair each category id with its name. A blank categoryId becomes null, so the
        // picker shows no selection. Reading categories.value inside Content lets the list refresh
        // when that state changes.
        EntityPickerField(
            label = "Categoria",
            options = categories.value.map { cat ->
                cat.id to cat.name
            },
            value = categoryId.value.takeIf { it.isNotBlank() },
            onValueChange = { id ->
                pickCategory(categoryId, categories, name, unit, kind, quantity, id)
            },
        )
        SelectField(
            label = "Tipo merce",
            options = WAREHOUSE_KIND_OPTIONS,
            value = kind.value,
            onValueChange = { kind.value = it },
        )
        FormTextField(
            label = "Nome articolo *",
            value = name.value,
            onValueChange = { name.value = it },
            placeholder = "es. Filtro olio",
        )
        FormTextField(
            label = "Codice / SKU",
            value = sku.value,
            onValueChange = { sku.value = it },
            placeholder = "es. FLT-001",
        )
        FormTextField(
            label = "Descrizione",
            value = description.value,
            onValueChange = { description.value = it },
        )
    }
}
