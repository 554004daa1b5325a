package com.melbefen.mobile.data

import java.io.IOException
import kotlinx.serialization.json.JsonObject

// This file shows part of the class CrmRepository: the suspend functions that fetch fuel card
// imports, accise periods, accise declarations and their PDF. The members used here, declared
// in other parts of the class:
//   private fun getApi(): CrmApi
class CrmRepository {

    suspend fun fuelCardImports(): List<FuelCardImportRow> =
        call { getApi().listFuelCardImports() }.body()?.items.orEmpty()

    /**
     * A null body falls back to a default-constructed response, so callers never receive null
     * here.
     */
    suspend fun accisePeriod(year: String, quarter: String): AccisePeriodResponse =
        call { getApi().accisePeriod(year, quarter) }.body()
            ?: AccisePeriodResponse()

    /**
     * Returns null when either the body or its declaration field is absent.
     */
    suspend fun acciseDeclaration(id: String): AcciseDeclarationDto? =
        call { getApi().acciseDeclaration(id) }.body()?.declaration

    suspend fun generateAcciseDeclaration(payload: JsonObject): AcciseGenerateResponse =
        call { getApi().generateAcciseDeclaration(payload) }.body()
            ?: AcciseGenerateResponse()

    suspend fun patchAcciseDeclaration(id: String, payload: JsonObject): AcciseDeclarationDto? =
        call { getApi().patchAcciseDeclaration(id, payload) }.body()?.declaration

    /**
     * A missing body yields an empty array, not null, so callers must check the size before
     * treating the result as a PDF.
     */
    @Throws(IOException::class)
    suspend fun acciseDeclarationPdf(id: String): ByteArray =
        call { getApi().acciseDeclarationPdf(id) }.body()?.bytes() ?: ByteArray(0)

}
