package com.solrovik.Network.Holders;

import java.util.ArrayList;

/**
 * This subclass is used for deserialization company names array
 * 
 */
public class CompanyNameList extends ArrayList<String> {
	/**
	 * ArrayList is Serializable, and a fixed id keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;
}
