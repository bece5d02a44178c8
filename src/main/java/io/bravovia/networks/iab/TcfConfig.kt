package io.bravovia.networks.iab

/**
 * An adapter's IAB TCF settings. Nothing in the layer reads any yet.
 */
interface TcfConfig
