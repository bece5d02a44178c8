/*
 * Moshi adapter for ConsentRequest that writes asset, consent and uid and reads them back,
 * requiring all three. Strings go through one shared String adapter, and consent is delegated to
 * the ConsentData adapter that Moshi supplies. Reading collects values into nullable locals and
 * checks each one after the object ends, since every constructor argument is required.
 */
package io.bravovia.consent.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ConsentRequestJsonAdapter(moshi: Moshi) : JsonAdapter<ConsentRequest>() {
    public override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("ConsentRequest").append(')') }

    private val options: JsonReader.Options = JsonReader.Options.of("asset", "consent", "uid")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "asset")

    private val consentDataAdapter: JsonAdapter<ConsentData> = moshi.adapter(ConsentData::class.java,
            emptySet(), "consent")

    override fun fromJson(reader: JsonReader): ConsentRequest {
        var asset: String? = null
        var consent: ConsentData? = null
        var uid: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A field present as JSON null fails at once with unexpectedNull rather than at
                // the missing-property checks.
                0 -> asset = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("asset",
                        "asset", reader)
                1 -> consent = consentDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("consent",
                        "consent", reader)
                2 -> uid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uid", "uid",
                        reader)
                -1 -> {
                    // Names other than asset, consent and uid are skipped along with their values.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Checks run in the order asset, consent, uid, so the first absent field in that order is
        // the one reported.
        if (asset == null) {
            throw Util.missingProperty("asset", "asset", reader)
        }

        if (consent == null) {
            throw Util.missingProperty("consent", "consent", reader)
        }

        if (uid == null) {
            throw Util.missingProperty("uid", "uid", reader)
        }

        return ConsentRequest(
                asset = asset,
                consent = consent,
                uid = uid
        )
    }

    override fun toJson(writer: JsonWriter, value: ConsentRequest?) {
        // Null is refused; callers wanting null output must wrap the adapter with nullSafe.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("asset")
        // The same String adapter serves both asset and uid.
        stringAdapter.toJson(writer, value.asset)
        writer.name("consent")
        consentDataAdapter.toJson(writer, value.consent)
        writer.name("uid")
        stringAdapter.toJson(writer, value.uid)
        writer.endObject()
    }
}
