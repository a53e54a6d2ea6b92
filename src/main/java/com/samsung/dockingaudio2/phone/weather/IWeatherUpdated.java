package com.samsung.dockingaudio2.phone.weather;

/** Listener for updated weather info */
public interface IWeatherUpdated
{    
    void onWeatherUpdated();
}
