/*
 * Shows a bottom sheet for one eNB that lists what is known about it and offers up to four
 * actions. onCreateView inflates the layout, reads the dark-mode flag, picks which action buttons
 * stay visible from priority and identifiedCount, and wires each button to a ServiceCallback
 * method. It then calls fillTables. fillTables builds two tables: one from the mlsObservations
 * array given to the constructor, and one from Journal rows queried through the
 * CellDatabaseHelper. Every button click closes the sheet, and so does any pause of the fragment.
 */
package app.analytics;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.band.RadioBands;
import fr.welvaro.enb4g.MainActivity;
import fr.welvaro.enb4g.R;

public class IdentifyBottomSheet extends BottomSheetDialogFragment
{
   private final String operator;
   private final int enbId;
   private final int identifiedCount;
   private final int priority;
   /**
    * Each non-null row is read at indices 0, 2, 3, 9, 6, 7 and 8. Indices 7 and 8 must hold
    * integer strings, because fillTables parses them as dates.
    */
   private final String[][] mlsObservations;
   private boolean hasBaseMls;
   private boolean isDarkMode;
   private final ServiceCallback listener;
   private final CellDatabaseHelper database;
   private final String logTag = "[EA] MBS_Identify  ";

   /**
    * Only stores the arguments; no view work happens until onCreateView. When hasBaseMls is false,
    * the first section shows a message instead of a table, whatever mlsObservations holds.
    */
   public IdentifyBottomSheet(ServiceCallback listener, String operator, int enbId, int identifiedCount, int priority, boolean hasBaseMls, String[][] mlsObservations, CellDatabaseHelper database)
   {
      this.listener = listener;
      this.operator = operator;
      this.enbId = enbId;
      this.identifiedCount = identifiedCount;
      this.priority = priority;
      this.mlsObservations = mlsObservations;
      this.database = database;
      this.hasBaseMls = hasBaseMls;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View sheetView = inflater.inflate(R.layout.bottom_sheet_identify, container, false);

      // The flag comes from a string resource compared with "true", so any other value means light
      // mode. It must be set here, before fillTables, because fillTables derives every text colour
      // from it.
      isDarkMode = requireActivity().getString(R.string.isDarkModeEnabled).equals("true");

      TextView heading = sheetView.findViewById(R.id.btsheet_heading);
      Button button1 = sheetView.findViewById(R.id.btsheet_button1);
      Button button2 = sheetView.findViewById(R.id.btsheet_button2);
      Button button3 = sheetView.findViewById(R.id.btsheet_button3);
      ImageButton button4 = sheetView.findViewById(R.id.btsheet_button4);

      heading.setText("eNB " + enbId);

      // Three cases, checked in this order. With a positive priority, button2 is relabelled and
      // button3 stays visible. Otherwise, with a positive identifiedCount, button2 becomes an
      // un-identify action and button3 is hidden. Otherwise both are hidden, leaving only button1
      // and button4. For example, priority 0 with identifiedCount 2 takes the second branch.
      if (priority > 0)
      {
         button2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_priority_high_black, 0, 0, 0);
         button2.setText("    dé-attribuer support");
      }
      else if (identifiedCount > 0)
      {
         button2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_cancel_black, 0, 0, 0);
         button2.setText("    dé-identifier eNB " + enbId);
         button3.setVisibility(View.GONE);
      }
      else
      {
         button2.setVisibility(View.GONE);
         button3.setVisibility(View.GONE);
      }

      // Each button calls its listener method first and dismiss() second.
      button1.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            listener.onShowMap();
            dismiss();
         }
      });

      // Whichever label the branch above gave button2, its click always calls onUnidentify.
      button2.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            listener.onUnidentify();
            dismiss();
         }
      });

      button3.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            listener.onValidateHypothesis();
            dismiss();
         }
      });

      button4.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            listener.onSearchMethods();
            dismiss();
         }
      });

      fillTables(sheetView);

      return sheetView;
   }

   private void fillTables(View sheetView)
   {
      String msg;

      TextView mlsTextView = sheetView.findViewById(R.id.textView1);
      TextView journalTextView = sheetView.findViewById(R.id.textView2);

      // One colour for every header and cell: white on dark mode, black otherwise.
      final int color = isDarkMode ? Color.WHITE : Color.BLACK;

      msg = "<b>Observations MLS/OCID</b>";

      // The cases are checked in this order. A missing base gives one message line. A null array,
      // or a null first cell in the first row, gives "no detection". Only otherwise are the header
      // and the data rows built, and then msg keeps just the bold heading.
      if (!hasBaseMls)
         msg += "<br>Base MLS manquante";
      else if (mlsObservations == null || mlsObservations[0][0] == null)
         msg += "<br>Aucune détection";
      else
      {
         TableLayout mlsTable = sheetView.findViewById(R.id.table1);
         TableRow mlsTableRow = new TableRow(requireContext());

         TextView mlsTextColumn = new TextView(requireContext()); // Colonne 1 : CID
         mlsTextColumn.setText("  CID  ");
         mlsTextColumn.setTextSize(13);
         mlsTextColumn.setTextColor(color);
         mlsTableRow.addView(mlsTextColumn);

         mlsTextColumn = new TextView(requireContext()); // Colonne 2 : TAC
         mlsTextColumn.setText("TAC");
         mlsTextColumn.setTextSize(13);
         mlsTextColumn.setTextColor(color);
         mlsTableRow.addView(mlsTextColumn);

         mlsTextColumn = new TextView(requireContext()); // Colonne 3 : PCI
         mlsTextColumn.setText("  PCI  ");
         mlsTextColumn.setTextSize(13);
         mlsTextColumn.setTextColor(color);
         mlsTableRow.addView(mlsTextColumn);

         // Header columns are added in the same order as the cells of each data row below, so both
         // must change together.
         mlsTextColumn = new TextView(requireContext()); // Colonne 4
         mlsTextColumn.setText("S  ");
         mlsTextColumn.setTextSize(13);
         mlsTextColumn.setTextColor(color);
         mlsTextColumn.setGravity(Gravity.START);
         mlsTableRow.addView(mlsTextColumn);

         mlsTextColumn = new TextView(requireContext()); // Colonne 5 : Samples
         mlsTextColumn.setText("Samples");
         mlsTextColumn.setTextSize(13);
         mlsTextColumn.setTextColor(color);
         mlsTableRow.addView(mlsTextColumn);

         mlsTextColumn = new TextView(requireContext()); // Colonne 6 : Date première détection
         mlsTextColumn.setText("  Création   ");
         mlsTextColumn.setTextSize(13);
         mlsTextColumn.setTextColor(color);
         mlsTableRow.addView(mlsTextColumn);

         mlsTextColumn = new TextView(requireContext()); // Colonne 7 : Date de la dernière mise à jour
         mlsTextColumn.setText("MàJ");
         mlsTextColumn.setTextSize(13);
         mlsTextColumn.setTextColor(color);
         mlsTableRow.addView(mlsTextColumn);

         mlsTable.addView(mlsTableRow);

         // Rows whose first cell is null are skipped, so the table may hold fewer rows than the
         // array.
         for (String[] observations : mlsObservations)
         {
            if (observations[0] != null)
            {
               mlsTableRow = new TableRow(requireContext());

               mlsTextColumn = new TextView(requireContext());
               mlsTextColumn.setText(observations[0]);
               mlsTextColumn.setTextSize(13);
               mlsTextColumn.setTextColor(color);
               mlsTextColumn.setGravity(Gravity.CENTER);
               mlsTableRow.addView(mlsTextColumn);

               mlsTextColumn = new TextView(requireContext());
               mlsTextColumn.setText(observations[2]);
               mlsTextColumn.setTextSize(13);
               mlsTextColumn.setTextColor(color);
               mlsTextColumn.setGravity(Gravity.CENTER);
               mlsTableRow.addView(mlsTextColumn);

               mlsTextColumn = new TextView(requireContext());
               mlsTextColumn.setText(observations[3]);
               mlsTextColumn.setTextSize(13);
               mlsTextColumn.setTextColor(color);
               mlsTextColumn.setGravity(Gravity.CENTER);
               mlsTableRow.addView(mlsTextColumn);

               // The fourth cell comes from index 9 and the fifth from index 6. The display order
               // does not follow the array order.
               mlsTextColumn = new TextView(requireContext());
               mlsTextColumn.setText(observations[9]);
               mlsTextColumn.setTextSize(13);
               mlsTextColumn.setTextColor(color);
               mlsTextColumn.setGravity(Gravity.START);
               mlsTableRow.addView(mlsTextColumn);

               mlsTextColumn = new TextView(requireContext());
               mlsTextColumn.setText(observations[6]);
               mlsTextColumn.setTextSize(13);
               mlsTextColumn.setTextColor(color);
               mlsTextColumn.setGravity(Gravity.END);
               mlsTableRow.addView(mlsTextColumn);

               mlsTextColumn = new TextView(requireContext());
               // Integer.parseInt throws NumberFormatException if this cell is not an integer
               // string, which aborts building the sheet.
               mlsTextColumn.setText(MainActivity.formatDate(Integer.parseInt(observations[7])));
               mlsTextColumn.setTextSize(13);
               mlsTextColumn.setTextColor(color);
               mlsTextColumn.setGravity(Gravity.CENTER);
               mlsTableRow.addView(mlsTextColumn);

               mlsTextColumn = new TextView(requireContext());
               mlsTextColumn.setText(MainActivity.formatDate(Integer.parseInt(observations[8])));
               mlsTextColumn.setTextSize(13);
               mlsTextColumn.setTextColor(color);
               mlsTextColumn.setGravity(Gravity.CENTER);
               mlsTableRow.addView(mlsTextColumn);

               mlsTable.addView(mlsTableRow);
            }
         }
      }

      mlsTextView.setText(Html.fromHtml(msg));

      Cursor journalCursor;
      String sql = "SELECT * FROM Journal WHERE ";

      // Picks one of three queries. An enbId from 1031000 to 1047500 inclusive matches on eNB
      // only, with no operator filter. The operator tested next also matches two lower eNB values.
      // All other operators match this eNB and operator. Single quotes in the operator name are
      // doubled to stay inside the SQL literal, for example O'X becomes O''X.
      if (enbId >= 1031000 && enbId <= 1047500)
         journalCursor = database.rawCursor(sql + "eNB = " + enbId + " ORDER BY CID ASC");
      else if (operator.equals("Free"))
         journalCursor = database.rawCursor(sql + "(eNB=" + enbId + " OR eNB=" + (enbId - 400000) + " OR eNB=" + (enbId - 100000) + ") AND OP='" + operator.replace("'", "''") + "' ORDER BY CID ASC");
      else
         journalCursor = database.rawCursor(sql + "eNB = " + enbId + " AND OP= '" + operator.replace("'", "''") + "' ORDER BY CID ASC");

      msg = "<b>Cellules capturées localement</b>";

      // An empty cursor gives a message line and no header row. Otherwise the header is added
      // once, followed by one row per cursor row, in CID order.
      if (journalCursor.getCount() == 0)
         msg += "<br>Aucune cellule trouvée";
      else
      {
         TableLayout journalTable = sheetView.findViewById(R.id.table2);
         TableRow journalTableRow = new TableRow(requireContext());

         TextView journalTextColumn = new TextView(requireContext()); // Colonne 1 : CID
         journalTextColumn.setText("  CID   ");
         journalTextColumn.setTextSize(13);
         journalTextColumn.setTextColor(color);
         journalTableRow.addView(journalTextColumn);
         
         journalTextColumn = new TextView(requireContext()); // Colonne 2 : TAC
         journalTextColumn.setText("TAC");
         journalTextColumn.setTextSize(13);
         journalTextColumn.setTextColor(color);
         journalTableRow.addView(journalTextColumn);
         
         journalTextColumn = new TextView(requireContext()); // Colonne 3 : PCI
         journalTextColumn.setText("  PCI  ");
         journalTextColumn.setTextSize(13);
         journalTextColumn.setTextColor(color);
         journalTableRow.addView(journalTextColumn);
         
         journalTextColumn = new TextView(requireContext()); // Colonne 4 : Bande
         journalTextColumn.setText("MHz");
         journalTextColumn.setTextSize(13);
         journalTextColumn.setTextColor(color);
         journalTableRow.addView(journalTextColumn);
         
         journalTextColumn = new TextView(requireContext()); // Colonne 5 : RSRP
         journalTextColumn.setText(" dBm");
         journalTextColumn.setTextSize(13);
         journalTextColumn.setTextColor(color);
         journalTableRow.addView(journalTextColumn);
         
         journalTextColumn = new TextView(requireContext()); // Colonne 6 : Date de première détection
         journalTextColumn.setText("  Capturé   ");
         journalTextColumn.setTextSize(13);
         journalTextColumn.setTextColor(color);
         journalTableRow.addView(journalTextColumn);
         
         journalTextColumn = new TextView(requireContext()); // Colonne 7 : Date de dernière détection
         journalTextColumn.setText("Visité ");
         journalTextColumn.setTextSize(13);
         journalTextColumn.setTextColor(color);
         journalTableRow.addView(journalTextColumn);

         journalTable.addView(journalTableRow);

         while (journalCursor.moveToNext())
         {
            // Column 9 is shown only when it is at most -44. For example, -97 displays "-97",
            // while -40 or 0 display "n/a".
            String rsrp = journalCursor.getInt(9) <= -44 ? String.valueOf(journalCursor.getInt(9)) : "n/a";

            journalTableRow = new TableRow(requireContext());

            journalTextColumn = new TextView(requireContext());
            journalTextColumn.setText(journalCursor.getString(5));
            journalTextColumn.setTextSize(13);
            journalTextColumn.setTextColor(color);
            journalTextColumn.setGravity(Gravity.CENTER);
            journalTableRow.addView(journalTextColumn);

            journalTextColumn = new TextView(requireContext());
            journalTextColumn.setText(journalCursor.getString(3));
            journalTextColumn.setTextSize(13);
            journalTextColumn.setTextColor(color);
            journalTextColumn.setGravity(Gravity.CENTER);
            journalTableRow.addView(journalTextColumn);

            journalTextColumn = new TextView(requireContext());
            journalTextColumn.setText(journalCursor.getString(10));
            journalTextColumn.setTextSize(13);
            journalTextColumn.setTextColor(color);
            journalTextColumn.setGravity(Gravity.CENTER);
            journalTableRow.addView(journalTextColumn);

            journalTextColumn = new TextView(requireContext());
            // Every character that is not a digit or a dot is stripped from the lteBand result, so
            // only its numeric part is shown.
            journalTextColumn.setText(RadioBands.lteBand(journalCursor.getInt(11)).replaceAll("[^\\d.]", ""));
            journalTextColumn.setTextSize(13);
            journalTextColumn.setTextColor(color);
            journalTextColumn.setGravity(Gravity.END);
            journalTableRow.addView(journalTextColumn);

            journalTextColumn = new TextView(requireContext());
            journalTextColumn.setText(rsrp);
            journalTextColumn.setTextSize(13);
            journalTextColumn.setTextColor(color);
            journalTextColumn.setGravity(Gravity.END);
            journalTableRow.addView(journalTextColumn);

            journalTextColumn = new TextView(requireContext());
            journalTextColumn.setText(MainActivity.formatDate(journalCursor.getInt(12)));
            journalTextColumn.setTextSize(13);
            journalTextColumn.setTextColor(color);
            journalTextColumn.setGravity(Gravity.CENTER);
            journalTableRow.addView(journalTextColumn);

            journalTextColumn = new TextView(requireContext());
            journalTextColumn.setText(MainActivity.formatDate(journalCursor.getInt(14)));
            journalTextColumn.setTextSize(13);
            journalTextColumn.setTextColor(color);
            journalTextColumn.setGravity(Gravity.CENTER);
            journalTableRow.addView(journalTextColumn);

            journalTable.addView(journalTableRow);
         }
      }

      // Closed on both paths, empty or not, after the loop has consumed every row.
      journalCursor.close();
      journalTextView.setText(Html.fromHtml(msg));
   }

   @Override
   public void onPause()
   {
      // dismiss() runs after the base onPause returns.
      super.onPause();
      // Closes the sheet whenever the fragment pauses, so it is not shown again when the screen
      // resumes.
      dismiss();
   }
}
