/*
 * Moshi adapter that reads and writes ConsentData as a JSON object with date, granted, iabString
 * and source. Reading matches names against a fixed option list, fills local variables and records
 * which optional fields appeared in a bit mask. The object is then built through the ConsentData
 * constructor that takes that mask, so absent fields get their declared defaults. Writing always
 * emits all four names in the same order.
 */
package io.bravovia.consent.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor
import java.util.Date

class ConsentDataJsonAdapter(moshi: Moshi) : JsonAdapter<ConsentData>() {
    public override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("ConsentData").append(')') }

    /**
     * The option order fixes the indices selectName returns: 0 date, 1 granted, 2 iabString, 3
     * source.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("date", "granted", "iabString",
            "source")

    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(), "date")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "granted")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "iabString")

    private val nullableConsentSourceAdapter: JsonAdapter<ConsentSource?> =
            moshi.adapter(ConsentSource::class.java, emptySet(), "source")

    /**
     * Volatile so a constructor found by one thread is seen by others; a race only repeats the
     * reflective lookup.
     */
    @Volatile
    private var constructorRef: Constructor<ConsentData>? = null

    override fun fromJson(reader: JsonReader): ConsentData {
        var date: Date? = null
        var granted: Boolean? = null
        var iabString: String? = null
        var source: ConsentSource? = null
        // Cleared bits mark parameters read from JSON; the rest take their defaults
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    date = dateAdapter.fromJson(reader)
                    // A date present as JSON null is rejected, but an absent date leaves bit 0 set
                    // so its default applies.
                    if (date == null) {
                        throw Util.unexpectedNull("date", "date", reader)
                    }

                    mask = mask and 0xfffffffe.toInt()
                }
                // No mask bit is cleared for granted; it must be present, which is checked when
                // the object is built.
                1 -> {
                    granted = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("granted", "granted", reader)
                }
                2 -> {
                    iabString = nullableStringAdapter.fromJson(reader)

                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> {
                    source = nullableConsentSourceAdapter.fromJson(reader)

                    // Example: JSON with date, granted and iabString gives -1 and 0xfffffffe and
                    // 0xfffffffb, which is 0xfffffffa, so only source takes its default.
                    mask = mask and 0xfffffff7.toInt()
                }
                -1 -> {
                    // Unknown names and their values are skipped, so extra fields do not fail
                    // parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The looked-up signature adds an Int mask and a marker after the four fields; the result
        // is cached in constructorRef.
        @Suppress("UNCHECKED_CAST")
        val localConstructor: Constructor<ConsentData> = this.constructorRef ?:
        ConsentData::class.java.getDeclaredConstructor(Date::class.java,
                Boolean::class.javaPrimitiveType, String::class.java, ConsentSource::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it }
        // The trailing null fills the marker parameter; a missing granted throws before the
        // constructor runs.
        return localConstructor.newInstance(
            date,
            granted ?: throw Util.missingProperty("granted", "granted", reader),
            iabString,
            source,
            mask,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: ConsentData?) {
        // Null is refused; nullable output needs the adapter wrapped with nullSafe.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("date")
        dateAdapter.toJson(writer, value.date)
        writer.name("granted")
        booleanAdapter.toJson(writer, value.granted)
        writer.name("iabString")
        nullableStringAdapter.toJson(writer, value.iabString)
        writer.name("source")
        nullableConsentSourceAdapter.toJson(writer, value.source)
        writer.endObject()
    }
}
