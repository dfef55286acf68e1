package com.gartetix.net;

import com.gartetix.util.GPRSConnectOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.internal.NetworkModule;
import org.eclipse.paho.client.mqttv3.logging.Logger;
import org.eclipse.paho.client.mqttv3.logging.LoggerFactory;

/**
 * Plain socket transport for Paho, opened through Connector with the GPRS bearer settings.
 */
public class TCPMicroNetworkModule implements NetworkModule {

    private String uri;

    private SocketConnection connection;

    private InputStream in;

    private OutputStream out;
    private GPRSConnectOptions connOptions;
	/**
	 * The logging class name is taken from SSLMicroNetworkModule.
	 */
	static final String className = SSLMicroNetworkModule.class.getName();
	Logger log = LoggerFactory.getLogger("org.eclipse.paho.client.mqttv3.internal.nls.logcat", TCPMicroNetworkModule.className);
    
    public TCPMicroNetworkModule(String host, int port) {

    	this.connOptions = GPRSConnectOptions.getInstance();
    	 
        // Bearer, APN, user, password and timeout are read once from the shared
        // GPRSConnectOptions. Changes made after construction do not reach this instance.
        uri = "socket://"+host+":"+port+";bearer_type="+this.connOptions.getBearerType()+";access_point="+this.connOptions.getAPN()+";username="+this.connOptions.getUser()+";password="+this.connOptions.getPasswd()+";timeout="+this.connOptions.getTimeout();

    }
    
	public void start() throws IOException, MqttException {
	    String methodName = "start";

	        try {
	            // The logged URI leaves out the credentials part
	            log.fine(className,methodName, "252", new Object[]{uri.substring(0, uri.indexOf(";password="))});
	            connection = (SocketConnection)Connector.open(uri);

	            // A linger of 5 seconds gives pending data time to drain when the socket closes.
	            connection.setSocketOption (SocketConnection.LINGER, 5);      //5 seconds

	            this.in = connection.openInputStream();
	            out = connection.openOutputStream();
	        }catch (IOException ex) {
	            log.fine(className,methodName, "250", null, ex);
	            // Any I/O failure while opening surfaces as REASON_CODE_SERVER_CONNECT_ERROR with
	            // the cause attached.
	            throw new MqttException(MqttException.REASON_CODE_SERVER_CONNECT_ERROR, ex);
	        }    	
	    }

    /**
     * Returns the socket input stream.
     * 
     * @return the socket input stream.
     */
    public InputStream getInputStream() {
        return this.in;
    }

    /**
     * Returns the socket output stream.
     * 
     * @return the socket output stream.
     */
    public OutputStream getOutputStream() {
        return out;
    }

    /**
     * Stops the module.
     * 
     * @throws IOException if an error occurs stopping the module.
     */
    public void stop() throws IOException {
        // Precondition: start must have succeeded, otherwise the streams are still null.
        in.close();
        out.close();
        connection.close();
    }

    /**
     * Return the server's URI.
     * 
     * @return the server's URI.
     */
    public String getServerURI() {
        // Never returns null.
        return uri != null ? uri : "";
    }

}
