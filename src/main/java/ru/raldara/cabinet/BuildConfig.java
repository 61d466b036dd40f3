package ru.raldara.cabinet;

public final class BuildConfig {
    public static final boolean DEMO = false;
    public static final String TEST_BASE_URL = "";
    public static final boolean DEBUG = false;

    private BuildConfig() {
    }
}
