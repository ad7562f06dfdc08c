/*
 * Runs OptimaServerImpl against the in-process test server and checks the query each call sent,
 * via server.getLastQuery. Each test gets a new instance whose connection is closed after it. A
 * successful getAuthToken stores the token in Preferences, and later calls send the token found
 * there. The tests check how the token is passed, as "token" or "session"; how event list
 * parameters follow the request type and time option; and which ids each event action sends.
 */
package com.valvito.optima.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvito.optima.OptimaTestCase;
import com.valvito.optima.beans.Event;
import com.valvito.optima.beans.EventsList;
import com.valvito.optima.beans.Preferences;
import com.valvito.optima.beans.Result;
import com.valvito.optima.util.Constants;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class OptimaServerImplTest extends OptimaTestCase {
	private OptimaServerImpl mImpl;

	@Before
	public void connect() {
		mImpl = new OptimaServerImpl(RuntimeEnvironment.getApplication());
	}

	@After
	public void close() {
		mImpl.closeConnection();
	}

	@Test
	public void tokenOnRestApiAndSessionOnOptimadmi() throws Exception {
		// The password, with its space and ampersand, must reach the server unchanged. The failed
		// login must leave no token stored.
		Result login = mImpl.getAuthToken("admin", "pa ss&word");
		assertFalse(login.isSuccess());
		assertEquals("pa ss&word", server.getLastQuery().get("password"));
		assertNull(Preferences.getInstance().getAuthToken());

		assertTrue(mImpl.getAuthToken("admin", "secret1").isSuccess());
		String token = Preferences.getInstance().getAuthToken();
		// getAllSystems and searchNE send the token as "token", while getModulesData and
		// getLiveData send it as "session" without "token".
		assertEquals(2, ((List<?>) mImpl.getAllSystems().getData()).size());
		assertEquals(token, server.getLastQuery().get("token"));
		assertTrue(mImpl.searchNE("router & co").isSuccess());
		assertEquals("router & co", server.getLastQuery().get("search_criteria"));
		for (Result r : new Result[] { mImpl.getModulesData(), mImpl.getLiveData("100") }) {
			Map<String, String> q = server.getLastQuery();
			assertTrue(r.isSuccess());
			assertEquals(token, q.get("session"));
			assertFalse(q.containsKey("token"));
		}

		// When the server rejects the stored token, getData throws IOException carrying the
		// server's message instead of returning a failed result.
		Preferences.getInstance().setAuthToken("stale");
		try {
			mImpl.getData("100");
			fail();
		} catch (IOException e) {
			assertEquals("Unauthorized", e.getMessage());
		}
	}

	@Test
	public void eventsListQueryPerTimeOption() throws Exception {
		logIn();
		int single = Constants.EVENT.REQUEST_TYPE.SINGLE;
		// With start 5 and limit 5 the server returns the second page of 14 events, five of them.
		// A single request sends neSelectionType 2 with parentId, and "ALL" becomes time option 0
		// with no date selector or filters.
		EventsList all = events("1001", single, "ALL", null, null);
		Map<String, String> q = server.getLastQuery();
		assertEquals(14, all.getTotalCount());
		assertEquals(5, all.size());
		assertEquals("5", q.get("start"));
		assertEquals("5", q.get("limit"));
		assertEquals("2", q.get("neSelectionType"));
		assertEquals("1001", q.get("parentId"));
		assertEquals("0", q.get("lastReceivedTimeOption"));
		assertFalse(q.containsKey("lastReceivedDS") || q.containsKey("neIds") || q.containsKey("eventSeverity"));

		// "MOST_RECENT" becomes option 3 and cuts the total to 6; TODAY becomes option 1 plus a
		// selector with timeoption 7.
		assertEquals(6, events("1001", single, "MOST_RECENT", null, null).getTotalCount());
		assertEquals("3", server.getLastQuery().get("lastReceivedTimeOption"));

		events("1001", single, Constants.EVENT.TIMELINE.TODAY, null, null);
		assertEquals("1", server.getLastQuery().get("lastReceivedTimeOption"));
		assertEquals("{\"dateSelector\":{\"timeoption\":\"7\"}}", server.getLastQuery().get("lastReceivedDS"));

		// Other options go into the selector with fromdate and todate added. The wide range holds
		// all 14 events; a two-day range in 2000 holds none.
		assertEquals(14, events("1001", single, "6", "1/1/2000", "12/31/2099").getTotalCount());
		assertEquals("{\"dateSelector\":{\"timeoption\":\"6\",\"fromdate\":\"1/1/2000\",\"todate\":\"12/31/2099\"}}",
				server.getLastQuery().get("lastReceivedDS"));
		assertEquals(0, events("1001", single, "6", "1/1/2000", "1/2/2000").getTotalCount());

		// A multiple request sends neSelectionType 3 with the joined ids and no parentId or time
		// option. Null start and limit become 0 and the events-per-page preference, and severity,
		// status and category go through as given.
		Result r = mImpl.getEventsList("1001,1002", null, null, Constants.EVENT.REQUEST_TYPE.MULTIPLE, null, null, null, "60,50", "-2", "Network");
		q = server.getLastQuery();
		assertEquals(4, ((EventsList) r.getData()).getTotalCount());
		assertEquals("0", q.get("start"));
		assertEquals(String.valueOf(Preferences.getInstance().getEventsPerPage()), q.get("limit"));
		assertEquals("3", q.get("neSelectionType"));
		assertEquals("1001,1002", q.get("neIds"));
		assertFalse(q.containsKey("parentId") || q.containsKey("lastReceivedTimeOption"));
		assertEquals("60,50", q.get("eventSeverity"));
		assertEquals("-2", q.get("eventStatus"));
		assertEquals("Network", q.get("appCategory"));
	}

	/**
	 * Fixes start and limit at 5 and leaves the severity, status and category filters null.
	 */
	private EventsList events(String ne, int type, String time, String from, String to) throws Exception {
		return (EventsList) mImpl.getEventsList(ne, 5, 5, type, time, from, to, null, null, null).getData();
	}

	@Test
	public void eventActionsSendEventIds() throws Exception {
		logIn();
		// A list of ids is joined with commas into eventIds, and every listed event takes the
		// action; "clr" likewise sets Cleared.
		assertTrue(mImpl.getEventData(Arrays.asList("502", "504"), "ack").isSuccess());
		assertEquals("502,504", server.getLastQuery().get("eventIds"));
		assertEquals("ack", server.getLastQuery().get("action"));
		assertEquals("Acknowledged", server.getEvent(502).getString("userStatus"));
		assertEquals("Acknowledged", server.getEvent(504).getString("userStatus"));

		assertTrue(mImpl.getEventData("505", "clr").isSuccess());
		assertEquals("505", server.getLastQuery().get("eventIds"));
		assertEquals("Cleared", server.getEvent(505).getString("userStatus"));

		// "read" and "gtt" send one eventId instead of eventIds. read returns the parsed event,
		// and gtt leaves event 503 with trouble ticket 5001 on the server.
		assertEquals(501, ((Event) mImpl.getEventData("501", "read").getData()).getPkID());
		assertEquals("501", server.getLastQuery().get("eventId"));
		assertFalse(server.getLastQuery().containsKey("eventIds"));

		assertTrue(mImpl.getEventData("503", "gtt").isSuccess());
		assertEquals("503", server.getLastQuery().get("eventId"));
		assertEquals(5001, server.getEvent(503).getInt("troubleTicketID"));
	}
}
