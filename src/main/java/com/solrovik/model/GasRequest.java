package com.solrovik.model;

import com.j256.ormlite.field.DatabaseField;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A delivery the user asked for, with the car it is for and, once finished, what it cost. The
 * status is stored by its name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GasRequest extends BaseEntity
{
	private static final long serialVersionUID = 1L;

	public enum RequestStatus
	{
		CREATED, CANCELLED, FINISHED, DECLINED
	}

	@DatabaseField()
	private RequestStatus status;

	@DatabaseField()
	private String friendlyAddress;

	@DatabaseField()
	private String carYear;

	@DatabaseField()
	private String carModel;

	@DatabaseField()
	private String carLicense;

	@DatabaseField()
	private String transactionNumber;

	@DatabaseField()
	private double total;

	@DatabaseField()
	private double gallons;

	@DatabaseField()
	private double pricePerGallon;

	@DatabaseField()
	private double deliveryFee;

	@DatabaseField()
	private double discount;

	@DatabaseField()
	private double serviceCharge;

	@DatabaseField()
	private double serviceChargePercent;

	public RequestStatus getStatus()
	{
		return status;
	}

	public void setStatus(RequestStatus status)
	{
		this.status = status;
	}

	public String getFriendlyAddress()
	{
		return friendlyAddress;
	}

	public void setFriendlyAddress(String friendlyAddress)
	{
		this.friendlyAddress = friendlyAddress;
	}

	public String getCarYear()
	{
		return carYear;
	}

	public void setCarYear(String carYear)
	{
		this.carYear = carYear;
	}

	public String getCarModel()
	{
		return carModel;
	}

	public void setCarModel(String carModel)
	{
		this.carModel = carModel;
	}

	public String getCarLicense()
	{
		return carLicense;
	}

	public void setCarLicense(String carLicense)
	{
		this.carLicense = carLicense;
	}

	public String getTransactionNumber()
	{
		return transactionNumber;
	}

	public void setTransactionNumber(String transactionNumber)
	{
		this.transactionNumber = transactionNumber;
	}

	public double getTotal()
	{
		return total;
	}

	public void setTotal(double total)
	{
		this.total = total;
	}

	public double getGallons()
	{
		return gallons;
	}

	public void setGallons(double gallons)
	{
		this.gallons = gallons;
	}

	public double getPricePerGallon()
	{
		return pricePerGallon;
	}

	public void setPricePerGallon(double pricePerGallon)
	{
		this.pricePerGallon = pricePerGallon;
	}

	public double getDeliveryFee()
	{
		return deliveryFee;
	}

	public void setDeliveryFee(double deliveryFee)
	{
		this.deliveryFee = deliveryFee;
	}

	public double getDiscount()
	{
		return discount;
	}

	public void setDiscount(double discount)
	{
		this.discount = discount;
	}

	public double getServiceCharge()
	{
		return serviceCharge;
	}

	public void setServiceCharge(double serviceCharge)
	{
		this.serviceCharge = serviceCharge;
	}

	public double getServiceChargePercent()
	{
		return serviceChargePercent;
	}

	public void setServiceChargePercent(double serviceChargePercent)
	{
		this.serviceChargePercent = serviceChargePercent;
	}
}
