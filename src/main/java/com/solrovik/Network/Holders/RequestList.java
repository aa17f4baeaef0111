package com.solrovik.Network.Holders;

import com.solrovik.model.GasRequest;

import java.util.ArrayList;

/**
 * This subclass is used for deserialization for GasRequest array
 * 
 */
public class RequestList extends ArrayList<GasRequest> {
	/**
	 * ArrayList is Serializable, and a fixed id keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;
}
