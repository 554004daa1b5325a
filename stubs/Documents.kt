// Stands in for the backend's document services and for Nominatim's place search: minimal PDFs
// built from a record's fields, a WAV tone for speech, CSV export and parsing, multipart reading,
// and place look-up in the small gazetteer stubs/gazetteer.csv.
package com.melbefen.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class Part(val fileName: String?, val type: String?, val bytes: ByteArray)

/** A PDF of plain text lines, 50 lines a page, in Helvetica. */
fun pdf(lines: List<String>): ByteArray {
    val pages = lines.ifEmpty { listOf("") }.chunked(50)
    val objs = mutableListOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
    )
    pages.forEachIndexed { i, page ->
        val text = page.joinToString("") { "(" + it.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj T* " }
        val stream = "BT /F1 10 Tf 14 TL 40 800 Td $text ET"
        objs += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * i} 0 R >>"
        objs += "<< /Length ${stream.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n$stream\nendstream"
    }
    val out = ByteArrayOutputStream()
    fun w(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
    w("%PDF-1.4\n")
    val offsets = objs.mapIndexed { i, o -> out.size().also { w("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = out.size()
    w("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { w("%010d 00000 n \n".format(it)) }
    w("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toByteArray()
}

/** A record as text lines: one per field, one per element of a list of objects. */
fun describe(rec: JsonObject): List<String> = rec.entries.flatMap { (k, v) ->
    when (v) {
        is JsonPrimitive -> listOfNotNull(v.str()?.let { "$k: $it" })
        is JsonObject -> listOf("$k: " + v.values.mapNotNull { it.str() }.joinToString(", "))
        is JsonArray -> v.map { e -> "$k: " + ((e as? JsonObject)?.values?.mapNotNull { it.str() }?.joinToString(" · ") ?: e.str()) }
    }
}

fun pdfReply(title: String, lines: List<String>) = Reply(200, pdf(listOf(title, "") + lines), "application/pdf")

fun Call.pdfOf(title: String, rec: JsonObject) = pdfReply(title, describe(rec))

/** 8 kHz mono 8-bit WAV, a tone lasting 60 ms per character of the text (at least 0.3 s). */
fun wav(text: String): ByteArray {
    val n = (8000 * maxOf(0.3, text.length * 0.06)).toInt()
    val b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(n)
    repeat(n) { b.put((128 + 60 * sin(2 * PI * 440 * it / 8000)).toInt().toByte()) }
    return b.array()
}

fun csv(recs: List<JsonObject>): ByteArray {
    val cols = recs.flatMap { r -> r.filterValues { it is JsonPrimitive }.keys }.distinct()
    fun cell(s: String) = if (s.any { it in ";\"\n" }) "\"" + s.replace("\"", "\"\"") + "\"" else s
    return (listOf(cols.joinToString(";")) + recs.map { r -> cols.joinToString(";") { cell(r[it].str().orEmpty()) } })
        .joinToString("\n", postfix = "\n").toByteArray()
}

/** Rows of a CSV (separator ; or ,, first line the header) as maps; quoted cells may hold the separator. */
fun parseCsv(text: String): List<Map<String, String>> {
    val lines = text.lines().filter { it.isNotBlank() }
    if (lines.isEmpty()) return emptyList()
    val sep = if (lines[0].count { it == ';' } >= lines[0].count { it == ',' }) ';' else ','
    fun split(line: String): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var quoted = false
        var i = 0
        while (i < line.length) {
            val c = line[i++]
            if (quoted) {
                if (c != '"') cur.append(c) else if (line.getOrNull(i) == '"') cur.append(line[i++]) else quoted = false
            } else when (c) {
                '"' -> quoted = true
                sep -> out += cur.toString().also { cur.clear() }
                else -> cur.append(c)
            }
        }
        return out + cur.toString()
    }
    val head = split(lines[0]).map { it.trim() }
    return lines.drop(1).map { l -> head.zip(split(l)).filter { it.second.isNotBlank() }.associate { it.first to it.second.trim() } }
}

fun multipart(contentType: String?, body: ByteArray): Map<String, Part> {
    val boundary = contentType?.substringAfter("boundary=", "")?.trim('"')?.ifEmpty { null } ?: return emptyMap()
    return String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1).dropLast(1).associate { chunk ->
        val head = chunk.substringBefore("\r\n\r\n")
        val name = Regex("(?<!file)name=\"([^\"]*)\"").find(head)!!.groupValues[1]
        name to Part(Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1),
            Regex("(?i)content-type:\\s*(\\S+)").find(head)?.groupValues?.get(1),
            chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
    }
}

private val places by lazy {
    File("stubs/gazetteer.csv").readLines().filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split(';').let { c -> Triple(c[0], c[1].toDouble(), c[2].toDouble()) } }
}

/**
 * Places whose name starts with the query, then the towns the query's last part names (a street
 * before it is kept in the label, placed at the town).
 */
fun gazetteer(q: String): List<Triple<String, Double, Double>> {
    val query = q.trim().lowercase()
    if (query.isEmpty()) return emptyList()
    val words = query.substringAfterLast(',').split(Regex("[^\\p{L}]+")).filter { it.length > 1 }.toSet()
    val street = q.substringBeforeLast(',', "").trim().ifEmpty { null }
    return places.filter { it.first.lowercase().startsWith(query) } +
        places.filter { p -> p.first.substringBefore(',').lowercase().split(' ').all { it in words } && !p.first.lowercase().startsWith(query) }
            .map { p -> street?.let { p.copy(first = "$it, ${p.first}") } ?: p }
}
