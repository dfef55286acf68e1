package com.gartetix.util;

/**
 * Propiedades SSL que MQTTHandler pasa a MqttConnectOptions.setSSLProperties.
 */
public class Properties extends java.util.Properties {
}
