package com.melbefen.mobile.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder

// Serializer tollerante per la lista di DdtItemDto: con JSON accetta solo un array,
// qualsiasi altra forma (es. un oggetto) diventa una lista vuota invece di un errore.
object FlexDdtItemsSerializer : KSerializer<List<DdtItemDto>> {
    private val delegate = ListSerializer(DdtItemDto.serializer())
    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: List<DdtItemDto>) {
        delegate.serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): List<DdtItemDto> {
        // Non-JSON formats get no tolerance: the plain list serializer decodes or throws.
        val jd = decoder as? JsonDecoder ?: return delegate.deserialize(decoder)
        // Read as a tree first so the shape can be checked; malformed items inside an array still
        // throw.
        return when (val el = jd.decodeJsonElement()) {
            is JsonArray -> jd.json.decodeFromJsonElement(delegate, el)
            else -> emptyList()
        }
    }
}
