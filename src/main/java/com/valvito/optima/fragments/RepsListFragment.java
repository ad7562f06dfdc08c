/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.valvito.optima.fragments;

public class RepsListFragment   {
	
}
