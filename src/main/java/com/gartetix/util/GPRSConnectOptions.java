/*
 * Keeps one set of GPRS bearer settings for the whole program: the instance made when the class
 * loads is the one getInstance returns to every caller, so whatever is set through it is what
 * later readers get.
 */
package com.gartetix.util;

/**
 * Parámetros del bearer GPRS, compartidos entre el MIDlet y TCPMicroNetworkModule.
 */
public class GPRSConnectOptions {

	private static GPRSConnectOptions instancia = new GPRSConnectOptions();

	private String bearerType;
	private String apn;
	private String user;
	private String passwd;
	/**
	 * Goes into the socket URI as timeout=; the module test sets 7 and expects timeout=7.
	 */
	private int timeout;

	public static GPRSConnectOptions getInstance() {
		return instancia;
	}

	public String getBearerType() {
		return bearerType;
	}

	public void setBearerType(String bearerType) {
		this.bearerType = bearerType;
	}

	public String getAPN() {
		return apn;
	}

	public void setAPN(String apn) {
		this.apn = apn;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
