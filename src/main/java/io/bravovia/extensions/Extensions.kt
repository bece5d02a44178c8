package io.bravovia.extensions

import android.app.ActivityManager.RunningAppProcessInfo
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.os.Build
import com.squareup.moshi.FromJson
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import io.bravovia.adapters.ConsentSourceAdapters
import io.bravovia.consent.models.ConsentSource
import io.bravovia.models.Extras
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Extras travel as a plain JSON object.
 */
private object ExtrasJsonAdapter {
    @FromJson
    fun fromJson(values: Map<String, @JvmSuppressWildcards Any?>): Extras = Extras(values)

    @ToJson
    fun toJson(extras: Extras): Map<String, @JvmSuppressWildcards Any?> = extras
}

/**
 * The one Moshi of the layer: dates as RFC 3339 text, unknown consent sources as null, and the
 * checked-in generated adapters, which Moshi finds by their names.
 */
internal val MOSHI: Moshi = Moshi.Builder()
    .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
    .add(ConsentSource::class.java, ConsentSourceAdapters.createConsentSourceAdapter())
    .add(ExtrasJsonAdapter)
    .build()

internal fun Date.add(amount: Int, unit: TimeUnit): Date = Date(time + unit.toMillis(amount.toLong()))

@Suppress("DEPRECATION")
internal val PackageInfo.compatVersionCode: Long
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else versionCode.toLong()

/**
 * Null when the package manager fails.
 */
internal fun Context.getPackageInfo(flags: Int): PackageInfo? = try {
    packageManager.getPackageInfo(packageName, flags)
} catch (e: Exception) {
    null
}

/**
 * A dialog whose window is gone (its activity finished) is left as it is.
 */
internal fun Dialog.dismissSafely() {
    try {
        dismiss()
    } catch (e: Exception) {
        // the window is already gone
    }
}

/**
 * Null when the dialog can't be shown, e.g. once its activity has finished.
 */
internal fun AlertDialog.Builder.showSafely(): AlertDialog? = try {
    show()
} catch (e: Exception) {
    null
}

internal fun SharedPreferences.getOrPutString(key: String, defaultValue: () -> String): String =
    getString(key, null) ?: defaultValue().also { edit().putString(key, it).apply() }

internal fun RunningAppProcessInfo.isMain(context: Context): Boolean =
    processName == context.applicationInfo.processName

/**
 * Throws IllegalArgumentException when any value is null or empty.
 */
internal fun requireNoneEmpty(vararg values: String?) {
    require(values.none { it.isNullOrEmpty() })
}
