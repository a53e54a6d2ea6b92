package com.samsung.dockingaudio2.phone.weather;

/** Listener for the loaded cities list */
public interface ICityList 
{    
    void onCityList();
}
