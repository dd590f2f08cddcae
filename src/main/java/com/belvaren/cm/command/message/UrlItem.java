package com.belvaren.cm.command.message;

import android.os.Bundle;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Describes one URL with a type and local directory. It uses the same type and local path keys as
 * FileItem.
 */
public class UrlItem {
	private static final String baseUrl = "http://dev.example/links/";
	// members
	private String url;
	private int type = 3;
	private String localPath;
	
	/**
	 * constructor
	 */
	public UrlItem() {
	}
	/**
	 * Constructs the object with given parameters
	 * @param inType The type of file
	 * @param inLocalDir The local directory of this file
	 * @param inUrl The full url as in server
	 */
	public UrlItem(int inType, String inLocalDir, String inUrl) {
		type = inType;
		localPath = inLocalDir;
		setUrl(inUrl);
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
	 * Sets the url; malformed urls are ignored
	 * @param inUrl
	 */
	public void setUrl(String inUrl) {
		if (inUrl != null) {
			try {
				// Test whether it is well-formed
				new URL(inUrl);
				this.url = inUrl;
			} catch (MalformedURLException e) {
			}
		}
	}
	
	public String getUrl() {
		return url;
	}
	
	public void saveToBundle(Bundle outData) {
		if (outData != null) {
			outData.putInt("key_file_type", type);
			if (localPath != null) {
				outData.putString("key_file_local_path", localPath);
			}
			if (url != null) {
				outData.putString("key_file_url", url);
			}
		}
	}

	public void restoreFromBundle(final Bundle inData) {
		if (inData != null) {
			type = inData.getInt("key_file_type", 3);
			localPath = inData.getString("key_file_local_path");
			// The restored url is taken as stored and not checked again as setUrl does.
			url = inData.getString("key_file_url");
		}
	}
	
}
