/*
 * Checks how parseEventsData maps event records: which key wins where two could fill a field, what
 * defaults apply when keys are absent, and what results without records or without success hold.
 */
package com.valvito.optima.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvito.optima.beans.Event;
import com.valvito.optima.beans.EventsList;
import com.valvito.optima.beans.Result;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONParserEventsTest {

	@Test
	public void eventsDataKeysThatWinAndDefaults() throws Exception {
		// The first record carries both the plain and the nested form of each field, while the
		// second carries only plain ones. Together they show which key wins and what is used
		// otherwise.
		Result r = JSONParser.parseEventsData(new JSONObject("{success:true,data:{totalCount:42,records:["
				+ "{pkID:7,shortDesc:'desc',shortMsg:'msg',neName:'top',sourceComponent:{neName:'nested',pkID:9},"
				+ "eventClass:'cls',type:{classDisplayName:'display',displayName:'Kind'},lastDuplicate:{date:5000000000},"
				+ "troubleTicketID:12,userStatus:'Acknowledged',currentStatus:{displayName:'Cleared'}},"
				+ "{pkID:8,shortDesc:'only desc',neName:'top',eventClass:'cls'}]}}"));
		EventsList list = (EventsList) r.getData();
		assertEquals(42, list.getTotalCount());
		Event a = list.get(0);
		// shortMsg wins over shortDesc, sourceComponent.neName over neName, and
		// type.classDisplayName over eventClass. The date is taken from lastDuplicate.date, and
		// 5000000000 shows it is kept as a long beyond int range.
		assertEquals("msg", a.getShortDesc());
		assertEquals("nested", a.getSourceComponent());
		assertEquals("display", a.getEventClass());
		assertEquals(5000000000L, a.getDate());
		assertEquals(12, a.getTroubleTicketID());
		assertEquals("Acknowledged", a.getUserStatus());
		assertEquals("Cleared", a.getCurrentStatus());
		Event b = list.get(1);
		assertEquals("only desc", b.getShortDesc());
		assertEquals("top", b.getSourceComponent());
		assertEquals("cls", b.getEventClass());
		// Without troubleTicketID the value is -9999, and without currentStatus it is the empty
		// string.
		assertEquals(-9999, b.getTroubleTicketID());
		assertEquals("", b.getCurrentStatus());

		// With no records the list is empty; on failure the message is kept and data stays null.
		list = (EventsList) JSONParser.parseEventsData(new JSONObject("{success:true,data:{totalCount:0}}")).getData();
		assertTrue(list.isEmpty());
		r = JSONParser.parseEventsData(new JSONObject("{success:false,message:'Unauthorized'}"));
		assertFalse(r.isSuccess());
		assertEquals("Unauthorized", r.getMessage());
		assertNull(r.getData());
	}
}
