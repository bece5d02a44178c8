/*
 * Converts DeviceInfo to and from a flat JSON object of eleven fields, using string, primitive
 * boolean and primitive int adapters that Moshi supplies once per adapter instance. Reading
 * matches each key against a fixed name table and stores its value in a local. Unknown keys are
 * skipped, and the object is built only after the closing brace, so every field is required and
 * none may be JSON null. Writing emits all eleven keys in one fixed order.
 */
package io.bravovia.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.io.IOException

class DeviceInfoJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceInfo>() {

    /**
     * selectName returns the position of the matched key in this list, so this order must stay in
     * step with branches 0 to 10 in fromJson; inserting a name shifts every later index.
     */
    private val options = JsonReader.Options.of("country",
            "device",
            "emulator",
            "fingerprint",
            "language",
            "manufacturer",
            "model",
            "os",
            "osRelease",
            "osVersion",
            "timezone")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "country")

    /**
     * These adapters are requested with the primitive types, matching the non-null Boolean and Int
     * properties they fill.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "emulator")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "osVersion")

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): DeviceInfo {
        reader.beginObject()
        // Each local stays null until its key is seen, which is how missing keys are found after
        // the loop; a key given twice simply overwrites the earlier value.
        var country: String? = null
        var device: String? = null
        var emulator: Boolean? = null
        var fingerprint: String? = null
        var language: String? = null
        var manufacturer: String? = null
        var model: String? = null
        var os: String? = null
        var osRelease: String? = null
        var osVersion: Int? = null
        var timezone: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for a known key is rejected at once with unexpectedNull rather than
                // being treated as absent.
                0 -> country = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("country",
                        "country", reader)
                1 -> device = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("device",
                        "device", reader)
                2 -> emulator = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("emulator",
                        "emulator", reader)
                3 -> fingerprint = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fingerprint",
                        "fingerprint", reader)
                4 -> language = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("language",
                        "language", reader)
                5 -> manufacturer = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("manufacturer",
                        "manufacturer", reader)
                6 -> model = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("model",
                        "model", reader)
                7 -> os = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("os", "os",
                        reader)
                8 -> osRelease = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("osRelease",
                        "osRelease", reader)
                9 -> osVersion = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("osVersion",
                        "osVersion", reader)
                10 -> timezone = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timezone",
                        "timezone", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipName only consumes the key, so skipValue must follow or the next
                    // selectName would meet the unknown value; nested objects or arrays are
                    // skipped whole.
                    reader.skipValue()
                }
            }
        }
        // The closing brace is consumed before any field is validated, so missingProperty is
        // thrown with the reader already past the object.
        reader.endObject()
        // Required fields are checked in declaration order, so an input lacking both model and
        // timezone reports model.
        return DeviceInfo(
                country = country ?: throw Util.missingProperty("country", "country", reader),
                device = device ?: throw Util.missingProperty("device", "device", reader),
                emulator = emulator ?: throw Util.missingProperty("emulator", "emulator", reader),
                fingerprint = fingerprint ?: throw Util.missingProperty("fingerprint", "fingerprint", reader),
                language = language ?: throw Util.missingProperty("language", "language", reader),
                manufacturer = manufacturer ?: throw Util.missingProperty("manufacturer", "manufacturer", reader),
                model = model ?: throw Util.missingProperty("model", "model", reader),
                os = os ?: throw Util.missingProperty("os", "os", reader),
                osRelease = osRelease ?: throw Util.missingProperty("osRelease", "osRelease", reader),
                osVersion = osVersion ?: throw Util.missingProperty("osVersion", "osVersion", reader),
                timezone = timezone ?: throw Util.missingProperty("timezone", "timezone", reader)
        )
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: DeviceInfo?) {
        // Nulls are refused here; a caller that needs JSON null output must wrap this adapter with
        // nullSafe.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in this fixed order whatever order they arrived in, so a round trip can
        // reorder a document but keeps every value.
        writer.beginObject()
        writer.name("country")
        stringAdapter.toJson(writer, value.country)
        writer.name("device")
        stringAdapter.toJson(writer, value.device)
        writer.name("emulator")
        booleanAdapter.toJson(writer, value.emulator)
        writer.name("fingerprint")
        stringAdapter.toJson(writer, value.fingerprint)
        writer.name("language")
        stringAdapter.toJson(writer, value.language)
        writer.name("manufacturer")
        stringAdapter.toJson(writer, value.manufacturer)
        writer.name("model")
        stringAdapter.toJson(writer, value.model)
        writer.name("os")
        stringAdapter.toJson(writer, value.os)
        writer.name("osRelease")
        stringAdapter.toJson(writer, value.osRelease)
        writer.name("osVersion")
        intAdapter.toJson(writer, value.osVersion)
        writer.name("timezone")
        stringAdapter.toJson(writer, value.timezone)
        writer.endObject()
    }

    override fun toString(): String {
        // Capacity 32 equals the label's exact length, 20 + 1 + 10 + 1 characters, so the builder
        // never needs to grow.
        val sb: StringBuilder = StringBuilder(32)
        sb.append("GeneratedJsonAdapter").append('(').append("DeviceInfo").append(')')
        return sb.toString()
    }
}
