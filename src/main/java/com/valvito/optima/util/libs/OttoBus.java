package com.valvito.optima.util.libs;

import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The app's one event bus, used from the main thread. It keeps the last event posted of each
 * class and, on register, replays them in post order to the new subscriber alone, so a subscriber
 * that registers after a post (as the report screen's fragments do in onResume) still gets it.
 */
public class OttoBus {
	private static final Bus sBus = new Bus();
	private static final LinkedHashMap<Class<?>, Object> sLastEvents = new LinkedHashMap<Class<?>, Object>();

	public static void register(Object object) {
		sBus.register(object);
		Bus replay = new Bus();
		replay.register(object);
		// A copy, since a subscriber may post while it is replayed to.
		for (Object event : new ArrayList<Object>(sLastEvents.values())) {
			replay.post(event);
		}
		replay.unregister(object);
	}

	public static void unregister(Object object) {
		sBus.unregister(object);
	}

	public static void post(Object event) {
		sLastEvents.remove(event.getClass());
		sLastEvents.put(event.getClass(), event);
		sBus.post(event);
	}
}
