/*
 * Defines a closed set of navigation destinations, each exposing the title to show for it.
 * Singleton objects stand for list and top-level pages, and their titles are fixed strings. Data
 * classes stand for detail and form pages: they carry the DTO or ids the page needs, and they
 * usually derive the title from that payload on every read. Because the interface is sealed, a
 * `when` over a SubScreen can be exhaustive. Data-class equality lets two destinations with equal
 * payloads compare equal. The invoice detail pages hold a `back` destination, so the return path
 * is carried inside the destination itself.
 */
package com.melbefen.mobile

import com.melbefen.mobile.data.CashMovementDto
import com.melbefen.mobile.data.ClientDto
import com.melbefen.mobile.data.DdtListItem
import com.melbefen.mobile.data.DriverDto
import com.melbefen.mobile.data.EmployeeDto
import com.melbefen.mobile.data.FuelTankDto
import com.melbefen.mobile.data.MandateDto
import com.melbefen.mobile.data.RentalRow
import com.melbefen.mobile.data.TripDto
import com.melbefen.mobile.data.VehicleDto
import com.melbefen.mobile.data.VendorDto
import com.melbefen.mobile.data.WarehouseDto
import com.melbefen.mobile.data.WarehouseItemDto
import com.melbefen.mobile.ui.acciseFormatTrimester

/** Sottoschermate e pagine di dettaglio, ognuna con il proprio titolo. */
sealed interface SubScreen {
    /**
     * Implementations either assign a constant once or declare a `get()` getter, which recomputes
     * the title from the payload each time it is read.
     */
    val title: String

    /**
     * As a data object it is a single instance with equality by identity and a `toString` of
     * "Clients".
     */
    data object Clients : SubScreen {
        override val title = "Clienti"
    }

    data class ClientDetail(val client: ClientDto) : SubScreen {
        override val title get() = client.name
    }

    data object Drivers : SubScreen {
        override val title = "Autisti"
    }

    data object Vendors : SubScreen {
        override val title = "Fornitori"
    }

    data class DriverDetail(val driver: DriverDto) : SubScreen {
        override val title get() = driver.fullName
    }

    data class VendorDetail(val vendor: VendorDto) : SubScreen {
        override val title get() = vendor.displayLabel
    }

    data object Carburante : SubScreen {
        override val title = "Carburante"
    }

    data object Bancali : SubScreen {
        override val title = "Bancali"
    }

    data object Ddt : SubScreen {
        override val title = "DDT"
    }

    data class DdtDetail(val item: DdtListItem) : SubScreen {
        /**
         * A null DDT number gives "DDT —".
         */
        override val title get() = "DDT ${item.ddt.ddtNumber ?: "—"}"
    }

    data object Noleggi : SubScreen {
        override val title = "Noleggi"
    }

    data class RentalDetail(val row: RentalRow) : SubScreen {
        /**
         * The contract number is trimmed, and an empty result falls back, so "  " gives
         * "Contratto" while " A12 " gives "A12".
         */
        override val title get() = row.rental.contractNumber?.trim()?.takeIf { it.isNotEmpty() } ?: "Contratto"
    }

    data object Magazzino : SubScreen {
        override val title = "Magazzino"
    }

    data object Cash : SubScreen {
        override val title = "Cassa / Prima nota"
    }

    data class CashDetail(val movement: CashMovementDto) : SubScreen {
        /**
         * The title is a fixed body property, not a constructor parameter, so equality and copy
         * depend only on `movement`.
         */
        override val title = "Movimento"
    }

    data object Employees : SubScreen {
        override val title = "Dipendenti"
    }

    data class EmployeeDetail(val employee: EmployeeDto) : SubScreen {
        override val title get() = employee.fullName
    }

    data object Geo : SubScreen {
        override val title = "Geolocalizzazione"
    }

    data object ImportExport : SubScreen {
        override val title = "Importa / Esporta"
    }

    data object Settings : SubScreen {
        override val title = "Impostazioni"
    }

    /**
     * This shares its title with SettingsAssistant, but the two remain distinct destinations
     * because data objects compare by type.
     */
    data object Chat : SubScreen {
        override val title = "Assistente AI"
    }

    data class Vehicle(val vehicle: VehicleDto) : SubScreen {
        /**
         * Only a null plate falls back to "Mezzo", so an empty plate yields an empty title.
         */
        override val title get() = vehicle.plate ?: "Mezzo"
    }

    data class FuelTankStorico(val tank: FuelTankDto) : SubScreen {
        override val title get() = tank.name
    }

    data object Mandati : SubScreen {
        override val title = "Mandati"
    }

    data object Posta : SubScreen {
        override val title = "Posta"
    }

    data class MandateDetail(val mandate: MandateDto) : SubScreen {
        override val title get() = "Mandato ${mandate.number ?: "—"}"
    }

    data object Accise : SubScreen {
        override val title = "Rimborso accise"
    }

    data class AcciseDeclaration(
        val id: String,
        val number: String?,
        val fromTrimester: String?,
    ) : SubScreen {
        /**
         * A null number gives "Dichiarazione". `fromTrimester` is carried for the page and does
         * not affect the title.
         */
        override val title get() = number ?: "Dichiarazione"
    }

    data class AccisePeriod(val trimester: String) : SubScreen {
        /**
         * The title is produced entirely by `acciseFormatTrimester` from the stored trimester
         * string.
         */
        override val title get() = acciseFormatTrimester(trimester)
    }

    data object SettingsProfile : SubScreen {
        override val title = "Profilo"
    }

    data object SettingsCompany : SubScreen {
        override val title = "Azienda"
    }

    data object SettingsAssistant : SubScreen {
        override val title = "Assistente AI"
    }

    data object Notifications : SubScreen {
        override val title = "Notifiche"
    }

    data object Tachigrafo : SubScreen {
        override val title = "Tachigrafo"
    }

    data object FattureScadenzario : SubScreen {
        override val title = "Scadenzario"
    }

    data class VehicleForm(val vehicle: VehicleDto?) : SubScreen {
        /**
         * A null vehicle means the form creates a new one. Otherwise the title is "Modifica " plus
         * the plate, or "Modifica mezzo" when the plate is null.
         */
        override val title get() = if (vehicle == null) "Nuovo mezzo" else "Modifica ${vehicle.plate ?: "mezzo"}"
    }

    data class TripForm(val trip: TripDto?) : SubScreen {
        /**
         * Same rule as VehicleForm: null means a new trip, and a missing trip number gives
         * "Modifica viaggio".
         */
        override val title get() = if (trip == null) "Nuovo viaggio" else "Modifica ${trip.tripNumber ?: "viaggio"}"
    }

    data object WarehouseCategories : SubScreen {
        override val title = "Categorie"
    }

    data class WarehouseDetail(val warehouse: WarehouseDto) : SubScreen {
        /**
         * `ifBlank` also covers whitespace-only names, so "  " gives "Deposito".
         */
        override val title get() = warehouse.name.ifBlank { "Deposito" }
    }

    /**
     * The parent warehouse travels with the item so the page keeps its context, but only the
     * item's name feeds the title.
     */
    data class WarehouseItemDetail(
        val warehouse: WarehouseDto,
        val item: WarehouseItemDto,
    ) : SubScreen {
        override val title get() = item.name.ifBlank { "Articolo" }
    }

    data class Trip(val trip: TripDto) : SubScreen {
        override val title get() = trip.tripNumber ?: "Viaggio"
    }

    data object FattureRicevute : SubScreen {
        override val title = "Fatture ricevute"
    }

    data object Fatture : SubScreen {
        override val title = "Fatturazione SDI"
    }

    data object FatturePanoramica : SubScreen {
        override val title = "Panoramica"
    }

    /** Lista fatture SDI filtrata per sezione. */
    data class FattureSezione(
        val section: String,
        override val title: String,
    ) : SubScreen

    /** Dettaglio fattura ricevuta; [back] è la schermata a cui tornare. */
    data class FatturaRicevutaDettaglio(
        val id: String,
        override val title: String,
        val back: SubScreen,
    ) : SubScreen

    /** Dettaglio fattura SDI; [back] è la schermata a cui tornare. */
    data class FatturaDettaglio(
        val id: String,
        override val title: String,
        val back: SubScreen,
    ) : SubScreen

    /**
     * A fixed-title destination with no payload, so every instance is the same object.
     */
    data object SwitchWorkspace : SubScreen {
        override val title = "Cambia azienda"
    }
}
