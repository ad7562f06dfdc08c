package com.valvito.optima.util.libs;

import com.squareup.otto.Bus;

/**
 * The app's one event bus, used from the main thread. A post reaches the subscribers registered
 * at that moment; the report screen's fragments, declared in its layout, are resumed (and
 * registered) while it inflates, before it posts the parent NE.
 */
public class OttoBus {
	private static final Bus sBus = new Bus();

	public static void register(Object object) {
		sBus.register(object);
	}

	public static void unregister(Object object) {
		sBus.unregister(object);
	}

	public static void post(Object event) {
		sBus.post(event);
	}
}
