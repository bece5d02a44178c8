package io.bravovia.models

/**
 * A partner network's settings as the config names them: JSON names to JSON values (strings,
 * numbers as doubles, booleans, lists and maps).
 */
class Extras(values: Map<String, Any?> = emptyMap()) : Map<String, Any?> by values
