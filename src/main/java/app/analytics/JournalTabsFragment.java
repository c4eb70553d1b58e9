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

/**
 * Hosts two tabs, "Cellules" and "Identifications", and swaps the fragment shown in
 * jnl_frame_layout.
 */
public class JournalTabsFragment extends Fragment
{
   private int startPage;
   /**
    * Static so that selectCellsTab can reach it. It holds the layout from the latest N0 call and
    * stays null until N0 runs.
    */
   private static TabLayout tabLayout;
   public static String lastTitle = "";

   private final String logTag = "[EA] Journal_Multi ";

   /**
    * A new fragment instance is built on each call, so nothing is carried over between switches.
    */
   private void showCellsFragment()
   {
      FragmentTransaction ft = K().m();
      ft.n(R.id.jnl_frame_layout, new CollectionFragment());
      ft.g();
   }

   private void showIdentificationsFragment()
   {
      FragmentTransaction ft = K().m();
      ft.n(R.id.jnl_frame_layout, new JournalFragment());
      ft.g();
   }

   public static void selectCellsTab()
   {
      // Throws if no tab exists at index 0.
      Objects.requireNonNull(tabLayout.w(0)).l();
   }

   @Override
   public void J0(Bundle icicle)
   {
      super.J0(icicle);
      b2(true);
      // The "page" argument defaults to 0 when it is absent.
      startPage = J().getInt("page", 0);
   }

   @Override
   public View N0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflater.inflate(R.layout.journal_tabs, container, false);

      J1().setTitle("Journal");

      tabLayout = view.findViewById(R.id.result_tabs);

      tabLayout.d(tabLayout.z().r("Cellules"));
      tabLayout.d(tabLayout.z().r("Identifications"));

      if (startPage == 1)
      {
         showCellsFragment();

         // Selecting tab 1 is posted with a 40 ms delay instead of being done inside N0.
         new Handler().postDelayed(new Runnable()
         {
            @Override
            public void run()
            {
               tabLayout.I(1, 0, true);
            }
         }, 40L);
      }
      else
         showIdentificationsFragment();

      return view;
   }

   @Override
   public void g1()
   {
      super.g1();
   }

   @Override
   public void O0()
   {
      super.O0();
   }

   @Override
   public void Z0()
   {
      super.Z0();
   }

   @Override
   public void f1(Bundle outState)
   {
      super.f1(outState);
   }

   @Override
   public void h1()
   {
      super.h1();
   }

   @Override
   public void i1(View view, Bundle savedInstanceState)
   {
      super.i1(view, savedInstanceState);

      // a and c apply the same index-to-fragment mapping, and b does nothing. Indices other than 0
      // and 1 are ignored.
      tabLayout.c(new TabLayout.d_2()
      {
         @Override
         public void a(TabLayout.Tab tab)
         {
            if (tab.g() == 0)
               showIdentificationsFragment();
            else if (tab.g() == 1)
               showCellsFragment();
         }

         @Override
         public void b(TabLayout.Tab tab)
         {}

         @Override
         public void c(TabLayout.Tab tab)
         {
            if (tab.g() == 0)
               showIdentificationsFragment();
            else if (tab.g() == 1)
               showCellsFragment();
         }
      });
   }
}
