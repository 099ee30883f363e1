/*
 * The storage root is a mutable static from which every package path is built. Until it is set,
 * getPackagePath gives a path beginning with "null".
 */
package com.kk.dict.util;

/**
 * Where the packages live. The application sets the storage root at start and PackageMoveTask
 * changes it after a move; the package folder is storageRoot + "/kkdict_cidianwys/".
 */
public class PathConfig {
	private static final String PACKAGE_FOLDER = "/kkdict_cidianwys/";

	public static String storageRoot;

	public static String getPackagePath() {
		return storageRoot + PACKAGE_FOLDER;
	}
}
