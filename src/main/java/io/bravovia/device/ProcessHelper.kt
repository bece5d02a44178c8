/*
 * Finds the running-process entry for this pid and decides from it whether the code runs in the
 * app's main process.
 */
package io.bravovia.device

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import io.bravovia.extensions.isMain

internal object ProcessHelper {
    fun getCurrentProcessInfo(context: Context): ActivityManager.RunningAppProcessInfo? {
        val pid = Process.myPid()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        return manager?.runningAppProcesses?.firstOrNull { it.pid == pid }
    }

    fun isMainProcess(context: Context): Boolean {
        val info = getCurrentProcessInfo(context)
        // When no entry is found, for example because there is no ActivityManager, the process is
        // treated as main.
        return info == null || info.isMain(context)
    }
}
