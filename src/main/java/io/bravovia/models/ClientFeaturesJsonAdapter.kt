/*
 * Converts ClientFeatures to and from a JSON object with four required boolean fields. Reading
 * collects each field into a nullable local and skips unknown names. It builds the object only
 * after the closing brace, so the field order in the input doesn't matter. Writing emits all four
 * names in a fixed order through one shared Boolean adapter.
 */
package io.bravovia.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class ClientFeaturesJsonAdapter(moshi: Moshi) : JsonAdapter<ClientFeatures>() {
    /**
     * The positions in this list are the case values matched in fromJson. Reordering the names
     * here means reordering the when branches too.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("androidx", "backgroundLocation",
        "coarseLocation", "gpsLocation")

    /**
     * One Boolean adapter serves all four fields. The "androidx" argument is only the field name
     * Moshi reports in error messages.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
        "androidx")

    override fun toString(): String = "GeneratedJsonAdapter(ClientFeatures)"

    override fun fromJson(reader: JsonReader): ClientFeatures {
        var androidx: Boolean? = null
        var backgroundLocation: Boolean? = null
        var coarseLocation: Boolean? = null
        var gpsLocation: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the name's index in options, or -1 for a name not listed. For
            // example, "gpsLocation" gives 3 and "foo" gives -1.
            when (reader.selectName(options)) {
                // An explicit JSON null throws JsonDataException through unexpectedNull. It is not
                // treated as a missing field.
                0 -> androidx = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("androidx",
                        "androidx", reader)
                1 -> backgroundLocation = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("backgroundLocation",
                        "backgroundLocation", reader)
                2 -> coarseLocation = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("coarseLocation",
                        "coarseLocation", reader)
                3 -> gpsLocation = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("gpsLocation",
                        "gpsLocation", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A field absent from the input is still null here, and missingProperty throws. If a name
        // appears twice, the later value wins.
        return ClientFeatures(
            androidx = androidx ?: throw Util.missingProperty("androidx", "androidx", reader),
            backgroundLocation = backgroundLocation ?: throw Util.missingProperty("backgroundLocation",
                    "backgroundLocation", reader),
            coarseLocation = coarseLocation ?: throw Util.missingProperty("coarseLocation", "coarseLocation",
                    reader),
            gpsLocation = gpsLocation ?: throw Util.missingProperty("gpsLocation", "gpsLocation", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ClientFeatures?) {
        if (value == null) {
            // Null input is rejected. Wrapping the adapter with nullSafe() handles null before
            // this method is reached.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // With all four flags true, the output is
        // {"androidx":true,"backgroundLocation":true,"coarseLocation":true,"gpsLocation":true}.
        writer.beginObject()
        writer.name("androidx")
        booleanAdapter.toJson(writer, value.androidx)
        writer.name("backgroundLocation")
        booleanAdapter.toJson(writer, value.backgroundLocation)
        writer.name("coarseLocation")
        booleanAdapter.toJson(writer, value.coarseLocation)
        writer.name("gpsLocation")
        booleanAdapter.toJson(writer, value.gpsLocation)
        writer.endObject()
    }
}
