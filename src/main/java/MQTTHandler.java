/*
 * Wraps a Paho MqttClient for the owning CienteMqttGemalto, which it reaches as pubsubs: it
 * connects with fixed TLS options, publishes and subscribes, and serves as its own MqttCallback.
 * connectToBrocker swaps in a fresh client on every call, so other methods read this.client again
 * after a reconnect instead of holding an old reference. subscribe and isConectado dereference the
 * client at once, so connectToBrocker must have created one first. Lost connections and incoming
 * messages are passed on to the serial side through pubsubs.getComSerie().
 */
import com.gartetix.util.Properties;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MQTTHandler implements MqttCallback {
	private MqttClient client;
	private String clientId;
	private String brockerURL;
	private MqttConnectOptions mqttOptions;
	private CienteMqttGemalto pubsubs;
	
	// Flag conexion perdida.
	private boolean conexionPerdida;
	
	// Flag para indicar si MQTT esta ocupado.
	private boolean mqttBusy;

	public MQTTHandler(String clientId, String brockerURL, CienteMqttGemalto pubsubs) {
		this.clientId = clientId;
		this.brockerURL = brockerURL;
		this.pubsubs = pubsubs;
		this.conexionPerdida = false;
		this.mqttBusy = false; 
		
		this.mqttOptions = new MqttConnectOptions();
		// Paho takes both values in seconds, so the connect attempt waits up to 30 s and
		// keep-alive pings are 20 minutes apart.
		this.mqttOptions.setConnectionTimeout(30);
		this.mqttOptions.setKeepAliveInterval(1200);
		// Credentials are sent only for broker number 0; any other broker is contacted without a
		// username.
		if (this.pubsubs.getNumeroBroker() == 0){
			this.mqttOptions.setUserName("mqtt_user");
			this.mqttOptions.setPassword("<PASSWORD>".toCharArray());	
		}
		// With a clean session the broker keeps no subscriptions between connects, so topics must
		// be subscribed again after each reconnect.
		this.mqttOptions.setCleanSession(true);		
		
		Properties props = new Properties();
		// These keys are the IBM SSL property names that Paho reads, pinning the TLS version to
		// 1.2 and allowing a single cipher suite.
		props.put("com.ibm.ssl.protocol", "TLSv1.2");
		props.put("com.ibm.ssl.enabledCipherSuites",
				"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
		mqttOptions.setSSLProperties(props);
	}

	/**
	 * Every call closes the previous client and builds a new one to replace it. Failures are not
	 * thrown; they are logged and reported through setConexionExitosa(false).
	 */
	public synchronized void connectToBrocker() throws MqttException {

		System.out.println("Connecting to: " + this.brockerURL);
		
        	// Close errors are only logged, so a new client is still built even if the old one
        	// could not be closed.
        	try {
        		if (this.client != null) {
        			this.client.close();
        		}
			} catch (MqttException e) {
				this.pubsubs.logClienteMqttGemalto("cerrarCliente", CienteMqttGemalto.MQTT_EXCEPTION, e);
			}
        	try {
				// MemoryPersistence keeps in-flight QoS state only in RAM, so it is lost when the
				// process ends.
				this.client = new MqttClient(this.brockerURL, this.clientId, new MemoryPersistence());
			} catch (MqttException e) {
				this.pubsubs.logClienteMqttGemalto("crearCliente", CienteMqttGemalto.MQTT_EXCEPTION, e);
				this.pubsubs.setConexionExitosa(false);
				System.out.println("---> No se ha podido crear cliente");
				return;
			}
        	// The callback must be registered before connect so that connectionLost and
        	// messageArrived reach this handler from the first packet.
        	this.client.setCallback(this);		
		
		try {
			this.client.connect(this.mqttOptions);
			System.out.println("---> Conexión con broker exitosa...");
			this.pubsubs.setConexionExitosa(true);			
		} catch (MqttSecurityException e) {
			this.pubsubs.logClienteMqttGemalto("connect", CienteMqttGemalto.MQTT_SECURITY_EXCEPTION, e);
			System.out.println("!Security Exception at connecting!");
			this.pubsubs.setConexionExitosa(false);			
		} catch (MqttException e) {
			this.pubsubs.logClienteMqttGemalto("connect", CienteMqttGemalto.MQTT_EXCEPTION, e);
			System.out.println("!Exception at connecting!");
			this.pubsubs.setConexionExitosa(false);			
		}
	}

	public void publish(String topicName, int qos, byte[] payload)
			throws MqttException {
		MqttTopic topic;
		MqttMessage message;

		// A null client means connectToBrocker never got as far as creating one, and the message
		// is dropped after a log line rather than raising an error.
		if (this.client != null) {
			topic = this.client.getTopic(topicName);
			message = new MqttMessage(payload);
			message.setQos(qos);
			message.setRetained(false);
	
			if (this.client.isConnected()) {
				topic.publish(message);
			} else {
				System.out.println("...... NO CONECTADO, try to connect and to publish again ......");
				this.pubsubs.getMqttH().connectToBrocker();
				try {
					// Waits one second before the connection state is checked again.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					System.out.println("Exception at sleeping ");
				}
				// this.client is read again here because a reconnect replaces the client object.
				if (this.client.isConnected()) {
					// The topic of the new client, the old one is disconnected
					this.client.getTopic(topicName).publish(message);					
				} else {
					throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
				}
			}
		} else {
			System.out.println("Cliente es == null...");
		}
		
	}
	
	public boolean isConectado(){
		return this.client.isConnected();
	}	

	public void subscribe(String topicName, int qos) throws MqttException {
		if (this.client.isConnected()) {
			try {
				this.client.subscribe(topicName, qos);
			} catch (MqttException e) {
				// Any subscribe failure is rethrown as REASON_CODE_UNEXPECTED_ERROR, and the original
				// cause is not kept.
				throw new MqttException(MqttException.REASON_CODE_UNEXPECTED_ERROR);
			}
			System.out.println("---> Subscribed: " + topicName);
		} else {
			this.pubsubs.getMqttH().connectToBrocker();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				System.out.println("Exception at sleeping ");
			}
			// There is only one retry; if the link is still down, the caller gets
			// REASON_CODE_CLIENT_NOT_CONNECTED.
			if (!this.client.isConnected()) {
				throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
			}
			this.client.subscribe(topicName, qos);
			System.out.println("---> Subscribed: " + topicName);			
		}
	}

	public void disconnect(long timeout) {
        
		if (this.client != null){
	    	System.out.println("Disconnecting from brocker");
	        try {
				this.client.disconnect(timeout);
		    	System.out.println("Disconnected MQTT");
		    	// The busy flag is cleared only when the disconnect succeeds; on failure it keeps
		    	// its previous value.
		    	this.setMqttBusy(false);
			} catch (MqttException e) {
				this.pubsubs.logClienteMqttGemalto("disconnect", CienteMqttGemalto.MQTT_EXCEPTION, e);
			}
	        
		}

	}

	public void connectionLost(Throwable cause) {
		
		//We have come here because the connection has been lost.
        setConexionPerdida(true);
        this.setMqttBusy(false);
        
		System.out.println("!!!!! Connection to MQTT broker lost !!!!!");
		// The owner is told about the loss so that it can decide whether to reconnect.
		this.pubsubs.setConexionExitosa(false);
		if (cause != null){
			cause.printStackTrace();
		} else {
			System.out.println("cause != null");
		}
		// The SYS_LOST_CONN byte array is queued to the UART with the flag true and the byte 0x80,
		// letting the serial side learn that the broker link dropped.
		this.pubsubs.getComSerie().setTxArray2UART(CienteMqttGemalto.SYS_LOST_CONN, CienteMqttGemalto.SYS_LOST_CONN.length, true, (byte) 0x80);
		System.out.println("SYS_LOST_CONN Sent.");
        
	}

	public void messageArrived(String topic, MqttMessage message)
			throws Exception {
		
		System.out.print("---> Msg arrived (MQTT)!!! -->: ");
		
		// The topic is matched without regard to case, and messages arriving on other topics, or
		// while ConsolaActiva is false, are dropped.
		if (topic.equalsIgnoreCase(pubsubs.getSubscribeTopic()) && this.pubsubs.ConsolaActiva){
			pubsubs.getComSerie().getColaMQTT2UART().enqueue(message.getPayload());
		}
	}

	public void deliveryComplete(IMqttDeliveryToken token) {
		// Paho calls this once a publish has been delivered, which frees the handler for the next
		// message.
		this.mqttBusy = false;
		
	}

	public boolean isConexionPerdida() {
		return conexionPerdida;
	}

	public void setConexionPerdida(boolean conexionPerdida) {
		this.conexionPerdida = conexionPerdida;
	}

	public MqttClient getClient() {
		return client;
	}

	public boolean isMqttBusy() {
		return mqttBusy;
	}

	public void setMqttBusy(boolean mqttBusy) {
		this.mqttBusy = mqttBusy;
	}

	public CienteMqttGemalto getClienteMQTT() {
		return pubsubs;
	}	
	

}
