package ru.raldara.cabinet;

public final class BuildConfig {
    public static final boolean DEMO = ${cabinet.demo};
    public static final String TEST_BASE_URL = "${cabinet.testBaseUrl}";
    public static final boolean DEBUG = false;

    private BuildConfig() {
    }
}
