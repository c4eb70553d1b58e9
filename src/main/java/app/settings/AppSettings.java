package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.net.Proxy;
import java.text.SimpleDateFormat;
import java.util.Map;

public interface AppSettings {

    boolean isEnabled();
    String getAppName();
    int getVersionCode();
    String getServerUrl();
    String getApiKey();

    int getConnectTimeout();

    short getRetryCount();

    short getMaxRetries();

    short getBatchSize();

    boolean isUploadEnabled();

    boolean isCompressionEnabled();

    boolean isOfflineMode();

    boolean isAutoUpdate();

    boolean isLoggingEnabled();

    boolean isDebugEnabled();

    boolean isWifiOnly();

    short getMaxConnections();

    long getMaxFileSize();

    Proxy getProxy();

    /**
     * SimpleDateFormat is not thread-safe; a shared instance needs external synchronization.
     */
    SimpleDateFormat getDateFormat();

    short getPriority();

    long getSessionTime();

    long getStartTime();

    /**
     * A short holds at most 32767, so larger port numbers cannot be returned here.
     */
    short getPort();

    long getLastSyncTime();

    void setLastSyncTime(long lastSyncTime);

    int getSampleRate();

    long getCacheTimeout();

    void setCacheTimeout(long cacheTimeout);

    File getCacheDir();

    void setCacheDir(File cacheDir);

    File getLogFile();

    void setLogFile(File logFile);

    File getStorageDir(Context context);

    Map<String, String> getHeaders();

    /**
     * Boxed Long; unboxing a null result throws NullPointerException.
     */
    Long getUserId();

    void loadPreferences(Context context, SharedPreferences sharedPreferences);

}
