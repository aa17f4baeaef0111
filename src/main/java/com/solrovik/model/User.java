/*
 * Persistent user record mapped to a database table through ORMLite field annotations and read
 * from JSON by Jackson. Names, email, phone number and time zone are non-null columns, and email
 * carries a unique index. The role is stored as a plain int and turned into a UserRole on each
 * read, while isCustomer, isDriver and isAdmin compare the raw int directly. Payment, promo code
 * and tracking fields are plain stored values, with logic only in isPromoCodeValid and
 * getFullName.
 */
package com.solrovik.model;

import com.j256.ormlite.field.DatabaseField;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Properties in incoming JSON with no matching field are skipped instead of making deserialization
 * fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User extends BaseEntityPhoto {
	
	private static final long serialVersionUID = 1L;
	
	@DatabaseField(canBeNull = false)
	private String firstname;
	
	@DatabaseField(canBeNull = false)
	private String lastname;
	
	/**
	 * The unique index makes the database refuse a second row with an email already stored.
	 */
	@DatabaseField(canBeNull = false, index = true, indexName = "emailIndex", unique = true)
	private String email;
    
	@DatabaseField()
	private String facebookId;
	
	@DatabaseField(canBeNull = false)
	private String phoneNumber;
	
	@DatabaseField(canBeNull = false)
	private String timeZone;
	
	@DatabaseField()
	private boolean cardExpired = false;
 
	@DatabaseField()
	private String cardId;
	
	@DatabaseField()
	private String referralCode;
	
	@DatabaseField()
	private String usedPromoCodes;
	
	@DatabaseField()
	private boolean promoCodePresent;

	@DatabaseField()
	private String promoCode;
	
	@DatabaseField()
	private boolean backgroundTracking;
	
	@DatabaseField()
	private String merchantId;
	
	@DatabaseField()
	private String redactedAccount;
	
	/**
	 * Kept as an int column rather than the enum; a new user starts as Customer, value 0.
	 */
	@DatabaseField()
	private int role = UserRole.Customer.getValue();
	
	@DatabaseField(canBeNull = true)
	private String companyUuid;
	
	@DatabaseField()
	private boolean resettingPassword = false;

	public enum UserRole {
		
		Customer(0), Driver(1), Admin(2), UNDEFINED(-1);
		
		private int value;
		
		private UserRole(int value) {
			
			this.value = value;
		}
		
		public int getValue() {
			
			return value;
		}
		
		/**
		 * Scans every constant in declaration order and returns the first whose value matches;
		 * parse(1) gives Driver, while an unmatched id such as 5 falls through to UNDEFINED.
		 */
		public static UserRole parse(int id) {
			
			for (UserRole role : UserRole.values()) {
				
				if (role.getValue() == id) {
					return role;
				}
			}
			return UNDEFINED;
		}
	}
	
	public User() {}
    
	public String getPromoCode() {
		return promoCode;
	}

	public void setPromoCode(String promoCode) {
		this.promoCode = promoCode;
	}

	public boolean isBackgroundTracking() {
		return backgroundTracking;
	}

	public void setBackgroundTracking(boolean backgroundTracking) {
		this.backgroundTracking = backgroundTracking;
	}

	public boolean isPromoCodePresent() {
		return promoCodePresent;
	}

	public void setPromoCodePresent(boolean promoCodePresent) {
		this.promoCodePresent = promoCodePresent;
	}

	public String getUsedPromoCodes() {
		return usedPromoCodes;
	}

	public void setUsedPromoCodes(String usedPromoCodes) {
		this.usedPromoCodes = usedPromoCodes;
	}

	public String getReferralCode() {
		return referralCode;
	}

	public void setReferralCode(String referralCode) {
		this.referralCode = referralCode;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public boolean isCardExpired() {
		return cardExpired;
	}

	public void setCardExpired(boolean cardExpired) {
		this.cardExpired = cardExpired;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}
	
	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getRedactedAccount() {
		return redactedAccount;
	}

	public void setRedactedAccount(String redactedAccount) {
		this.redactedAccount = redactedAccount;
	}

	public boolean isResettingPassword() {
		return resettingPassword;
	}

	public void setResettingPassword(boolean resettingPassword) {
		this.resettingPassword = resettingPassword;
	}
	
	/**
	 * Decoded on each call, so a stored value with no matching constant, say 7, reads back as
	 * UNDEFINED instead of throwing.
	 */
	public UserRole getRole() {
		return UserRole.parse(role);
	}

	/**
	 * A null role throws NullPointerException here; passing UNDEFINED stores -1.
	 */
	public void setRole(UserRole role) {
		this.role = role.getValue();
	}

	public String getCompanyUuid() {
		
		return companyUuid;
	}

	public void setCompanyUuid(String companyUuid) {
		
		this.companyUuid = companyUuid;
	}

	/**
	 * Compares the raw int, so a user whose role decodes to UNDEFINED is none of customer, driver
	 * or admin.
	 */
	public boolean isCustomer() {
		
		return role == UserRole.Customer.getValue();
	}
	
	public boolean isDriver() {
		
		return role == UserRole.Driver.getValue();
	}
	
	public boolean isAdmin() {
		
		return role == UserRole.Admin.getValue();
	}
	
	public String getFullName() {
		
		// A null part appears as the text null, so firstname Ann with no lastname gives "Ann
		// null".
		return firstname + " " + lastname; 
	}
	
	/**
	 * Needs both the flag and a non-null code; an empty string code still passes.
	 */
	public boolean isPromoCodeValid() {
		
		return promoCodePresent && promoCode != null;
	}
}
