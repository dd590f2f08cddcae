/*
 * Carries a registrant's name, address and email plus three version strings, and copies them to
 * and from a Bundle. saveToBundle skips null fields, and restoreFromBundle reads every key, so a
 * round trip reproduces each field, nulls included.
 */
package com.belvaren.cm.command.message;

import android.os.Bundle;

public class RegistrationInfo {
	private String name;
	private String address;
	private String email;
	/**
	 * The three version fields have no setters or getters; only the six-argument constructor and
	 * restoreFromBundle assign them.
	 */
	private String appVersion;
	private String androidVersion;
	private String formPackageVersion;
	
	public RegistrationInfo() {
	}
	
	/**
	 * constructor
	 */
	public RegistrationInfo(String inName, String inAddress, String inEmail,
							String inAppVersion, String inAndroidVersion, String inFormPackageVersion) {
		name = inName;
		address = inAddress;
		email = inEmail;
		appVersion = inAppVersion;
		androidVersion = inAndroidVersion;
		formPackageVersion = inFormPackageVersion;
	}
	
	public void setName(String inName) {
		name = inName;
	}
	
	public String getName() {
		return name;
	}
	
	public void setAddress(String inAddress) {
		address = inAddress;
	}
	
	public String getAddress() {
		return address;
	}
	
	public void setEmail(String inEmail) {
		email = inEmail;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void saveToBundle(Bundle outData) {
		if (outData != null) {
			// A null field is not stored, so its key stays absent and reads back as null.
			if (name != null) {
				outData.putString("key_reg_name", name);
			}
			if (address != null) {
				outData.putString("key_reg_addr", address);
			}
			if (email != null) {
				outData.putString("key_reg_email", email);
			}
			if (appVersion != null) {
				outData.putString("key_reg_app_version", appVersion);
			}
			if (androidVersion != null) {
				outData.putString("key_reg_android_version", androidVersion);
			}
			if (formPackageVersion != null) {
				outData.putString("key_reg_form_package_version", formPackageVersion);
			}
		}
	}

	/**
	 * All fields written by saveToBundle are read back; a missing key restores as null.
	 */
	public void restoreFromBundle(Bundle inData) {
		// A null bundle leaves every field unchanged instead of resetting it.
		if (inData != null) {
			name = inData.getString("key_reg_name");
			address = inData.getString("key_reg_addr");
			email = inData.getString("key_reg_email");
			appVersion = inData.getString("key_reg_app_version");
			androidVersion = inData.getString("key_reg_android_version");
			formPackageVersion = inData.getString("key_reg_form_package_version");
		}
	}
	
}
