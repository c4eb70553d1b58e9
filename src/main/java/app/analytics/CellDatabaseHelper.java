/*
 * Stores cell observations in one SQLite file with five tables (Collection, Hypotheses, Journal,
 * Stumbler, Stumbler_Cache) and offers typed insert, update, delete, count and lookup methods over
 * them. Callers share one helper through getInstance. Each method asks SQLiteOpenHelper for the
 * readable or writable database when it needs it, so no explicit open step is required.
 * closeInstance drops the shared helper, and the next getInstance reopens it. Methods that return
 * a Cursor hand it to the caller to close, while the find, count and list methods close their own
 * cursors. Many lookups share one rule: eNB values from 1031000 to 1047500 are matched without the
 * operator column, and other values are matched together with the operator.
 */
package app.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import fr.welvaro.enb4g.MainActivity;

public class CellDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Tag for the upgrade log line in onUpgrade.
	 */
	private final String logTag = "[EA] SQLiteOpHelper";


	public CellDatabaseHelper(Context context) {
		// 17 is the schema version: a file stored with a lower number is passed to onUpgrade with
		// that number, and a new file goes through onCreate instead.
		super(context, "Cells.db", null, 17);
	}

	/**
	 * Shared helper, read and replaced only inside the synchronized static methods, so concurrent
	 * calls to them cannot build two instances.
	 */
	private static CellDatabaseHelper instance = null;

	/**
	 * Wraps the application context rather than the one passed in, so the long-lived singleton
	 * does not keep an Activity reachable.
	 */
	public static synchronized CellDatabaseHelper getInstance(Context appContext) {
		if (instance == null) {
			instance = new CellDatabaseHelper(appContext.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Closes the open database and clears the reference; a later getInstance builds a fresh
	 * helper.
	 */
	public static synchronized void closeInstance() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}

	/**
	 * Builds the full current schema at once for a new file, so it must match the result of every
	 * onUpgrade step combined. Hypotheses already has NbGeo and Stumbler already has TA, which
	 * upgrades add in later steps.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE Collection (ID INTEGER PRIMARY KEY AUTOINCREMENT, Type TEXT,OP TEXT, eNB INTEGER, CID INTEGER, " +
				"TAC TEXT, LAT TEXT, LON TEXT,NOM TEXT, RF INTEGER, Date INTEGER, UP TINYINT) ");

		db.execSQL("CREATE TABLE Hypotheses (ID INTEGER PRIMARY KEY AUTOINCREMENT," +
				" Type TINYINT,OP TEXT,eNB INTEGER,Valid TINYINT, TAC MEDIUMINT, " +
				"LAT REAL, LON REAL, NOM TEXT, AnfrId INTEGER, DateMls INTEGER, DateLog INTEGER," +
				"Dist SMALLINT,Ratio REAL,Rho REAL,DS1S2 SMALLINT, NbCid TINYINT, NbSect TINYINT, NbCa TINYINT, NbGeo TINYINT) ");

		db.execSQL("CREATE TABLE Journal (ID INTEGER PRIMARY KEY AUTOINCREMENT," +
				" xG TINYINT,OP TEXT,TAC INTEGER, eNB INTEGER," +
				"CID INTEGER,LAT REAL,LON REAL,NOM TEXT,RF INTEGER,PCI INTEGER," +
				"ARFCN INTEGER,Date INTEGER,FirstDate INTEGER,LastDate INTEGER, Flag TINYINT, EM TINYINT)");

		db.execSQL("CREATE TABLE Stumbler (ID INTEGER PRIMARY KEY AUTOINCREMENT," +
				" xG TINYINT, PLMN INTEGER, CI INTEGER, LAT REAL," +
				" LON REAL, RF INTEGER, ARFCN INTEGER, Date INTEGER, TA TEXT)");

		db.execSQL("CREATE TABLE Stumbler_Cache (ID INTEGER PRIMARY KEY AUTOINCREMENT," +
				" xG TINYINT, PLMN INTEGER, CI INTEGER, LAT REAL," +
				" LON REAL, RF INTEGER, ARFCN INTEGER, Date INTEGER)");
	}

	/**
	 * Runs every step whose threshold is above oldVersion, in ascending order, so a file at
	 * version 10 runs the 11, 13, 14, 15, 16 and 17 steps in turn. The order matters: the 11 step
	 * creates Hypotheses without NbGeo and the 14 step adds it, and the 16 step must create
	 * Stumbler before the 17 step can add TA to it.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Log.i(logTag, "update v" + oldVersion + " -> v" + newVersion);

		if (oldVersion < 8) {
			db.execSQL("DROP TABLE IF EXISTS Log");
		}

		if (oldVersion < 9) {
			db.execSQL("DROP TABLE IF EXISTS Metering");
			// Existing Collection rows get UP 0 through the column default.
			db.execSQL("ALTER TABLE Collection ADD COLUMN UP TINYINT DEFAULT 0");
		}

		if (oldVersion < 10) {
			db.execSQL("DROP TABLE IF EXISTS Dashboard");
		}

		if (oldVersion < 11) {
			db.execSQL("CREATE TABLE IF NOT EXISTS Hypotheses (ID INTEGER PRIMARY KEY AUTOINCREMENT," +
					" Type TINYINT,OP TEXT, eNB INTEGER, Valid TINYINT, TAC MEDIUMINT, " +
					"LAT REAL, LON REAL, NOM TEXT, AnfrId INTEGER, DateMls INTEGER, DateLog INTEGER," +
					"Dist SMALLINT,Ratio REAL,Rho REAL,DS1S2 SMALLINT, NbCid TINYINT, NbSect TINYINT, NbCa TINYINT) ");
		}

		if (oldVersion < 13) {
			db.execSQL("DROP TABLE IF EXISTS Journal");
		}

		if (oldVersion < 14){
			db.execSQL("ALTER TABLE Hypotheses ADD COLUMN NbGeo TINYINT DEFAULT 0");
		}

		// Any file below version 15 loses its Journal rows here, because the table is dropped and
		// recreated empty with the current columns.
		if (oldVersion < 15){
			db.execSQL("DROP TABLE IF EXISTS Journal");
			db.execSQL("CREATE TABLE Journal (ID INTEGER PRIMARY KEY AUTOINCREMENT," +
					" xG TINYINT,OP TEXT,TAC INTEGER, eNB INTEGER," +
					"CID INTEGER,LAT REAL,LON REAL,NOM TEXT,RF INTEGER,PCI INTEGER," +
					"ARFCN INTEGER,Date INTEGER,FirstDate INTEGER,LastDate INTEGER, Flag TINYINT, EM TINYINT)");
		}

		if (oldVersion < 16){
			db.execSQL("CREATE TABLE IF NOT EXISTS Stumbler (ID INTEGER PRIMARY KEY AUTOINCREMENT," +
					" xG TINYINT, PLMN INTEGER, CI INTEGER, LAT REAL, LON REAL, RF INTEGER, ARFCN INTEGER, Date INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS Stumbler_Cache (ID INTEGER PRIMARY KEY AUTOINCREMENT," +
					" xG TINYINT, PLMN INTEGER, CI INTEGER, LAT REAL, LON REAL, RF INTEGER, ARFCN INTEGER, Date INTEGER)");
		}

		if (oldVersion < 17){
			db.execSQL("DROP TABLE IF EXISTS CacheDb");
			db.execSQL("DROP TABLE IF EXISTS JournalNew");

			// Existing Stumbler rows get an empty TA string through the column default.
			db.execSQL("ALTER TABLE Stumbler ADD COLUMN TA TEXT DEFAULT ''");
		}
	}

	/**
	 * Inserts one Collection row from the arguments; the row id that insert returns (-1 on
	 * failure) is discarded, so a failed insert goes unnoticed by the caller.
	 */
	public void insertCollection(String Type, String OP, int eNB, int CID, String TAC, String LAT, String LON,
								 String NOM, int RF, int Date, int UP) {

		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("Type", Type);
		cv.put("OP", OP);
		cv.put("eNB", eNB);
		cv.put("CID", CID);
		cv.put("TAC", TAC);
		cv.put("LAT", LAT);
		cv.put("LON", LON);
		cv.put("NOM", NOM);
		cv.put("RF", RF);
		cv.put("Date", Date);
		cv.put("UP", UP);

		db.insert("Collection", null, cv);
	}

	/**
	 * Stores a reading in Stumbler_Cache with LAT and LON floored to five decimals and Date set
	 * from MainActivity.nowSeconds() at call time.
	 */
	public void insertStumblerCache(int xG, int PLMN, int CI, double LAT, double LON,
									int RF, int ARFCN) {

		// Math.floor rounds toward negative infinity. For example, 48.8566789 gives 4885667.89,
		// which floors to 4885667 and becomes 48.85667, while -2.3522195 gives -235221.95, which
		// floors to -235222 and becomes -2.35222.
		double latR = Math.floor(LAT*100000)/100000;
		double lonR = Math.floor(LON*100000)/100000;

		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("xG", xG);
		cv.put("PLMN", PLMN);
		cv.put("CI", CI);
		cv.put("LAT", latR);
		cv.put("LON", lonR);
		cv.put("RF", RF);
		cv.put("ARFCN", ARFCN);
		cv.put("Date", MainActivity.nowSeconds());

		db.insert("Stumbler_Cache", null, cv);
	}

	/**
	 * Unlike the cache insert, coordinates are stored as given and Date comes from the caller.
	 */
	public void insertStumbler(int xG, int PLMN, long CI, double LAT, double LON,
								 int RF, int ARFCN, int Date, String TA) {

		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("xG", xG);
		cv.put("PLMN", PLMN);
		cv.put("CI", CI);
		cv.put("LAT", LAT);
		cv.put("LON", LON);
		cv.put("RF", RF);
		cv.put("ARFCN", ARFCN);
		cv.put("Date", Date);
		cv.put("TA", TA);

		db.insert("Stumbler", null, cv);
	}

	/**
	 * EM is always written as 0 for a new row; every other column comes straight from the
	 * arguments.
	 */
	public void insertJournal(int xG, String OP, int TAC, long eNB, int CID,
							  double LAT, double LON, String NOM, int RF, int PCI,
							  int ARFCN, int Date, int FirstDate, int LastDate,
							  int Flag) {

		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("xG", xG);
		cv.put("OP", OP);
		cv.put("TAC", TAC);
		cv.put("eNB", eNB);
		cv.put("CID", CID);
		cv.put("LAT", LAT);
		cv.put("LON", LON);
		cv.put("NOM", NOM);
		cv.put("RF", RF);
		cv.put("PCI", PCI);
		cv.put("ARFCN", ARFCN);
		cv.put("Date", Date);
		cv.put("FirstDate", FirstDate);
		cv.put("LastDate", LastDate);
		cv.put("Flag", Flag);
		cv.put("EM", 0);

		db.insert("Journal", null, cv);
	}

	public void insertHypothesis(int Type, String OP, int eNB, int Valid, int TAC,
								 double LAT, double LON, String NOM, int AnfrId, int DateMls,
								 int DateLog, int Dist, double Ratio, double Rho, int DS1S2,
								 int NbCid, int NbSect, int NbCa, int NbGeo) {

		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("Type", Type);
		cv.put("OP", OP);
		cv.put("eNB", eNB);
		cv.put("Valid", Valid);
		cv.put("TAC", TAC);
		cv.put("LAT", LAT);
		cv.put("LON", LON);
		cv.put("NOM", NOM);
		cv.put("AnfrId", AnfrId);
		cv.put("DateMls", DateMls);
		cv.put("DateLog", DateLog);
		cv.put("Dist", Dist);
		cv.put("Ratio", Ratio);
		cv.put("Rho", Rho);
		cv.put("DS1S2", DS1S2);
		cv.put("NbCid", NbCid);
		cv.put("NbSect", NbSect);
		cv.put("NbCa", NbCa);
		cv.put("NbGeo", NbGeo);

		db.insert("Hypotheses", null, cv);
	}

	/**
	 * Rows whose UP is 0, ordered by eNB; the caller closes the cursor.
	 */
	public Cursor queryUnuploadedCollection() {

		return getReadableDatabase().rawQuery("SELECT * FROM Collection WHERE UP = 0 ORDER BY eNB ASC", null);
	}

	/**
	 * The table name goes into the SQL text as given, so it must name an existing table; the
	 * caller closes the cursor.
	 */
	public Cursor queryTable(String nomTable) {

		return getReadableDatabase().rawQuery("SELECT * FROM " + nomTable, null);
	}


	/**
	 * Chooses the ORDER BY from indexCols. "AnfrID_2" sorts by RF ascending and then CID
	 * descending. "eNB-hyp" reads Hypotheses whatever nomTable says. Any other value, including
	 * "eNB", sorts by eNB and then CID. A null indexCols throws NullPointerException at the first
	 * equals call.
	 */
	public Cursor queryTableSorted(String nomTable, String indexCols) {

		SQLiteDatabase db = getReadableDatabase();

		if (indexCols.equals("AnfrID_2")){

			return db.rawQuery("SELECT * FROM " + nomTable + " ORDER BY RF ASC, CID DESC", null);
		} else if (indexCols.equals("eNB")){

			return db.rawQuery("SELECT * FROM " + nomTable + " ORDER BY eNB ASC, CID ASC", null);
		} else if (indexCols.equals("eNB-hyp")){

			return db.rawQuery("SELECT * FROM Hypotheses ORDER BY eNB ASC", null);
		}

		return db.rawQuery("SELECT * FROM " + nomTable + " ORDER BY eNB ASC, CID ASC", null);
	}

	/**
	 * Highest ID first, which is the most recent insert, since IDs come from AUTOINCREMENT.
	 */
	public Cursor queryTableNewestFirst(String nomTable) {

		return getReadableDatabase().query(nomTable, null, null, null, null, null, "ID DESC", null);
	}

	public Cursor queryHypothesisById(int id) {
		return getReadableDatabase().query("Hypotheses", null, "ID="+ id, null, null, null, null);
	}

	/**
	 * Cursor over the row with this ID, empty if there is none.
	 */
	public Cursor queryRowById(String tableName, int id) {
		return getReadableDatabase().query(tableName, null, "ID="+ id, null, null, null, null);
	}

	public Cursor queryJournalByEnb(int eNB) {
		return getReadableDatabase().rawQuery("SELECT * FROM Journal WHERE eNB = " + eNB + " ORDER BY CID ASC", null);
	}

	/**
	 * Journal rows for one fixed OP value with Date at or after timestamp, ordered by eNB and then
	 * CID.
	 */
	public Cursor queryBytelJournalSince(int timestamp) {
		String sql = "SELECT * FROM Journal WHERE OP = 'ByTel' AND Date >= " + timestamp
				+ " ORDER BY eNB ASC, CID ASC";
		return getReadableDatabase().rawQuery(sql, null);
	}

	public Cursor queryJournalLastDateSince(int timestamp) {
		return getReadableDatabase().rawQuery(
				"SELECT * FROM Journal WHERE LastDate >= " + timestamp + " ORDER BY eNB ASC, CID ASC", null);
	}

	/**
	 * Runs any SQL text without bound arguments and returns its cursor for the caller to close.
	 */
	public Cursor rawCursor(String sql) {
		return getReadableDatabase().rawQuery(sql, null);
	}

	/**
	 * A NULL eNB is not counted, since COUNT(DISTINCT) skips NULL.
	 */
	public int countDistinctJournalEnb() {
		return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
				"SELECT COUNT(DISTINCT eNB) AS eNB FROM Journal", null);
	}

	public int countBytelJournalSince(int timestamp) {
		String sql = "SELECT COUNT(*) FROM Journal WHERE OP = 'ByTel' AND Date >= " + timestamp;
		return (int) DatabaseUtils.longForQuery(getReadableDatabase(), sql, null);
	}

	public int countJournalLastDateSince(int timestamp) {
		return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
				"SELECT COUNT(*) FROM Journal WHERE LastDate >= " + timestamp, null);
	}

	public int countJournalByEnb(int eNB) {
		return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
				"SELECT COUNT(*) FROM Journal WHERE eNB = " + eNB, null);
	}

	/**
	 * Both values are bound as text; the INTEGER affinity of eNB turns the text back into a number
	 * for the comparison.
	 */
	public int countJournalByOperatorEnb(String opr, int eNB) {
		return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
				"SELECT COUNT(*) FROM Journal WHERE OP = ? AND eNB = ?", new String[]{opr, String.valueOf(eNB)});
	}

	/**
	 * Counts distinct CI values in Stumbler with xG 4 and this PLMN that lie between eNB*256 and
	 * eNB*256+255, which are the CIs whose integer division by 256 equals eNB. For example, eNB
	 * 1000 covers CI 256000 to 256255. The 256L keeps the product in long, so it cannot overflow
	 * int.
	 */
	public int countStumblerCidsByEnb(int plmn, int eNB) {
		return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
				"SELECT COUNT(DISTINCT CI) FROM Stumbler WHERE xG = 4 AND PLMN = ? AND CI BETWEEN ? AND ?",
				new String[]{String.valueOf(plmn), String.valueOf(eNB * 256L), String.valueOf(eNB * 256L + 255)});
	}

	/**
	 * The query must return a number in the first column of its first row;
	 * DatabaseUtils.longForQuery throws when there are no rows.
	 */
	public int runCountQuery(String sql) {
		return (int) DatabaseUtils.longForQuery(getReadableDatabase(), sql, null);
	}

	/**
	 * Returns the eNB values of Collection rows with this operator and RF as one ascending "a, b,
	 * c" string, or an empty string when no row matches.
	 */
	public String listEnbsForOperator(String op, int rf) {
		String sql = "SELECT eNB FROM Collection WHERE OP = ? AND RF = " + rf + " ORDER BY eNB ASC";
		SQLiteDatabase db = getReadableDatabase();
		Cursor res = db.rawQuery(sql, new String[]{op});
		String result = "";

		if (res.getCount() > 0) {
			while (res.moveToNext()) {
				// Each value is prefixed with ", " and substring(2) removes the first prefix: rows
				// 12 and 34 build ", 12, 34", which becomes "12, 34".
				result = result + ", " + res.getString(0);
			}
			result = result.substring(2);
		}
		res.close();

		if (result.length() > 0) {
			// Stays -1 if the first entry does not parse as an integer, so the range branch below
			// is skipped.
			int firstEnb = -1;
			String[] parts = result.split(", ");

			try {
				firstEnb = Integer.parseInt(parts[0]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			// When the smallest matching eNB is in 1031000..1047500, the list is rebuilt from
			// every Collection row with this RF, whatever its operator, keeping only eNB values
			// inside that range.
			if (firstEnb >= 1031000 && firstEnb <= 1047500) {
				Cursor res2 = db.rawQuery("SELECT eNB FROM Collection WHERE RF = " + rf + " ORDER BY eNB ASC", null);
				int enb;

				result = "";
				if (res2.getCount() > 0) {
					while (res2.moveToNext()) {
						enb = res2.getInt(0);
						if (enb >= 1031000 && enb <= 1047500) {
							result = result + ", " + enb;
						}
					}
					result = result.substring(2);
				}
				res2.close();
			}
		}

		return result;
	}

	/**
	 * Same string format as listEnbsForOperator, over Hypotheses rows for this operator and
	 * AnfrId, with no range rebuild.
	 */
	public String listEnbsForHypotheses(String op, int anfrId) {
		String sql = "SELECT eNB FROM Hypotheses WHERE OP = ? AND AnfrId = " + anfrId + " ORDER BY eNB ASC";
		Cursor res = getReadableDatabase().rawQuery(sql, new String[]{op});
		String result = "";

		if (res.getCount() > 0) {
			while (res.moveToNext()) {
				result = result + ", " + res.getString(0);
			}
			result = result.substring(2);
		}

		res.close();

		return result;
	}

	/**
	 * First column of the first row as an int, or -1 when the query yields no rows.
	 */
	public int queryFirstId(String sql) {
		Cursor res = getReadableDatabase().rawQuery(sql, null);
		int id = -1;

		if (res.moveToFirst()) {
			id = res.getInt(0);
		}

		res.close();
		return id;
	}

	/**
	 * Counts Journal rows with Flag 1 and EM 0 whose OP is a fixed value or whose eNB is above
	 * 1031000.
	 */
	public int countFlaggedJournal(int lastEmUp) {
		return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
				"SELECT COUNT(*) FROM Journal WHERE (OP = 'SFR' OR eNB > 1031000) AND Flag = 1 AND EM = 0",
				null);
	}

	public int countUnuploadedCollection() {
		return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
				"SELECT COUNT(*) FROM Collection WHERE UP = 0", null);
	}

	/**
	 * Compares against MainActivity.lastEaUp as read at call time. countRecentJournal counts Date
	 * at or after the same value, so the two add up to every row with a non-NULL Date.
	 */
	public int countOldJournal() {
		return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
				"SELECT COUNT(*) FROM Journal WHERE Date < " + MainActivity.lastEaUp, null);
	}

	public int countRecentJournal() {
		return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
				"SELECT COUNT(*) FROM Journal WHERE Date >= " + MainActivity.lastEaUp, null);
	}

	/**
	 * DatabaseUtils.queryNumEntries runs COUNT(*) over the whole table.
	 */
	public int countRows(String tableName) {
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), tableName);
	}

	/**
	 * whereClause is pasted into the SQL unbound, so it must be a complete SQL condition.
	 */
	public int countRowsWhere(String tableName, String whereClause) {
		String sql = "SELECT COUNT(*) FROM " + tableName + " WHERE " + whereClause;
		return (int) DatabaseUtils.longForQuery(getReadableDatabase(), sql, null);
	}

	/**
	 * Counts Type 4 rows with nonzero Valid, DateMls of 0 or more and a negative DateLog;
	 * countLogOnlyHypotheses reverses the two date tests.
	 */
	public int countMlsOnlyHypotheses() {
		return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
				"SELECT COUNT(*) FROM Hypotheses WHERE Valid != 0 AND DateMls >= 0 AND DateLog < 0 AND Type=?",
				new String[]{"4"});
	}

	public int countLogOnlyHypotheses() {
		return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
				"SELECT COUNT(*) FROM Hypotheses WHERE Valid != 0 AND DateMls < 0 AND DateLog >= 0 AND Type=?",
				new String[]{"4"});
	}

	/**
	 * An eNB in range counts every Collection row with this RF, and any other eNB counts only this
	 * operator's rows with this RF. eNB itself appears in neither query.
	 */
	public int countCollectionByRf(String opr, int eNB, int rf) {
		SQLiteDatabase db = getReadableDatabase();

		if (eNB >= 1031000 && eNB <= 1047500) {
			return (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM Collection WHERE RF = " + rf, null);
		} else {
			return (int) DatabaseUtils.longForQuery(db,
					"SELECT COUNT(*) FROM Collection WHERE OP = ? AND RF = " + rf, new String[]{opr});
		}
	}

	/**
	 * Writes UP on every Collection row, because no WHERE clause is given.
	 */
	public void setAllCollectionUp(int upValue) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("UP", upValue);
		db.update("Collection", cv, null, null);
	}

	/**
	 * Rewrites every column of the row and forces UP back to 0; an ID with no row updates nothing.
	 */
	public void updateCollection(int ID, String Type, String OP, int eNB, int CID, String TAC, String LAT, String LON,
								 String NOM, int RF, int Date) {

		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("Type", Type);
		cv.put("OP", OP);
		cv.put("eNB", eNB);
		cv.put("CID", CID);
		cv.put("TAC", TAC);
		cv.put("LAT", LAT);
		cv.put("LON", LON);
		cv.put("NOM", NOM);
		cv.put("RF", RF);
		cv.put("Date", Date);
		cv.put("UP", 0);

		db.update("Collection", cv, "ID="+ ID, null);
	}

	/**
	 * Unlike updateCollection, this leaves UP, Date and position as they were.
	 */
	public void updateCollectionCid(int ID, int CID, int TAC, String NOM) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("CID", CID);
		cv.put("TAC", TAC);
		cv.put("NOM", NOM);

		db.update("Collection", cv, "ID="+ ID, null);
	}

	/**
	 * Returns the first matching Collection ID, or -1. RF -1 selects a lookup by eNB; any other RF
	 * looks up by operator and RF and ignores eNB.
	 */
	public int findCollectionId(String OP, int eNB, int RF) {
		SQLiteDatabase db = getReadableDatabase();
		String sql;
		String[] args = null;
		int id = -1;

		if (RF == -1) {
			// For one operator value, an eNB from 300001 to 399999 is raised by 100000, so 350000
			// is looked up as 450000; the in-range test then uses the shifted value.
			if (OP.equals("Free") && eNB < 400000 && eNB > 300000) {
				eNB = eNB + 100000;
			}
			if (eNB >= 1031000 && eNB <= 1047500) {
				sql = "SELECT ID FROM Collection WHERE eNB = " + eNB;
			} else {
				sql = "SELECT ID FROM Collection WHERE OP = ? AND eNB = " + eNB;
				args = new String[]{OP};
			}
		} else {
			sql = "SELECT ID FROM Collection WHERE OP = ? AND RF = " + RF;
			args = new String[]{OP};
		}

		Cursor res = db.rawQuery(sql, args);

		if (res.moveToFirst()) {
			id = res.getInt(0);
		}

		res.close();
		return id;
	}

	/**
	 * First Collection ID with this RF across all operators, or -1.
	 */
	public int findIdByRf(int RF) {
		String sql = "SELECT ID FROM Collection WHERE RF = " + RF;
		Cursor res = getReadableDatabase().rawQuery(sql, null);
		int id = -1;

		if (res.moveToFirst()) {
			id = res.getInt(0);
		}

		res.close();
		return id;
	}

	/**
	 * Like the RF branch of findCollectionId, except that an in-range eNB drops the operator
	 * filter; eNB only selects the branch.
	 */
	public int findCollectionIdByRf(String OP, long eNB, int RF) {
		int id = -1;
		String sql;
		String[] args = null;

		if (eNB >= 1031000 && eNB <= 1047500) {
			sql = "SELECT ID FROM Collection WHERE RF = " + RF;
		} else {
			sql = "SELECT ID FROM Collection WHERE OP = ? AND RF = " + RF;
			args = new String[]{OP};
		}

		Cursor res = getReadableDatabase().rawQuery(sql, args);

		if (res.moveToFirst()) {
			id = res.getInt(0);
		}

		res.close();
		return id;
	}

	/**
	 * eNB of the first Collection row with this operator and RF, or -1 when none matches.
	 */
	public int findEnbByOperatorRf(String opr, int rf) {
		int enb = -1;
		String sql = "SELECT eNB FROM Collection WHERE OP = ? AND RF = " + rf;
		Cursor res = getReadableDatabase().rawQuery(sql, new String[]{opr});

		if (res.moveToFirst()) {
			enb = res.getInt(0);
		}

		res.close();
		return enb;
	}

	/**
	 * Sets CID on every matching row, which may be more than one, and resets UP to 0. An in-range
	 * eNB matches on RF alone, and any other eNB matches on operator and RF.
	 */
	public void updateCollectionCidRf(String opr, long eNB, int rf, int cid, int date) {
		SQLiteDatabase db = getWritableDatabase();
		String sql;
		String[] args = null;
		ContentValues cv = new ContentValues();

		if (eNB >= 1031000 && eNB <= 1047500) {
			sql = "RF=" + rf;
		} else {
			sql = "OP=? AND RF=" + rf;
			args = new String[]{opr};
		}

		cv.put("CID", cid);
		cv.put("UP", 0);

		// Date is overwritten only for cid -3 with a positive date. Otherwise the row keeps its
		// old Date.
		if (cid == -3 && date > 0) {
			cv.put("Date", date);
		}

		db.update("Collection", cv, sql, args);
	}

	/**
	 * Same matching rule as updateCollectionCidRf; eNB only selects the branch.
	 */
	public void deleteCollectionByRf(String opr, int eNB, int rf) {
		SQLiteDatabase db = getWritableDatabase();

		if (eNB >= 1031000 && eNB <= 1047500) {
			db.delete("Collection", "RF=?", new String[] {String.valueOf(rf)});
		} else {
			db.delete("Collection", "OP=? AND RF=?", new String[] {opr, String.valueOf(rf)});
		}
	}

	/**
	 * First Hypotheses ID for this eNB, ignoring the operator when eNB is in range, or -1.
	 */
	public int findHypothesisId(String OP, int eNB) {
		SQLiteDatabase db = getReadableDatabase();
		int id = -1;
		String sql;
		String[] args = null;

		if (eNB >= 1031000 && eNB <= 1047500) {
			sql = "SELECT ID FROM Hypotheses WHERE eNB = " + eNB;
		} else {
			sql = "SELECT ID FROM Hypotheses WHERE OP = ? AND eNB = " + eNB;
			args = new String[]{OP};
		}

		Cursor res = db.rawQuery(sql, args);

		if (res.moveToFirst()) {
			id = res.getInt(0);
		}

		res.close();
		return id;
	}

	/**
	 * Uses three match rules. xG 5 matches operator and eNB with any CID. xG 4 with an in-range
	 * eNB matches eNB and CID with any operator. Anything else matches operator, eNB and CID.
	 * SELECT NULL fetches no data, since only the row count is checked.
	 */
	public boolean hasJournalEntry(int xg, String opr, long eNB, int cid) {
		String sql;
		String[] args = null;

		if (xg == 5) {
			sql = "SELECT NULL FROM Journal WHERE xG = " + xg + " AND OP = ?"
					+ " AND eNB = " + eNB;
			args = new String[]{opr};
		} else if (xg == 4 && eNB >= 1031000 && eNB <= 1047500) {
			sql = "SELECT NULL FROM Journal WHERE xG = " + xg + " AND eNB = " + eNB + " AND CID = " + cid;
		} else {
			sql = "SELECT NULL FROM Journal WHERE xG = " + xg + " AND OP = ? AND eNB = " + eNB
					+ " AND CID = " + cid;
			args = new String[]{opr};
		}

		Cursor res = getReadableDatabase().rawQuery(sql, args);

		if (res.getCount() > 0) {
			res.close();
			return true;
		}

		res.close();
		return false;
	}

	/**
	 * Uses the same three rules as hasJournalEntry, so both agree on which row exists; with
	 * several matches, the first row the query yields supplies the ID, and -1 means none.
	 */
	public int findJournalId(int xg, String opr, long eNB, int cid) {
		String sql;
		String[] args = null;

		if (xg == 5) {
			sql = "SELECT ID FROM Journal WHERE xG = " + xg + " AND OP = ?"
					+ " AND eNB = " + eNB;
			args = new String[]{opr};
		} else if (xg == 4 && eNB >= 1031000 && eNB <= 1047500) {
			sql = "SELECT ID FROM Journal WHERE xG = " + xg + " AND eNB = " + eNB + " AND CID = " + cid;
		} else {
			sql = "SELECT ID FROM Journal WHERE xG = " + xg + " AND OP = ? AND eNB = " + eNB
					+ " AND CID = " + cid;
			args = new String[]{opr};
		}

		Cursor res = getReadableDatabase().rawQuery(sql, args);
		int id = -1;

		if (res.moveToFirst()) {
			id = res.getInt(0);
		}

		res.close();
		return id;
	}

	/**
	 * Changes network fields only; position, dates, Flag and EM keep their values.
	 */
	public void updateJournalNetwork(int ID, String opr, String NOM, int TAC, int PCI, int RF, int ARFCN) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("OP", opr);
		cv.put("TAC", TAC);
		cv.put("NOM", NOM);
		cv.put("RF", RF);
		cv.put("PCI", PCI);
		cv.put("ARFCN", ARFCN);

		db.update("Journal", cv, "ID="+ ID, null);
	}

	/**
	 * Writes through the handle passed in rather than getWritableDatabase(), so it runs inside any
	 * transaction the caller holds on that handle; xG, FirstDate and EM are left unchanged.
	 */
	public void updateJournal(SQLiteDatabase db, int ID, String opr, int TAC, long eNB, int CID,
							  double LAT, double LON, String NOM, int RF, int PCI,
							  int ARFCN, int Date, int LastDate, int FlagInt) {
		ContentValues cv = new ContentValues();

		cv.put("OP", opr);
		cv.put("TAC", TAC);
		cv.put("eNB", eNB);
		cv.put("CID", CID);
		cv.put("LAT", LAT);
		cv.put("LON", LON);
		cv.put("NOM", NOM);
		cv.put("RF", RF);
		cv.put("PCI", PCI);
		cv.put("ARFCN", ARFCN);
		cv.put("Date", Date);
		cv.put("LastDate", LastDate);
		cv.put("Flag", FlagInt);

		db.update("Journal", cv, "ID="+ ID, null);
	}

	/**
	 * Matches only when LAT and LON equal the stored values exactly; the doubles enter the SQL as
	 * Java decimal text.
	 */
	public boolean hasStumblerEntry(long cid, double lat, double lon) {
		String sql = "SELECT NULL FROM Stumbler WHERE CI = " + cid + " AND LAT = " + lat + " AND LON = " + lon;
		Cursor res = getReadableDatabase().rawQuery(sql, null);

		if (res.getCount() > 0) {
			res.close();
			return true;
		}

		res.close();
		return false;
	}

	public void deleteJournalRf2() {
		SQLiteDatabase db = getWritableDatabase();
		// "2" is bound as text, and the INTEGER affinity of RF makes it compare as the number 2.
		db.delete("Journal", "RF=?", new String[] {"2"});
	}

	/**
	 * Keeps only this operator's rows; rows with a NULL OP also stay, because OP!=? is not true
	 * for NULL.
	 */
	public void deleteOtherOperators(String tableName, String opr) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(tableName, "OP!=?", new String[] {opr});
	}

	public void updateJournalFlagName(int ID, int FlagInt, String NOM) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("Flag", FlagInt);
		cv.put("NOM", NOM);

		db.update("Journal", cv, "ID="+ ID, null);
	}

	public void clearJournalFlags() {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("Flag", 0);
		db.update("Journal", cv, null, null);
	}

	public void deleteHypothesisById(int ID) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("Hypotheses", "ID=" + ID, null);
	}

	/**
	 * Moves the row back to 0, 0 with RF 1 and leaves its dates untouched.
	 */
	public void resetJournalPosition(int ID) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("LAT", 0.000);
		cv.put("LON", 0.000);
		cv.put("RF", 1);
		db.update("Journal", cv, "ID=" + ID, null);
	}


	public void updateJournalPosition(int ID, double LAT, double LON, int RF, int Date, int LastDate) {

		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("LAT", LAT);
		cv.put("LON", LON);
		cv.put("RF", RF);
		cv.put("Date", Date);
		cv.put("LastDate", LastDate);

		db.update("Journal", cv, "ID="+ ID, null);
	}

	/**
	 * Deleting the table's SQLITE_SEQUENCE row makes AUTOINCREMENT count from 1 again on the next
	 * insert.
	 */
	public void clearTable(String tableName) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(tableName, null, null);
		db.delete("SQLITE_SEQUENCE", "NAME = ?", new String[]{tableName});
	}

	/**
	 * For one operator value, eNB is shifted before matching: 300001..399999 gains 100000 (350000
	 * becomes 450000) and 1001..99999 gains 400000 (5000 becomes 405000). Neither result falls
	 * into the other range, so at most one shift applies. An in-range eNB then deletes that eNB's
	 * rows for every operator.
	 */
	public void deleteHypothesesByEnb(String opr, int eNB) {
		if (opr.equals("Free") && eNB < 400000 && eNB > 300000) {
			eNB = eNB + 100000;
		}
		if (opr.equals("Free") && eNB < 100000 && eNB > 1000) {
			eNB = eNB + 400000;
		}
		SQLiteDatabase db = getWritableDatabase();
		if (eNB >= 1031000 && eNB <= 1047500) {
			db.delete("Hypotheses", "eNB=" + eNB, null);
		} else {
			db.delete("Hypotheses", "OP=? AND eNB=?", new String[]{opr, String.valueOf(eNB)});
		}
	}

	/**
	 * Passes straight to SQLiteDatabase.delete, where a null whereClause deletes every row.
	 */
	public void deleteWhere(String tableName, String whereClause, String... whereArgs) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(tableName, whereClause, whereArgs);
	}

	public void deleteRowById(String tableName, int ID) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(tableName, "ID="+ID, null);
	}

	/**
	 * Rewrites every column of the Hypotheses row with this ID.
	 */
	public void updateHypothesis(int ID,int Type, String OP, int eNB, int Valid, int TAC,
								 double LAT, double LON, String NOM, int AnfrId, int DateMls,
								 int DateLog, int Dist, double Ratio, double Rho, int DS1S2,
								 int NbCid, int NbSect, int NbCa, int NbGeo) {

		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("Type", Type);
		cv.put("OP", OP);
		cv.put("eNB", eNB);
		cv.put("Valid", Valid);
		cv.put("TAC", TAC);
		cv.put("LAT", LAT);
		cv.put("LON", LON);
		cv.put("NOM", NOM);
		cv.put("AnfrId", AnfrId);
		cv.put("DateMls", DateMls);
		cv.put("DateLog",DateLog);
		cv.put("Dist",Dist);
		cv.put("Ratio",Ratio);
		cv.put("Rho",Rho);
		cv.put("DS1S2",DS1S2);
		cv.put("NbCid",NbCid);
		cv.put("NbSect",NbSect);
		cv.put("NbCa",NbCa);
		cv.put("NbGeo",NbGeo);

		db.update("Hypotheses", cv, "ID="+ ID, null);
	}

	public void updateHypothesisValid(int ID, int ValidInt) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("Valid", ValidInt);
		db.update("Hypotheses", cv, "ID=" + ID, null);
	}

	/**
	 * Looks the name up in sqlite_master. Any exception, including failure to open the database,
	 * is printed and reported as false.
	 */
	public boolean tableExists(String tableName) {
		try {
			String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
			Cursor cur = getReadableDatabase().rawQuery(sql, new String[]{tableName});
			if(cur!=null && (cur.getCount() > 0)) {
				cur.close();
				return true;
			}
			if (cur != null) cur.close();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

}
