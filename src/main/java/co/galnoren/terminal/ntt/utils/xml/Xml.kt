package co.galnoren.terminal.ntt.utils.xml

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

private const val ROOT = "request"

private val element = Regex("""<([\w.-]+)\s*/>|<([\w.-]+)>(.*?)</\2>""", RegexOption.DOT_MATCHES_ALL)

/**
 * Writes each key of this object as one child element of a single root, e.g.
 * {"amount":"12.50","transaction_type":"SALE"} gives
 * <request><amount>12.50</amount><transaction_type>SALE</transaction_type></request>.
 * A JSON null becomes an empty element.
 */
fun JsonObject.convertJsonObjectToXmlManually(): String = buildString {
    append("<$ROOT>")
    this@convertJsonObjectToXmlManually.forEach { (key, value) ->
        val text = (value as? JsonPrimitive)?.contentOrNull ?: if (value is JsonNull) null else value.toString()
        if (text == null) append("<$key/>") else append("<$key>${text.escapeXml()}</$key>")
    }
    append("</$ROOT>")
}

/**
 * Reads the child elements of a flat XML document into JSON values: strings, numbers for the keys
 * in numberList, and JsonNull for empty elements.
 */
fun String.convertSimpleXmlToSimpleJsonManually(numberList: Map<String, Double.Companion>): Map<String, JsonElement> {
    // The children of the root element when the document has one, else the document itself.
    val body = element.matchEntire(trim())?.groupValues?.get(3)?.takeIf { element.containsMatchIn(it) } ?: this
    return element.findAll(body).associate { match ->
        val key = match.groupValues[1].ifEmpty { match.groupValues[2] }
        val text = match.groupValues[3].unescapeXml()
        key to when {
            text.isEmpty() -> JsonNull
            numberList.containsKey(key) -> text.toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonPrimitive(text)
            else -> JsonPrimitive(text)
        }
    }
}

private fun String.escapeXml() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

private fun String.unescapeXml() = replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
