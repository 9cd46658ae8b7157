package kic.bookvoice;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
