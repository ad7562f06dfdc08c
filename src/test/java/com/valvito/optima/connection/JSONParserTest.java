/*
 * Checks parseResult and parseAuthToken on well-formed and malformed responses: which inputs throw
 * JSONException, and when message, trace and data are read.
 */
package com.valvito.optima.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvito.optima.beans.Result;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

	@Test
	public void successIsRequiredAndMessageTraceOnlyOnFailure() throws Exception {
		// A missing success key, a success given as a string, and a message without success each
		// throw.
		for (String bad : new String[] { "{}", "{\"success\":\"yes\"}", "{\"message\":\"m\"}" }) {
			try {
				JSONParser.parseResult(new JSONObject(bad));
				fail(bad);
			} catch (JSONException e) {
				// expected
			}
		}
		// On failure, absent message and trace stay null rather than empty.
		Result r = JSONParser.parseResult(new JSONObject("{\"success\":false}"));
		assertFalse(r.isSuccess());
		assertNull(r.getMessage());
		assertNull(r.getTrace());
		r = JSONParser.parseResult(new JSONObject("{\"success\":false,\"message\":\"m\",\"trace\":\"t\"}"));
		assertEquals("m", r.getMessage());
		assertEquals("t", r.getTrace());
		// With success true, message and trace stay null even when the response holds them.
		r = JSONParser.parseResult(new JSONObject("{\"success\":true,\"message\":\"m\",\"trace\":\"t\"}"));
		assertTrue(r.isSuccess());
		assertNull(r.getMessage());
		assertNull(r.getTrace());
	}

	@Test
	public void parseAuthTokenReadsTokenOnlyOnSuccess() throws Exception {
		// The token is read from data's "auth-token" only on success. On failure data stays null
		// though the token is present, while a success without data, or without the key, throws.
		assertEquals("abc", JSONParser.parseAuthToken(new JSONObject("{\"success\":true,\"data\":{\"auth-token\":\"abc\"}}")).getData());
		Result r = JSONParser.parseAuthToken(new JSONObject("{\"success\":false,\"message\":\"Bad\",\"data\":{\"auth-token\":\"abc\"}}"));
		assertNull(r.getData());
		assertEquals("Bad", r.getMessage());
		for (String bad : new String[] { "{\"success\":true}", "{\"success\":true,\"data\":{}}" }) {
			try {
				JSONParser.parseAuthToken(new JSONObject(bad));
				fail(bad);
			} catch (JSONException e) {
				// expected
			}
		}
	}
}
