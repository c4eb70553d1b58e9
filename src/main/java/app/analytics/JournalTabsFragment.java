/*
 * Hosts a two-tab screen and swaps a child fragment in one frame to match the selected tab. Tab 0
 * shows a JournalFragment and tab 1 a CollectionFragment. The "page" argument read in onCreate
 * chooses the first child. onCreateView builds the tabs into a static TabLayout, and onViewCreated
 * then attaches the listener that swaps children.
 */
package app.analytics;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import fr.welvaro.enb4g.CollectionFragment;
import fr.welvaro.enb4g.JournalFragment;
import fr.welvaro.enb4g.R;

import java.util.Objects;

public class JournalTabsFragment extends Fragment
{
   private int startPage;
   /**
    * Static so that selectCellsTab can reach it. It holds the layout from the latest onCreateView call and
    * stays null until onCreateView runs.
    */
   private static TabLayout tabLayout;
   /**
    * Public static shared state: it keeps its value across instances of this fragment.
    */
   public static String lastSearch = "";

   private final String logTag = "[EA] Journal_Multi ";

   private void showCollectionFragment()
   {
      FragmentTransaction ft = getChildFragmentManager().beginTransaction();
      ft.replace(R.id.jnl_frame_layout, new CollectionFragment());
      // Each call replaces the frame's content with a new instance, so any state of the previous
      // child is lost. The commit is asynchronous.
      ft.commit();
   }

   private void showJournalFragment()
   {
      FragmentTransaction ft = getChildFragmentManager().beginTransaction();
      ft.replace(R.id.jnl_frame_layout, new JournalFragment());
      ft.commit();
   }

   public static void selectCellsTab()
   {
      // Requires onCreateView to have run at least once. Before that, tabLayout is null and this
      // call throws.
      Objects.requireNonNull(tabLayout.getTabAt(0)).select();
   }

   @Override
   public void onCreate(Bundle icicle)
   {
      super.onCreate(icicle);
      setRetainInstance(true);
      // getArguments() must be non-null here. A missing "page" key gives 0; only 1 starts on the
      // second tab, and any other value starts on the first.
      startPage = getArguments().getInt("page", 0);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflater.inflate(R.layout.journal_tabs, container, false);

      requireActivity().setTitle("Journal");

      tabLayout = view.findViewById(R.id.result_tabs);

      tabLayout.addTab(tabLayout.newTab().setText("Cellules"));
      tabLayout.addTab(tabLayout.newTab().setText("Identifications"));

      if (startPage == 1)
      {
         showCollectionFragment();

         // Selecting tab 1 is posted with a 40 ms delay instead of being done inside onCreateView.
         new Handler().postDelayed(new Runnable()
         {
            @Override
            public void run()
            {
               // Runs on the thread that created the Handler, here the UI thread, about 40 ms
               // later. It reads the static field at that time.
               tabLayout.setScrollPosition(1, 0, true);
            }
         }, 40L);
      }
      else
         showJournalFragment();

      return view;
   }

   @Override
   public void onStart()
   {
      super.onStart();
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
   }

   @Override
   public void onPause()
   {
      super.onPause();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
   }

   @Override
   public void onStop()
   {
      super.onStop();
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState)
   {
      super.onViewCreated(view, savedInstanceState);

      // onTabSelected and onTabReselected apply the same index-to-fragment mapping, and onTabUnselected does nothing. Indices other than 0
      // and 1 are ignored.
      tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
      {
         @Override
         public void onTabSelected(TabLayout.Tab tab)
         {
            if (tab.getPosition() == 0)
               showJournalFragment();
            else if (tab.getPosition() == 1)
               showCollectionFragment();
         }

         @Override
         public void onTabUnselected(TabLayout.Tab tab)
         {}

         @Override
         public void onTabReselected(TabLayout.Tab tab)
         {
            if (tab.getPosition() == 0)
               showJournalFragment();
            else if (tab.getPosition() == 1)
               showCollectionFragment();
         }
      });
   }
}
