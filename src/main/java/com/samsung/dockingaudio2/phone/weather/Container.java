package com.samsung.dockingaudio2.phone.weather;

import java.util.ArrayList;

/** Class help transfer Answer of xml answer (cities list) */
public class Container 
{
	
	public ArrayList<String> ID_City;
	public ArrayList<String> CityNames;
	
	public Container() 
	{
		ID_City = new ArrayList<String>();
		CityNames = new ArrayList<String>();
	}
}
