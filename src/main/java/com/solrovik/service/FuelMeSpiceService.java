/*
 * Runs the Jackson and Spring RoboSpice request service on three threads.
 */
package com.solrovik.service;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

public class FuelMeSpiceService extends JacksonSpringAndroidSpiceService  {
	
	@Override
	public int getThreadCount() {
		
		return 3;
	}
}
