/*
 * Persisted promo code keyed by a unique code string, with an active flag, expiration, message,
 * price and fee amounts, and a type. The type is stored as an int column and converted through the
 * nested PromoCodeType enum on each get and set. A stored number that matches no constant reads
 * back as UNDEFINED instead of failing.
 */
package com.solrovik.model;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PromoCode extends BaseEntity
{
	private static final long serialVersionUID = 1L;

	/**
	 * Unique and non-null: inserting a second row with the same code, or a row with no code,
	 * fails.
	 */
	@DatabaseField(index = true, indexName="codeIndex", unique=true, canBeNull = false)   
	private String code;
	
	@DatabaseField()
	private boolean active;
	
	@DatabaseField()
	private Date expiration;
	
	@DatabaseField()
	private String promo_message;
	
	/**
	 * Raw enum value, 0 by default, so a new PromoCode reports FIXED_GAS_PRICE until
	 * setPromoCodeType runs.
	 */
	@DatabaseField()
	private int promoCodeType;
	

	/**
	 * All five amounts default to 0 and are stored as given; this class applies none of them to a
	 * price.
	 */
	@DatabaseField()
	private float premiumPriceDiscount;
	
	@DatabaseField()
	private float regularPriceDiscount;

	@DatabaseField()
	private float deliveryFee;
	
	@DatabaseField()
	private float premiumPrice;

	@DatabaseField()
	private float regularPrice;
	
	
	/**
	 * Each constant carries the int written to the database, and UNDEFINED's -1 is the result for
	 * any number parse cannot match.
	 */
	public enum PromoCodeType
	{
		FIXED_GAS_PRICE(0), FIXED_DELIVERY_FEE(1), CREDIT(2), MONEY_OFF(3), UNDEFINED(-1);

		private int value;

		private PromoCodeType(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}

		// unknown values map to UNDEFINED
		public static PromoCodeType parse(int id)
		{
			PromoCodeType pct = null;
			// Linear scan over the five constants. parse(3) stops at MONEY_OFF, parse(7) matches
			// nothing and falls through to UNDEFINED, and parse(-1) matches UNDEFINED directly.
			for (PromoCodeType item : PromoCodeType.values())
			{
				if (item.getValue() == id)
				{
					pct = item;
					break;
				}
			}
			if (pct == null) return UNDEFINED;
			return pct;
		}
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public String getPromo_message()
	{
		return promo_message;
	}

	public void setPromo_message(String promo_message)
	{
		this.promo_message = promo_message;
	}

	public PromoCodeType getPromoCodeType()
	{
		return PromoCodeType.parse(promoCodeType);
	}

	public void setPromoCodeType(PromoCodeType promoCodeType)
	{
		// Only the number is stored. Passing null throws NullPointerException, and passing
		// UNDEFINED stores -1.
		this.promoCodeType = promoCodeType.getValue();
	}

	public float getPremiumPriceDiscount()
	{
		return premiumPriceDiscount;
	}

	public void setPremiumPriceDiscount(float premiumPriceDiscount)
	{
		this.premiumPriceDiscount = premiumPriceDiscount;
	}

	public float getRegularPriceDiscount()
	{
		return regularPriceDiscount;
	}

	public void setRegularPriceDiscount(float regularPriceDiscount)
	{
		this.regularPriceDiscount = regularPriceDiscount;
	}

	public float getDeliveryFee()
	{
		return deliveryFee;
	}

	public void setDeliveryFee(float deliveryFee)
	{
		this.deliveryFee = deliveryFee;
	}

	public float getPremiumPrice()
	{
		return premiumPrice;
	}

	public void setPremiumPrice(float premiumPrice)
	{
		this.premiumPrice = premiumPrice;
	}

	public float getRegularPrice()
	{
		return regularPrice;
	}

	public void setRegularPrice(float regularPrice)
	{
		this.regularPrice = regularPrice;
	}
	


}
