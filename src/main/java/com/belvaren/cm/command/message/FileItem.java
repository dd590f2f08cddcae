package com.belvaren.cm.command.message;

import android.os.Bundle;

import java.io.File;

/**
 * Describes one file by type, strategy, local directory and file name, stored in a Bundle.
 */
public class FileItem {
	// members
	private String fileName;
	/**
	 * Type defaults to 3 both here and in restoreFromBundle. Strategy defaults to 1 here only.
	 */
	private int type = 3;
	private int strategy = 1;
	private String localPath;
	
	/**
	 * constructor
	 */
	public FileItem() {
	}
	/**
	 * Constructs the object with given parameters
	 * @param inType The type of file
	 * @param inLocalDir The local directory of this file
	 * @param inPath The full path as in server. Its last segment is regarded as the file name.
	 */
	public FileItem(int inType, String inLocalDir, String inPath) {
		type = inType;
		localPath = inLocalDir;
		// Only the last path segment is kept. The directories of inPath are dropped.
		setPath(inPath);
	}
	
	public void setType(int inType) {
		type = inType;
	}
	
	public int getType() {
		return type;
	}
	
	public void setLocalPath(String inLocal) {
		localPath = inLocal;
	}
	
	public String getLocalPath() {
		return localPath;
	}
	
	/**
	 * Last segment of path will be regarded as file name
	 * @param inPath
	 */
	public void setPath(String inPath) {
		// With "/" as the separator, "/a/b/c.txt" gives "c.txt" and "c.txt" stays "c.txt". "/a/b/"
		// or null gives a null name.
		if (inPath == null || inPath.endsWith(File.separator)) {
			fileName = null;
		} else {
			final int separatorPos = inPath.lastIndexOf(File.separator);
			if (separatorPos == -1) {
				fileName = inPath;
			} else {
				fileName = inPath.substring(separatorPos + File.separator.length());
			}
		}
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public void setStrategy(int inStrategy) {
		strategy = inStrategy;
	}
	
	public int getStrategy() {
		return strategy;
	}
	
	public void saveToBundle(Bundle outData) {
		if (outData != null) {
			outData.putInt("key_file_type", type);
			if (localPath != null) {
				outData.putString("key_file_local_path", localPath);
			}
			if (fileName != null) {
				outData.putString("key_file_name", fileName);
			}
			outData.putInt("key_strategy", strategy);
		}
	}

	public void restoreFromBundle(final Bundle inData) {
		if (inData != null) {
			type = inData.getInt("key_file_type", 3);
			localPath = inData.getString("key_file_local_path");
			fileName = inData.getString("key_file_name");
			// A missing key restores strategy as 0, not the field default of 1.
			strategy = inData.getInt("key_strategy");
		}
	}
	
}
