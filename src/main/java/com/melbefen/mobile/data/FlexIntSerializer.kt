/*
 * Reads the raw JSON element's primitive text, trims it and parses it as an integer, falling back
 * to parsing it as a double; encoding writes null or a plain int.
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

// Serializer tollerante per gli interi: accetta un numero (anche "12.0") o una stringa numerica;
// null, stringa vuota o qualsiasi altra forma diventano null invece di un errore.
object FlexIntSerializer : KSerializer<Int?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexInt", PrimitiveKind.INT).nullable

    override fun serialize(encoder: Encoder, value: Int?) {
        if (value == null) encoder.encodeNull() else encoder.encodeInt(value)
    }

    override fun deserialize(decoder: Decoder): Int? {
        val jd = decoder as? JsonDecoder ?: return decoder.decodeInt()
        // JSON null, an object or an array stops here with null; a blank string gets past this
        // line but fails both parses below.
        val s = (jd.decodeJsonElement() as? JsonPrimitive)?.contentOrNull?.trim() ?: return null
        // "12" parses directly; "12.0" fails toIntOrNull and becomes 12 through the double; "12.9"
        // truncates to 12 and "-3.7" to -3; a huge value such as "1e12" clamps to Int.MAX_VALUE.
        return s.toIntOrNull() ?: s.toDoubleOrNull()?.toInt()
    }
}
