/*
 * Reads and writes DeviceNetwork as a two-key JSON object with nullable adapters, so absent keys
 * and JSON nulls both become null fields instead of errors. Unknown keys are skipped, and output
 * always lists type before vpn.
 */
package io.bravovia.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import io.bravovia.net.NetworkType
import java.io.IOException

class DeviceNetworkJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceNetwork>() {

    /**
     * Index 0 maps to type and 1 to vpn in the when branches below.
     */
    private val options = JsonReader.Options.of("type",
            "vpn")

    private val nullableNetworkTypeAdapter: JsonAdapter<NetworkType?> = moshi.adapter(NetworkType::class.java,
            emptySet(), "type")

    /**
     * javaObjectType asks for the boxed Boolean, so a null vpn value can be carried.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
            emptySet(), "vpn")

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): DeviceNetwork {
        reader.beginObject()
        var type: NetworkType? = null
        var vpn: Boolean? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // There is no null check here: a later duplicate key, even one holding null,
                // overwrites an earlier value.
                0 -> type = nullableNetworkTypeAdapter.fromJson(reader)
                1 -> vpn = nullableBooleanAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return DeviceNetwork(
                type = type,
                vpn = vpn
        )
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: DeviceNetwork?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        nullableNetworkTypeAdapter.toJson(writer, value.type)
        writer.name("vpn")
        nullableBooleanAdapter.toJson(writer, value.vpn)
        writer.endObject()
    }

    override fun toString(): String {
        // 35 is the label's exact length: 20 + 1 + 13 + 1.
        val sb: StringBuilder = StringBuilder(35)
        sb.append("GeneratedJsonAdapter").append('(').append("DeviceNetwork").append(')')
        return sb.toString()
    }
}
