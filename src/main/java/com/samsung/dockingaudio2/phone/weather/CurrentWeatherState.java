/*
 * Holds one parsed weather report: fields for current conditions plus seven-slot arrays for the
 * forecast, indexed by day. Every value starts as an empty string, so unfilled entries read as
 * empty rather than null.
 */
package com.samsung.dockingaudio2.phone.weather;

/** Class help transfer Answer of xml answer */
public class CurrentWeatherState {

	public String currentIcon = "";

	public String[] dayIcon = { "", "", "", "", "", "", "" };
	public String[] nightIcon = { "", "", "", "", "", "", "" };
	public String currentTemperature = "";

	public String[] highTemperature = { "", "", "", "", "", "", "" };
	public String[] lowTemperature = { "", "", "", "", "", "", "" };
	public String currentMsg = "";

	public String[] dayName = { "", "", "", "", "", "", "" };
	public String currentDayMsg = "";
	public String currentNightMsg = "";

}
