/*
 * Collects a list of cities from a SAX parse. Each city element's code attribute and its text are
 * appended to two parallel lists, so index i of getCityIDs and getCityList describe the same city.
 * startDocument resets both lists, and callers read them after parsing ends.
 */
package com.samsung.dockingaudio2.phone.weather;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Class work with xml answer for Cities list */
public class AccuCityHandler extends DefaultHandler{

	private String city_name;
	private String city_id;

	private Boolean inCity = false;

	ArrayList<String> cityList;
	ArrayList<String> cityIDs;

	public void startDocument() throws SAXException
	{
		// Create the zero elements array.
		cityList = new ArrayList<String>();
		cityIDs = new ArrayList<String>();
		city_name = "";
	}

	public void endDocument() throws SAXException
	{
		// Nothing to do
	}

	public ArrayList<String> getCityList()
	{
		return cityList;
	}
	public ArrayList<String> getCityIDs()
	{
		return cityIDs;
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException 
			{

		if (localName.equals("city")) {
			inCity = true;
			String id = atts.getValue("code");
			if (id != null)	{
				city_id = id;
			}
		}
	}	


	public void endElement(String namespaceURI, String localName, String qName) 
			throws SAXException {
		if (localName.equals("city")) {
			inCity = false;
			// IDs and names are added together at each closing city tag, which keeps the two lists
			// the same length.
			cityIDs.add(city_id);
			cityList.add(city_name);
			city_name = "";
		}
	}

	public void characters(char ch[], int start, int length) {
		if (inCity) {
			// SAX may deliver one text node in several chunks, so the name is built by appending
			// until the closing tag.
			city_name += new String(ch, start, length);
		}
	}

}
