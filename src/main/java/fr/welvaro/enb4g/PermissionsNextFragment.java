/*
 * Second onboarding screen: it shows an explanatory HTML text, and accepting unlocks the drawer,
 * swaps in RadioInfoFragment and asks MainActivity to request permissions, while exiting finishes
 * the activity.
 */
package fr.welvaro.enb4g;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

public class PermissionsNextFragment extends Fragment {

    private TextView infoText;

    /**
     * The drawer is unlocked first, then the radio screen is shown, then permissions are
     * requested; all of it casts the context to MainActivity.
     */
    private void onAcceptClicked(View view) {

        MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        ((MainActivity) requireContext()).showFragment(new RadioInfoFragment());
        ((MainActivity) requireContext()).requestPermissions();
    }

    private void onExitClicked(View view) {
        requireActivity().finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_permissions_next, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        infoText=requireView().findViewById(R.id.display2);

        requireView().findViewById(R.id.next_button1).setOnClickListener(this::onAcceptClicked);
        requireView().findViewById(R.id.next_button2).setOnClickListener(this::onExitClicked);
    }


    @Override public void onStart(){
        super.onStart();


        // Html.fromHtml turns the <b> and <br> tags into bold spans and line breaks.
        infoText.setText(Html.fromHtml(
                "Le but est de capturer le maximum de cellules lors de différents déplacements.<br><br>"+
                "L'appli affiche des hypothèses <b>pas forcément fiables</b>, car ça dépend des données disponibles. " +
                        "Ces hypothèses seront <b>automatiquement recalculées</b> au fur et à mesure ; d'où l'importance de capturer de nouvelles données et ne pas se précipiter pour \"identifier\".<br><br>"+
                        "Pensez à partager vos cellules afin de faire avancer le projet !"));
    }
}
