/*
 * Hosts the preference screen: onCreate swaps in SettingsFragment, which inflates the preferences
 * XML and then customises entries by key. Most list preferences get a summary provider that parses
 * the stored value as an index into a string array and shows the matching label in brackets, so
 * values and arrays must stay aligned. The pseudo field gets a character filter. The SIM choice
 * shows names held in MainActivity's static fields. The acquisition-delay slider is bounded, and
 * on change its value is written straight into MainActivity.radioAcqDelayMs.
 */
package fr.welvaro.enb4g;

import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;

public class Activity_Settings extends androidx.appcompat.app.AppCompatActivity {
    private static String logTag = "[EA] Activity_Prefs";

    @Override
    public void finish() {
        super.finish();
        // Exit slide played after super.finish, the reverse of the pair used in onCreate.
        overridePendingTransition(R.anim.slide_in_rignt, R.anim.slide_out_right);
    }

    /**
     * Each preference is looked up by key and can be null if the XML does not define it, so every
     * customisation is guarded by a null check.
     */
    public static class SettingsFragment extends androidx.preference.PreferenceFragmentCompat {

        //Forcer le login à ne contenir aucun caractère spécial
        private final InputFilter specialCharFilter = new InputFilter() {
            // Returning null tells the EditText to accept the chunk as typed; returning the
            // shorter builder replaces it. Pasting "ab_c" keeps "abc", while typing a single
            // allowed key returns null.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Each character of the typed or pasted chunk is checked, and only the allowed ones kept.
                StringBuilder kept = new StringBuilder();
                for (int i = start; i < end; i++) {
                    // The blocked set also holds the space character, so spaces are dropped too.
                    if (" ~#^|$%&*!/:;'_,€?=.\\[]{}<>".indexOf(source.charAt(i)) < 0) kept.append(source.charAt(i));
                }
                return kept.length() == end - start ? null : kept;
            }
        };

        /**
         * Format navigation app preference summary
         */
        private CharSequence formatNavigationSummary(ListPreference preference) {
            // The stored value is used as an array index: value "2" shows the third entry of
            // listArray3. A non-numeric or null value makes parseInt throw, and an index past the
            // array end throws as well.
            String v = preference.getValue();
            String[] displayEntries = getResources().getStringArray(R.array.listArray3);
            return "["+displayEntries[Integer.parseInt(v)]+"]";
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Must run first: every findPreference below relies on the inflated hierarchy.
            setPreferencesFromResource(R.xml.preferences, rootKey);

            EditTextPreference pseudoPreference  = findPreference("pseudo");
            if (pseudoPreference != null) {
                pseudoPreference.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                    @Override
                    public void onBindEditText(EditText et) {
                        // Runs each time the edit dialog binds its field. The visible-password
                        // variation shows the text unmasked, and setFilters replaces the field's
                        // filters with specialCharFilter alone.
                        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        et.setFilters(new InputFilter[]{specialCharFilter});
                    }
                });
                pseudoPreference.setSummaryProvider(new Preference.SummaryProvider<EditTextPreference>() {
                    @Override
                    public CharSequence provideSummary(EditTextPreference pref) {
                        // Recomputed from the current text whenever the preference is displayed or
                        // changed.
                        return "Pour vous identifier en tant que contributeur\n["+pref.getText()+"]";
                    }});
            }

            ListPreference simPreference = findPreference("simSlot");
            if (simPreference != null) {
                simPreference.setTitle("SIM à utiliser pour l'analyse");
                simPreference.setSummaryProvider(new Preference.SummaryProvider<ListPreference>() {
                    @Override
                    public CharSequence provideSummary(ListPreference lp) {
                        // Value "1" means the second SIM and pairs with sim1Name. Any other value,
                        // including "0", is treated as the first SIM with sim0Name. Names are
                        // added only when phone permission is granted and the API level is above
                        // M.
                        if (lp.getValue().equals("1")) {
                            if (MainActivity.phoneStateGranted) {
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                                    return "[SIM 2 -> " + MainActivity.sim1Name + "]";
                                else
                                    return "[SIM 2]";
                            }
                            else return "[SIM 2]";
                        }
                        else {
                            if (MainActivity.phoneStateGranted) {
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                                    return "[SIM 1 -> " + MainActivity.sim0Name + "]";
                                else
                                    return "[SIM 1]";
                            }
                            else return "[SIM 1]";
                        }
                    }});
                // With phone permission, the entry labels from the XML are replaced so they
                // include the SIM names. Their order must stay value "0" then "1" to agree with
                // the summary above.
                if (MainActivity.phoneStateGranted) simPreference.setEntries(new CharSequence[]{"SIM 1 -> "+ MainActivity.sim0Name, "SIM 2 -> "+ MainActivity.sim1Name});
            }

            ListPreference themePreference = findPreference("theme");
            if (themePreference != null) {
                themePreference.setSummaryProvider(new Preference.SummaryProvider<ListPreference>() {
                    @Override
                    public CharSequence provideSummary(ListPreference listPref) {
                        // Same index rule as the other lists: the value selects a label in
                        // listArray5.
                        String v = listPref.getValue();
                        String[] displayEntries = getResources().getStringArray(R.array.listArray5);
                        return "["+displayEntries[Integer.parseInt(v)]+"]";
                    }
                });
            }

            ListPreference taPreference = findPreference("taConvert");
            if (taPreference != null) {
                taPreference.setSummaryProvider(new Preference.SummaryProvider<ListPreference>() {
                    @Override
                    public CharSequence provideSummary(ListPreference listPref) {
                        String v = listPref.getValue();
                        String[] displayEntries = getResources().getStringArray(R.array.listArray1);
                        // The value selects the listArray1 entry shown as the number of metres per
                        // TA step, e.g. value "0" shows the first entry.
                        return "Facteur de conversion du Timing Advance\n[1 TA = "+displayEntries[Integer.parseInt(v)]+" mètres]";
                    }
                });
            }

            ListPreference g5NSAPreference  = findPreference("gNbCalcul");
            if (g5NSAPreference != null) {
                g5NSAPreference.setSummaryProvider(new Preference.SummaryProvider<ListPreference>() {
                    @Override
                    public CharSequence provideSummary(ListPreference listPref) {
                        String v = listPref.getValue();
                        String[] displayEntries = getResources().getStringArray(R.array.listArray2);
                        return "Ne concerne pas la 5G NSA (4G+5G)\n["+displayEntries[Integer.parseInt(v)]+"]";
                    }
                });
            }

            final SeekBarPreference radioAcquisitionDelay = findPreference("radioAcqDelay");
            ListPreference libRadioV3 = findPreference("libRadio");
            if (libRadioV3!=null) {
                libRadioV3.setSummaryProvider(new Preference.SummaryProvider<ListPreference>() {
                    @Override
                    public CharSequence provideSummary(ListPreference listPref) {
                        String v = listPref.getValue();
                        String[] displayEntries = getResources().getStringArray(R.array.listArray6);
                        int i = Integer.parseInt(v);
                        // Values above 2 get an error text without touching the array; 2 gets the
                        // strong warning about background operation, 0 and 1 the milder one.
                        if (i > 2) return "Erreur. Repositionner ce réglage";
                        else if (i == 2) return "****  ATTENTION  ****  Utiliser ce réglage seulement en cas de nécessité.\nPas de fonctionnement an arrière-plan possible\n["+displayEntries[i]+"]";
                        else return "ATTENTION : Modifier inutilement ce réglage risque dégrader le fonctionnement de l'appli\n["+displayEntries[i]+"]";
                    }
                });
            }

            if (radioAcquisitionDelay!=null) {
                // Bounds the slider to 40–400 ms with 150 as its default.
                radioAcquisitionDelay.setMin(40);
                radioAcquisitionDelay.setMax(400);
                radioAcquisitionDelay.setDefaultValue(150);
                // Copies each new value into the static MainActivity.radioAcqDelayMs as soon as it
                // changes, so running code sees it without rereading preferences. Returning true
                // lets the preference store it.
                radioAcquisitionDelay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object o) {
                        if (o instanceof Integer) {
                            try {
                                int i = (int) o;
                                MainActivity.radioAcqDelayMs = i;
                                // The lower bound is enforced again on the static copy: 30 would
                                // become 40, while 400 passes unchanged since no upper clamp is
                                // applied here.
                                if (i < 40)
                                    MainActivity.radioAcqDelayMs = 40;
                                return true;
                            }
                            catch (NumberFormatException nfe) {
                                Log.e(logTag, "SeekBarPreference is a Integer, but it caused a NumberFormatException");
                                MainActivity.radioAcqDelayMs = 150;
                                return false;
                            }
                        } else {
                            MainActivity.radioAcqDelayMs = 150;
                            return false;
                        }
                    }
                });

                radioAcquisitionDelay.setSummaryProvider(new Preference.SummaryProvider<SeekBarPreference>() {
                    @Override
                    public CharSequence provideSummary(SeekBarPreference seekBarPref) {
                        // Shows the current slider value, e.g. "[150 ms]" for the default.
                        return "Augmenter cette valeur en cas de LCID ou RSRP vide/intermittent (Android 10/12+)\n["+seekBarPref.getValue()+" ms]";
                    }});
            }

            ListPreference navigationAppPreference = findPreference("navigation_app");
            if (navigationAppPreference != null) {
                // Reuses formatNavigationSummary through a method reference; the cast fixes the
                // SummaryProvider type to ListPreference.
                navigationAppPreference.setSummaryProvider((Preference.SummaryProvider<ListPreference>) this::formatNavigationSummary);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        // replace on android.R.id.content puts the fragment directly in the activity's root view,
        // so no layout file is needed.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        setTitle("Paramètres");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen with the custom exit animation; the superclass result is still
        // returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
