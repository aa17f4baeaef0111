/*
 * Adds a photo name, URL and version counter to a persisted entity. The counter rises with each
 * URL assignment and can also be set directly.
 */
package com.solrovik.model;

import com.j256.ormlite.field.DatabaseField;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class BaseEntityPhoto extends BaseEntity
{

	private static final long serialVersionUID = 1L;

	public BaseEntityPhoto()
	{
		super();
	}

	// -----------------------------------------------------------------------------------------
	// ------------------Start Implementation of Picture Object in Database and Model---------------
	// -----------------------------------------------------------------------------------------

	@DatabaseField
	private String photoName;

	@DatabaseField
	private String photoUrl;

	/**
	 * Starts at 0, so two setPhotoUrl calls on a new object leave it at 2, even when both pass the
	 * same URL. ORMLite writes fields directly by default, so loading a row restores the stored
	 * value with no bump.
	 */
	@DatabaseField
	private long photoVersion = 0;

	/**
	 * Overwrites the counter outright, without the increment setPhotoUrl adds.
	 */
	public void setPhotoVersion(long photoVersion)
	{
		this.photoVersion = photoVersion;
	}

	public String getPhotoName()
	{
		return photoName;
	}

	public void setPhotoName(String photoName)
	{
		this.photoName = photoName;
	}

	// every new photo url bumps the photo version
	public void setPhotoUrl(String photoUrl)
	{
		photoVersion++; 
		this.photoUrl = photoUrl;
	}
	
	public String getPhotoUrl()
	{
		return photoUrl;
	}

	public long getPhotoVersion()
	{
		return photoVersion;
	}

}
