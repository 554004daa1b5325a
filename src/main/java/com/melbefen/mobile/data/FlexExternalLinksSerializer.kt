/*
 * Decodes a list of ExternalLink from the raw JSON element, parsing it again when the list arrives
 * as a string; encoding always writes an ordinary array through the list serializer.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

// Serializer tollerante per i link esterni: accetta un array o un array inviato come stringa JSON;
// null, stringa vuota o qualsiasi altra forma diventano una lista vuota invece di un errore.
object FlexExternalLinksSerializer : KSerializer<List<ExternalLink>> {
    private val delegate = ListSerializer(ExternalLink.serializer())
    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: List<ExternalLink>) {
        delegate.serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): List<ExternalLink> {
        val jd = decoder as? JsonDecoder ?: return delegate.deserialize(decoder)
        var el = jd.decodeJsonElement()
        // A string such as "[{...}]" is parsed again as JSON; a string that does not parse,
        // including an empty one, returns an empty list at once.
        if (el is JsonPrimitive && el.isString) el = runCatching { jd.json.parseToJsonElement(el.content) }.getOrNull() ?: return emptyList()
        // Only the outer shape is tolerated: each array entry is still decoded strictly by
        // ExternalLink's serializer, and any non-array element, JSON null included, gives an empty
        // list.
        return if (el is JsonArray) jd.json.decodeFromJsonElement(delegate, el) else emptyList()
    }
}
