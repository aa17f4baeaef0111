package com.solrovik.Network.Holders;

import com.solrovik.model.PromoCode;

import java.util.ArrayList;

/**
 * This subclass is used for deserialization for PromoCode array
 * 
 */
public class PromoList extends ArrayList<PromoCode> {
	/**
	 * ArrayList is Serializable, and a fixed id keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;
}
