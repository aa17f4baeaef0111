package com.solrovik.model;

import com.j256.ormlite.field.DatabaseField;

import java.util.Calendar;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Company extends BaseEntity
{
	private static final long serialVersionUID = 1L;

	@DatabaseField()
	private String name;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Opening and closing times are "HH:mm" on a 24-hour clock in the device's time zone, and
	 * daysOpen lists Calendar day numbers separated by commas (1 = Sunday ... 7 = Saturday), e.g.
	 * "2,3,4,5,6". Open when today is listed and opening <= now < closing. A missing or unreadable
	 * value means closed.
	 */
	public static boolean isOpen(String openingTime, String closingTime, String daysOpen)
	{
		if (openingTime == null || closingTime == null || daysOpen == null) return false;
		try
		{
			Calendar now = Calendar.getInstance();
			int today = now.get(Calendar.DAY_OF_WEEK);
			boolean openToday = false;
			for (String day : daysOpen.split(","))
			{
				if (Integer.parseInt(day.trim()) == today) openToday = true;
			}
			int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
			return openToday && minutes >= minutes(openingTime) && minutes < minutes(closingTime);
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	private static int minutes(String time)
	{
		String[] parts = time.trim().split(":");
		if (parts.length != 2) throw new NumberFormatException(time);
		int hours = Integer.parseInt(parts[0]);
		int minutes = Integer.parseInt(parts[1]);
		if (hours < 0 || hours > 24 || minutes < 0 || minutes > 59) throw new NumberFormatException(time);
		return hours * 60 + minutes;
	}
}
