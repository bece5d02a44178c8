/*
 * Converts Response<T> to and from JSON with Moshi. The adapter for result is resolved from
 * types[0], the type argument for T. Unknown keys are skipped. Absent fields keep their Kotlin
 * defaults through the default-arguments constructor and the bit mask. Writing emits error, result
 * and success in that order.
 */
package io.bravovia.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor
import java.lang.reflect.Type

class ResponseJsonAdapter<T>(
    moshi: Moshi,
    types: Array<Type>
) : JsonAdapter<Response<T>>() {
    /**
     * Indices 0, 1 and 2 must match the branches in fromJson and the mask bits cleared there.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("error",
            "result", "success")

    /**
     * error is read as Any, so Moshi gives back maps, lists, strings, numbers, booleans or null.
     */
    private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java,
            emptySet(), "error")

    /**
     * Callers must pass at least one type, and types[0] must be the type argument for T.
     */
    private val nullableTAnyAdapter: JsonAdapter<T?> = moshi.adapter(types[0],
            emptySet(), "result")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "success")

    @Volatile
    private var constructorRef: Constructor<Response<T>>? = null

    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("Response").append(')')
    }

    override fun fromJson(reader: JsonReader): Response<T> {
        var error: Any? = null
        var result: T? = null
        var success: Boolean = false
        // Bit 0 is error, bit 1 is result and bit 2 is success. With only "success" present, -1
        // and 0xfffffffb gives -5, so error and result keep their null defaults.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit null error is accepted, and its bit is cleared all the same.
                    error = nullableAnyAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    result = nullableTAnyAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    // A JSON null for success throws, because the field is a primitive Boolean.
                    success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success", "success", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        @Suppress("UNCHECKED_CAST")
        val localConstructor: Constructor<Response<T>> = this.constructorRef ?:
                (Response::class.java.getDeclaredConstructor(Any::class.java, Any::class.java,
            Boolean::class.javaPrimitiveType , Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER) as Constructor<Response<T>>).also { this.constructorRef = it }
        // When success was absent, its bit stays set and the constructor applies its default.
        return localConstructor.newInstance(error, result, success, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value: Response<T>?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("error")
        nullableAnyAdapter.toJson(writer, value.error)
        writer.name("result")
        nullableTAnyAdapter.toJson(writer, value.result)
        writer.name("success")
        booleanAdapter.toJson(writer, value.success)
        writer.endObject()
    }
}
