/*
 * Package-private class with no members; TestState creates one instance per object.
 */
package com.tm.speedtest.config;

class EmptyMarker {
}
