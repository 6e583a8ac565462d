package ru.jalrilix.JKK;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
