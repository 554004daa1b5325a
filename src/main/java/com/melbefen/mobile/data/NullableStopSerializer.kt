package com.melbefen.mobile.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject

/** Deserializza una tappa; un elemento JSON che non sia un oggetto diventa null. */
object NullableStopSerializer : KSerializer<MandateStop?> {
    override val descriptor: SerialDescriptor = MandateStop.serializer().descriptor
    override fun deserialize(decoder: Decoder): MandateStop? {
        val je = decoder as? JsonDecoder ?: return MandateStop.serializer().deserialize(decoder)
        val el = je.decodeJsonElement()
        return if (el is JsonObject) {
            // Object fields are decoded with the same Json configuration as the surrounding
            // document.
            je.json.decodeFromJsonElement(MandateStop.serializer(), el)
        } else {
            null // JsonArray vuoto o qualsiasi altro tipo: stop assente
        }
    }
    override fun serialize(encoder: Encoder, value: MandateStop?) {
        // Null is written as JSON null, which deserialize reads back as null through the
        // non-object branch.
        if (value == null) encoder.encodeNull() else MandateStop.serializer().serialize(encoder, value)
    }
}
