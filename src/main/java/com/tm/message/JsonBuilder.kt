/*
 * Collects key/value pairs in insertion order and turns them into text through JsonStringer.
 * Values can be plain scalars, nested builders, Reportable objects written into their own nested
 * builder, or delimited strings. Every put method returns the builder so that calls can be
 * chained. toString passes the entries to a JsonStringer, which writes each key followed by its
 * value.
 */
package com.tm.message

import com.tm.timeutil.DateUtil
import java.util.LinkedList

class JsonBuilder {

    /**
     * A list rather than a map keeps duplicate keys and their order; putWritables relies on this
     * to repeat one element key for each item.
     */
    private val entries = LinkedList<Pair<*, *>>()

    fun putString(key: String, value: String?): JsonBuilder {
        addPair(key, value)
        return this
    }

    fun putBoolean(key: String, value: Boolean): JsonBuilder {
        addPair(key, value)
        return this
    }

    fun putLong(key: String, value: Long): JsonBuilder {
        addPair(key, value)
        return this
    }

    fun putDouble(key: String, value: Double): JsonBuilder {
        addPair(key, value)
        return this
    }

    fun putInt(key: String, value: Int): JsonBuilder {
        addPair(key, value)
        return this
    }

    fun putObject(key: String, value: JsonBuilder?): JsonBuilder {
        addPair(key, value)
        return this
    }

    fun putJoined(key: String, value: DelimitedBuilder): JsonBuilder {
        addPair(key, value)
        return this
    }

    /**
     * The element fills a fresh builder, which is then stored as a nested object under key.
     */
    fun putWritable(key: String, element: Reportable): JsonBuilder {
        val nested = JsonBuilder()
        element.writeTo(nested)
        putObject(key, nested)
        return this
    }

    /**
     * The other builder's pairs are copied into this one at the same level, not nested, so merging
     * entries a,b into c gives c,a,b.
     */
    fun merge(element: JsonBuilder): JsonBuilder {
        addAllPairs(element.entries)
        return this
    }

    /**
     * Each element becomes a separate entry with the same key. A null or empty collection adds
     * nothing.
     */
    fun putWritables(elementKey: String, collection: Collection<Reportable>?): JsonBuilder {
        if (collection != null) {
            for (element in collection) {
                putWritable(elementKey, element)
            }
        }
        return this
    }

    fun putWritableArray(rootKey: String, elementKey: String, collection: Collection<Reportable>?): JsonBuilder {
        val rootBuilder = JsonBuilder()
        rootBuilder.putWritables(elementKey, collection)
        putObject(rootKey, rootBuilder)
        return this
    }

    /**
     * Every mapper result is merged flat into one nested object, so rootKey is still written, with
     * an empty object, when the collection is null or empty.
     */
    fun <X> putMapped(rootKey: String, collection: Collection<X>?, mapper: JsonMapper<X>): JsonBuilder {
        val mapped = JsonBuilder()
        if (collection != null) {
            for (x in collection) {
                mapped.merge(mapper.mapTo(x))
            }
        }
        putObject(rootKey, mapped)
        return this
    }

    /**
     * Values are joined with "#", so [1, true, "x"] becomes "1#1#x".
     */
    fun putJoinedValues(key: String, values: Collection<*>): JsonBuilder  = putDelimited(key, "#", values)

    fun putDelimited(key: String, delimiter: String, values: Collection<*>): JsonBuilder {
        val joined = DelimitedBuilder(delimiter)
        joined.appendAll(values)
        addPair(key, joined)
        return this
    }

    fun putTimestamp(key: String, value: Long): JsonBuilder {
        // The timestamp is formatted at put time and stored as a string.
        addPair(key, DateUtil.formatTimestamp(value))
        return this
    }

    override fun toString(): String {
        var s = ""
        // Any exception during writing is swallowed, and the empty string is returned instead.
        try {
            val mFormatter = JsonStringer()
            writeTo(mFormatter)
            s = mFormatter.toString()
        } catch (e: Exception) {

        }
        return s
    }

    fun writeTo(stringer: JsonStringer) {
        for (pair in entries) {
            // The cast holds because addPair only takes String keys and merge only copies entries
            // from other builders.
            stringer
                .appendKey(pair.first as String)
                .appendValue(pair.second)
        }
    }

    private fun addPair(key: String, value: Any?) {
        val entry: Pair<Any, Any?> = key to value
        entries.add(entry)
    }

    private fun addAllPairs(list: List<Pair<*, *>>) {
        entries.addAll(list)
    }

    @Deprecated("")
    class DelimitedBuilder @JvmOverloads constructor(private val delimiter: String = "#") {

        private val buffer: StringBuilder = StringBuilder()

        private var started = false

        fun append(o: Any?): DelimitedBuilder {
            var value = o
            if (value is Boolean) {
                // Booleans become "1" or "0", matching how JsonStringer writes them.
                value = if (value) "1" else "0"
            }
            // started makes the first value go in without a leading delimiter.
            if (started)
                buffer.append(delimiter)
            started = true
            buffer.append(value)
            return this
        }

        fun appendAll(elements: Collection<*>): DelimitedBuilder {
            for (o in elements) {
                append(o)
            }
            return this
        }

        override fun toString(): String {
            return buffer.toString()
        }

    }

}
