package com.solrovik.model;

import com.j256.ormlite.field.DatabaseField;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One of the user's cars. The fuel type is stored by its name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Car extends BaseEntityPhoto
{
	private static final long serialVersionUID = 1L;

	public enum FuelType
	{
		REGULAR, PREMIUM, DIESEL
	}

	@DatabaseField()
	private String year;

	@DatabaseField()
	private String make;

	@DatabaseField()
	private String model;

	@DatabaseField()
	private String color;

	@DatabaseField()
	private String license;

	@DatabaseField()
	private FuelType fuelType;

	public Car()
	{
		super();
	}

	public String getYear()
	{
		return year;
	}

	public void setYear(String year)
	{
		this.year = year;
	}

	public String getMake()
	{
		return make;
	}

	public void setMake(String make)
	{
		this.make = make;
	}

	public String getModel()
	{
		return model;
	}

	public void setModel(String model)
	{
		this.model = model;
	}

	public String getColor()
	{
		return color;
	}

	public void setColor(String color)
	{
		this.color = color;
	}

	public String getLicense()
	{
		return license;
	}

	public void setLicense(String license)
	{
		this.license = license;
	}

	public FuelType getFuelType()
	{
		return fuelType;
	}

	public void setFuelType(FuelType fuelType)
	{
		this.fuelType = fuelType;
	}
}
