/*
 * Manages the hotspot profile SQLite database in two places: a bundled copy unzipped from the app
 * assets into internal storage, and an optional copy downloaded as a zip onto external storage,
 * with a zipped backup kept beside it. Callers construct an instance, which prepares the internal
 * copy, then pair dbOpen and dbClose on one thread and run the profile, wildcard and
 * encryption-profile queries and writes against the connection in mDB in between. dbOpen prefers a
 * usable external file and falls back to the internal one. The static extractSemephore flag
 * serializes download, restore and delete of the external file, while backupLock keeps most
 * profile writes from overlapping the backup zipping. Several failing lookups set mErrors and call
 * databaseExists, which restores the file from its backup, discards an unreadable file or starts a
 * background download, and a separate path compares an HTTP last-modified date on an interval kept
 * in shared preferences to fetch a newer internal copy.
 */
package com.ixvirio.hotspot.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class HotspotDB {
	private static final String TAG = "HotspotDB";
	private static final String DATABASE_NAME = "profile.db";
	private static final String DATABASE_TABLE = "profile";
	/**
	 * Name of the SharedPreferences file that holds the time of the last update check, the check
	 * interval in minutes and the last-modified string of the internal copy.
	 */
	public static final String SETTINGS_BUNDLE = "hotspotdb";
	public static final String SETTINGS_LAST_CHECK_DATE = "last-check-date";
	public static final String SETTINGS_UPDATE_CHECK_INTERVAL = "update-check-interval";
	public static final String SETTINGS_INTERNAL_DB_DATE = "internal-db-date";
	/**
	 * Table of per-network keys looked up by ssid and bssid; ensureEncProfile creates it, with the
	 * two index names below, when a database lacks it.
	 */
	private static final String PROFILE_ENC_TABLE = "profile_enc";
	private static final String PROFILE_ENC_IDX_SSID_BSSID = PROFILE_ENC_TABLE
			+ "_idx_ssid_bssid";
	private static final String PROFILE_ENC_IDX_BSSID = PROFILE_ENC_TABLE
			+ "_idx_bssid";
	/**
	 * Index names on the profile table, dropped by dropProfileIndices and recreated by
	 * createProfileIndices.
	 */
	private static final String PROFILE_IDX_PRIORITY_NAME = "idx_priority";
	private static final String PROFILE_IDX_SSID_NAME = "idx_ssid_cpid";
	private static final String PROFILE_IDX_WILDCARD_NAME = "idx_wildcard";
	/**
	 * Connection used by every query and write method; dbOpen assigns it and dbClose closes it.
	 */
	private SQLiteDatabase mDB = null;
	private Context mContext = null;
	/**
	 * Set by failing queries and writes; cleared by a successful open or by clearErrors.
	 */
	private boolean mErrors = false;
	/**
	 * True when mDB points at the file on external storage rather than at the internal copy.
	 */
	private boolean mUsingExternal = false;
	/**
	 * Read from the external_db boolean resource at construction; it makes openInternal open
	 * read-only and store the update interval.
	 */
	private boolean mExternalDbEnabled = false;
	/**
	 * Static, so each constructor overwrites it and every instance reports the outcome of the
	 * latest internal setup.
	 */
	private static boolean mInitialDbCorrupt = false;

	/*
	 * Buffer size used when copying database streams
	 */
	static final int STREAM_BUFFER_SIZE = 10 * 1024;
	private static final int SOCKET_TIMEOUT_VALUE = 60 * 1000; // one minute
	/**
	 * True while a download, restore or delete of the external file runs; startDownloading claims
	 * it with compareAndSet so only one caller wins, and finishedDownloading releases it.
	 */
	static AtomicBoolean extractSemephore = new AtomicBoolean(false);
	/**
	 * Held while the backup zip is written and around most profile writes, so a write issued in
	 * this process does not land halfway through the zipping.
	 */
	static Object backupLock = new Object();

	/*
	 * The minimum percentage of free space required on the storage holding
	 * the database
	 */
	private static final int MIN_FREEBLOCK_PERCENT = 10;
	/*
	 * The maximum number of statements in a single transaction
	 */
	private static final int MAX_TRANSACTION_STATEMENTS = 1024;

	/**
	 * Counts the file as valid when SQLite can open it, after making sure the profile_enc table
	 * and its indexes exist; the flags carry no OPEN_READONLY, so the file is opened read-write.
	 * Returns false for a missing file, while extractSemephore is held, or on any failure, and
	 * closes any connection it opened.
	 */
	static final boolean verifyDB(Context ctx, File d) {
		SQLiteDatabase db = null;
		boolean ret = false;
		if (!d.exists())
			Hotspot.hotspotLog(TAG, Log.WARN, "Profile db not downloaded");
		else {
			try {
				// Skipped while extractSemephore is held, so a file that is still being written or
				// replaced is not opened.
				if (!isDownloadingProfileDB()) {
					db = SQLiteDatabase.openDatabase(d.getAbsolutePath(), null,
							SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					if (db != null) {
						// The CREATE statements run on the checked file itself, so verification
						// also adds the table to a downloaded database that lacks it.
						ensureEncProfile(db);
						ret = true;
					}
				}
			} catch (SQLiteException e) {
				Hotspot.hotspotLog(TAG, Log.ERROR, "db not valid :"
						+ d.getAbsolutePath());
			} catch (Throwable t) {
				Hotspot.hotspotLogStackTrace(TAG, t);
			} finally {
				// db stays null both when the open threw and when a download was in progress, so
				// this log line also appears in those cases.
				if (db != null) {
					if (db.isOpen())
						db.close();
				} else
					Hotspot.hotspotLog(TAG, "Database " + DATABASE_NAME
							+ " does not exist");
			}
		}
		return ret;
	}

	/**
	 * Compares canonical paths, which resolve '..' parts and symbolic links, so an entry name such
	 * as '../x' is caught. The trailing separator keeps a sibling from matching: with dir '/a/db',
	 * the path '/a/dbx/f' does not start with '/a/db/'.
	 */
	private static boolean isInsideDirectory(String dir, File f)
			throws IOException {
		String base = new File(dir).getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		return f.getCanonicalPath().startsWith(base);
	}

	/**
	 * Closes quietly: null is ignored and a failure is only logged, so cleanup in finally blocks
	 * carries on with the remaining streams.
	 */
	private static void close(Closeable c) {
		if (c != null)
			try {
				c.close();
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Failed to close: " + c.toString());
			}
	}

	/*
	 * Returns the profile database directory on external storage, creating it
	 * when missing.
	 */
	static final String getDatabaseDirectory(Context ctx) {
		String dir = getExternalStorageDirectory(ctx);
		if (dir == null)
			return null;
		dir += "/databases";
		File dbdir = new File(dir);

		if (!dbdir.exists()) {
			Hotspot.hotspotLog(TAG, "creating " + dir);
			dbdir.mkdirs();
		}
		return dir;
	}

	/**
	 * Copies profile.db from the database directory into profile.db.zip in the same directory as a
	 * single entry named 'profile.db', which restoreBackup reads later. Runs only while the caller
	 * holds extractSemephore; otherwise it logs and returns false.
	 */
	private static boolean backupDatabase(Context ctx) {
		String rootdir;
		boolean ret = false;
		if ((rootdir = getDatabaseDirectory(ctx)) != null) {
			/*
			 * As a precursor to a Backup, a download must have been started but
			 * not necessarily complete
			 */
			if (isDownloadingProfileDB()) {
				// Taking backupLock here makes the locked profile writes wait until the database
				// file has been read in full.
				synchronized (backupLock) {
					BufferedInputStream origin = null;
					ZipOutputStream outZip = null;
					FileInputStream inStream = null;
					FileOutputStream outStream = null;
					try {
						int count;
						File db = new File(rootdir, "profile.db");
						File zip = new File(rootdir, "profile.db.zip");
						// Opening the output truncates any earlier backup before the new one is
						// written.
						outStream = new FileOutputStream(zip);
						outZip = new ZipOutputStream(new BufferedOutputStream(
								outStream));
						byte data[] = new byte[STREAM_BUFFER_SIZE];
						inStream = new FileInputStream(db);
						origin = new BufferedInputStream(inStream,
								STREAM_BUFFER_SIZE);
						ZipEntry entry = new ZipEntry("profile.db");
						outZip.putNextEntry(entry);
						while ((count = origin.read(data, 0, STREAM_BUFFER_SIZE)) != -1)
							outZip.write(data, 0, count);
						ret = true;
					} catch (Exception e) {
						Hotspot.hotspotLogStackTrace(TAG, e);
					} finally {
						// outZip is closed before outStream so that the zip's final records are
						// flushed through the buffer into the file.
						close(origin);
						close(inStream);
						close(outZip);
						close(outStream);
						Hotspot.hotspotLog(TAG, Log.INFO, "Backup complete");
					}
				}
			} else
				Hotspot.hotspotLog(TAG,
						"Backup called without lock; aborting");
		}
		return ret;
	}

	static boolean downloadAndUnzipExternalDb(Hotspot hs, Context ctx) {
		String dbdir = getDatabaseDirectory(ctx);
		if (dbdir == null)
			return false;
		HotspotPolicy p = new HotspotPolicy(ctx);
		int cpid = p.getValueInteger("ewfn-cpid");
		URL q;
		final String url = "http://"
				+ ResourceHelper.getString(ctx, "PROFILE") + "/" + cpid + "/"
				+ DATABASE_NAME + ".zip?uuid="
				+ HotspotService.getInstance().getHotspot().hotspotUuid();
		InputStream is = null;
		boolean ret = false;
		// Checked after the URL is built but before any connection is made, so a call without the
		// flag has no network side effect.
		if (!isDownloadingProfileDB()) {
			Hotspot.hotspotLog(TAG, Log.INFO,
					"Warning: downloadAndUnzipExternalDb called without semaphore locked");
			return false;
		}
		try {
			q = new URL(url);
			HttpURLConnection urlConnection = (HttpURLConnection) q
					.openConnection();
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setInstanceFollowRedirects(true);
			// Only the connect phase gets a 5 second limit; no read timeout is set here.
			urlConnection.setConnectTimeout(5000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);

			Hotspot.hotspotLog(TAG, Log.INFO, "Executing GET request for "
					+ q);
			Hotspot.hotspotLog(TAG, Log.INFO, "Getting response from server");
			is = urlConnection.getInputStream();

			// buffer for writing file
			byte[] buffer = new byte[STREAM_BUFFER_SIZE];
			Hotspot.hotspotLog(TAG, Log.INFO, "Begin reading the zip stream");

			// ZipInputStream decodes the response as it arrives, so the whole zip is never stored;
			// each read below returns data of the current entry only and gives -1 at that entry's
			// end.
			ZipInputStream zipstream = new ZipInputStream(is);
			ZipEntry zipentry;
			while ((zipentry = zipstream.getNextEntry()) != null) {
				File databaseTempFile = new File(dbdir, zipentry.getName()
						+ ".tmp");
				File databaseFile = new File(dbdir, zipentry.getName());
				// Both the temporary and the final name are checked, so an entry name that leaves
				// the directory aborts the whole download before anything is written for it.
				if (!isInsideDirectory(dbdir, databaseTempFile)
						|| !isInsideDirectory(dbdir, databaseFile)) {
					Hotspot.hotspotLog(TAG, Log.ERROR,
							"Invalid zip entry name: " + zipentry.getName());
					return false;
				}
				OutputStream ostream = null;
				boolean rename = false;

				// A temporary file left by an earlier attempt is removed before the new one is
				// written.
				if (databaseTempFile.exists()) {
					databaseTempFile.delete();
				}

				try {
					// write the file to disk
					ostream = new FileOutputStream(databaseTempFile);
					Hotspot.hotspotLog(TAG, Log.INFO,
							"Begin writing to file "
									+ databaseTempFile.getAbsolutePath());
					int read = 0;
					while ((read = zipstream.read(buffer)) > -1) {
						ostream.write(buffer, 0, read);
					}
					// Set only when the copy loop reached the entry's end without an exception.
					rename = true;
				} catch (IOException ex) {
					Hotspot.hotspotLog(TAG, Log.ERROR,
							"Error writing profile db "
									+ databaseTempFile.getAbsolutePath()
									+ "to memory");
					// A non-empty partial file is kept as attempt.db, replacing any earlier one,
					// instead of being renamed to the database name.
					File corruptProfileFile = new File(dbdir, "attempt.db");
					if (databaseTempFile.exists()
							&& databaseTempFile.length() > 0) {
						if (corruptProfileFile.exists()) {
							if (!corruptProfileFile.delete()) {
								Hotspot.hotspotLog(TAG, Log.INFO,
										"cant delete attemptdb - this may go badly");
							}
						}
						databaseTempFile.renameTo(corruptProfileFile);
					}
				} catch (Throwable t) {
					// Same handling as the IOException case above for any other Throwable thrown
					// while writing, including Errors.
					Hotspot.hotspotLog(TAG, Log.ERROR,
							"Error writing profile db "
									+ databaseTempFile.getAbsolutePath()
									+ "to memory");
					File corruptProfileFile = new File(dbdir, "attempt.db");
					if (databaseTempFile.exists()
							&& databaseTempFile.length() > 0) {
						if (corruptProfileFile.exists()) {
							if (!corruptProfileFile.delete()) {
								Hotspot.hotspotLog(TAG, Log.INFO,
										"cant delete profiledb - this may go badly");
							}
						}
						databaseTempFile.renameTo(corruptProfileFile);
					}
				} finally {
					if (ostream != null) {
						try {
							ostream.close();
						} catch (IOException ioex) {
							Hotspot.hotspotLog(TAG, Log.ERROR,
									"Error closing profile db ");
							// A failed close ends the whole download with false before the rename
							// is attempted.
							return false;
						}
					}
				}
				if (rename) {

					// An empty temporary file is neither renamed nor treated as an error;
					// processing moves on to the next entry.
					if (databaseTempFile.exists()
							&& databaseTempFile.length() > 0) {
						Hotspot.hotspotLog(TAG, Log.INFO, "Donwnload success");
						if (!databaseTempFile.renameTo(databaseFile))
							return false;
					}
				} else
					return false;
			}

			Hotspot.hotspotLog(TAG, Log.INFO, "Done writing to file");
			// In eval mode the successful download is reported as the PROFILE_DB_INIT_SUCCESS
			// feature action.
			if (HotspotService.getInstance().isEvalModeEnabled()) {
				Hotspot.hotspotLog(TAG,
						"adding PROFILE_DB_INIT_SUCCESS to eval mode");
				com.ixvirio.hotspot.service.EvalModeManager
						.processFeatureAction("PROFILE_DB_INIT_SUCCESS",
								null, ctx);
			}
			Hotspot.hotspotLog(TAG, Log.DEBUG,
					"Sync complete; backing up database");
			// Runs while the caller still holds extractSemephore, which backupDatabase requires;
			// its result does not affect the return value.
			backupDatabase(ctx);
			Hotspot.hotspotLog(TAG, Log.INFO,
					"Backup db now complete");
			ret = true;
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, Log.ERROR, "Exception: " + e.toString());
			Hotspot.hotspotLogStackTrace(TAG, e);
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				Hotspot.hotspotLog(TAG, "I/O Exception: " + e.toString());
				Hotspot.hotspotLogStackTrace(TAG, e);
				// A failure while closing the response turns an otherwise successful download into
				// false.
				ret = false;
			} finally {
				Hotspot.hotspotLog(TAG, Log.INFO, "Leaving download db");
			}
		}
		return ret;
	}

	private static String downloadInternalDb(Context ctx) {
		String profile = ResourceHelper.getString(ctx, "PROFILE");
		String lastmodified = null;
		File dbFile = null;
		dbFile = ctx.getDatabasePath(DATABASE_NAME + ".tmp");
		if (dbFile != null) {
			URL q;
			final String url = "http://" + profile + "/0/"
					+ ResourceHelper.getString(ctx, "regional_profile_selector")
					+ DATABASE_NAME + ".zip?uuid="
					+ HotspotService.getInstance().getHotspot().hotspotUuid();
			OutputStream os = null;

			Hotspot.hotspotLog("HotspotDB", "Checking " + url);

			try {
				// The temporary file is created or truncated before the lock is taken, so this
				// also happens when another download is running.
				os = new BufferedOutputStream(new FileOutputStream(dbFile));
			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotDB", "Exception opening output stream: " + e);
				return lastmodified;
			}

			// A caller that finds the flag set skips the download and returns null; callers that
			// pass the check are run one after another by downloadDbLock.
			if (!downloadSemephore) {
				synchronized (downloadDbLock) {
					downloadSemephore = true;
					InputStream is = null;
					ZipInputStream zipstream = null;
					try {
						q = new URL(url);
						HttpURLConnection urlConnection = (HttpURLConnection) q
								.openConnection();
						urlConnection.setAllowUserInteraction(false);
						urlConnection.setInstanceFollowRedirects(true);
						urlConnection.setConnectTimeout(5000);
						urlConnection.setRequestMethod("GET");
						urlConnection.setDoInput(true);

						Hotspot.hotspotLog(TAG, Log.INFO,
								"Executing GET request for "
										+ q);
						// The header is read before the body because its value is what
						// handleInternalDbUpdate stores as the new baseline date.
						lastmodified = urlConnection.getHeaderField("last-modified");
						if (lastmodified == null) {
							Hotspot.hotspotLog(TAG, "No last-modified header in request - assume it failed");
							// Returning here still runs the finally block below, which closes the
							// output and clears downloadSemephore.
							return null;
						}
						Hotspot.hotspotLog(TAG, Log.INFO, "Getting response from server");
						is = urlConnection.getInputStream();

						// buffer for writing file
						byte[] buffer = new byte[STREAM_BUFFER_SIZE];
						zipstream = new ZipInputStream(is);
						// Only the first zip entry is copied; any later entries are ignored.
						zipstream.getNextEntry();
						Hotspot.hotspotLog(TAG, "Begin writing to file");
						int read = 0;
						while ((read = zipstream.read(buffer)) > -1) {
							os.write(buffer, 0, read);
						}
						Hotspot.hotspotLog(TAG, "Done writing to file");
					} catch (Throwable e) {
						// Any failure deletes the partial temporary file and reports null.
						dbFile.delete();
						Hotspot.hotspotLog(TAG, "Throwable in downloadInternalDb "
								+ e);
						lastmodified = null;
					} finally {
						try {
							os.close();
							if (zipstream != null)
								zipstream.close();
							if (is != null)
								is.close();
						} catch (IOException ioex) {
							try {
								dbFile.delete();
							} catch (Exception ex) {
							}
							lastmodified = null;
						} finally {
							// Cleared in a nested finally so the flag is reset even when closing
							// throws.
							downloadSemephore = false;
						}
					}
				}
			}
		}
		return lastmodified;
	}

	/**
	 * Atomically claims extractSemephore and returns false when a download, restore or delete
	 * already holds it. A true result must be paired with finishedDownloading, which the callers
	 * do in finally blocks.
	 */
	static boolean startDownloading() {
		return extractSemephore.compareAndSet(false, true);
	}

	/**
	 * Only a snapshot; the flag can change right after it is read.
	 */
	public static boolean isDownloadingProfileDB() {
		return extractSemephore.get();
	}

	/**
	 * Releases the claim regardless of which thread took it.
	 */
	static void finishedDownloading() {
		extractSemephore.set(false);
	}

	/**
	 * Rebuilds profile.db from the first entry of profile.db.zip in the database directory,
	 * writing '<entry>.tmp' first and replacing the database only after the copy succeeded.
	 * Returns false when the directory is unavailable, the zip is missing, the entry name leaves
	 * the directory or copying fails. Returns true without restoring when another holder of
	 * extractSemephore is busy, so callers carry on as if nothing needed doing.
	 */
	public static boolean restoreBackup(Context ctx) {
		String rootdir;
		boolean ret = false;

		if ((rootdir = getDatabaseDirectory(ctx)) != null) {
			// Holding the flag keeps downloads and deletes away while profile.db is being
			// replaced.
			if (startDownloading()) {
				ZipInputStream inZip = null;
				FileInputStream inStream = null;
				try {
					byte data[] = new byte[STREAM_BUFFER_SIZE];
					File dbFile = new File(rootdir, DATABASE_NAME);
					File zip = new File(rootdir, DATABASE_NAME + ".zip");
					if (zip.exists()) {
						File corruptdbFile = new File(rootdir, DATABASE_NAME
								+ ".bad");
						inStream = new FileInputStream(zip);
						inZip = new ZipInputStream(inStream);
						ZipEntry zipentry = inZip.getNextEntry();
						// Set before the entry checks, so a zip with no entries ends as success
						// without touching profile.db.
						ret = true;
						// Only the temporary name is checked; the final target is profile.db
						// whatever the entry is called.
						if (zipentry != null
								&& !isInsideDirectory(rootdir, new File(rootdir,
										zipentry.getName() + ".tmp"))) {
							Hotspot.hotspotLog(TAG, Log.ERROR,
									"Invalid zip entry name: "
											+ zipentry.getName());
							ret = false;
							zipentry = null;
						}
						// only the first entry of the backup is restored
						if (zipentry != null) {
							File databaseTempFile = new File(rootdir,
									zipentry.getName() + ".tmp");
							OutputStream ostream = null;
							if (databaseTempFile.exists()) {
								databaseTempFile.delete();
							}

							try {
								// write the file to disk
								ostream = new FileOutputStream(databaseTempFile);
								Hotspot.hotspotLog(TAG, Log.INFO,
										"Begin writing to file "
												+ databaseTempFile
														.getAbsolutePath());
								int read = 0;
								while ((read = inZip.read(data)) > -1) {
									ostream.write(data, 0, read);
								}
							} catch (IOException ex) {
								Hotspot.hotspotLog(TAG, Log.ERROR,
										"Error writing profile db "
												+ databaseTempFile
														.getAbsolutePath()
												+ "to memory");
								ret = false;
							} finally {
								close(ostream);
							}

							// The existing profile.db is deleted first, then the temporary copy
							// takes its name.
							if (ret) {
								if (dbFile.exists())
									dbFile.delete();
								databaseTempFile.renameTo(dbFile);
							}
						}
					}
				} catch (Exception e) {
					Hotspot.hotspotLogStackTrace(TAG, e);
					ret = false;
				} finally {
					close(inZip);
					close(inStream);
					Hotspot.hotspotLog(TAG, Log.INFO, "Restore complete");
					// Released in finally so a failed restore does not block later downloads.
					finishedDownloading();
				}
			} else
				ret = true; // a restore or download already holds the lock
		}

		return ret;
	}

	/**
	 * Creates the profile_enc table and its two lookup indexes when absent; the IF NOT EXISTS
	 * clauses make repeated calls on an already prepared file do nothing. Logs and returns false
	 * if any statement fails.
	 */
	private static boolean ensureEncProfile(SQLiteDatabase db) {
		boolean ret = true;
		try {
			db.execSQL(String
					.format("CREATE TABLE IF NOT EXISTS %s (id INTEGER PRIMARY KEY AUTOINCREMENT, ssid VARCHAR(64), bssid CHAR(12), key VARCHAR(255));",
							PROFILE_ENC_TABLE));
			db.execSQL(String.format(
					"CREATE INDEX IF NOT EXISTS %s ON %s(ssid, bssid);",
					PROFILE_ENC_IDX_SSID_BSSID, PROFILE_ENC_TABLE));
			db.execSQL(String.format(
					"CREATE INDEX IF NOT EXISTS %s ON %s(bssid);",
					PROFILE_ENC_IDX_BSSID, PROFILE_ENC_TABLE));
		} catch (Exception ex) {
			Hotspot.hotspotLog(TAG, Log.ERROR,
					"Exception in ensureEncProfile() " + ex);
			Hotspot.hotspotLogStackTrace(TAG, ex);
			ret = false;
		}
		return ret;
	}

	private static final String getExternalStorageDirectory(Context ctx) {
		try {
			/*
			 * Prefer the app-specific external files directory; fall back to
			 * a folder on the shared external storage.
			 */
			File f = ctx.getExternalFilesDir(null);
			// getExternalFilesDir can return null when shared storage is not available, which
			// sends the code to the fallback below.
			if (f != null)
				return f.getAbsolutePath();
		} catch (Exception ex) {
			Hotspot.hotspotLog(TAG,
					"getExternalFilesDir() failed: " + ex.toString());
		}

		try {
			File storageDirectory = Environment.getExternalStorageDirectory();
			if (storageDirectory != null
					&& storageDirectory.getAbsolutePath() != null) {
				// The fallback keeps data in an 'ixvirio' folder at the external storage root,
				// creating it when missing.
				String extStorage = storageDirectory.getAbsolutePath()
						+ "/ixvirio";
				File f = new File(extStorage);
				if (!f.exists()) {
					Hotspot.hotspotLog(TAG, "creating " + extStorage);
					f.mkdirs();
				}
				return extStorage;
			}
		} catch (Exception ex) {
			Hotspot.hotspotLog(TAG,
					"Fallback getExternalStorageDirectory() failed: "
							+ ex.toString());
		}
		// null when both locations fail; callers treat null as no external storage.
		return null;
	}

	/**
	 * True only for MEDIA_MOUNTED; read-only media and every other state count as not writable.
	 */
	private static final Boolean isExternalWritableStorageAvailable() {
		boolean ewritable;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			ewritable = true;
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
			ewritable = false;
		else
			ewritable = false;
		return ewritable;
	}

    /**
     * Static map from each thread that opened a connection to its tracking record, shared by all
     * instances; dbOpen adds an entry or increments its count, and dbClose decrements the count
     * and removes the entry at zero.
     */
    private static HashMap<Thread,TrackingData> threadTracker = new HashMap<Thread,TrackingData>();

	/**
	 * Per-thread record of the connection the thread opened, how many unmatched dbOpen calls it
	 * has made, and whether that connection is the external file.
	 */
	private class TrackingData {
		SQLiteDatabase db = null;
		int count = 0;
		boolean external = false;
		public TrackingData(HotspotDB h) {
		}
	}

	/*
	 * Copies the bundled profile database from the assets into the app's
	 * database directory when it is missing, empty or deletion is requested.
	 */
	private static boolean doInitialDbSetup(Context ctx, boolean deleteexisting) {
		boolean ret = true;
		InputStream is = null;
		OutputStream os = null;
		ZipInputStream zipstream = null;
		int datawritten = 0;

		// The asset named profile.db is read as a zip whose first entry becomes the internal
		// database. For example, on a first start no file exists, so it is extracted, while on
		// later starts a non-empty file makes the method return true at once.
		File dir = ctx.getDatabasePath(DATABASE_NAME);
		if (dir != null) {
			File parent = dir.getParentFile();
			if (parent != null)
				parent.mkdirs();
		}

		// deleteexisting forces a fresh copy; otherwise only a missing or zero-length file is
		// replaced.
		if (deleteexisting) {
			Hotspot.hotspotLog(TAG, "Deleting existing profile db");
			if (dir != null)
				dir.delete();
		} else if (dir == null || (dir != null && (!dir.exists() || dir.length() <= 0)))
			Hotspot.hotspotLog(TAG, "profile db does not exist / is invalid ");
		else
			return ret;

		try {
			Hotspot.hotspotLog(TAG,
					"Trying to create internal db from zip file: " + dir);
			is = ctx.getAssets().open(DATABASE_NAME);
			// The asset is stored zipped under the database's name, so the stream is unwrapped
			// before copying.
			zipstream = new ZipInputStream(is);
			dir = ctx.getDatabasePath(DATABASE_NAME);
			if (!dir.getParentFile().exists()) {
				Hotspot.hotspotLog(TAG,
						"Creating Dirs:" + dir.getParentFile().getAbsolutePath());
				dir.getParentFile().mkdirs();
			}
			os = new FileOutputStream(dir);
			// Only the first entry is extracted; the read loop stops at that entry's end.
			zipstream.getNextEntry();
			int count;
			byte data[] = new byte[1024];
			while ((count = zipstream.read(data, 0, 1024)) > 0) {
				os.write(data, 0, count);
				datawritten += count;
			}
			Hotspot.hotspotLog(TAG, "Wrote " + datawritten + " bytes to "
					+ dir.getAbsolutePath());
		} catch (Throwable ex) {
			Hotspot.hotspotLog(TAG, "doInitialDbSetup throwable: " + ex.toString()
					+ " wrote " + datawritten + "bytes before failure");
			// A failure leaves whatever was written in place and returns false, which the
			// constructors record in mInitialDbCorrupt.
			ret = false;
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (IOException ioex) {
					Hotspot.hotspotLog(TAG, "IO Exception in doInitialDbSetup "
							+ ioex);
					Hotspot.hotspotLogStackTrace(TAG, ioex);
				}
			if (zipstream != null)
				try {
					zipstream.close();
				} catch (IOException ioex) {
					Hotspot.hotspotLog(TAG, "IO Exception in doInitialDbSetup "
							+ ioex);
					Hotspot.hotspotLogStackTrace(TAG, ioex);
				}
			if (is != null)
				try {
					is.close();
				} catch (IOException ioex) {
					Hotspot.hotspotLog(TAG, "IO Exception in doInitialDbSetup "
							+ ioex);
					Hotspot.hotspotLogStackTrace(TAG, ioex);
				}
		}
		if (ret)
			Hotspot.hotspotLog(TAG, "initial db setup completed");
		return ret;
	}

	/**
	 * True when the internal setup run by the most recent constructor failed.
	 */
	public synchronized boolean initialDbCorrupt() {
		return mInitialDbCorrupt;
	}

	/**
	 * Checks the internal copy only, not the external file.
	 */
	public static boolean databaseFileExists(Context ctx) {
		File dir = ctx.getDatabasePath(DATABASE_NAME);
		if (dir != null)
			return dir.exists();
		return false;
	}

	/**
	 * Not a pure query: through databaseExists it can restore the backup, delete an unreadable
	 * file or start a download thread.
	 */
	public static boolean isExternalDbAvailable(Context ctx) {
		return databaseExists(ctx);
	}

	/**
	 * Deletes the internal copy and extracts the bundled one again.
	 */
	public static boolean setupDatabase(Context ctx) {
		return doInitialDbSetup(ctx, true /* force */);
	}

	/**
	 * Returns true only when external storage is writable, no download is running and profile.db
	 * in the database directory opens. On the way it repairs: a missing file is restored from
	 * profile.db.zip, a file that fails verifyDB is deleted together with the zip, and a file
	 * still missing starts a background download. Example: with no profile.db and a good zip,
	 * restoreBackup recreates the file and the second verifyDB returns true; with neither, the
	 * first check fails and false is returned after the download thread starts.
	 */
	private static boolean databaseExists(Context ctx) {
		boolean ret = false;
		if (!isExternalWritableStorageAvailable())
			Hotspot.hotspotLog(TAG, "External storage not available");
		else {
			String rootdir = getDatabaseDirectory(ctx);
			if (rootdir == null) {
				Hotspot.hotspotLog(TAG,
						"databaseExists: getExternalStorageDirectory() returned null");
			} else {
				if (isDownloadingProfileDB()) {
					Hotspot.hotspotLog(TAG,
							"Already downloading the profile DB, but not ready yet");
				} else {
					try {
						File d = new File(rootdir, DATABASE_NAME);
						File zip = new File(rootdir, DATABASE_NAME + ".zip");
						if (!d.exists()) {
							Hotspot.hotspotLog(TAG, Log.WARN, "Attempting to restore profile DB");
							restoreBackup(ctx);
						}
						// Runs even right after a restore, so an unreadable backup is removed
						// instead of being restored again on the next call.
						if (!verifyDB(ctx, d)) {
							Hotspot.hotspotLog(TAG, Log.ERROR, "Database backup corrupt");
							d.delete();
							zip.delete();
						}
						// A fresh File is built after the deletes and existence is checked on disk
						// again.
						d = new File(rootdir, DATABASE_NAME);
						if (!d.exists()) {
							Hotspot.hotspotLog(TAG, "Database file " + d.getAbsolutePath() + " does not exist");
							startDownloadThread(ctx);
						} else
							ret = verifyDB(ctx, d);
					} catch (Exception e) {
						Hotspot.hotspotLog(TAG,
								"Exception in databaseExists (trying to download profile DB): "
										+ e.toString());
						Hotspot.hotspotLogStackTrace(TAG, e);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Opens profile.db on external storage in the caller's mode when databaseExists reports it
	 * usable; it does not look at mExternalDbEnabled, so a valid file there is used whenever it
	 * exists. An open failure starts a fresh download and returns false so that dbOpen falls back
	 * to the internal copy.
	 */
	@TargetApi(11)
	private boolean openExternal(int mode) {
		boolean ret = false;
		if (!isExternalWritableStorageAvailable())
			Hotspot.hotspotLog(TAG, "External storage not available");
		else {
			if (isExternalDbAvailable(mContext)) {
				if (isDownloadingProfileDB())
					Hotspot.hotspotLog(TAG, "Still setting up external DB");
				else {
					String rootdir = getDatabaseDirectory(mContext);
					try {
						// NO_LOCALIZED_COLLATORS is added to every open; mode is OR'd in so
						// OPEN_READONLY or OPEN_READWRITE passes through.
						mDB = SQLiteDatabase.openDatabase(rootdir + "/"
								+ DATABASE_NAME, null,
								(mode | SQLiteDatabase.NO_LOCALIZED_COLLATORS));
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							try {
								// Caches up to 20 compiled statements on this connection; the call
								// exists only from API 11, hence the version check.
								mDB.setMaxSqlCacheSize(20);
							} catch (java.lang.IllegalStateException e1) {
								Hotspot.hotspotLog(TAG, Log.INFO,
										"set cache size - no worries - " + e1.toString());
							}
						} else {
							Hotspot.hotspotLog(TAG, Log.INFO,
									"can't set cache size in gingerbread - no worries ");
						}

					} catch (SQLiteException e) {
						Hotspot.hotspotLog(
								TAG,
								"openExternal - exception: "
										+ e.toString());
						Hotspot.hotspotLogStackTrace(TAG, e);
						/*
						 * The database could not be opened; fetch a fresh copy
						 */
						startDownloadThread(mContext);
						return false;
					}

					mUsingExternal = true;
					mErrors = false;
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Opens the internal copy, read-only when the external database is enabled and read-write
	 * otherwise. With the external database enabled it also copies the 'period' value of the
	 * '__update' table into the update-check interval preference, which
	 * isUpdatedInternalDbCheckNeeded reads in minutes.
	 */
	private boolean openInternal() {
		boolean ret = false;
		File f = mContext.getDatabasePath(DATABASE_NAME);
		if (f != null) {
			/*
			 * Open read-only when an external database is in use
			 */
			int mode = (mExternalDbEnabled) ? SQLiteDatabase.OPEN_READONLY
					: SQLiteDatabase.OPEN_READWRITE;
			try {
				mDB = SQLiteDatabase.openDatabase(f.getPath(), null,
						(mode | SQLiteDatabase.NO_LOCALIZED_COLLATORS));
				// Turns on SQLiteDatabase's own locking for this connection, which several threads
				// may share through threadTracker.
				mDB.setLockingEnabled(true);
			} catch (Exception ex) {
				Hotspot.hotspotLog(TAG,
						"openInternal exception: " + ex);
				return false;
			}
			mUsingExternal = false;
			mErrors = false;

			if (mExternalDbEnabled) {
				int intValue = this.getDbUpdateCheckInterval();
				// -1 means no '__update' row or a read failure; the stored preference is then left
				// unchanged.
				if (intValue != -1) {
					SharedPreferences preferences = mContext
							.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
					SharedPreferences.Editor ed = preferences.edit();
					ed.putInt(SETTINGS_UPDATE_CHECK_INTERVAL, intValue);
					ed.commit();
				}
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * Reads 'period' from the first row of the '__update' table; -1 when the table is empty,
	 * missing or unreadable.
	 */
	private int getDbUpdateCheckInterval() {
		Cursor cursor = null;
		try {
			String[] columns = new String[] { "period" };
			cursor = mDB.query("__update", columns, null, null, null, null,
					null, null);
			if (cursor.getCount() > 0 && cursor.moveToFirst())
				return cursor.getInt(cursor.getColumnIndex("period"));
			return -1;
		} catch (Exception ex) {
			return -1;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * The instance value is fixed at construction, while the static overload below reads the
	 * external_db resource on every call.
	 */
	public synchronized boolean externalDbEnabled() {
		return mExternalDbEnabled;
	}

	public static boolean externalDbEnabled(Context ctx) {
		return ResourceHelper.getBoolean(ctx, "external_db");
	}

	/**
	 * Returns the current connection, which may be null or already closed.
	 */
	public SQLiteDatabase getDatabase() {
		return mDB;
	}

	/*
	 * Each dbOpen() must be matched by a dbClose() on the same thread.
	 */
	public final synchronized boolean dbOpen() {
		return dbOpen(SQLiteDatabase.OPEN_READONLY);
	}

	/**
	 * Gives the calling thread a connection: a thread already in threadTracker reuses its recorded
	 * connection and bumps its count, while any other thread opens the external file if usable,
	 * else the internal copy, and is recorded with count 1. The reuse path is reached only when
	 * mDB is null or closed; if mDB is open the call logs and returns false without counting. Also
	 * returns false when neither file opens, and sets mErrors on an unexpected exception.
	 */
	public final synchronized boolean dbOpen(int mode) {
		boolean ret;
		try {
			if (mDB != null && mDB.isOpen()) {
				Hotspot.hotspotLog(TAG, Log.ERROR,
						"dbOpen - request to open a connection in mode " + mode
								+ " but a connection is already open.");
				ret = false;
			} else {
				Thread t = Thread.currentThread();

				if (threadTracker.containsKey(t)) {
					TrackingData tracking = threadTracker.get(t);
					mDB = tracking.db;
					mUsingExternal = tracking.external;
					tracking.count++;
				} else {
					// openInternal runs only if openExternal failed; it ignores mode and picks
					// read-only or read-write from mExternalDbEnabled.
					if (!(openExternal(mode) || openInternal())) {
						Hotspot.hotspotLog(TAG,
								"dbOpen - could not open any database");
						return false;
					}
					TrackingData td = new TrackingData(this);
					td.db = mDB;
					td.external = mUsingExternal;
					td.count++;
					threadTracker.put(t, td);
				}
				ret = true;
			}
		} catch (Throwable e) {
			Hotspot.hotspotLog(TAG, "Exception in dbOpen: ");
			Hotspot.hotspotLogStackTrace(TAG, e);
			mErrors = true;
			ret = false;
		}

		return ret;
	}

	public synchronized boolean usingExternal() {
		return mUsingExternal;
	}

	/**
	 * Undoes one dbOpen of the calling thread, and the connection closes only when the thread's
	 * count reaches zero. A thread with no record closes it only when no thread is tracked at all;
	 * otherwise it logs every tracked thread and leaves it open. Example: open, open, close leaves
	 * count 1 and the database open; the next close removes the entry and closes it.
	 */
	public final synchronized void dbClose() {
		boolean keepOpen = false;
		try {
			Thread t = Thread.currentThread();
			if (mDB != null && mDB.isOpen()) {
				if (threadTracker.containsKey(t)) {
					TrackingData tracking = threadTracker.get(t);
					if (tracking.count > 0) {
						tracking.count--;
						if (tracking.count == 0) {
							threadTracker.remove(t);
						} else
							keepOpen = true;
					}
				} else {
					if (threadTracker.size() == 0) {
						Hotspot.hotspotLog(TAG,
								"Error: no threads are tracked  closing db!");
					} else {
						String s = String.format("<%s,%d>: ",
								new Object[] {t.getName(), t.getId()});
						Hotspot.hotspotLog(TAG,
								"Error: calling dbClose from a thread that did not open it - NOT closing it!");
						Hotspot.hotspotLog(TAG, "thread info:" + s);
						Iterator<Thread> threads = threadTracker.keySet().iterator();
						while (threads.hasNext()) {
							Thread trackedThread = threads.next();
							s = String.format("<%s,%d>: ",
									new Object[] {trackedThread.getName(), trackedThread.getId()});
							Hotspot.hotspotLog(TAG,
									"thread opened by :" + s);
						}
						keepOpen = true;
					}
				}
			}
		} catch (Exception ex) {
			Hotspot.hotspotLog(TAG, "Exception in dbClose: " + ex);
			Hotspot.hotspotLogStackTrace(TAG, ex);
			// After an unexpected exception the connection is closed rather than left open.
			keepOpen = false;
		} finally {
			if (!keepOpen && mDB != null && mDB.isOpen()) {
				// An open transaction is ended first; without a prior setTransactionSuccessful its
				// changes are rolled back.
				if (mDB.inTransaction())
					mDB.endTransaction();
				mDB.close();
			}
		}
	}

	/**
	 * False when there is no connection, since the resulting exception is caught.
	 */
	public synchronized boolean inTransaction() {
		boolean ret;
		try {
			ret = mDB.inTransaction();
		} catch (Exception ex) {
			Hotspot.hotspotLog(TAG, "Exception in inTransaction: " + ex);
			ret = false;
		}
		return ret;
	}

	/**
	 * Stops SQLite from waiting for data to reach the disk on each commit, trading durability on
	 * power loss for write speed; it applies to the current connection only.
	 */
	public final synchronized boolean disableWaitSynchronousWrite() {
		boolean ret = false;
		if (mDB != null) {
			try {
				mDB.execSQL("PRAGMA synchronous = OFF");
				ret = true;
			} catch (Exception ex) {
				Hotspot.hotspotLog(TAG,
						"Exception in disableWaitSynchronousWrite " + ex);
				Hotspot.hotspotLogStackTrace(TAG, ex);
			}
		}
		return ret;
	}

	/**
	 * Thin wrappers: failures, including a null mDB, are only logged and mErrors is not set, so
	 * callers must check inTransaction or isOpen themselves.
	 */
	public synchronized void transStart() {
		try {
			mDB.beginTransaction();
		} catch (Exception ex) {
			Hotspot.hotspotLog(TAG, "Exception in transStart: " + ex);
		}
	}

	/**
	 * Marks the current transaction to be committed by the next transEnd; transEnd without it
	 * rolls the transaction back.
	 */
	public synchronized void transSuccessful() {
		try {
			mDB.setTransactionSuccessful();
		} catch (Exception ex) {
			Hotspot.hotspotLog(TAG, "Exception in transSuccessful: " + ex);
		}
	}

	public synchronized void transEnd() {
		try {
			mDB.endTransaction();
		} catch (Exception ex) {
			Hotspot.hotspotLog(TAG, "Exception in transEnd: " + ex);
		}
	}

	/**
	 * Keeps the rollback journal in memory instead of a file for this connection, which speeds
	 * writes but means a crash during a transaction can leave the file corrupt.
	 */
	public final synchronized boolean enableJournalModeMemory() {
		boolean ret = false;
		if (mDB != null) {
			try {
				mDB.execSQL("PRAGMA journal_mode = MEMORY");
				ret = true;
			} catch (Exception ex) {
				Hotspot.hotspotLog(TAG, "Exception in enableJournalModeMemory "
						+ ex);
				Hotspot.hotspotLogStackTrace(TAG, ex);
			}
		}
		return ret;
	}

	/**
	 * Drops the three profile indexes; createProfileIndices recreates them, and IF EXISTS lets a
	 * missing index pass without error.
	 */
	public synchronized boolean dropProfileIndices() {
		boolean ret = false;
		if (mDB != null) {
			try {
				StringBuilder idx = new StringBuilder();
				idx.append("DROP INDEX IF EXISTS ");
				idx.append(PROFILE_IDX_PRIORITY_NAME);
				idx.append(";");
				mDB.execSQL(idx.toString());

				idx = new StringBuilder();
				idx.append("DROP INDEX IF EXISTS ");
				idx.append(PROFILE_IDX_SSID_NAME);
				idx.append(";");
				mDB.execSQL(idx.toString());

				idx = new StringBuilder();
				idx.append("DROP INDEX IF EXISTS ");
				idx.append(PROFILE_IDX_WILDCARD_NAME);
				idx.append(";");
				mDB.execSQL(idx.toString());

				ret = true;
			} catch (Exception ex) {
				Hotspot.hotspotLog(TAG, "Exception in dropProfileIndices " + ex);
				Hotspot.hotspotLogStackTrace(TAG, ex);
				mErrors = true;
			}
		}
		return ret;
	}

	/**
	 * Recreates the indexes on priority, on (ssid, cpid) for the ssid lookups and on wildcard for
	 * the pattern lookup; IF NOT EXISTS leaves present ones alone.
	 */
	public synchronized boolean createProfileIndices() {
		boolean ret = false;
		if (mDB != null) {
			try {
				StringBuilder idx = new StringBuilder();
				idx.append("CREATE INDEX IF NOT EXISTS ");
				idx.append(PROFILE_IDX_PRIORITY_NAME);
				idx.append(" ON ");
				idx.append(DATABASE_TABLE);
				idx.append(" (priority);");
				mDB.execSQL(idx.toString());

				idx = new StringBuilder();
				idx.append("CREATE INDEX IF NOT EXISTS ");
				idx.append(PROFILE_IDX_SSID_NAME);
				idx.append(" ON ");
				idx.append(DATABASE_TABLE);
				idx.append(" (ssid, cpid);");
				mDB.execSQL(idx.toString());

				idx = new StringBuilder();
				idx.append("CREATE INDEX IF NOT EXISTS ");
				idx.append(PROFILE_IDX_WILDCARD_NAME);
				idx.append(" ON ");
				idx.append(DATABASE_TABLE);
				idx.append(" (wildcard);");
				mDB.execSQL(idx.toString());

				ret = true;
			} catch (Exception ex) {
				Hotspot.hotspotLog(TAG, "Exception in dropProfileIndices " + ex);
				Hotspot.hotspotLogStackTrace(TAG, ex);
				mErrors = true;
			}
		}
		return ret;
	}

	public final synchronized boolean errors() {
		return mErrors;
	}

	public final synchronized void clearErrors() {
		mErrors = false;
	}

	public final synchronized boolean isOpen() {
		boolean ret;
		if (mDB == null || !mDB.isOpen()) {
			ret = false;
		} else {
			ret = true;
		}
		return ret;
	}

	/**
	 * Binds ssid, bssid and key to positions 1 to 3 of a statement from
	 * createSetEncProfileSqlStatement and runs it under backupLock, returning false on any
	 * failure. bindString rejects null, so a null field makes that row fail.
	 */
	private boolean setEncProfile(
			SQLiteStatement statement, String ssid, String bssid, String key) {
		boolean res = true;
		try {
			statement.bindString(1, ssid);
			statement.bindString(2, bssid);
			statement.bindString(3, key);
			synchronized (backupLock) {
				statement.execute();
			}
		} catch (Exception ex) {
			Hotspot.hotspotLog(TAG, Log.ERROR,
					"Exception in setEncProfile " + ex);
			Hotspot.hotspotLogStackTrace(TAG, ex);
			res = false;
		}
		return res;
	}

	/**
	 * Collects every profile row whose input column is 1. Returns null, not an empty list, when no
	 * row matches, when there is no connection or on error.
	 */
	public final synchronized ArrayList<HotspotProfile> getHiddenProfiles() {
		if (mDB == null) {
			Hotspot.hotspotLog(TAG,
					"getHiddenProfiles: null due to BAD PARAMETER");
			return null;
		}

		ArrayList<HotspotProfile> profiles = new ArrayList<HotspotProfile>();
		Cursor cursor = null;
		try {
			String[] columns = new String[] { "ssid", "cpid", "priority",
					"psk", "wep_key0", "input" };
			String selection = "input==1";
			cursor = mDB.query(DATABASE_TABLE, columns, selection, null, null,
					null, null, null);

			if (cursor == null || cursor.getCount() < 1) {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
				return null;
			}

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				HotspotProfile p = new HotspotProfile();
				p.ssid = cursor.getString(cursor.getColumnIndex("ssid"));
				p.cpid = cursor.getInt(cursor.getColumnIndex("cpid"));
				p.priority = cursor.getInt(cursor.getColumnIndex("priority"));
				p.psk = cursor.getString(cursor.getColumnIndex("psk"));
				p.wepkey = cursor.getString(cursor.getColumnIndex("wep_key0"));
				p.hidden = cursor.getInt(cursor.getColumnIndex("input")) == 0 ? false
						: true;
				profiles.add(p);
				if (cursor.isLast())
					break;
				cursor.moveToNext();
			}

			return profiles;
		} catch (Exception ex) {
			Hotspot.hotspotLog(TAG, "Exception in getHiddenProfile " + ex);
			Hotspot.hotspotLogStackTrace(TAG, ex);
			mErrors = true;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Reads jid from the first row of the meta table; null when the table is empty or on error.
	 */
	public final synchronized String getLastUpdateId() {
		Cursor cursor = null;
		try {
			String[] columns = new String[] { "jid" };
			cursor = mDB.query("meta", columns, null, null, null, null, null,
					null);
			String jid = null;

			if (cursor.getCount() > 0 && cursor.moveToFirst())
				jid = cursor.getString(cursor.getColumnIndex("jid"));

			return jid;
		} catch (Exception ex) {
			Hotspot.hotspotLog(TAG, "Exception in getLastUpdateId: " + ex);
			Hotspot.hotspotLogStackTrace(TAG, ex);
			mErrors = true;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Keeps meta as a single row: all rows are deleted and one is inserted with the given jid and
	 * initial_db 0, so getIsInitialDb reports false afterwards. A closed connection is first
	 * reopened read-write through dbOpen.
	 */
	public synchronized void setLastUpdateId(String param) {
		try {
			if (!mDB.isOpen()) {
				dbOpen(SQLiteDatabase.OPEN_READWRITE);
			}
			mDB.execSQL("DELETE FROM meta;");
			mDB.execSQL("INSERT INTO meta (jid, initial_db) VALUES (?, 0);",
					new Object[] { param });
		} catch (Exception ex) {
			Hotspot.hotspotLog(TAG, "Exception in setLastUpdateId: " + ex);
			Hotspot.hotspotLogStackTrace(TAG, ex);
			mErrors = true;
		}
	}

	/**
	 * True only when the first meta row has initial_db equal to 1; an empty table or an error
	 * gives false.
	 */
	public synchronized boolean getIsInitialDb() {
		boolean ret = false;

		Cursor cursor = null;
		try {
			String[] columns = new String[] { "initial_db" };
			cursor = mDB.query("meta", columns, null, null, null, null, null,
					null);

			if (cursor.getCount() <= 0 || !cursor.moveToFirst())
				return false;

			ret = (cursor.getInt(cursor.getColumnIndex("initial_db")) == 1);

		} catch (Exception ex) {
			Hotspot.hotspotLog(TAG, "Exception in getIsInitialDb: " + ex);
			Hotspot.hotspotLogStackTrace(TAG, ex);
			mErrors = true;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return ret;
	}

	/**
	 * Uses the timestamp of the classes.dex entry inside the installed APK as the build time; 0 on
	 * any failure.
	 */
	private static long getBuildDate(Context ctx) {
		long ret = 0;
		try {
			ApplicationInfo ai = null;
			ai = ctx.getPackageManager().getApplicationInfo(
					ctx.getPackageName(), 0);
			ZipFile zf = new ZipFile(ai.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			ret = ze.getTime();
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Sends a HEAD request to the same URL downloadInternalDb fetches and returns its
	 * last-modified header, or null on failure or when the header is absent; no body is
	 * transferred.
	 */
	private static String getProfileDbLastModifiedDate(Context ctx) {
		String profile = ResourceHelper.getString(ctx, "PROFILE");
		String lastmodified = null;

		final String dbUrl = "http://"
				+ profile
				+ "/0/"
				+ ResourceHelper.getString(ctx, "regional_profile_selector")
				+ DATABASE_NAME + ".zip?uuid="
				+ HotspotService.getInstance().getHotspot().hotspotUuid();

		try {
			URL url = new URL(dbUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestMethod("HEAD");
			urlConnection.setRequestProperty("User-Agent", Hotspot.userAgent());
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(false);

			// Asking for a header makes the connection perform the request, so connecting happens
			// here.
			lastmodified = urlConnection.getHeaderField("last-modified");
		} catch (ProtocolException e) {
			Hotspot.hotspotLog(TAG, "Protocol Exception in getProfileDbLastModifiedDate "
					+ e);
			Hotspot.hotspotLogStackTrace(TAG, e);
		} catch (MalformedURLException e) {
			Hotspot.hotspotLog(TAG, "MalformedURLException in getProfileDbLastModifiedDate "
					+ e);
			Hotspot.hotspotLogStackTrace(TAG, e);
		} catch (IOException e) {
			Hotspot.hotspotLog(TAG, "IO Exception in getProfileUpdate " + e);
			Hotspot.hotspotLogStackTrace(TAG, e);
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in getProfileUpdate " + e);
			Hotspot.hotspotLogStackTrace(TAG, e);
		}
		return lastmodified;
	}

	/**
	 * Compares the server's last-modified date with the stored SETTINGS_INTERNAL_DB_DATE, or with
	 * the APK build time when nothing is stored yet. Both strings are parsed in the HTTP date
	 * format with a US locale, so day and month names parse on any device locale. The last-check
	 * time is saved only after a successful parse, so a failed check is retried on the next call.
	 */
	static private boolean isNewInternalDbAvailable(Context ctx) {
		boolean ret = false;
		SharedPreferences preferences = ctx.getSharedPreferences(
				SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		Date previous;
		String date = preferences.getString(SETTINGS_INTERNAL_DB_DATE, null);
		SimpleDateFormat df = new SimpleDateFormat(
				"EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		if (date == null)
			previous = new Date(getBuildDate(ctx));
		else
			previous = null;

		/*
		 * Lightweight HEAD request for the server's last-modified date
		 */
		String lastmodified = getProfileDbLastModifiedDate(ctx);
		if (lastmodified == null)
			ret = false; // error or couldnt get modified date
		else {
			Date modified;
			try {
				if (previous == null)
					previous = df.parse(date);
				modified = df.parse(lastmodified);
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception parsing date: " + e);
				return false;
			}

			Calendar calendar = Calendar.getInstance();
			SharedPreferences.Editor ed = preferences.edit();
			ed.putLong(SETTINGS_LAST_CHECK_DATE, calendar.getTimeInMillis());
			ed.commit();

			// Strictly later: an equal date means no update.
			ret = modified.after(previous);
		}
		return ret;
	}

	/**
	 * True when no check has been recorded yet or the interval since the last one has passed. The
	 * interval is stored in minutes with a default of 10080; 10080 * 60 * 1000 gives 604,800,000
	 * ms, so a check made at time T blocks new checks until T plus one week.
	 */
	static private boolean isUpdatedInternalDbCheckNeeded(Context ctx) {
		boolean ret = true;
		SharedPreferences preferences = ctx.getSharedPreferences(
				SETTINGS_BUNDLE, Context.MODE_PRIVATE);

		long date = preferences.getLong(SETTINGS_LAST_CHECK_DATE, 0);
		if (date != 0) {
			int update_interval = preferences.getInt(
					SETTINGS_UPDATE_CHECK_INTERVAL, 10080); // one week in minutes
			long interval = update_interval * 60 * 1000;
			Calendar calendar = Calendar.getInstance();
			if (calendar.getTimeInMillis() < date + interval)
				ret = false;
			else {
				Hotspot.hotspotLog(TAG,
						"Internal DB check interval expired, check now");
			}
		}
		return ret;
	}

	/**
	 * Checks that, after reserving nbytes, the free blocks still number at least a tenth of all
	 * blocks on the filesystem holding the app's data directory. Example: 100,000 blocks of 4096
	 * bytes give a threshold of 10,000; with 15,000 free blocks and nbytes 8,192,000, which is
	 * 2,000 blocks, 13,000 remain, so the result is true. nbytes of zero or less reserves nothing,
	 * and a StatFs failure gives false.
	 */
	static boolean isInternalSpaceAvailable(Context ctx, int nbytes) {
		boolean ret = false;
		File path = ctx.getFilesDir();

		StatFs stat = null;
		try {
			stat = new StatFs(path.getParentFile().getAbsolutePath());
		} catch (Exception e) {
			return false;
		}

		int freeblocks = stat.getAvailableBlocks();
		if (nbytes > 0) {
			/* incoming number is system */
			nbytes /= stat.getBlockSize();
			// nbytes was just divided by the block size with integer division, so a partial block
			// is not reserved.
			freeblocks -= nbytes;
		}

		int freepct = stat.getBlockCount();

		// The block count divided by MIN_FREEBLOCK_PERCENT, which is 10, is the minimum number of
		// free blocks that must remain.
		freepct /= MIN_FREEBLOCK_PERCENT;
		ret = (freeblocks >= freepct);
		return ret;
	}

	/**
	 * Same rule as isInternalSpaceAvailable, measured on the filesystem of the external database
	 * directory; false when external storage is not writable.
	 */
	static boolean isExternalSpaceAvailable(Context hsctx, int nbytes) {
		boolean ret = false;
		String rootdir;
		StatFs stat = null;
		if (!isExternalWritableStorageAvailable())
			Hotspot.hotspotLog(TAG, "External storage not available");
		else if ((rootdir = getDatabaseDirectory(hsctx)) != null) {
			try {
				stat = new StatFs(rootdir);
			} catch (Exception e) {
				return false;
			}
			int freeblocks = stat.getAvailableBlocks();
			if (nbytes > 0) {
				/* incoming number is system */
				nbytes /= stat.getBlockSize();
				freeblocks -= nbytes;
			}

			int freepct = stat.getBlockCount();

			freepct /= MIN_FREEBLOCK_PERCENT;
			ret = (freeblocks >= freepct);
		}
		return ret;
	}

	/**
	 * Picks the filesystem to measure from the external_db resource.
	 */
	public static boolean isSpaceAvailable(Context hsctx, int nbytes) {
		boolean ret;
		if (externalDbEnabled(hsctx))
			ret = isExternalSpaceAvailable(hsctx, nbytes);
		else
			ret = isInternalSpaceAvailable(hsctx, nbytes);
		return ret;
	}

	/**
	 * Moves profile.db.tmp over profile.db in the external database directory; nothing happens
	 * when the temporary file is absent.
	 */
	public static void renameExternalDb(Context ctx) {
		if (!isExternalWritableStorageAvailable())
			Hotspot.hotspotLog(TAG, "External storage not available");
		else {
			String rootdir;
			if ((rootdir = getDatabaseDirectory(ctx)) != null) {
				File src = new File(rootdir, DATABASE_NAME + ".tmp");
				File dest = new File(rootdir, DATABASE_NAME);
				src.renameTo(dest);
			}
		}
	}

	/**
	 * Moves the file downloadInternalDb writes, profile.db.tmp, to the internal profile.db name.
	 */
	public static void renameInternalDb(Context ctx) {
		File src = ctx.getDatabasePath(DATABASE_NAME + ".tmp");
		File dest = ctx.getDatabasePath(DATABASE_NAME);
		if (src != null && dest != null)
			src.renameTo(dest);
	}

	/**
	 * forceInternal true deletes the internal copy and extracts the bundled one again; false
	 * extracts only when the copy is missing or empty. Either way the outcome goes into the shared
	 * mInitialDbCorrupt.
	 */
	public HotspotDB(Context context, boolean forceInternal) {
		mContext = context;
		mExternalDbEnabled = externalDbEnabled(context);
		mInitialDbCorrupt = !doInitialDbSetup(context, forceInternal);
	}

	/**
	 * Same as the two-argument constructor with forceInternal false.
	 */
	public HotspotDB(Context context) {
		mContext = context;
		mExternalDbEnabled = externalDbEnabled(context);
		mInitialDbCorrupt = !doInitialDbSetup(context, false);
	}

	public static boolean deleteExternalDb(Context ctx) {
		return deleteExternalDb(ctx, false);
	}

	/**
	 * Removes the external profile.db while holding extractSemephore; with deletenow the backup
	 * zip goes too, otherwise it stays so databaseExists can restore from it. Returns false when
	 * another holder has the flag, storage is not writable or the directory is unavailable.
	 */
	public static boolean deleteExternalDb(Context ctx, boolean deletenow) {
		boolean ret = false;

		Hotspot.hotspotLog(TAG, "deleteExternalDb called");
		if (startDownloading()) {
			try {
				if (isExternalWritableStorageAvailable()) {
					String rootdir;
					File db;

					if ((rootdir = getDatabaseDirectory(ctx)) == null)
						return ret;

					db = new File(rootdir, DATABASE_NAME);
					// mkdirs turns a missing path into an empty directory that the delete below
					// removes again; an existing file is left alone by mkdirs and then deleted.
					db.mkdirs();
					db.delete();
					Hotspot.hotspotLog(TAG,
							"deleteExternalDb deleted: " + db.getAbsolutePath());

					if (deletenow) {
						db = new File(rootdir, DATABASE_NAME + ".zip");
						db.delete();
						Hotspot.hotspotLog(TAG,
								"deleteExternalDb ZIP file deleted: "
										+ db.getAbsolutePath());
					}
					ret = true;
				} else
					Hotspot.hotspotLog(TAG, "External storage not available");
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG,
						"deleteExternalDb exception: " + e);
			} finally {
				// Released in finally, also after the early return above.
				finishedDownloading();
			}
		} else
			Hotspot.hotspotLog(TAG,
					"deleteExternalDb called while download in progress");
		return ret;
	}

	/**
	 * Runs only when the external database is enabled, then checks in order that the interval
	 * expired, the server date is newer and the download succeeded; the || short-circuits, so the
	 * HEAD request is sent only once the interval has passed. On success the new last-modified
	 * string is stored and becomes the baseline of the next comparison, while the downloaded file
	 * keeps its .tmp name.
	 */
	public static boolean handleInternalDbUpdate(Context ctx) {
		boolean ret;
		String date;
		if (!externalDbEnabled(ctx) || !isUpdatedInternalDbCheckNeeded(ctx)
				|| !isNewInternalDbAvailable(ctx)) {
			ret = false;
		} else if ((date = downloadInternalDb(ctx)) == null) {
			Hotspot.hotspotLog(TAG, "Internal DB download failed");
			ret = false;
		} else {
			SharedPreferences preferences = ctx.getSharedPreferences(
					SETTINGS_BUNDLE, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = preferences.edit();
			ed.putString(SETTINGS_INTERNAL_DB_DATE, date);
			ed.commit();
			Hotspot.hotspotLog(TAG, "internal DB updated: " + date);
			ret = true;
		}
		return ret;
	}

	/**
	 * Downloads the external database when storage is writable, the feature is enabled, no usable
	 * file exists and at least a tenth of the filesystem is free. isExternalDbAvailable may itself
	 * restore the backup and so make the download unneeded. The flag taken by startDownloading is
	 * released in finally, after both the download and the backup have finished.
	 */
	public static boolean handleExternalDbSetup(Hotspot hs, Context ctx) {
		boolean ret = false;

		if (!isExternalWritableStorageAvailable())
			Hotspot.hotspotLog(TAG, "External storage not available");
		else if (!externalDbEnabled(ctx))
			Hotspot.hotspotLog(TAG,
					"External DB handleExternalDbSetup aborting, External DB not enabled");
		else if (isExternalDbAvailable(ctx))
			Hotspot.hotspotLog(TAG,
					"External DB handleExternalDbSetup aborting, External DB is already available");
		else if (!isExternalSpaceAvailable(ctx, 0))
			Hotspot.hotspotLog(TAG,
					"External DB handleExternalDbSetup aborting, No Space Available");
		else {
			if (startDownloading()) {
				try {
					return downloadAndUnzipExternalDb(hs, ctx);
				} catch (Exception exc) {
					Hotspot.hotspotLog(TAG,
							"Exception downloading database: " + exc.toString());
					Hotspot.hotspotLogStackTrace(TAG, exc);
				} finally {
					finishedDownloading();
				}
			} else
				Hotspot.hotspotLog(TAG, "Already downloading the database");
		}
		return ret;
	}

	/*
	 * Looks up the profile for an SSID, falling back to wildcard profiles when
	 * none matches exactly.
	 */
	public final synchronized HotspotProfile getProfile(SSID ssid,
			boolean require_key) {
		HotspotProfile p = null;
		Cursor cursor = null;

		if (mDB == null || ssid == null) {
			Hotspot.hotspotLog(TAG, "getProfile: null due to BAD PARAMETER");
			return null;
		}

		try {
			String[] columns = new String[] { "ssid", "cpid", "priority",
					"psk", "wep_key0", "input" };
			String selection = "ssid=?";

			Hotspot.hotspotLog(TAG, "getProfile: " + ssid.toString());

			// Only the first matching row is used; with several rows for one ssid, which row comes
			// first is left to SQLite since no order is given.
			cursor = mDB.query(DATABASE_TABLE, columns, selection,
					new String[] { ssid.getString() }, null, null, null, null);

			if (cursor == null || cursor.getCount() <= 0
					|| !cursor.moveToFirst()) {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}

				// Wildcard patterns are consulted only when no row has the exact ssid.
				p = getProfileWildcard(ssid, require_key);
			} else {
				String psk = cursor.getString(cursor.getColumnIndex("psk"));
				String key = cursor
						.getString(cursor.getColumnIndex("wep_key0"));
				boolean hskey = (psk != null && psk.length() > 0)
						|| (key != null && key.length() > 0);
				// require_key must agree with whether the row has a non-empty psk or wep_key0: a
				// keyed row is returned only when a key is required and an open row only when none
				// is. A mismatch gives null without trying the wildcards.
				if (require_key != hskey)
					p = null;
				else {
					p = new HotspotProfile();
					p.ssid = ssid.getString();
					p.cpid = cursor.getInt(cursor.getColumnIndex("cpid"));
					p.priority = cursor.getInt(cursor.getColumnIndex("priority"));
					p.hidden = cursor.getInt(cursor.getColumnIndex("input")) == 0 ? false
							: true;
					p.psk = psk;
					p.wepkey = key;
				}
			}

		} catch (Exception ex) {
			Hotspot.hotspotLog(TAG, "Exception in getProfile " + ex);
			Hotspot.hotspotLogStackTrace(TAG, ex);
			p = null;
			mErrors = true;
			// Besides flagging the error, the lookup checks the external file, which may restore,
			// delete or re-download it.
			databaseExists(mContext);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return p;
	}

	/**
	 * True when a row matches both ssid and cpid; a null or empty ssid, no connection, or an error
	 * all give false. cpid is formatted into the SQL as an integer while ssid is bound as a
	 * parameter.
	 */
	public final boolean profileExists(String ssid, int cpid) {
		final String COL_NAME = "ssid";
		Cursor cursor = null;
		if (mDB == null || ssid == null || ssid.equals("")) {
			Hotspot.hotspotLog(TAG, "profileExists: false due to BAD PARAMETER");
			return false;
		}
		try {
			String[] columns = new String[] { COL_NAME, "cpid" };
			String selection = String.format("ssid=? AND cpid=%d", cpid);

			cursor = mDB.query(DATABASE_TABLE, columns, selection,
					new String[] { ssid }, null, null, null, null);

			if (cursor != null) {
				if (cursor.getCount() > 0 && cursor.moveToFirst())
					return true;
			}
		} catch (Exception ex) {
			Hotspot.hotspotLog(TAG, "Exception in profileExists: " + ex);
			Hotspot.hotspotLogStackTrace(TAG, ex);
			databaseExists(mContext);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return false;
	}

	/**
	 * Limit 1 stops at the first hit; any failure, including a null connection or ssid, gives
	 * false.
	 */
	public final boolean ssidExists(String ssid) {
		Cursor cursor = null;
		try {
			String[] columns = new String[] { "ssid" };
			cursor = mDB.query(DATABASE_TABLE, columns, "ssid=?",
					new String[] { ssid }, null, null, null, "1");

			if (cursor.getCount() > 0 && cursor.moveToFirst())
				return true;
		} catch (Exception ex) {
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return false;
	}

	/**
	 * Matches the network name against stored patterns: in '? like ssid' the stored ssid is the
	 * LIKE pattern and the scanned name is the value, and SQLite's LIKE ignores ASCII case by
	 * default. For example, the row added by addWildcard has the pattern '%', which matches any
	 * name. The first matching row is used, with the same key rule as getProfile.
	 */
	private final synchronized HotspotProfile getProfileWildcard(SSID ssid,
			boolean require_key) {

		final String COL_NAME = "ssid";
		Cursor cursor = null;
		HotspotProfile p = null;
		if (mDB == null || ssid == null)
			return null;

		try {
			String[] columns = new String[] { COL_NAME, "cpid", "priority",
					"psk", "wep_key0", "input" };
			String selection = "wildcard='1' and ? like " + COL_NAME;

			cursor = mDB.query(DATABASE_TABLE, columns, selection,
					new String[] { ssid.getString() }, null, null, null, null);

			if (cursor != null) {
				if (cursor.getCount() > 0 && cursor.moveToFirst()) {
					String psk = cursor.getString(cursor.getColumnIndex("psk"));
					String key = cursor.getString(cursor
							.getColumnIndex("wep_key0"));
					boolean hskey = (psk != null && psk.length() > 0)
							|| (key != null && key.length() > 0);

					if (require_key != hskey)
						p = null;
					else {
						p = new HotspotProfile();
						p.ssid = ssid.getString();
						p.cpid = cursor
								.getInt(cursor.getColumnIndex("cpid"));
						p.priority = cursor.getInt(cursor
								.getColumnIndex("priority"));
						p.hidden = cursor.getInt(cursor
								.getColumnIndex("input")) == 0 ? false
								: true;
						p.psk = psk;
						p.wepkey = key;
					}
				}
			}
		} catch (Exception ex) {
			Hotspot.hotspotLog(TAG, "Exception in getProfileWildcard " + ex);
			Hotspot.hotspotLogStackTrace(TAG, ex);
			mErrors = true;
			databaseExists(mContext);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return p;
	}

	/**
	 * Looks up by the hex form of the SSID together with the BSSID.
	 */
	public HotspotEncProfile getEncProfile(SSID ssid) {
		return getEncProfile(ssid.getHexSsid(), ssid.getBssid());
	}

	/*
	 * Looks up the encryption profile stored for a BSSID.
	 */
	public final synchronized HotspotEncProfile getEncProfile(String bssid) {
		final String COL_NAME = "ssid";
		final String COL_KEY = "key";
		Cursor cursor = null;
		HotspotEncProfile p = null;
		if (mDB == null || bssid == null) {
			Hotspot.hotspotLog(TAG, Log.ERROR,
					"getEncProfile(): null due to BAD PARAMETER");
			return null;
		}

		Hotspot.hotspotLog(TAG, Log.INFO, "getEncProfile(): " + bssid);
		try {
			String[] columns = new String[] { COL_KEY, COL_NAME };
			String selection = "bssid = ?";
			// The ssid in the result comes from the first row stored for this bssid.
			cursor = mDB.query(PROFILE_ENC_TABLE, columns, selection,
					new String[] { bssid }, null, null, null, null);

			if (cursor != null) {
				if (cursor.getCount() > 0 && cursor.moveToFirst()) {
					String ssid = cursor
							.getString(cursor.getColumnIndex(COL_NAME));
					String key = cursor
							.getString(cursor.getColumnIndex(COL_KEY));
					p = new HotspotEncProfile(ssid, bssid, key);
				}
			}

		} catch (Exception ex) {
			Hotspot.hotspotLog(TAG, Log.ERROR,
					"Exception in getEncProfile(): " + ex);
			Hotspot.hotspotLogStackTrace(TAG, ex);
			mErrors = true;
			databaseExists(mContext);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return p;
	}

	/*
	 * Looks up the encryption profile stored for an SSID and BSSID pair.
	 */
	public final synchronized HotspotEncProfile getEncProfile(String ssid, String bssid) {
		final String COL_KEY = "key";
		Cursor cursor = null;
		HotspotEncProfile p = null;
		if (mDB == null || ssid == null || bssid == null) {
			Hotspot.hotspotLog(TAG, Log.ERROR,
					"getEncProfile(): null due to BAD PARAMETER");
			return null;
		}

		Hotspot.hotspotLog(TAG, Log.INFO, "getEncProfile(): " + ssid + ", " + bssid);
		try {
			String[] columns = new String[] { COL_KEY };
			String selection = "ssid = ? and bssid = ?";
			// Only the key is read; the ssid and bssid in the result are the arguments.
			cursor = mDB.query(PROFILE_ENC_TABLE, columns, selection,
					new String[] { ssid, bssid }, null, null, null, null);

			if (cursor != null) {
				if (cursor.getCount() > 0 && cursor.moveToFirst()) {
					String key = cursor.getString(cursor
							.getColumnIndex(COL_KEY));
					p = new HotspotEncProfile(ssid, bssid, key);
				}
			}

		} catch (Exception ex) {
			Hotspot.hotspotLog(TAG, Log.ERROR,
					"Exception in getEncProfile(): " + ex);
			Hotspot.hotspotLogStackTrace(TAG, ex);
			mErrors = true;
			databaseExists(mContext);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return p;
	}

	/**
	 * Returns the cpid of the first row with a non-zero cpid, or -1 when there is none or the
	 * query fails. A row whose cpid is -1, such as the one addWildcard inserts, also passes the
	 * filter and returns the same -1.
	 */
	public int getExternalDbCpid() {
		Cursor cursor = null;
		try {
			String[] columns = new String[] { "cpid" };
			cursor = mDB.query(DATABASE_TABLE, columns, "cpid!=0", null, null,
					null, null, "1");
			if (cursor.getCount() > 0 && cursor.moveToFirst())
				return cursor.getInt(cursor.getColumnIndex("cpid"));
			return -1;
		} catch (Exception ex) {
			return -1;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * True when the row with id -1, which addWildcard writes, is present.
	 */
	public final boolean wildCardExists() {
		Cursor cursor = null;
		boolean ret = false;

		try {
			String[] columns = new String[] { "id" };
			String selection = "id=-1";

			cursor = mDB.query(DATABASE_TABLE, columns, selection, null, null,
					null, null, "1");

			if (cursor != null) {
				if (cursor.getCount() > 0 && cursor.moveToFirst())
					ret = true;
			}
		} catch (Exception ex) {
			ret = false;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return ret;
	}

	/**
	 * Returns every profile row of one cpid; null for a negative cpid, no connection, no rows or
	 * an error, so the list is never empty.
	 */
	public final synchronized ArrayList<HotspotProfile> getProfilesForCpid(int cpid) {
		ArrayList<HotspotProfile> profiles = null;
		Cursor cursor = null;

		if (mDB == null || cpid < 0) {
			Hotspot.hotspotLog(TAG,
					"getProfilesForCpid: null due to BAD PARAMETER");
			return null;
		}

		profiles = new ArrayList<HotspotProfile>();
		try {
			String[] columns = new String[] { "ssid", "cpid", "priority",
					"psk", "wep_key0", "input" };
			// cpid is an int, so concatenating it into the selection adds only digits and an
			// optional minus sign.
			String selection = "cpid==" + cpid;

			cursor = mDB.query(DATABASE_TABLE, columns, selection, null, null,
					null, null, null);

			if (cursor == null || cursor.getCount() < 1) {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
				return null;
			}

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				HotspotProfile p = new HotspotProfile();
				p.ssid = cursor.getString(cursor.getColumnIndex("ssid"));
				p.cpid = cursor.getInt(cursor.getColumnIndex("cpid"));
				p.priority = cursor.getInt(cursor.getColumnIndex("priority"));
				p.psk = cursor.getString(cursor.getColumnIndex("psk"));
				p.wepkey = cursor.getString(cursor.getColumnIndex("wep_key0"));
				p.hidden = cursor.getInt(cursor.getColumnIndex("input")) == 0 ? false
						: true;
				profiles.add(p);
				if (cursor.isLast())
					break;
				cursor.moveToNext();
			}

		} catch (Exception ex) {
			Hotspot.hotspotLog(TAG, "Exception in getProfilesForCpid " + ex);
			Hotspot.hotspotLogStackTrace(TAG, ex);
			profiles = null;
			mErrors = true;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return profiles;
	}

	/**
	 * Binds ssid and cpid to the two placeholders of a statement from
	 * createDeleteProfileSqlStatement and runs it under backupLock. executeUpdateDelete needs API
	 * 11, so older versions return false without deleting.
	 */
	@TargetApi(11)
	public final synchronized boolean deleteProfile(SQLiteStatement statement,
			String ssid, int cpid) {
		boolean ret = true;

		if (mDB != null && statement != null) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					synchronized (backupLock) {
						statement.bindString(1, ssid);
						statement.bindLong(2, cpid);
						statement.executeUpdateDelete();
					}
				} else {
					Hotspot.hotspotLog(TAG,
							"Can't delete using executeUpdateDelete using Gingerbread - FixMe");
					ret = false;
				}
			} catch (Exception ex) {
				Hotspot.hotspotLogStackTrace(TAG, ex);
				ret = false;
			}
		} else
			ret = false;

		return ret;
	}

	/**
	 * With a null ssid every row of the cpid is deleted; otherwise only the row matching both.
	 */
	public final synchronized boolean deleteProfile(String ssid, int cpid) {
		boolean ret = false;
		if (mDB != null) {
			try {
				synchronized (backupLock) {
					if (ssid != null)
						mDB.execSQL("DELETE FROM " + DATABASE_TABLE
								+ " WHERE cpid=" + cpid + " and ssid=?;",
								new Object[] { ssid });
					else
						mDB.execSQL("DELETE FROM " + DATABASE_TABLE
								+ " WHERE cpid=" + cpid + ";");
					ret = true;
				}
			} catch (Exception ex) {
				Hotspot.hotspotLogStackTrace(TAG, ex);
			}
		}
		return ret;
	}

	/*
	 * Adds the catch-all wildcard profile (id -1, ssid pattern '%').
	 */
	public synchronized boolean addWildcard() {
		boolean ret = false;
		if (mDB != null) {
			try {
				String sql = "";

				sql = "INSERT OR REPLACE INTO " + DATABASE_TABLE
						+ " (id,ssid,priority,wildcard,any,input,psk,"
						+ "wep_key0,cpid) ";

				// Produces id -1, ssid '%', priority 100, wildcard 1, any 0, input 0, empty psk
				// and wep_key0, and cpid -1. The '%' is passed as an argument, so String.format
				// inserts it literally instead of reading it as a format code.
				sql += String.format(
						" VALUES (%d, '%s', %d, %d, %d, %d, '%s', '%s', %d);",
						-1, "%", 100, 1, 0, 0, "", "", -1);
				mDB.execSQL(sql);
			} catch (Exception ex) {
				Hotspot.hotspotLog(TAG, "Exception in addWildcard " + ex);
				Hotspot.hotspotLogStackTrace(TAG, ex);
				mErrors = true;
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * Removes the wildcard row added by addWildcard; other rows flagged as wildcard are kept.
	 */
	public synchronized boolean deleteWildcard() {
		boolean ret = true;
		if (mDB != null) {
			try {
				mDB.execSQL("DELETE FROM " + DATABASE_TABLE + " WHERE id=-1;");
			} catch (Exception ex) {
				Hotspot.hotspotLog(TAG, "Exception in deleteWildcard " + ex);
				Hotspot.hotspotLogStackTrace(TAG, ex);
				mErrors = true;
			}
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Binds six values by position to a prepared insert and runs executeInsert; a null psk or
	 * wepkey is bound as an empty string, since bindString rejects null. The caller owns the
	 * statement and closes it.
	 */
	public final synchronized boolean addProfile(SQLiteStatement statement,
			String ssid, int cpid, boolean wildcard, String psk, String wepkey,
			int priority) {

		boolean ret = true;

		if (mDB != null && statement != null) {
			try {
				statement.bindString(1, ssid);
				statement.bindLong(2, cpid);
				statement.bindLong(3, wildcard ? 1 : 0);
				statement.bindString(4, psk == null ? "" : psk);
				statement.bindString(5, wepkey == null ? "" : wepkey);
				statement.bindLong(6, priority);
				statement.executeInsert();
			} catch (Exception ex) {
				Hotspot.hotspotLog(TAG, "Exception in addProfile " + ex);
				Hotspot.hotspotLogStackTrace(TAG, ex);
				mErrors = true;
				ret = false;
			}
		} else
			ret = false;

		return ret;
	}

	/**
	 * Builds an INSERT OR REPLACE that stores at most one key column: wepkey wins when both keys
	 * are given, psk is used when only it is set, and with neither the row gets no key. Example:
	 * psk 'p' with wepkey 'w' stores only wep_key0 'w'. ssid and the key are bound, while cpid,
	 * wildcard and priority are integers placed in the SQL text.
	 */
	public final synchronized boolean addProfile(String ssid, int cpid,
			boolean wildcard, String psk, String wepkey, int priority) {

		boolean ret;

		if (mDB != null) {
			try {
				String sql;
				Object[] args;
				int wc = (wildcard == true) ? 1 : 0;

				if (wepkey != null) {
					sql = "INSERT OR REPLACE INTO " + DATABASE_TABLE
							+ " (ssid,cpid,wildcard,wep_key0,priority) "
							+ " VALUES (?, " + cpid + ", " + wc
							+ ",?," + priority + ");";
					args = new Object[] { ssid, wepkey };
				} else if (psk != null) {
					sql = "INSERT OR REPLACE INTO " + DATABASE_TABLE
							+ " (ssid,cpid,wildcard,psk,priority) "
							+ " VALUES (?, " + cpid + ", " + wc
							+ ",?," + priority + ");";
					args = new Object[] { ssid, psk };
				} else {
					sql = "INSERT OR REPLACE INTO " + DATABASE_TABLE
							+ " (ssid,cpid,wildcard,priority) "
							+ " VALUES (?, " + cpid + ", " + wc
							+ "," + priority + ");";
					args = new Object[] { ssid };
				}

				synchronized (backupLock) {
					mDB.execSQL(sql, args);
				}
			} catch (Exception ex) {
				Hotspot.hotspotLog(TAG, "Exception in addProfile " + ex);
				Hotspot.hotspotLogStackTrace(TAG, ex);
				mErrors = true;
			}
			ret = true;
		} else
			ret = false;

		return ret;
	}

	/**
	 * Deletes every row of the profile table, the wildcard row included; a failure also triggers
	 * the databaseExists check.
	 */
	public final synchronized boolean clearProfiles() {
		boolean ret;

		if (mDB != null) {
			try {
				synchronized (backupLock) {
					mDB.execSQL("DELETE FROM " + DATABASE_TABLE + ";");
					ret = true;
				}
			} catch (Exception ex) {
				Hotspot.hotspotLog(TAG, "Exception in clearProfiles " + ex);
				Hotspot.hotspotLogStackTrace(TAG, ex);
				mErrors = true;
				ret = false;
				databaseExists(mContext);
			}
		} else
			ret = false;

		return ret;
	}

	/**
	 * Compiled against the current connection, so the statement is valid only while that
	 * connection stays open; the caller closes it.
	 */
	public final SQLiteStatement createAddProfileSqlStatement() {
		if (mDB == null) {
			return null;
		}
		return mDB.compileStatement(String.format("INSERT INTO %s " +
				"(ssid, priority, wildcard, psk, wep_key0, cpid) " +
				"VALUES (?, ?, ?, ?, ?, ?)", DATABASE_TABLE));
	}

	/**
	 * Placeholders are ssid then cpid, the order in which deleteProfile binds them.
	 */
	public final SQLiteStatement createDeleteProfileSqlStatement() {
		if (mDB == null) {
			return null;
		}
		return mDB.compileStatement(String.format("DELETE FROM %s " +
				"WHERE ssid = ? AND cpid = ?", DATABASE_TABLE));
	}

	/**
	 * Placeholders in order: priority, wildcard, psk, wep_key0, ssid, cpid.
	 */
	public final SQLiteStatement createUpdateProfileSqlStatement() {
		if (mDB == null) {
			return null;
		}
		return mDB.compileStatement(String.format("UPDATE %s " +
				"SET priority = ?, wildcard = ?, psk = ?, " +
				"wep_key0 = ? WHERE ssid = ? AND cpid = ?", DATABASE_TABLE));
	}

	/**
	 * Binds six values by position to a prepared update and runs it under backupLock; null keys
	 * are bound as empty strings.
	 */
	public final synchronized boolean updateProfile(SQLiteStatement statement,
			String ssid, int cpid, boolean wildcard, String psk, String wepkey,
			int priority) {

		boolean ret;

		if (mDB != null && statement != null) {
			try {
				synchronized (backupLock) {
					statement.bindLong(1, cpid);
					statement.bindLong(2, wildcard ? 1 : 0);
					statement.bindString(3, psk == null ? "" : psk);
					statement.bindString(4, wepkey == null ? "" : wepkey);
					statement.bindString(5, ssid);
					statement.bindLong(6, priority);
					statement.execute();
					ret = true;
				}
			} catch (Exception ex) {
				Hotspot.hotspotLog(TAG, "Exception in updateProfile " + ex);
				Hotspot.hotspotLogStackTrace(TAG, ex);
				mErrors = true;
				ret = false;
			}
		} else
			ret = false;

		return ret;
	}

	/**
	 * Applies up to statementsInTransaction entries from the shared iterator and returns how many
	 * ran, or -1 as soon as one fails. The iterator advances in place, so the next call continues
	 * where this one stopped.
	 */
	private int updateEncProfile(SQLiteStatement statement, int statementsInTransaction, Iterator<HotspotEncProfile> i) {
		int j = 0;
		int transactionCount = 0;
		for (; j < statementsInTransaction; ++j) {
			if (!i.hasNext()) {
				break;
			}

			HotspotEncProfile p = i.next();
			
			if(!setEncProfile(statement, p.getSsid(), p.getBssid(), p.getKey())) {
				return -1; // update failed
			}
			
			++transactionCount;
		}
		
		return transactionCount;
	}

	/**
	 * INSERT OR REPLACE into profile_enc with ssid, bssid and key as placeholders 1 to 3, the
	 * positions setEncProfile binds.
	 */
	private SQLiteStatement createSetEncProfileSqlStatement(SQLiteDatabase db) {
		return db.compileStatement(String.format("INSERT OR REPLACE INTO %s " +
				"(ssid, bssid, key) " +
				"VALUES (?, ?, ?)", PROFILE_ENC_TABLE));
	}
	
	/**
	 * Writes the collection in transactions of at most 1024 rows, committing each batch before the
	 * next starts. A full batch means more may follow, so the loop repeats until a batch comes out
	 * short; 2,500 updates run as 1,024, 1,024 and 452. A failing row returns false at once, and
	 * transEnd without transSuccessful rolls its batch back while earlier batches stay committed.
	 * An empty collection succeeds, and a closed connection or an open transaction fails before
	 * anything is written.
	 */
	public final synchronized boolean updateEncProfile(Collection<HotspotEncProfile> updates) {
		
		if (updates == null || updates.isEmpty()) {
			return true;
		}

		if (!isOpen() || inTransaction()) {
			Hotspot.hotspotLog(TAG, Log.ERROR,
					"updateEncProfile(): db not in good state."
					+ "  Needs to be open and not in a transaction.");
			return false;
		}
		
		Iterator<HotspotEncProfile> i = updates.iterator();
		int transactionCount = 0;
		int appliedCount = 0;
		do {
			// Each iteration is a new transaction
			transStart();
			try {
				// Each batch compiles its own statement and closes it inside the transaction.
				SQLiteStatement statement = createSetEncProfileSqlStatement( mDB );
				try {
					transactionCount = updateEncProfile(statement,
							MAX_TRANSACTION_STATEMENTS, i);
					
					if (transactionCount == -1) {
						Hotspot.hotspotLog(TAG, Log.ERROR,
								"updateEncProfile() - update failed.");
						return false;
					}
					
					appliedCount += transactionCount;
				} finally {
					statement.close();
				}
				
				// Commit what we have.
				transSuccessful();
			} finally {
				transEnd();
			}
		} while (transactionCount == MAX_TRANSACTION_STATEMENTS);
		
		int size = updates.size();
		if (appliedCount != size) {
			Hotspot.hotspotLog(TAG, Log.WARN, String.format(
					"updateEncProfile() - applied %d out of %d updates.",
					appliedCount, size));
			return false;
		}

		return true;
	}
	
	/**
	 * Starts a background thread that runs handleExternalDbSetup for the service's hotspot. The
	 * preconditions are checked only when no download is running: the device must be on WiFi, the
	 * terms must be accepted and the hotspot logged in, and a missing login also asks the service
	 * to log in with the reason 'profile download'. When a download is already running the thread
	 * still starts, and handleExternalDbSetup then returns without downloading.
	 */
	private static void startDownloadThread(Context ctx) {
		if (!isDownloadingProfileDB()) {
			if (!CoreUtils.isWifiConnected(ctx, null)) {
				Hotspot.hotspotLog(TAG, Log.WARN, "Not downloading profile DB: not on WiFi");
				return;
			}
			HotspotService hss = HotspotService.getInstance();
			if (!hss.getGlobalTCAccepted()) {
				Hotspot.hotspotLog(TAG, Log.WARN, "Not downloading profile DB - we have not accepted TC's");
				return;
			}

			if (!hss.isLoggedInToWifi()) {
				Hotspot.hotspotLog(TAG, Log.WARN, "Not downloading profile DB - We have not logged into wifi");
				hss.setHotspotLogin("profile download");
				return;
			}
		}
		final Context ctx2 = ctx;
		new Thread(new Runnable() {
			private Context ctx = ctx2;

			public void run() {
				HotspotDB.handleExternalDbSetup(HotspotService.getInstance().getHotspot(), ctx);
			}
		}).start();
	}
	
	/**
	 * Guards downloadInternalDb, apart from extractSemephore, which covers the external file.
	 */
	static Object downloadDbLock = new Object();
	/**
	 * Set and cleared inside downloadDbLock but read outside it, so a busy download is skipped
	 * instead of waited for.
	 */
	static volatile boolean downloadSemephore = false;
}
