/*
 * Writes builder entries as a key followed by its value in braces, so key "a" with the value 5
 * gives a{5}. A nested builder recurses into the same output inside its braces, with depth
 * tracking the nesting. Newlines and indentation are written only when indentUnit is non-null.
 */
package com.tm.message

class JsonStringer {

    private val out = StringBuilder()
    private var indentUnit: String? = null
    private var depth = 0

    fun appendKey(key: String): JsonStringer {
        // The key is appended raw, with no quotes or escaping.
        out.append(key)
        return this
    }

    @Suppress("DEPRECATION")
    fun appendValue(valueOb: Any?): JsonStringer {
        // Every value, including null and nested builders, is wrapped in exactly one pair of
        // braces, so putString("k", "v") gives k{v}.
        openObject()
        when (valueOb) {
            is JsonBuilder -> {
                // depth is raised before the nested entries and lowered after them, so indentation
                // matches the nesting level.
                indent()
                writeNewlineIndent()
                valueOb.writeTo(this)
                dedent()
            }
            is Boolean -> {
                appendBoolean(valueOb)
            }
            is Number -> {
                appendNumber(valueOb)
            }
            null -> out.append("null")
            else -> {
                appendEscaped(valueOb.toString())
            }
        }
        closeObject()
        return this
    }

    private fun dedent() {
        depth--
    }

    private fun indent() {
        depth++
    }

    private fun appendNumber(number: Number) {
        out.append(number)
    }

    private fun openObject() {
        out.append("{")
    }

    private fun closeObject() {
        out.append("}")
        writeNewlineIndent()
    }

    private fun writeNewlineIndent() {
        if (indentUnit != null) {
            out.append("\n")
            for (i in 0 until depth) {
                out.append(indentUnit)
            }
        }
    }

    private fun appendBoolean(value: Boolean) {
        // Booleans are written as 1 or 0, not as true or false.
        out.append(if (value) "1" else "0")
    }

    // Braces delimit values, so they are masked inside text; control characters are written as \u escapes.
    private fun appendEscaped(value: String) {
        // Quotes and backslashes pass through unchanged; only braces and control characters are
        // rewritten.
        val length = value.length
        for (i in 0 until length) {
            when (val c = value[i]) {
                '{' -> out.append("#\$b1\$#")
                '}' -> out.append("#\$b2\$#")
                else -> when {
                    c <= '\u001f' -> out.append(String.format("\\u%04x", c.code))
                    else -> out.append(c)
                }
            }
        }
    }

    override fun toString(): String = out.toString()

}
