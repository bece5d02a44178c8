/*
 * Declares no methods; it is an empty interface.
 */
package com.tm.system.api;

public interface PlaceholderSource {
}
