package io.bravovia.adapters

import io.bravovia.networks.iab.TcfConfig

/**
 * The TCF settings of the NetPerform adapter; none are known.
 */
object NetPerformTcfConfig : TcfConfig
