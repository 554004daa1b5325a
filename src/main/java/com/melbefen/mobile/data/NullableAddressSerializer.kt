package com.melbefen.mobile.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject

/** Deserializza un indirizzo; un elemento JSON che non sia un oggetto diventa null. */
object NullableAddressSerializer : KSerializer<AddressLite?> {
    override val descriptor: SerialDescriptor = AddressLite.serializer().descriptor
    override fun deserialize(decoder: Decoder): AddressLite? {
        // Non-JSON decoders get the plain serializer, so mapping a non-object to null applies only
        // to JSON input.
        val je = decoder as? JsonDecoder ?: return AddressLite.serializer().deserialize(decoder)
        val el = je.decodeJsonElement()
        // JSON null, arrays and primitives all end up here as null instead of throwing.
        return if (el is JsonObject) {
            je.json.decodeFromJsonElement(AddressLite.serializer(), el)
        } else {
            null // JsonArray vuoto o qualsiasi altro tipo: indirizzo assente
        }
    }
    override fun serialize(encoder: Encoder, value: AddressLite?) {
        if (value == null) encoder.encodeNull() else AddressLite.serializer().serialize(encoder, value)
    }
}
