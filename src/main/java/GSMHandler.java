import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;

import com.cinterion.io.ATCommand;

/**
 * Acceso al módulo GSM a través de su interfaz de comandos AT.
 */
public class GSMHandler {

	/** Interfaz AT del módulo */
	private ATCommand atc;

	/** Hora del reloj del módulo leída por setDate, y hora local en ese momento (ms) */
	private long fecha;
	private long momentoFecha;

	public GSMHandler() {
		try {
			this.atc = new ATCommand(false);
		} catch (Exception e) {
			System.out.println("No se puede abrir el interfaz AT: " + e);
		}
	}

	/**
	 * Envía un comando AT, terminado en CR, y devuelve la respuesta del módulo tal cual (null si falla).
	 */
	public synchronized String sendATC(String comando) {
		if (!comando.endsWith("\r")) {
			comando += "\r";
		}
		try {
			return this.atc.send(comando);
		} catch (Exception e) {
			System.out.println("Error en " + comando.trim() + ": " + e);
			return null;
		}
	}

	/**
	 * @return true si la SIM está lista o acepta el PIN
	 */
	public boolean enterPIN(String pin) {
		String rsp = this.sendATC("AT+CPIN?");
		if (rsp != null && rsp.indexOf("READY") >= 0) {
			return true;
		}
		rsp = this.sendATC("AT+CPIN=" + pin);
		return rsp != null && rsp.indexOf("\r\nOK\r\n") >= 0;
	}

	/**
	 * Lee la fecha del reloj del módulo (AT+CCLK? responde +CCLK: "yy/MM/dd,hh:mm:ss...").
	 */
	public void setDate() {
		String rsp = this.sendATC("AT+CCLK?");
		int i = rsp.indexOf('"') + 1;
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 2000 + Integer.parseInt(rsp.substring(i, i + 2)));
		cal.set(Calendar.MONTH, Integer.parseInt(rsp.substring(i + 3, i + 5)) - 1);
		cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(rsp.substring(i + 6, i + 8)));
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(rsp.substring(i + 9, i + 11)));
		cal.set(Calendar.MINUTE, Integer.parseInt(rsp.substring(i + 12, i + 14)));
		cal.set(Calendar.SECOND, Integer.parseInt(rsp.substring(i + 15, i + 17)));
		cal.set(Calendar.MILLISECOND, 0);
		this.fecha = cal.getTime().getTime();
		this.momentoFecha = System.currentTimeMillis();
	}

	/**
	 * @return la hora actual del módulo en ms, a partir de la fecha leída por setDate
	 */
	public long getTimestamp() {
		return this.fecha + System.currentTimeMillis() - this.momentoFecha;
	}

	/**
	 * Lee el APN de la primera línea del fichero url.
	 * @return el APN, o apnDefecto si no se puede leer el fichero
	 */
	public String getAPN(String apnDefecto, String url) {
		try {
			InputStream in = Connector.openInputStream(url);
			StringBuffer linea = new StringBuffer();
			int c;
			while ((c = in.read()) != -1 && c != '\n') {
				linea.append((char) c);
			}
			in.close();
			return linea.toString().trim();
		} catch (IOException e) {
			System.out.println("No se puede leer " + url + ": " + e);
			return apnDefecto;
		}
	}
}
