/*
 * Converts Network to and from JSON with Moshi. It matches the "extras" and "id" keys by name and
 * skips unknown keys. It builds the result through the data class's default-arguments constructor,
 * so an absent "extras" gets Extras(). Writing always emits both fields in a fixed order.
 */
package io.bravovia.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import io.bravovia.models.Extras

import java.lang.reflect.Constructor

class NetworkJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Network>() {
    /**
     * Option indices 0 and 1 must line up with the branches of the when in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("extras",
            "id")

    private val extrasAdapter: JsonAdapter<Extras> = moshi.adapter(Extras::class.java,
            emptySet(), "extras")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "id")

    @Volatile
    private var constructorRef: Constructor<Network>? = null

    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("Network").append(')')
    }

    override fun fromJson(reader: JsonReader): Network {
        var extras: Extras? = null
        var id: String? = null
        // Each bit marks a defaulted parameter that still uses its default; -1 means all do. When
        // "extras" is read, -1 and 0xfffffffe gives -2, bit 0 clears, and the parsed value is
        // used.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for "extras" throws instead of falling back to the
                    // default.
                    extras = extrasAdapter.fromJson(reader) ?: throw Util.unexpectedNull("extras",
                            "extras", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Looks up Kotlin's synthetic constructor (params, int mask, DefaultConstructorMarker)
        // once and caches it in the volatile field for later calls.
        @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<Network> =
                this.constructorRef ?: Network::class.java.getDeclaredConstructor(Extras::class.java,
                String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it
        }
        return localConstructor.newInstance(
            extras,
            id ?: throw Util.missingProperty("id", "id", reader),
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: Network?) {
        // Null values are rejected; callers wrap the adapter with nullSafe() to write nulls.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("extras")
        extrasAdapter.toJson(writer, value.extras)
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.endObject()
    }
}
