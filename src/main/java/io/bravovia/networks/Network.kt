/*
 * Lists each supported network by string id with the fully qualified name of its adapter class,
 * and lets callers find an entry by its id.
 */
package io.bravovia.networks

enum class Network (val id: String, val className: String) {

    BEINTOO  ("nucleon",  "io.bravovia.adapters.NucleonAdapter"),
    OBRAZO("obrazo","io.bravovia.adapters.ObraZoAdapter"),
    METRICELL("metricell","io.bravovia.adapters.MetricellAdapter"),
    NETPERFORM("netperform","io.bravovia.adapters.NetPerformAdapter"),
    OPENSIGNAL("opensignal","io.bravovia.adapters.OpenSignalAdapter"),
    SENSE360("sense360",  "io.bravovia.adapters.Sense360Adapter"),
    TERAGENCE("teragence","io.bravovia.adapters.TeragenceAdapter"),
    TUTELA("tutela",   "io.bravovia.adapters.TutelaAdapter"),
    UMLAUT("umlaut",   "io.bravovia.adapters.UmlautAdapter")

    ; companion object {
        /**
         * Exact, case-sensitive search over all entries, so "NUCLEON" finds nothing and yields
         * null.
         */
        @JvmStatic fun get(id: String) : Network? {
            return Network.values().find {
                it.id == id
            }
        }
    }

}
