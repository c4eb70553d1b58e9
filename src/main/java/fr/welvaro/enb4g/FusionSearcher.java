/*
 * Estimates where the antenna site of one LTE eNB stands and which mapped sites lie nearest to it.
 * run() loads up to 15 journal cells into parallel lists and may merge in cells from an MLS CSV
 * file. It then counts cells, frequencies and sectors, takes a weighted mean position and drops at
 * most one outlying cell. Last, it runs AnfrSearchTask around that mean and copies the nearest
 * sites and two distance ratios into public fields. Counters and lists are never reset, so one
 * instance serves one run, with plmn, enbId, sectorId and isHybrid set beforehand.
 */
package fr.welvaro.enb4g;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import app.analytics.CellDatabaseHelper;
import app.analytics.OperatorConstants;

/**
 * Runnable that gathers the cells of one eNB from the journal and the MLS file, averages their
 * positions, drops one outlying cell if needed and runs AnfrSearchTask around the mean. Results land
 * in public fields, so read them only after run() has returned.
 */
public class FusionSearcher implements Runnable {
	private final Context appContext;
	private final CellDatabaseHelper journalDb;
	private final OperatorConstants bandHelper;
	/**
	 * Filled by run(); each stays null, 0 or empty when the search is not reached, for example
	 * when there is no data or the thread is interrupted.
	 */
	public String secondName, thirdName, fourthName, statusMessage;
	public double eaValue, rhoValue, outlierRatio, thirdLongitude, secondLatitude,
			secondLongitude, thirdLatitude, fourthLatitude, fourthLongitude,
			supportLatitude, supportLongitude, meanLatitude, meanLongitude;
	public int baseSeparation, secondDistance, supportDistance, secondId,
			thirdId, supportId, supportHeight, fourthId,
			totalCellCount, retainedCellCount, measuredCellCount,
			frequencyCount, maxSectorCount, mlsRecordCount,
			latestTimestamp;
	/**
	 * Mean distance in metres from the mean position to the positioned cells, floored by a 0.1
	 * offset; runSearch divides by it to get rhoValue.
	 */
	private double meanDistance;
	/**
	 * Nothing in this class assigns these, so the caller must set them before run().
	 */
	protected int plmn, enbId, sectorId;
	protected boolean fusionEnabled, hasSignalInRange, isHybrid;
	public boolean hasRetainedCells = true;
	int systemCount, secondSystemCount, thirdSystemCount;
	private final String logTag = "[EA] Hpr_RechFusion";
	/**
	 * Second eNB id matched in the MLS file; it is set only for plmn 20815 and stays -1 otherwise.
	 */
	private int altEnbId = -1;
	/**
	 * Number of MLS rows accepted, or -1 when fusion is disabled.
	 */
	public short mlsFound = 0;
	public String supportAzimuth = "", supportFrequencies = "", supportDates = "";
	/**
	 * Parallel lists, one index per cell; a latitude of 0 marks a cell with no usable position,
	 * and these cells are left out of counts and means.
	 */
	private ArrayList<Integer> cellIds = new ArrayList<>();
	private ArrayList<Integer> signalStrengths = new ArrayList<>();
	private ArrayList<Integer> frequencies = new ArrayList<>();
	private ArrayList<Float> cellLatitudes = new ArrayList<>();
	private ArrayList<Float> cellLongitudes = new ArrayList<>();
	private ArrayList<Boolean> fromJournal = new ArrayList<>();
	/**
	 * Parallel lists of the MLS rows accepted by loadMlsRecords, in file order.
	 */
	private ArrayList<Integer> mlsCellIds = new ArrayList<>();
	private ArrayList<Integer> mlsSampleCounts = new ArrayList<>();
	private ArrayList<Float> mlsLatitudes = new ArrayList<>();
	private ArrayList<Float> mlsLongitudes = new ArrayList<>();
	private boolean isDataReady = false;

	public FusionSearcher(Context context, CellDatabaseHelper helper) {
		// Fusion with MLS data is on unless a caller clears this before run().
		fusionEnabled = true;
		appContext = context;
		journalDb = helper;
		bandHelper = new OperatorConstants();
	}

	// Drops the cell farthest from the mean position when it is too far off compared to the others
	private void pruneOutlier() {
		// Starting at 0.1 instead of 0 keeps the mean distance above zero, since runSearch divides
		// by meanDistance.
		meanDistance = 0.1;
		double maxDistance = 0.0;
		int farthestIndex = 0;
		int activeCellCount = 0;

		for (int i = 0; i < cellIds.size(); i++) {
			// Only positioned cells take part, so a pruned or unplaced cell does not pull the
			// distances.
			if (cellLatitudes.get(i).floatValue() != 0.0) {
				++activeCellCount;
				double distance = MainActivity.distanceMeters(
						cellLatitudes.get(i).floatValue(),
						cellLongitudes.get(i).floatValue(), meanLatitude,
						meanLongitude);
				meanDistance += distance;
				if (distance > maxDistance) {
					maxDistance = distance;
					farthestIndex = i;
				}
			}
		}

		double totalDistance = meanDistance;
		// At least one cell is positioned here, since run() calls this only with a non-zero mean,
		// so the division is by a positive count.
		meanDistance = totalDistance / activeCellCount;
		// Farthest distance over the mean distance of the rest. With distances 100, 200 and 900 m:
		// total 1200.1, (1200.1 - 900) / 2 = 150.05, ratio about 6.
		outlierRatio = maxDistance
				/ ((totalDistance - maxDistance) / (activeCellCount - 1.0));
		// 2.59 sits just under the 2.6 cut, so no cell is dropped within 500 m or with fewer than
		// 3 cells. This also covers a single cell, where the ratio divides by zero.
		if (maxDistance < 500.0 || retainedCellCount < 3)
			outlierRatio = 2.59;
		// Rounding comes before the test, so 2.604 becomes 2.6 and does not exceed the cut.
		outlierRatio = Math.round(outlierRatio * 100.0) / 100.0;

		if (outlierRatio > 2.6) {
			Log.i(logTag,
					"Dépassement du CID : S" + cellIds.get(farthestIndex)
							+ ", rapport de " + outlierRatio);
			// Zeroing the position removes the cell from the mean and distances below, and only
			// this one cell is dropped in a run.
			signalStrengths.set(farthestIndex, 1);
			cellLatitudes.set(farthestIndex, 0.0f);
			cellLongitudes.set(farthestIndex, 0.0f);
			computeMeanPosition();
			meanDistance = 0.1;

			for (int i = 0; i < cellIds.size(); i++) {
				if (cellLatitudes.get(i).floatValue() != 0.0) {
					double dist = MainActivity
							.distanceMeters(cellLatitudes.get(i).floatValue(),
									cellLongitudes.get(i).floatValue(),
									meanLatitude, meanLongitude);
					meanDistance += dist;
				}
			}
			// retainedCellCount still equals the active count from the first loop, since no
			// latitude changes between countCells and here, so minus one gives the cells left.
			meanDistance /= (retainedCellCount - 1);
			retainedCellCount -= 1;
		}
	}

	/**
	 * Sets meanLatitude and meanLongitude from the positioned cells, weighted by band and signal.
	 */
	private void computeMeanPosition() {
		meanLatitude = 0.0;
		meanLongitude = 0.0;
		int effectiveCount = 0;

		for (int i = 0; i < cellIds.size(); ++i) {
			if (cellLatitudes.get(i).floatValue() != 0.0) {
				// 2600 MHz cells and strong signals weigh more in the average
				int repetition = (frequencies.get(i).intValue() != 2600
						&& (signalStrengths.get(i).intValue() < -80 || signalStrengths
								.get(i).intValue() >= -44)) ? 1 : 3;
				// The loop runs repetition + 1 times, so a cell adds 2 or 4 copies. A 2600 cell at
				// 48.0 and an 800 cell at -90 dBm at 48.6 give (4*48.0 + 2*48.6) / 6 = 48.2.
				for (int j = 0; j <= repetition; ++j) {
					++effectiveCount;
					meanLatitude += cellLatitudes.get(i).floatValue();
					meanLongitude += cellLongitudes.get(i).floatValue();
				}
			}
		}
		// With no positioned cell this is 0/0, NaN; Math.round(NaN) gives 0, so the mean becomes
		// 0.0, which run() reads as insufficient data.
		meanLatitude /= effectiveCount;
		meanLongitude /= effectiveCount;
		// Four decimals, so 48.123456 becomes 48.1235.
		meanLatitude = Math.round(meanLatitude * 10000.0) / 10000.0;
		meanLongitude = Math.round(meanLongitude * 10000.0) / 10000.0;
		Log.v(logTag, "latMoy=" + meanLatitude + " lonMoy=" + meanLongitude);
	}

	/**
	 * Counts every cell and, among them, those that have a position.
	 */
	private void countCells() {
		for (int i = 0; i < cellIds.size(); ++i) {
			++totalCellCount;
			if (cellLatitudes.get(i).floatValue() != 0.0)
				++retainedCellCount;
		}
		if (retainedCellCount == 0)
			hasRetainedCells = false;
	}

	private void runSearch() {
		AnfrSearchTask searcher = new AnfrSearchTask(appContext);
		searcher.latitude = meanLatitude;
		searcher.longitude = meanLongitude;
		searcher.plmn = plmn;
		searcher.includeInactive = hasSignalInRange;
		Thread searchThread = new Thread(searcher, "EA Search_ANFR");
		searchThread.start();

		try {
			// Joining at once makes the search run synchronously here, and it makes the task's
			// fields visible to this thread once join returns.
			searchThread.join();
			Log.i(logTag, "Support #" + searcher.nearestId + " "
					+ searcher.nearestName);
			statusMessage = searcher.nearestName;
			supportLatitude = searcher.nearestLat;
			supportLongitude = searcher.nearestLon;
			supportId = searcher.nearestId;
			supportHeight = searcher.nearestHeight;
			supportAzimuth = searcher.nearestAzimuth;
			supportFrequencies = searcher.nearestFrequencies;
			supportDates = searcher.nearestDates;
			secondName = searcher.secondName;
			secondLatitude = searcher.secondLat;
			secondLongitude = searcher.secondLon;
			secondId = searcher.secondId;
			thirdName = searcher.thirdName;
			thirdLatitude = searcher.thirdLat;
			thirdLongitude = searcher.thirdLon;
			thirdId = searcher.thirdId;
			fourthName = searcher.fourthName;
			fourthLatitude = searcher.fourthLat;
			fourthLongitude = searcher.fourthLon;
			fourthId = searcher.fourthId;
			supportDistance = searcher.nearestDistanceMeters;
			secondDistance = searcher.secondDistance;
			baseSeparation = searcher.baseSeparation;
			systemCount = searcher.systemCount;
			secondSystemCount = searcher.secondSystemCount;
			thirdSystemCount = searcher.thirdSystemCount;

			// The 1.0 forces floating division: 1500 m and 600 m give 2.5. A zero supportDistance
			// gives infinity, which the cap turns into 99.99.
			eaValue = Math.round(secondDistance * 1.0 / supportDistance * 100.0) / 100.0;
			if (eaValue > 99.99) eaValue = 99.99;

			// 1500 m over a meanDistance of 300.05 gives 4.999, rounded to one decimal as 5.0.
			rhoValue = Math.round((secondDistance * 1.0 / meanDistance) * 10.0) / 10.0;
			if (rhoValue > 9.9) rhoValue = 9.9;

			// Below the baseSeparation threshold, rho is pulled down to the threshold so it cannot
			// exceed it.
			if ((baseSeparation < MainActivity.eaD2dThreshold) && (rhoValue > MainActivity.minRho)) {
				Log.d(logTag, "Override eaD2dMoyTh");
				rhoValue = MainActivity.minRho;
			}

			if (((retainedCellCount <= 0) || !(eaValue >= MainActivity.minRDelta)
					|| !(rhoValue > MainActivity.minRho)) && retainedCellCount > 0) {
				CellDatabaseHelper database = MainActivity.cellDatabase;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private short loadMlsRecords() {
		mlsFound = 0;
		// Picks the file MLS_<code>_LTE.csv under the app's external files directory.
		int operatorCode = plmn;
		// eNB range shared by all operators (white zones)
		if (enbId >= 1031000 && enbId <= 1047500) {
			Log.i(logTag, "Zone Blanche détectée");
			int leaderOp = bandHelper.operatorForCell(enbId);
			// The leader operator's file is used only when it exists, so a missing file keeps the
			// operator's own.
			if (!isHybrid && leaderOp != operatorCode
					&& MainActivity.mlsFileExists(appContext, leaderOp)) {
				Log.d(logTag, "changement datastet vers opérateur leader ["
						+ leaderOp + "]");
				operatorCode = leaderOp;
			}
		}

		// Code 99999 selects a file with rows from several operators, which the loop below filters
		// by MCC and MNC.
		if (isHybrid)
			operatorCode = 99999;

		mlsRecordCount = MainActivity.countLines(appContext, "/Databases/MLS_" + operatorCode + "_LTE.csv", false);
		File dbFile = new File(appContext.getExternalFilesDir(null), "/Databases/MLS_" + operatorCode + "_LTE.csv");
		String line = "";
		try (FileInputStream stream = new FileInputStream(dbFile.getAbsolutePath())) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
			// Skips the header line.
			reader.readLine();
			int hybridOpPlmn = -1;

			while ((line = reader.readLine()) != null) {
				String[] fields = line.split(",");
				// Fields up to index 9 are read, so shorter rows are logged and skipped.
				if (fields.length <= 11) {
					Log.e(logTag, "contenu ligne non conforme : " + line);
					continue;
				}

				if (isHybrid) {
					String mccStr = fields[1];
					String mncStr = fields[2];
					// A one-digit MNC is padded, so MCC "208" and MNC "1" give 20801.
					if (mncStr.length() == 1) {
						mncStr = "0" + mncStr;
					}
					try {
						hybridOpPlmn = Integer.parseInt(mccStr + mncStr);
					} catch (NumberFormatException e) {
						hybridOpPlmn = -1;
					}
				}

				int rawCid, localCid;
				try {
					rawCid = Integer.parseInt(fields[4]);
				} catch (NumberFormatException e) {
					rawCid = 0;
				}
				// The eNB id is the cell id divided by 256, so 256003 gives eNB 1000.
				int derivedEnbId = (int)(rawCid / 256.0);

				if ((!isHybrid && (derivedEnbId == enbId || derivedEnbId == altEnbId)) || (isHybrid && (hybridOpPlmn == plmn && derivedEnbId == enbId))) {
					// The local id is taken against whichever eNB matched, so 256003 under eNB
					// 1000 gives 3.
					if (derivedEnbId == altEnbId)
						localCid = rawCid - (altEnbId * 256);
					else
						localCid = rawCid - (enbId * 256);

					int sampleCount;
					try {
						sampleCount = Integer.parseInt(fields[9]);
					} catch (NumberFormatException e) {
						sampleCount = 0;
					}

					// Rows with 2 or fewer samples are left out.
					if (sampleCount > 2) {
						mlsFound++;
						int tac, pci;
						try { tac = Integer.parseInt(fields[3]); } catch (NumberFormatException e) { tac = 0; }
						try { pci = Integer.parseInt(fields[5]); } catch (NumberFormatException e) { pci = 0; }

						mlsCellIds.add(localCid);
						// Field 7 is taken as latitude and field 6 as longitude. An unreadable
						// position stays 0, which marks a cell with no position.
						float mlsLat, mlsLon;
						try { mlsLat = Float.parseFloat(fields[7]); mlsLon = Float.parseFloat(fields[6]); } catch (NumberFormatException e) { mlsLat = 0; mlsLon = 0; }
						mlsLatitudes.add(mlsLat);
						mlsLongitudes.add(mlsLon);
						mlsSampleCounts.add(sampleCount);
					}
				}
			}

			reader.close();
			stream.close();
		} catch (FileNotFoundException e) {
			Log.e(logTag, "ERREUR: Fichier " + "/Databases/MLS_" + operatorCode + "_LTE.csv" + " manquant");
		} catch (IOException e) {
			// A read error stops the loop, and rows already added are kept.
			Log.wtf(logTag, "Erreur reading date on line " + line, e);
			e.printStackTrace();
		}

		return mlsFound;
	}

	private void computeFrequencySectors() {
		// Frequencies [800, 800, 1800, -1] give frequencyCount 2 and maxSectorCount 2; frequencies
		// of 0 or below are not counted as a frequency.
		if (isHybrid) {
			ArrayList<Integer> freqList = new ArrayList<>();

			for (int i = 0; i < frequencies.size(); i++) {
				int freq = frequencies.get(i);
				if (freq > 0 && !freqList.contains(freq)) {
					freqList.add(freq);
				}
			}

			frequencyCount = freqList.size();

			for (Integer freq : freqList) {
				int occurrences = Collections.frequency(frequencies, freq);
				if (occurrences > maxSectorCount) {
					maxSectorCount = occurrences;
				}
			}

		} else {
			// 5 frequencies x 3 sectors of expected cell ids
			int[] expectedCids = bandHelper.buildChannelTable(plmn, enbId, sectorId);
			int cid1 = expectedCids[0], cid2 = expectedCids[1], cid3 = expectedCids[2];
			int cid4 = expectedCids[3], cid5 = expectedCids[4], cid6 = expectedCids[5];
			int cid7 = expectedCids[6], cid8 = expectedCids[7], cid9 = expectedCids[8];
			int cid10 = expectedCids[9], cid11 = expectedCids[10], cid12 = expectedCids[11];
			int cid13 = expectedCids[12], cid14 = expectedCids[13], cid15 = expectedCids[14];

			// A sector counts once if any frequency carries it, so maxSectorCount ranges from 0 to
			// 3.
			if ((cellIds.contains(cid1) | cellIds.contains(cid4)
					| cellIds.contains(cid7) | cellIds.contains(cid10) | cellIds.contains(cid13))) {
				++maxSectorCount;
			}
			if ((cellIds.contains(cid2) | cellIds.contains(cid5)
					| cellIds.contains(cid8) | cellIds.contains(cid11) | cellIds.contains(cid14))) {
				++maxSectorCount;
			}
			if ((cellIds.contains(cid3) | cellIds.contains(cid6)
					| cellIds.contains(cid9) | cellIds.contains(cid12) | cellIds.contains(cid15))) {
				++maxSectorCount;
			}
			// A frequency counts once if any of its three sectors is present. With cid1 and cid5
			// alone, this gives 2 frequencies and 2 sectors.
			if (cellIds.contains(cid1) | cellIds.contains(cid2) | cellIds.contains(cid3)) {
				++frequencyCount;
			}
			if (cellIds.contains(cid4) | cellIds.contains(cid5) | cellIds.contains(cid6)) {
				++frequencyCount;
			}
			if (cellIds.contains(cid7) | cellIds.contains(cid8) | cellIds.contains(cid9)) {
				++frequencyCount;
			}
			if (cellIds.contains(cid10) | cellIds.contains(cid11) | cellIds.contains(cid12)) {
				++frequencyCount;
			}
			if (cellIds.contains(cid13) | cellIds.contains(cid14) | cellIds.contains(cid15)) {
				++frequencyCount;
			}
		}
	}

	/**
	 * Merges MLS cells into the journal lists: it replaces the position of weak journal cells and
	 * appends the MLS-only cells.
	 */
	protected void mergeMlsCells() {
		int recordCount = loadMlsRecords();
		if (recordCount > 0) {
			Log.d(logTag, "mlsCidArray=" + mlsCellIds);
			int count = 0;
			int mlsSize = 0;

			for (count = 0; count < cellIds.size(); ++count) {
				int cid = cellIds.get(count);
				for (int i = 0; i < mlsCellIds.size(); ++i) {
					// A journal cell takes the MLS position only when its signal is below -90 or
					// above -44 and the MLS row has more than 25 samples; its signal slot then
					// holds that sample count.
					if (mlsCellIds.get(i) == cid
							&& (signalStrengths.get(count).intValue() < -90 || signalStrengths
									.get(count).intValue() > -44)
							&& mlsSampleCounts.get(i).intValue() > 25) {
						signalStrengths.set(count, mlsSampleCounts.get(i));
						cellLatitudes.set(count, mlsLatitudes.get(i));
						cellLongitudes.set(count, mlsLongitudes.get(i));
						fromJournal.set(count, false);
					}
				}
			}

			// Cells seen only in MLS get signal 1 and frequency -1. The positive signal gives them
			// the light weight in the mean, and -1 keeps them out of the hybrid frequency count.
			for (mlsSize = 0; mlsSize < mlsCellIds.size(); ++mlsSize) {
				int newCid = mlsCellIds.get(mlsSize);
				if (!cellIds.contains(newCid)) {
					cellIds.add(newCid);
					signalStrengths.add(1);
					frequencies.add(-1);
					cellLatitudes.add(mlsLatitudes.get(mlsSize));
					cellLongitudes.add(mlsLongitudes.get(mlsSize));
					fromJournal.add(false);
				}
			}

			onSearchDone();
		}
	}

	@Override
	public void run() {
		long startTime = MainActivity.nowMillis();
		Log.v(logTag, "Start! eNB " + enbId + " plmn=" + plmn + " [EaTh = "
				+ MainActivity.minRDelta + ", ρTh = " + MainActivity.minRho + "]");

		// For this PLMN the cells may also sit under eNB id minus 400000, which the MLS match
		// accepts too.
		if (plmn == 20815) {
			altEnbId = enbId - 400000;
		}

		try {
			Cursor cursor;
			// In the shared eNB range the query has no operator filter, since any operator may use
			// these ids; every query returns at most 15 cells, lowest CID first.
			if (enbId >= 1031000 && enbId <= 1047500) {
				cursor = journalDb
						.rawCursor("SELECT * FROM Journal WHERE eNB = "
								+ enbId
								+ " ORDER BY CID ASC LIMIT 15");
			} else if (plmn == 20815) {
				cursor = journalDb
						.rawCursor("SELECT * FROM Journal WHERE OP = '"
								+ MainActivity.operatorLabel(plmn)
								+ "' AND (eNB = "
								+ enbId
								+ " OR eNB = "
								+ (enbId - 400000)
								+ " OR eNB = "
								+ (enbId - 100000)
								+ ") ORDER BY CID ASC LIMIT 15");
			} else {
				cursor = journalDb
						.rawCursor("SELECT * FROM Journal WHERE OP = '"
								+ MainActivity.operatorLabel(plmn) + "' AND eNB = "
								+ enbId + " ORDER BY CID ASC LIMIT 15");
			}

			while (cursor.moveToNext()) {
				// The columns are read by position from SELECT *, so a change in the Journal
				// column order shifts these values.
				int cid = cursor.getInt(5);
				int signal = cursor.getInt(9);
				int earfcn = cursor.getInt(11);
				float lat = cursor.getFloat(6);
				float lon = cursor.getFloat(7);

				cellIds.add(cid);
				signalStrengths.add(signal);
				// The EARFCN is stored as a band, which computeMeanPosition compares with 2600.
				frequencies.add(OperatorConstants.bandForChannel(earfcn));
				cellLatitudes.add(lat);
				cellLongitudes.add(lon);
				fromJournal.add(true);

				// A signal of 0 or above counts as not measured.
				if (signal < 0) {
					++measuredCellCount;
				}
				// A signal from -70 to -45 sets hasSignalInRange, which becomes
				// AnfrSearchTask.includeInactive, so sites not in service are ranked too.
				if (signal < -44 && signal > -71) {
					hasSignalInRange = true;
				}
				// Keeps the newest value of column 12; it starts at 0, so values of 0 or below are
				// never kept.
				if (cursor.getInt(12) > latestTimestamp) {
					latestTimestamp = cursor.getInt(12);
				}
			}

			cursor.close();
			Log.v(logTag, "latest CID timestamp : " + latestTimestamp + " -> "
					+ MainActivity.formatDateTime(latestTimestamp));

			if (fusionEnabled) {
				mergeMlsCells();
			} else {
				mlsFound = -1;
			}

			// Order matters: counts come before pruning, pruneOutlier needs the mean, and
			// runSearch needs the meanDistance it leaves.
			if (cellIds.size() > 0) {
				countCells();
				computeFrequencySectors();
				computeMeanPosition();
				if (meanLatitude != 0.0) {
					pruneOutlier();
					runSearch();
				} else {
					statusMessage = "Données insuffisantes";
				}
			} else {
				statusMessage = "Pas de données";
			}

			Log.v(logTag, totalCellCount + " CID trouvés, " + retainedCellCount
					+ " retenus. Fréquences: " + frequencyCount
					+ ", Secteurs: " + maxSectorCount);
			Log.i(logTag, "Done in " + (MainActivity.nowMillis() - startTime) + " ms");

		} catch (NullPointerException e) {
			Log.w(logTag, "catch NullPointerException : no Context ! sniff!");
		}
	}

	private void onSearchDone() {
	}
}
