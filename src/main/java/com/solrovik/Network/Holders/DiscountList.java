package com.solrovik.Network.Holders;

import com.solrovik.model.Discount;

import java.util.ArrayList;

/**
 * This subclass is used for deserialization for Discounts array
 * 
 */
public class DiscountList extends ArrayList<Discount> {
	/**
	 * ArrayList is Serializable, and a fixed id keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;
}
