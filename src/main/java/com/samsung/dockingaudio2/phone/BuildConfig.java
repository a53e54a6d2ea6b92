package com.samsung.dockingaudio2.phone;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
