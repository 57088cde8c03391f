package org.weldavel.zsqy;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
