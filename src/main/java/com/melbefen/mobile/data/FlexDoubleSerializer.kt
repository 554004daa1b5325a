/*
 * Reads the raw JSON element, takes its primitive text, trims it and parses it as a double;
 * encoding writes either null or a plain double.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// Serializer tollerante per i numeri decimali: accetta un numero o una stringa numerica ("12.5");
// null, stringa vuota o qualsiasi altra forma diventano null invece di un errore.
object FlexDoubleSerializer : KSerializer<Double?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexDouble", PrimitiveKind.DOUBLE).nullable

    override fun serialize(encoder: Encoder, value: Double?) {
        if (value == null) encoder.encodeNull() else encoder.encodeDouble(value)
    }

    override fun deserialize(decoder: Decoder): Double? {
        // Outside JSON there is no lenient path: the decoder's own decodeDouble is used as it is.
        val jd = decoder as? JsonDecoder ?: return decoder.decodeDouble()
        // Examples: 12.5 or " 12.5 " gives 12.5; JSON null has no content and gives null; "abc",
        // an object or an array also gives null.
        return (jd.decodeJsonElement() as? JsonPrimitive)?.contentOrNull?.trim()?.toDoubleOrNull()
    }
}
