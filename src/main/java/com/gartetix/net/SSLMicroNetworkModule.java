package com.gartetix.net;

import org.eclipse.paho.client.mqttv3.internal.NetworkModule;

/**
 * Contrapartida SSL de TCPMicroNetworkModule, que toma de ella su nombre de log. Los brokers
 * ssl:// usan el módulo SSL de Paho con las propiedades com.ibm.ssl.* de MQTTHandler.
 */
public abstract class SSLMicroNetworkModule implements NetworkModule {
}
