package com.valvito.optima.connection;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * The HTTP client of the server calls. HTTPS goes through the default socket factory, so the
 * server's certificate must be trusted by the platform's trust store; the context is not needed
 * for that.
 */
public class OptimaHttpClient extends DefaultHttpClient {

	public OptimaHttpClient(HttpParams params, Context context) {
		super(params);
	}
}
