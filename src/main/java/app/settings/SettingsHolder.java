package app.settings;

public class SettingsHolder {
    private static AppSettings instance;

    /** Lazily creates the shared settings instance. */
    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new DefaultAppSettings();
        }
        return instance;
    }
}
