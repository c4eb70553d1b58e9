/*
 * Sets up the app at process start. It loads osmdroid's configuration from the default shared
 * preferences and starts LogcatHelper. It then points osmdroid's base path at an "osmdroid" folder
 * in the external cache when storage is mounted, or in the internal cache otherwise. Tiles go in a
 * "tiles" subfolder with size limits.
 */
package fr.welvaro.enb4g;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import androidx.preference.PreferenceManager;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;

import java.io.File;
import java.util.Objects;

import app.analytics.LogcatHelper;

public class StartAndStop extends Application {

	private final String logTag = "[EA] App_StartStop ";

	@Override
	public void onCreate() {
		super.onCreate();
		
		//load sharedPrefs
		Context ctx = this.getApplicationContext();
		// Preferences are loaded into the osmdroid configuration before logging starts and before the
		// values below are set.
		IConfigurationProvider configuration = Configuration.getInstance();
		android.content.SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		configuration.load(ctx, preferences);
		LogcatHelper logcatHelper = LogcatHelper.getInstance(ctx);
		logcatHelper.start();

		IConfigurationProvider settings = Configuration.getInstance();
		File file;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// requireNonNull throws if getExternalCacheDir returns null even though storage
			// reports mounted.
			file = new File(Objects.requireNonNull(getExternalCacheDir()).getAbsolutePath(), "osmdroid");
		} else {
			file = new File(getCacheDir().getAbsolutePath(), "osmdroid");
		}
		settings.setOsmdroidBasePath(file);

		// The tile folder is built on whatever tile cache path osmdroid returns after the base
		// path has been set.
		file = settings.getOsmdroidTileCache();
		file = new File(file.getAbsolutePath(), "tiles");
		settings.setOsmdroidTileCache(file);
		// The cache is trimmed to 150 MiB (157286400 bytes) once it passes the 180 MiB maximum
		// (188743680 bytes).
		settings.setTileFileSystemCacheTrimBytes(150 * 1024 * 1024L);
		settings.setTileFileSystemCacheMaxBytes(180 * 1024 * 1024L);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.v(logTag, "Application onTerminate()");
	}

}
