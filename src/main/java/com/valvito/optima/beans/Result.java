package com.valvito.optima.beans;

import java.io.Serializable;

/**
 * Outcome of a server call: the success flag, the error message and trace of a failure, and the
 * parsed data of a success.
 */
public class Result implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean success;
	private String message;
	private String trace;
	private Object data;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTrace() {
		return trace;
	}

	public void setTrace(String trace) {
		this.trace = trace;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
