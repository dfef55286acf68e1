import com.gartetix.util.GPRSConnectOptions;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

/**
 * MIDlet that bridges an MCU on the serial port and an MQTT broker over GPRS. It reports each
 * lifecycle stage to the MCU with one of the SYS_* frames.
 */
public class CienteMqttGemalto extends MIDlet {
	
	 /**
	  * Codes for logClienteMqttGemalto. Each one selects the cast applied to the error argument.
	  */
	 public static final int MQTT_EXCEPTION = 0;
	 public static final int INTERRUPTED_EXCEPTION = 1;
	 public static final int MQTT_SECURITY_EXCEPTION = 2;
	 /** Definición de variables para que el MCU identifique que ocurre en el MUC*/
	 public final static byte SYS_INIT[] = {0x5E, 0x53, 0x59, 0x53, 0x49, 0x4E, 0x49, 0x54, 0x0D, 0x0A};//^SYSINIT<CR><LF>								// 5E = ^ 53='S' 59='Y' 53='S' 49='I'
	 public final static byte SYS_START[] = {0x5E, 0x53, 0x59, 0x53, 0x43, 0x4F, 0x4E, 0x4E, 0x45, 0x43, 0x54, 0x45, 0x44, 0x0D, 0x0A}; //^SYSCONNECTED<CR><LF>
	 public final static byte SYS_LOST_CONN[] = {0x5E, 0x53, 0x59, 0x53, 0x4C, 0x4F, 0x53, 0x54, 0x43, 0x4F, 0x4E, 0x4E, 0x0D, 0x0A};//^SYSLOSTCONN<CR><LF>
	 public final static byte SYS_BLOCKED_PIN[] = {0x5E, 0x53, 0x59, 0x53, 0x42, 0x4C, 0x4F, 0x43, 0x4B, 0x45, 0x44, 0x50, 0x49, 0x4E, 0x0D, 0x0A};//^SYSBLOCKEDPIN<CR><LF>
	 public final static byte SYS_BLOCKED_REG[] = {0x5E, 0x53, 0x59, 0x53, 0x42, 0x4C, 0x4F, 0x43, 0x4B, 0x45, 0x44, 0x52, 0x45, 0x47, 0x0D, 0x0A};//^SYSBLOCKEDREG<CR><LF>
	 public final static byte SYS_BLOCKED_APN[] = {0x5E, 0x53, 0x59, 0x53, 0x42, 0x4C, 0x4F, 0x43, 0x4B, 0x45, 0x44, 0x41, 0x50, 0x4E, 0x0D, 0x0A};//^SYSBLOCKEDAPN<CR><LF>
	 public final static byte SYS_BLOCKED_BROKER[] = {0x5E, 0x53, 0x59, 0x53, 0x42, 0x4C, 0x4F, 0x43, 0x4B, 0x45, 0x44, 0x42, 0x52, 0x4F, 0x4B, 0x45, 0x52, 0x0D, 0x0A};//^SYSBLOCKEDBROKER<CR><LF>
	 public final static byte SYS_DESTROYED[] = {0x5E, 0x53, 0x59, 0x53, 0x44, 0x45, 0x53, 0x54, 0x52, 0x4F, 0x59, 0x45, 0x44, 0x0D, 0x0A};//^SYSDESTROYED<CR><LF>
	 
	
	 /** Variables para manejar el Puerto UART*/
	 private ComunicacionSerie comSerie; //Configuracion de Serie. Puerto, Baud, ...
	 private Thread hiloEscritor; //Hilo para escribir en el puerto serie
	 private Thread hiloLector; //Hilo para leer en el puerto serie

	 /** Variable de control de operación del MIDlet. */
	 private boolean fin = false;
   
	 /** Variable que indica si se ha podido establecer conexión. */
	 private boolean conexionExitosa = false;
	   
	 /** variables para controlar el broker seguro o no seguro*/
	 private int numeroBroker = 0; //0 --> broker default      
	   
	 /** Valor por defecto del QoS. */
	 private static int DEF_QOS = 1;
	      
	 private static String PUBLISH_TOPIC_DEFAULT = "$aws/things/bilbao/donosti/burdeos/shadow/update/accepted";
	  
	 /** Device type ID por defecto. */
	 public static String DEF_DEV_TYPE_ID = "d2447d4f-fb74-48d8-8eb8-45013932284b";
	  
	 /** Acceso al módulo GSM. */
	 private GSMHandler gsmH;
	  
	 /** Punto de acceso al operador por defecto. */
	 
	 private String apn;
	 private String apn_usr;
	 private String apn_pwd;
	  
	 /** PIN de la tarjeta. */
	 private String pin;
	    
	 private String brokerUrl;
	 /* port number of the broker */
	 private String brokerPort;

	 
	 /** Topic usado para publicar. */
	 private String publishTopic;  
	 
	 /** Topic usado para subscribirse. */
	 private String subscribeTopic;
	   
	 /** Nivel de QoS usado. */
	 private int qos;  
	 
	 /** Identificador asociado al tipo de dispositivo. */
	 private String deviceTypeID; 
	   
	 /** Identificador del cliente. Se genera a partir IMEI y el modelo. */
	 private String clientID;
	   
	 /** Clase con los métodos de acceso al MQTT. */
	 private MQTTHandler mqttH;
	   
	 public boolean ConsolaActiva = false;
	 
	 
	/**
	 * Sends SYS_DESTROYED only if the serial port object exists, so a failure before the port was
	 * created still reaches notifyDestroyed.
	 */
	protected void destroyApp(boolean arg0) throws MIDletStateChangeException 
	{
		/**Informamos al MCU que entramos en el destroyApp*/
		if (comSerie!=null)
		{
			comSerie.setTxArray2UART(SYS_DESTROYED,SYS_DESTROYED.length,true,(byte)(128));
			System.out.println("SYS_DESTROYED Sent.");
		}
		System.out.println("SYS_DESTROYED Sent. Aplicación destruida...");
		this.notifyDestroyed();
	}

   protected void pauseApp() 
   {
   }

   protected void startApp() throws MIDletStateChangeException
   {
	   long ini = System.currentTimeMillis();
	   // Busy-wait of 5000 ms. It holds the calling thread the whole time instead of sleeping.
	   while(System.currentTimeMillis() < ini+5000){}  //Retardo Hasta que arranca la consola...espere 5 segundos,
	   System.out.println("Han pasado 5 segundos de delay");
	   this.gsmH = new GSMHandler();	//Soporte para finalizar módulo GSM
	   

	   /**
		* 
		* Comienza toda la configuración de la comunicación con el MCU que luego nos da acceso al modulo GSM.
		* Para ello debemos inicializar ComunicacionSerie.java
		* También se definen los topicos, pines, deviceTypeID, GPRSConnectOptions, etc de todo este cliente MQTT GSM
		* 
		*/
	    comSerie = new ComunicacionSerie(0, "115200", this);  
	   	// Runs before crearConexion, so every start goes through closeSerie before the port is
	   	// opened.
	   	comSerie.closeSerie();
	    comSerie.printPuertosDisponibles(); //Peticion de puertos disponibles
	    
	    if(comSerie.crearConexion())
	    {
	    	System.out.println("CommConnection(" + comSerie.getNameConex() + ") OPENED");
	    	comSerie.printNameConexion();
	    	// Both threads run comSerie's own runnables. From here on, queue traffic between UART
	    	// and MQTT depends on them being started.
	    	hiloEscritor = new Thread( comSerie.getWriteSerial() );  //Es el suplente de un putData en este proyecto
	    	hiloLector = new Thread( comSerie.getReadSerial() );  	 //Es el suplente de getData y forma parte del listener de este proyecto
    			
	    	/** Inicializamos los hilos. Es equivalente a crearConexión en este proyecto*/
	    	hiloEscritor.start();
	    	hiloLector.start();
	    
	    	
	    	/**Informamos al MCU que estamos en el startApp*/
	    	comSerie.setTxArray2UART(SYS_INIT,SYS_INIT.length,true,(byte)(128));
		    System.out.println("SYS_INIT Sent.");
	    	// Set to true only when the port opened and SYS_INIT was queued. Otherwise it stays
	    	// false and the module is sent AT+CFUN=1,1 (full functionality with reset).
	    	ConsolaActiva=true;
	    }else
	    	{
	    	ConsolaActiva=false;
	    	System.out.println("COM no abre. Reseteamos.");
	    	System.out.println(gsmH.sendATC("AT+CFUN=1,1"));
	    	}
	    
	    
	   	System.out.println(gsmH.sendATC("AT^SPOW=1,0,0"));
	   	

	   // Must run after gsmH exists, because readJADSettings calls generateClientID, which sends
	   // AT commands through gsmH.
	   this.readJADSettings();

	   this.generateClientID();

	   // A null or empty PIN skips PIN entry. A PIN that is rejected reports SYS_BLOCKED_PIN and
	   // halts here for good.
	   if(this.pin != null && !this.pin.equals("") && !this.gsmH.enterPIN(pin)){
    	  
    	  /* Informamos al MCU de que hemos bloqueado el pin y entramos en bucle infinito*/
    	  comSerie.setTxArray2UART(SYS_BLOCKED_PIN, SYS_BLOCKED_PIN.length, true, (byte) 128);
    	  System.out.println("SYS_BLOCKED_PIN Sent.");
    	  while(true){}
	   }
	   
	   this.gsmH.setDate();
	   System.out.println("APN: "+apn);
	   // An APN missing from the JAD is taken from the file on the module's a: drive.
	   if(this.apn == null || this.apn.equals("")){
	      this.apn = gsmH.getAPN(null, "file:///a:/apncfg.txt");
	   }
	   System.out.println("Home APN: "+apn);
	   GPRSConnectOptions.getInstance().setBearerType("gprs");
	   GPRSConnectOptions.getInstance().setAPN(this.apn);
	   GPRSConnectOptions.getInstance().setUser(apn_usr);
	   GPRSConnectOptions.getInstance().setPasswd(apn_pwd);
	   GPRSConnectOptions.getInstance().setTimeout(60);
	   
	   System.out.println("this.gsmH.getTimestamp() = "+ this.gsmH.getTimestamp());
	   
	   
	 // CREAMOS Y NOS CONECTAMOS AL BROKER
	   mqttH = new MQTTHandler(this.clientID, this.brokerUrl+":"+this.brokerPort,this);
	   /** Metódo donde conecta con el broker y avisa de que puede publicar*/
	   this.conectarABroker();	   
	   
	   // If the connection was not made, the publish loop is skipped and execution goes straight
	   // to unsubscribe, disconnect and SYS_BLOCKED_BROKER.
	   if(this.isConexionExitosa() && mqttH.getClient().isConnected()){
	      System.out.println("Cliente Conectado...");
	      try {
	    	  System.out.println("Intenta suscribirse....");
	    	  this.mqttH.subscribe(this.subscribeTopic, this.qos);
	    	  	      
	      }catch(MqttException e){
	    	  this.logClienteMqttGemalto("subscribe", MQTT_EXCEPTION, e);
	    	  this.destroyApp(true);
	    	  return;
	      }
	      if(this.mqttH.isConexionPerdida()){
	         this.destroyApp(true);
	         return;
	      }
	   System.out.println("Suscrito correctamente al topico: "+this.subscribeTopic);
	   /** Informamos al MCU de que hemos abierto los canales de comunicaciones USART/MQTT*/
	   comSerie.setTxArray2UART(SYS_START,SYS_START.length,true,(byte)(128));
	   System.out.println("SYS_START Sent.");
	      while(!this.fin) {
	          if (this.mqttH.getClient().isConnected()){
	        	 
	        	  /**Priorizamos el QoS del mensaje*/
	        	  if(!comSerie.getColaUART2MQTT_QoS1().empty() && !mqttH.isMqttBusy())
	        	  {
		        	  // Marked busy before publishing. Until the flag returns to false, no further
		        	  // QoS1 message leaves its queue.
		        	  mqttH.setMqttBusy(true);
		        	  // Overwrites the qos field, so getQos reports the level of the last publish
		        	  // rather than the JAD default.
		        	  this.qos=1;
		        	  this.publishValue(this.publishTopic, this.qos, comSerie.getDataForMQTT_QoS1());
	        	  }else{
	        		  if(!comSerie.getColaUART2MQTT_QoS0().empty())
	        		  {
	        			  this.qos = 0;
	        			  this.publishValue(this.publishTopic, this.qos, comSerie.getDataForMQTT_QoS0());
	        		  }
	        	  }
	         }else
	         {
	        	 
	        	 // While disconnected, each pass discards at most one message per queue and sends
	        	 // SYS_LOST_CONN once for every message discarded.
	        	 if (!comSerie.getColaUART2MQTT_QoS1().empty())
	        	 {
	        		 comSerie.getDataForMQTT_QoS1();
	        		 /** Informamos al MCU de que hemos perdido la conexión con el Broker*/
					 comSerie.setTxArray2UART(SYS_LOST_CONN,SYS_LOST_CONN.length,true,(byte)(128));
			         System.out.println("SYS_LOST_CONN Sent.");
	        		 System.out.println("Borrado de QoS1");
	        	 }
	        	 if (!comSerie.getColaUART2MQTT_QoS0().empty())
	        	 {
	        		 comSerie.getDataForMQTT_QoS0();
	        		 /** Informamos al MCU de que hemos perdido la conexión con el Broker*/
					 comSerie.setTxArray2UART(SYS_LOST_CONN,SYS_LOST_CONN.length,true,(byte)(128));
			         System.out.println("SYS_LOST_CONN Sent.");
	        		 System.out.println("Borrado de QoS0");
	        	 }
	         }
	        	
	        	/**Realentizamos todo el sistema para que la consola responda también a nuestras peticiones*/
	        	try{
		        	// One-millisecond pause per pass so the loop does not monopolise the CPU while
		        	// the serial threads and the console run.
		        	Thread.sleep(1);
	        	}catch(InterruptedException e){
	        	e.printStackTrace();
				}
	         
	         
	      }
	      // Reached only after fin becomes true. Waits for both serial threads to finish before
	      // unsubscribing.
	      try {
			hiloEscritor.join();
			hiloLector.join();
	      } catch (InterruptedException e) {
	    	  this.logClienteMqttGemalto("join Hilos",INTERRUPTED_EXCEPTION,e);
			}	
	   }
	   try{
		   this.mqttH.getClient().unsubscribe(this.subscribeTopic);
	   }catch(MqttException e){
		   this.logClienteMqttGemalto("unsubscribe",MQTT_EXCEPTION,e);
	   }
	   /* desconectamos del broker */
	   this.mqttH.disconnect(50);
	   
	   /** Informamos al MCU que hemos bloqueado el Broker y entramos en bucle infinito*/	  
	   comSerie.setTxArray2UART(SYS_BLOCKED_BROKER, SYS_BLOCKED_BROKER.length, true, (byte) 128);
	   System.out.println("SYS_BLOCKED_BROKER Sent.");
	   
	   // Final state. After SYS_BLOCKED_BROKER the app never returns from startApp.
	   while(true){}
   }

   /**
    * Funcion que nos conecta con MQTT y nos indica si podemos publicar
    */
   public void conectarABroker() {
      /* Now it's time to connect to the broker */
      System.out.println("Connecting to MQTT brocker...");
      try {
         this.mqttH.connectToBrocker();
  	  
      }catch (MqttException e) {
    	  this.logClienteMqttGemalto("connectToBrocker",MQTT_EXCEPTION,e);
    	  
      }
   }
   
   /**
    * Esta función publica el mensaje especificando el topico, el QoS y el mensaje como argumento
    */
   public void publishValue(String topic, int qos, byte[] msg) {
      // A null topic publishes to PUBLISH_TOPIC_DEFAULT.
      if(topic == null){
         topic = PUBLISH_TOPIC_DEFAULT;
      }
      
      try {
         this.mqttH.publish(topic, qos, msg);
      }catch(MqttException ex){
         if(ex != null) {
            System.out.println("---> Can't publish the message!");
         }
         this.logClienteMqttGemalto("publishValue",MQTT_EXCEPTION,ex);
      }
   }
   
   /**
    * Función que genera de manera automática el Client ID. Formado por el modelo del equipo y su IMEI.
    */
   private String generateClientID(){
      // AT+CGSN returns the IMEI and AT+CGMM the model. Both commands are sent with a trailing
      // carriage return.
      String rspIMEI = this.gsmH.sendATC("AT+CGSN\r");
      String rspModule = this.gsmH.sendATC("AT+CGMM\r");

      /* Creamos el Client ID */
      if(rspModule != null && !rspModule.equals("")){
         // Takes 5 characters (indexes 2 to 6), after the CR LF. A non-empty response shorter than
         // 7 characters throws StringIndexOutOfBoundsException.
         this.clientID = rspModule.substring(2, 7);
      }else{
         this.clientID = "XXX";
      }
      if(rspIMEI != null && !rspIMEI.equals("")){
         // Takes 14 characters (indexes 2 to 15), so the response must be at least 16 long. A full
         // ID is 5 + 14 = 19 characters, and the fallback ID is "XXX12345".
         this.clientID += rspIMEI.substring(2, 16);
      }else{
         this.clientID += "12345";
      }
      System.out.println("DeviceID: "+this.clientID);
      return this.clientID;
   }
   
   /**
    * Obtener la configuración del fichero JAD.
    */
   private void readJADSettings(){
      
      // deviceTypeID is always the built-in default. The JAD cannot change it.
      this.deviceTypeID = DEF_DEV_TYPE_ID;
      this.clientID = this.generateClientID();
      
      // Any of these JAD properties can be null. The code handles null only for PIN and APN.
      this.brokerUrl = this.getAppProperty("BROCKER_URL");
      this.brokerPort = this.getAppProperty("BROCKER_PORT");
      
      this.setNumeroBroker(7);
      this.qos = DEF_QOS;
      this.publishTopic = this.getAppProperty("PUBLISH_TOPIC");
      this.subscribeTopic = this.getAppProperty("SUBSCRIBE_TOPIC");
      this.setSubscribeTopic(this.subscribeTopic);
      this.pin = this.getAppProperty("PIN");
      this.apn = this.getAppProperty("APN");
      this.apn_usr = this.getAppProperty("APN_USER");
      this.apn_pwd = this.getAppProperty("APN_PASSWORD");
      
      this.printSettings();
      
   }
   
   /**
    * Funcion para generar el topico de publish
    */
   public String generatePublishTopic() {
      // Example: "cinterion/" + deviceTypeID + "/" + clientID + "/data".
      /* topic format: {domain:alphanumeric}/{device-type}/{device-id}/{path} */
      return "cinterion/"+this.deviceTypeID+"/"+this.clientID+"/data" ;
   }
   
   /**
    * Funcion para genera el topico de suscripción
    */
   public String generateSubscribeTopic(){
      /* topic format: {domain:alphanumeric}/{device-type}/{device-id}/{path} */
      return "cinterion/"+this.deviceTypeID+"/"+this.clientID+"/command";
   }
   
   /**
    * Imprimir la configuración
    */
   public void printSettings() {
      System.out.println("--------- Settings --------------------");
      System.out.println("Client ID: "+this.clientID);
      System.out.println("Device Type ID: "+this.deviceTypeID);
      System.out.println("Data APN: "+this.apn);
      System.out.println("APN USR:"+this.apn_usr);
      // Only prints whether a password or PIN is set, never its value.
      System.out.println("APN PWD:"+(this.apn_pwd == null ? "null" : "****"));
      System.out.println("brokerUrl: "+this.brokerUrl);
      System.out.println("brokerPort: "+this.brokerPort);
      System.out.println("QoS: "+this.qos);
      System.out.println("publishTopic: "+this.publishTopic);
      
      System.out.println("subscribeTopic: "+this.subscribeTopic);
      System.out.println("SIM PIN: "+(this.pin == null ? "null" : "****"));
      System.out.println("-----------------------------");
   }
   
   /**
    * tipo must match the real type of error. An MQTT_SECURITY_EXCEPTION code with a plain
    * MqttException throws ClassCastException. Unknown codes only print the code.
    */
   public void logClienteMqttGemalto(String bloqueCod,int tipo,Object error){
      if(tipo == MQTT_EXCEPTION){
         MqttException e = (MqttException) error;
         System.out.println("Del tipo MQTT_EXCEPTION: ");
         
         System.out.println(bloqueCod+"-->code_reason = "+e.getReasonCode());
         System.out.println(bloqueCod+"-->msg = "+e.getMessage());
         System.out.println(bloqueCod+"-->cause = "+e.getCause());
         System.out.println(bloqueCod+"-->excep = "+e);
         System.out.println(bloqueCod+"-->printStackTrace = ");
         e.printStackTrace();
      }else if(tipo == INTERRUPTED_EXCEPTION){
         System.out.println("Del tipo INTERRUPTED_EXCEPTION: ");
         InterruptedException e = (InterruptedException) error;
         System.out.println(bloqueCod+"-->msg = "+e.getMessage());
         System.out.println(bloqueCod+"-->excep = "+e);
         System.out.println(bloqueCod+"-->printStackTrace = ");
         e.printStackTrace();
         
      }else if(tipo == MQTT_SECURITY_EXCEPTION){
         System.out.println("Del tipo MQTT_SECURITY_EXCEPTION: ");
         MqttSecurityException e = (MqttSecurityException) error;
         System.out.println(bloqueCod+"-->code_reason = "+e.getReasonCode());
         System.out.println(bloqueCod+"-->msg = "+e.getMessage());
         System.out.println(bloqueCod+"-->cause = "+e.getCause());
         System.out.println(bloqueCod+"-->excep = "+e);
         System.out.println(bloqueCod+"-->printStackTrace = ");
         e.printStackTrace();
      }else{
         System.out.println("Tipo ["+tipo+"] desconocido.");
      }
   }   
   
 
public MQTTHandler getMqttH() {
	return mqttH;
}

public void setMqttH(MQTTHandler mqttH) {
	this.mqttH = mqttH;
}

public String getSubscribeTopic() {
	return subscribeTopic;
}

public void setSubscribeTopic(String subscribeTopic) {
	this.subscribeTopic = subscribeTopic;
}

public int getQos() {
	return qos;
}

public void setQos(int qos) {
	this.qos = qos;
}

public boolean isConexionExitosa() {
	return conexionExitosa;
}

public void setConexionExitosa(boolean conexionExitosa) {
	this.conexionExitosa = conexionExitosa;
}

public int getNumeroBroker() {
	return numeroBroker;
}

public void setNumeroBroker(int numeroBroker) {
	this.numeroBroker = numeroBroker;
}

public ComunicacionSerie getComSerie() {
	return comSerie;
}

public GSMHandler getGSMHandler() {
	return gsmH;
}
   
}
