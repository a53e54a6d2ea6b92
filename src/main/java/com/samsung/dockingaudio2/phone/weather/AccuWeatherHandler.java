/*
 * Turns a weather XML response into a CurrentWeatherState, using boolean flags to track which
 * element is open. startElement sets a flag and clears its text buffer. characters appends text to
 * the buffer of the open element, and endElement copies the buffer into the state and clears the
 * flag. Forecast entries are indexed by counter, which advances at the end of each accepted day,
 * so the first seven accepted day elements fill slots 0 to 6. startDocument must run first, as it
 * creates the state that the end tags write into.
 */
package com.samsung.dockingaudio2.phone.weather;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Class work with xml answer for Weather info */
public class AccuWeatherHandler extends DefaultHandler {
	private boolean isCurrent = false;
	private boolean isIcon = false;
	private boolean isTemperature = false;
	private boolean isDay = false;
	private boolean isDaycode = false;// day's name
	private boolean isDayTime = false;
	private boolean isNightTime = false;
	private boolean isText = false;
	private boolean isHighTemperature = false;
	private boolean isLowTemperature = false;

	private String icon = "";
	private String current_temperature = "";
	private String day_name = "";// day's name
	private String text = "";

	private String high_temp = "";
	private String low_temp = "";

	/**
	 * Index of the forecast day being filled. It only grows, and day elements met after it reaches
	 * 7 are not accepted.
	 */
	private int counter = 0;

	private CurrentWeatherState state;

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("current")) {
			isCurrent = false;
		} else if (localName.equals("temperature")) {
			state.currentTemperature = current_temperature;
			isTemperature = false;
		} else if (localName.equals("weathericon")) {
			if (isCurrent == true) {
				state.currentIcon = icon;
			} else if (isDay == true && isDayTime == true) {
				state.dayIcon[counter] = icon;
			} else if (isDay == true && isNightTime == true) {
				state.nightIcon[counter] = icon;
			}
			isIcon = false;
		} else if (localName.equals("day") && isDay == true) {
			isDay = false;
			// The index advances only for accepted days, so a day element skipped in startElement
			// leaves it unchanged.
			counter++;
		}// day's name
		else if (localName.equals("daycode") && isDay == true) {
			state.dayName[counter] = day_name;
			isDaycode = false;
			day_name = "";
		} else if (localName.equals("txtlong")
				|| localName.equals("weathertext")) {
			if (isCurrent == true) {
				state.currentMsg = text;
			} else if (isDay == true && isDayTime == true) {
				// These messages have a single slot, so each accepted day overwrites it and the
				// text of the last one remains.
				state.currentDayMsg = text;
			} else if (isDay == true && isNightTime == true) {
				state.currentNightMsg = text;
			}
			isText = false;
		} else if (localName.equals("hightemperature") && isDay == true) {
			state.highTemperature[counter] = high_temp;
			isHighTemperature = false;
		} else if (localName.equals("lowtemperature") && isDay == true) {
			state.lowTemperature[counter] = low_temp;
			isLowTemperature = false;
		} else if (localName.equals("daytime")) {
			isDayTime = false;
		} else if (localName.equals("nighttime")) {
			isNightTime = false;
		}
	}

	public void startDocument() throws SAXException {
		// Create the zero elements array.
		state = new CurrentWeatherState();
	}

	public CurrentWeatherState getWeatherState() {
		return state;
	}

	public void endDocument() throws SAXException {
		// Nothing to do
	}

	/**
	 * Gets be called on opening tags like: <tag> Can provide attribute(s), when
	 * xml was like: <tag attribute="attributeValue">
	 */
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		if (localName.equals("current")) {
			isCurrent = true;
		} else if (localName.equals("temperature") && isCurrent == true) {
			isTemperature = true;
			current_temperature = "";
		} else if (localName.equals("weathericon")
				&& (isCurrent == true || isDay == true)) {
			isIcon = true;
			icon = "";
		} else if (localName.equals("day")) {
			String day_number = atts.getValue("number");
			// A day is accepted only when it carries a number attribute and a slot is still free.
			// Otherwise isDay stays false and its children are ignored.
			if ((day_number != null) && counter < 7)// counter < 7 - 0-6 => 7
													// days
			{
				isDay = true;
			}
		} else if (localName.equals("daycode") && isDay == true) {
			isDaycode = true;
		} else if (localName.equals("daytime") && isDay == true) {
			isDayTime = true;
		} else if (localName.equals("nighttime") && isDay == true) {
			isNightTime = true;
		} else if ((localName.equals("txtlong") && isDay == true)
				|| (localName.equals("weathertext") && isCurrent == true)) {
			isText = true;
			text = "";
		} else if (localName.equals("hightemperature") && isDay == true) {
			isHighTemperature = true;
			high_temp = "";
		} else if (localName.equals("lowtemperature") && isDay == true) {
			isLowTemperature = true;
			low_temp = "";
		}

	}

	/** Gets be called on the following structure: <tag>characters</tag> */
	public void characters(char ch[], int start, int length) {
		if (isCurrent == true || isDay == true) {
			// The first set flag in this chain receives the text.
			if (isTemperature == true) {
				current_temperature += new String(ch, start, length);
			} else if (isIcon == true) {
				icon += new String(ch, start, length);
			} else if (isDaycode == true) {
				day_name += new String(ch, start, length);
			} else if (isHighTemperature == true) {
				high_temp += new String(ch, start, length);
			} else if (isLowTemperature == true) {
				low_temp += new String(ch, start, length);
			} else if (isText == true) {
				text += new String(ch, start, length);
			}
		}
	}

	public static int fahrenheitToCelsius(int tFahrenheit) {
		// The cast truncates toward zero, e.g. 0 °F gives -32 * 0.5555... = -17.8, returned as
		// -17.
		return (int) ((0.5555555555f) * (tFahrenheit - 32));
	}

	public static int celsiusToFahrenheit(int tCelsius) {
		// The cast truncates, e.g. 21 °C gives 37.8 + 32 = 69.8, returned as 69.
		return (int) ((1.8f) * tCelsius + 32);
	}
}
