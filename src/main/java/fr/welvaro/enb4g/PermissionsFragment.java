/*
 * First onboarding screen. It locks the navigation drawer closed, shows a notice and a clickable
 * privacy-policy link, and offers two exits: next, which swaps in PermissionsNextFragment, or
 * exit, which finishes the activity. onViewCreated binds the views and click handlers that onStart
 * and the floating button rely on. The floating button hides itself and scrolls the text to the
 * bottom.
 */
package fr.welvaro.enb4g;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class PermissionsFragment extends Fragment {

    private ScrollView scrollView;
    private FloatingActionButton scrollFab;

    private TextView bodyText;
    private TextView linkText;

    /**
     * The cast requires the host context to be a MainActivity.
     */
    private void onNextClicked(View view) {
        ((MainActivity) requireContext()).showFragment(new PermissionsNextFragment());
    }

    private void onExitClicked(View view) {
        requireActivity().finish();
    }

    /**
     * The button is hidden before scrolling, so it disappears after one use.
     */
    private void scrollToBottom(View view) {

        scrollFab.setVisibility(View.GONE);
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_permissions, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        scrollView=requireView().findViewById(R.id.scrollViewP);

        scrollFab=requireView().findViewById(R.id.fab);

        bodyText=requireView().findViewById(R.id.display4);
        linkText=requireView().findViewById(R.id.display8);

        requireView().findViewById(R.id.onboard_button1).setOnClickListener(this::onNextClicked);
        requireView().findViewById(R.id.onboard_button2).setOnClickListener(this::onExitClicked);

        scrollFab.setOnClickListener(this::scrollToBottom);
    }


    @Override public void onStart(){
        super.onStart();

        // The drawer stays locked until PermissionsNextFragment's accept handler unlocks it.
        MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        linkText.setClickable(true);
        // Without LinkMovementMethod, the anchor produced by Html.fromHtml would display but not
        // respond to taps.
        linkText.setMovementMethod(LinkMovementMethod.getInstance());
        String text = "<a href='https://www.mobile-sites.example/files/apps/disclaimer.html'>Voir la politique de confidentialité</a>";

        linkText.setText(Html.fromHtml(text));


        // Both texts are set again on every onStart.
        bodyText.setText(
                "- Le projet est bénévole et totalement désinteressé.\n"+
                "- Si vous rencontrez des difficultés ou un bug, veuillez me contacter. Les coordonnées sont disponibles dans la section Aide et la fenêtre \"à propos\".\n"+
                "- Cette application est à destination d'un public \"averti\" et/ou motivé. De la documentation est disponible sur le site internet.\n"+
                "- Cette application est gratuite et sans publicités. Son développement nécéssite un travail important. Ce modèle a ses limites, donc des imperfections subsistent.");
    }


    @Override public void onStop(){
        super.onStop();

    }
}
