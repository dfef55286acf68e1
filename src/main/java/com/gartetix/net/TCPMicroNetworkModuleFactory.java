/*
 * Gives Paho a transport factory that turns each tcp broker URI into a TCPMicroNetworkModule built
 * from that URI's host and port.
 */
package com.gartetix.net;

import java.net.URI;
import java.util.Collections;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.internal.NetworkModule;
import org.eclipse.paho.client.mqttv3.spi.NetworkModuleFactory;

/**
 * Registra TCPMicroNetworkModule (META-INF/services) como transporte de los brokers tcp://.
 */
public class TCPMicroNetworkModuleFactory implements NetworkModuleFactory {

	public Set getSupportedUriSchemes() {
		return Collections.singleton("tcp");
	}

	/**
	 * Accepts every URI unchecked.
	 */
	public void validateURI(URI brokerUri) {
	}

	public NetworkModule createNetworkModule(URI brokerUri, MqttConnectOptions options, String clientId) {
		int puerto = brokerUri.getPort();
		return new TCPMicroNetworkModule(brokerUri.getHost(), puerto == -1 ? 1883 : puerto);
	}
}
