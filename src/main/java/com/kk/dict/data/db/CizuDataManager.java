/*
 * Locates the phrase database under the package folder and reads its SQLite user_version to decide
 * whether the package is present and current. The single instance holds no state, so each call
 * rebuilds the path from PathConfig.storageRoot.
 */
package com.kk.dict.data.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.kk.dict.util.PathConfig;

import java.io.File;

/**
 * The phrase database of package type 10, kept in the package folder.
 */
public class CizuDataManager {
	private static final String DATABASE_NAME = "cizu.db";

	/** The database version (SQLite's user_version) this code needs. */
	private static final int DATABASE_VERSION = 2;

	private static final CizuDataManager instance = new CizuDataManager();

	public static CizuDataManager getInstance() {
		return instance;
	}

	public File getDatabaseFile() {
		return new File(PathConfig.getPackagePath(), DATABASE_NAME);
	}

	public boolean isDownloaded() {
		return getDatabaseFile().isFile();
	}

	/**
	 * A missing or unreadable file reads as version 0, so it also counts as needing an upgrade.
	 */
	public boolean needsUpgrade() {
		return getVersion() < DATABASE_VERSION;
	}

	/** The installed database's user_version; 0 when it can't be read. */
	public int getVersion() {
		// The database is opened read-only, and try-with-resources closes it once the version has
		// been read.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(getDatabaseFile().getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
			return db.getVersion();
		} catch (SQLiteException e) {
			return 0;
		}
	}
}
