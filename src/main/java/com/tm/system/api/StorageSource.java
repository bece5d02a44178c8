/*
 * Declares storage statistics lookup for one uid on the volume identified by a UUID.
 */
package com.tm.system.api;

import android.app.usage.StorageStats;

import java.util.UUID;

public interface StorageSource {

    StorageStats queryStorageStats(UUID id, int uid);

}
