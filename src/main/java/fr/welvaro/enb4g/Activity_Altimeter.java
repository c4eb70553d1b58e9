/*
 * Shows an altitude profile in a WebView. The user's position comes from Service_Radio, GPS first
 * and network second, and is joined with the support extras from the launching Intent into the
 * page's query string. The activity closes at once with a toast when neither position is known.
 * Both onCreate and finish override the transition animations so the page slides in and out.
 */
package fr.welvaro.enb4g;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Altitude profile between the user's position and a support, started by
 * RadioInfoFragment.openAltimeter with the extras mode, haut (antenna height), lat1 and lon1 (the
 * support). The profile is a page of the web maps' host, with the positions as parameters, as in
 * WebMapFragment.
 */
public class Activity_Altimeter extends AppCompatActivity {

    private final String logTag = "[EA] Acy_Altimeter ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        setContentView(R.layout.activity_altimeter);
        setTitle("Profil altimétrique");

        // Active "up navigation"
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // position de l'utilisateur : GPS, sinon réseau
        double latitude = Service_Radio.gpsLat, longitude = Service_Radio.gpsLon;
        // A latitude of exactly 0.0 counts as no fix: the GPS value gives way to the network one,
        // and the second test stops when that is 0.0 too.
        if (latitude == 0.0) {
            latitude = Service_Radio.netLat;
            longitude = Service_Radio.netLon;
        }
        if (latitude == 0.0) {
            Toast.makeText(this, "Localisation impossible", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Intent i = getIntent();
        // Missing extras are sent as their defaults: 0 for the support coordinates and the mode,
        // -1 for the height.
        String url = "https://cellmap.example/profil_alti.html?par1=" + latitude + "&par2=" + longitude
                + "&par3=" + i.getDoubleExtra("lat1", 0) + "&par4=" + i.getDoubleExtra("lon1", 0)
                + "&par5=" + i.getIntExtra("haut", -1) + "&par6=" + i.getIntExtra("mode", 0);
        Log.d(logTag, url);

        WebView webView = findViewById(R.id.altimeter_webview);
        // The plain WebViewClient keeps link loads inside this WebView rather than handing them to
        // a browser.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    @Override
    public void finish() {
        super.finish();
        // Must follow finish so the exit animation replaces the default one.
        overridePendingTransition(R.anim.slide_in_rignt, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through finish, so the exit animation runs as for Back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
