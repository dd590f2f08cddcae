/*
 * Checked exception that carries an HTTP status code and an optional description. getMessage
 * returns the description, which stays null when only a status code is given.
 */
package com.obvavik.utils;

/**
 * Custom Exception for connection errors 
 */
public class WebServiceHttpResponseException extends Exception {

	/**
	 * Fixed serialization id, so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -350764814563848348L;

	/**
	 * HTTP status code returned by the Server during the Request
	 */
	private int mStatusCode;

	/**
	 * Detail message
	 */
	private String mDescription;

	public WebServiceHttpResponseException(int statusCode) {
		super();
		this.mStatusCode = statusCode;
	}

	public WebServiceHttpResponseException(int statusCode, String message) {
		super();
		this.mStatusCode = statusCode;
		this.mDescription = message;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public void setStatusCode(int statusCode) {
		this.mStatusCode = statusCode;
	}
	
	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}
	
	@Override
	public String getMessage() {
		// The superclass gets no message, so this override is the only source of getMessage text.
		return mDescription;
	}
}
