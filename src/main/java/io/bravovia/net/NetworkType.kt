package io.bravovia.net

/**
 * Null, not an entry here, stands for any other network or none.
 */
enum class NetworkType {
    BLUETOOTH,
    CELLULAR,
    ETHERNET,
    WIFI
}
