/*
 * Pricing and service-hours record for one zip code. It holds current and average regular, premium
 * and diesel prices, price source URLs, a delivery fee, a service-charge percentage and opening
 * hours. isOpen combines the active flag with the hours by passing opening time, closing time and
 * open days to Company.isOpen. The time, message and day strings are non-null columns, so they
 * must be filled before the row is saved.
 */
package com.solrovik.model;

import com.j256.ormlite.field.DatabaseField;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GasPrice extends BaseEntity
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stored flag, false on new objects; nothing in this class reads it.
	 */
	@DatabaseField()
        private boolean needsUpdate;
        
        
        
        public boolean isNeedsUpdate() {
            return needsUpdate;
        }

        public void setNeedsUpdate(boolean needsUpdate) {
            this.needsUpdate = needsUpdate;
        }
        

	/**
	 * Source link for the diesel price, paired with regularUrl and premiumUrl below.
	 */
	@DatabaseField()
	private String dieselUrl;
	
        public String getDieselUrl() {
            return dieselUrl;
        }

        public void setDieselUrl(String dieselUrl) {
            this.dieselUrl = dieselUrl;
        }
    
        @DatabaseField()
	private double dieselPrice;
	
        
	public double getDieselPrice()
	{
		return dieselPrice;
	}

	public void setDieselPrice(double diselPrice)
	{
		this.dieselPrice = diselPrice;
	}
        
	/**
	 * Averages are kept beside the current prices, and all of them default to 0 until set.
	 */
	@DatabaseField()
	private double avgRegularPrice;
	
        
        @DatabaseField()
	private double avgPremiumPrice ;
	
         @DatabaseField()
	private double avgDieselPrice ;
        
        
        
      
	

        public double getAvgRegularPrice()
	{
		return avgRegularPrice;
	}

	public void setAvgRegularPrice(double avgRegularPrice)
	{
		this.avgRegularPrice = avgRegularPrice;
	}

	   public double getAvgPremiumPrice()
	{
		return avgPremiumPrice;
	}

	public void setAvgPremiumPrice(double avgPremiumPrice)
	{
		this.avgPremiumPrice = avgPremiumPrice;
	}

        public double getAvgDieselPrice()
	{
		return avgDieselPrice;
	}

	public void setAvgDieselPrice(double avgDieselPrice)
	{
		this.avgDieselPrice = avgDieselPrice;
	}

	/**
	 * Exposed through getServiceCharge and setServiceCharge. The value is stored as given, with no
	 * range check or conversion, so 5 stays 5, not 0.05.
	 */
	@DatabaseField (canBeNull = false)
        private double serviceChargePercent = 0;
        
        public double getServiceCharge() {
            return serviceChargePercent;
        }

        public void setServiceCharge(double serviceChargePercent) {
            this.serviceChargePercent = serviceChargePercent;
        }

	/**
	 * Defaults to 0, so a record saved without a fee carries none.
	 */
	@DatabaseField (canBeNull = false)
        private double deliveryFee= 0;
	
	public double getDeliveryFee()
	{
		return deliveryFee;
	}

	public void setDeliveryFee(double deliveryFee)
	{
		this.deliveryFee = deliveryFee;
	}
	
	
	/**
	 * One row per zip code. The unique index makes a second insert with the same zip fail, and
	 * null is rejected, so setZip must run before create.
	 */
	@DatabaseField(index = true, indexName="zipIndex", unique=true, canBeNull = false)   
	private String zip;

	@DatabaseField()
	private String premiumUrl;
	
	public String getPremiumUrl()
	{
		return premiumUrl;
	}

	public void setPremiumUrl(String premiumUrl)
	{
		this.premiumUrl = premiumUrl;
	}
	
	@DatabaseField()
	private String regularUrl;
	
	public String getRegularUrl()
	{
		return regularUrl;
	}

	public void setRegularUrl(String regularUrl)
	{
		this.regularUrl = regularUrl;
	}
	

	/**
	 * New records start active. setActive(false) makes isOpen return false whatever the hours.
	 */
	@DatabaseField(canBeNull = false)
        private boolean active = true;
        
        public boolean isActive()
	{
		return active;
	}
	
	public void setActive(boolean active)
	{
		this.active = active;
	}

	
	/**
	 * Required before save. This class passes the string to Company.isOpen unchanged and parses
	 * nothing itself.
	 */
	@DatabaseField(canBeNull = false)
        private String openingTime;

        
	public String getOpeningTime()
	{
		return openingTime;
	}
	
	public void setOpeningTime(String openingTime)
	{
		this.openingTime = openingTime;
	}
	
	@DatabaseField(canBeNull = false)
        private String closingTime;

	public String getClosingTime()
	{
		return closingTime;
	}
	
	public void setClosingTime(String closingTime)
	{
		this.closingTime = closingTime;
	}
	
	/**
	 * Required text stored as given; isOpen does not use it.
	 */
	@DatabaseField(canBeNull = false)
        private String closedMessage;

	public String getClosedMessage()
	{
		return closedMessage;
	}
	
	public void setClosedMessage(String closedMessage)
	{
		this.closedMessage = closedMessage;
	}
	
	/**
	 * Passed as the third argument to Company.isOpen, after the two time strings.
	 */
	@DatabaseField(canBeNull = false)
        private String daysOpen;

	public String getDaysOpen()
	{
		return daysOpen;
	}
	
	public void setDaysOpen(String daysOpen)
	{
		this.daysOpen = daysOpen;
	}
	
	  
	public String getZip()
	{
		return zip;
	}
	
	public void setZip(String zip)
	{
		this.zip = zip;
	}
	
	@DatabaseField()
	private double regularPrice= 0;
	
	public double getRegularPrice()
	{
		return regularPrice;
	}

	public void setRegularPrice(double regPrice)
	{
		this.regularPrice = regPrice;
	}
	
	@DatabaseField()
	private double premiumPrice= 0;
	
	public double getPremiumPrice()
	{
		return premiumPrice;
	}

	public void setPremiumPrice(double premiumPrice)
	{
		this.premiumPrice = premiumPrice;
	}
	
	/**
	 * Plain count defaulting to 0; nothing here derives it.
	 */
	@DatabaseField()
        private int numberstations = 0;

        public int getNumberstations() {
            return numberstations;
        }

        public void setNumberstations(int numberstations) {
            this.numberstations = numberstations;
        }
        

  
        
        
        
	// an inactive zip is always closed; otherwise the opening hours decide
	public boolean isOpen() {
           // The conditional short-circuits, so for an inactive record Company.isOpen is never
           // called and the hours strings are never read.
           return  !isActive() ?  false : Company.isOpen(this.openingTime, this.closingTime, this.daysOpen);
        }

        
}
