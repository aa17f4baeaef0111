package com.solrovik.Network.Holders;

import com.solrovik.model.GasPrice;

import java.util.ArrayList;

/**
 * This subclass is used for deserialization for GasPrice array
 * 
 */
public class GasPriceList extends ArrayList<GasPrice> {
	/**
	 * ArrayList is Serializable, and a fixed id keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;
}
