/*
 * Follows the same decoding path as the external-links serializer, but for TariffDto, and returns
 * null instead of an empty list whenever the input is not an array.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

// Serializer tollerante per le tariffe: accetta un array o un array inviato come stringa JSON;
// null, stringa vuota o qualsiasi altra forma diventano null invece di un errore.
object FlexTariffsSerializer : KSerializer<List<TariffDto>?> {
    private val delegate = ListSerializer(TariffDto.serializer())
    /**
     * The descriptor is nullable, so the property may be absent or JSON null; serialize then
     * writes an explicit null.
     */
    override val descriptor: SerialDescriptor = delegate.descriptor.nullable

    override fun serialize(encoder: Encoder, value: List<TariffDto>?) {
        if (value == null) encoder.encodeNull() else delegate.serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): List<TariffDto>? {
        val jd = decoder as? JsonDecoder ?: return delegate.deserialize(decoder)
        var el = jd.decodeJsonElement()
        // A string such as "[{...}]" is parsed again as JSON; an unparseable string returns null
        // immediately.
        if (el is JsonPrimitive && el.isString) el = runCatching { jd.json.parseToJsonElement(el.content) }.getOrNull() ?: return null
        // Array entries are decoded strictly by TariffDto's serializer; any other element yields
        // null.
        return if (el is JsonArray) jd.json.decodeFromJsonElement(delegate, el) else null
    }
}
