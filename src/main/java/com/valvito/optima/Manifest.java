package com.valvito.optima;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE = "com.valvito.optima.permission.MAPS_RECEIVE";
	}
}
