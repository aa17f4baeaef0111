package com.solrovik.model;

import com.j256.ormlite.field.DatabaseField;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The user's current credit: an amount of money and a number of free delivery fees.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Discount extends BaseEntity
{
	private static final long serialVersionUID = 1L;

	@DatabaseField()
	private float discountAmount;

	@DatabaseField()
	private int credits;

	public float getDiscountAmount()
	{
		return discountAmount;
	}

	public void setDiscountAmount(float discountAmount)
	{
		this.discountAmount = discountAmount;
	}

	public int getCredits()
	{
		return credits;
	}

	public void setCredits(int credits)
	{
		this.credits = credits;
	}
}
