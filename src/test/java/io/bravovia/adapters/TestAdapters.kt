package io.bravovia.adapters

import android.content.Context
import io.bravovia.models.Extras
import io.bravovia.networks.ConsentNetworkAdapter

/**
 * Partner adapters for the tests, under class names that Network lists, so the layer finds them
 * on the class path as it finds a real one. They record what the layer does to them.
 */
abstract class RecordingAdapter(id: String) : ConsentNetworkAdapter(id, id, "1.0") {
    /**
     * These are volatile because the layer calls the hooks from its coroutines while the test
     * thread reads the fields.
     */
    @Volatile var extras: Extras? = null
    @Volatile var running = false

    override suspend fun onInitialize(context: Context, extras: Extras) {
        this.extras = extras
    }

    override suspend fun onStart(context: Context) {
        running = true
    }

    override suspend fun onStop(context: Context) {
        running = false
    }
}

/**
 * The id must match the "id" in the networks JSON.
 */
class TutelaAdapter : RecordingAdapter("tutela")

class UmlautAdapter : RecordingAdapter("umlaut")
