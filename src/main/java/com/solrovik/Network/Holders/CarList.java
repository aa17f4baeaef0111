package com.solrovik.Network.Holders;

import com.solrovik.model.Car;

import java.util.ArrayList;

/**
 * This subclass is used for deserialization cars array
 * 
 */
public class CarList extends ArrayList<Car> {
	/**
	 * ArrayList is Serializable, and a fixed id keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;
}
