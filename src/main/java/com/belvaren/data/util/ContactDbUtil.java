/*
 * Static helpers that read and write address-book contacts through the content provider at
 * CONTACT_URI, mapping the NAME, EMAIL and PHONE_NUMBER columns to Contact objects. Lookups run a
 * query, turn the first row or every row into a Contact through cursorToContact, and close the
 * cursor in a finally block. Updates and deletes match on NAME and throw ContactDbUtilException
 * unless exactly one row changes. exportToCsv reads all contacts and rewrites the address-book
 * file as semicolon-separated records.
 */
package com.belvaren.data.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.obvavik.utils.Logger;
import com.belvaren.AppConstants;
import com.belvaren.data.contact.Contact;
import com.belvaren.data.util.exception.ContactDbUtilException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class ContactDbUtil {

	private static final String TAG = ContactDbUtil.class.getSimpleName();

	/**
	 * Built once in the static block; getContactById appends the row id as an extra path segment,
	 * for example CONTACT/42.
	 */
	public static final Uri CONTACT_URI;
	static {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("content");
		builder.authority("com.belvaren.demo.data.provider.contact");
		builder.path("CONTACT");
		CONTACT_URI = builder.build();
	}

	/**
	 * Only non-null arguments become columns, so when these values are passed to an update, the
	 * columns left out keep their stored values.
	 */
	public static ContentValues buildContentValues(String name, String emailAddress, String phoneNumber) {
		ContentValues values = new ContentValues();
		if (name != null) {
			values.put("NAME", name);
		}
		if (emailAddress != null) {
			values.put("EMAIL", emailAddress);
		}
		if (phoneNumber != null) {
			values.put("PHONE_NUMBER", phoneNumber);
		}
		return values;
	}

	/**
	 * Unlike buildContentValues, all three columns are always put, so a null field is stored as
	 * NULL; the resolver's returned URI is passed back.
	 */
	public static Uri insertContact(Context context, Contact contact) {
		ContentValues values = new ContentValues();
		values.put("NAME", contact.getName());
		values.put("EMAIL", contact.getEmail());
		values.put("PHONE_NUMBER", contact.getPhone());
		return context.getContentResolver().insert(CONTACT_URI, values);
	}

	/**
	 * Looks up oldName first, so a missing contact fails before any write. The update then changes
	 * every row with that NAME, and a count other than one throws only after those rows were
	 * written.
	 */
	public static void updateContact(Context context, String oldName, Contact contact) throws ContactDbUtilException {
		if (TextUtils.isEmpty(oldName)) {
			throw new ContactDbUtilException("The name of the contact to update is empty or null");
		}
		Contact contactToUpdate = getContactByName(context, oldName);
		if (contactToUpdate == null) {
			throw new ContactDbUtilException("The contact to update does not exist in the database");
		}
		ContentValues values = new ContentValues();
		values.put("NAME", contact.getName());
		values.put("EMAIL", contact.getEmail());
		values.put("PHONE_NUMBER", contact.getPhone());
		int rowsUpdated = context.getContentResolver().update(CONTACT_URI, values, "NAME = ?",
				new String[] { String.valueOf(oldName) });
		if (rowsUpdated != 1) {
			throw new ContactDbUtilException(
					"Only row is supposed to be updated, " + rowsUpdated + " were updated instead");
		}
	}

	/**
	 * Matches by name only, so two contacts that share a name are both removed and the count check
	 * then throws; zero matches also throws.
	 */
	public static void deleteContact(Context context, Contact contactToDelete) throws ContactDbUtilException {
		int rowsDeleted = context.getContentResolver().delete(CONTACT_URI, "NAME = ?",
				new String[] { contactToDelete.getName() });
		if (rowsDeleted != 1) {
			throw new ContactDbUtilException(
					"Only row is supposed to be deleted, " + rowsDeleted + " were deleted instead");
		}
	}

	/**
	 * A null selection deletes every row at CONTACT_URI.
	 */
	public static void clearContacts(Context context) {
		context.getContentResolver().delete(CONTACT_URI, null, null);
	}

	public static Contact getContactByName(Context context, String name) {
		return TextUtils.isEmpty(name) ? null : findFirst(context, "NAME= ? ", name);
	}

	/**
	 * The first contact the selection (one argument) matches, or null when none does.
	 */
	private static Contact findFirst(Context context, String selection, String argument) {
		Contact contact = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(CONTACT_URI, null, selection,
					new String[] { argument }, null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				contact = cursorToContact(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contact;
	}

	/**
	 * Reads columns by name, so the cursor must include NAME, EMAIL and PHONE_NUMBER; getAllNames
	 * projects only NAME and so reads that column itself.
	 */
	private static Contact cursorToContact(Cursor cursor) {
		Contact contact = null;
		if (cursor != null) {
			String name = cursor.getString(cursor.getColumnIndex("NAME"));
			String emailAddress = cursor.getString(cursor.getColumnIndex("EMAIL"));
			String phoneNumber = cursor.getString(cursor.getColumnIndex("PHONE_NUMBER"));

			contact = new Contact(name, emailAddress, phoneNumber);
		}
		return contact;
	}

	/**
	 * Returns the first contact whose EMAIL column equals the given text, or null when none does.
	 */
	public static Contact findByEmail(Context context, String email) {
		return findFirst(context, "EMAIL = ?", email);
	}

	/**
	 * Queries CONTACT_URI with the id appended and no selection, and returns the first row as a
	 * Contact, or null when none comes back.
	 */
	public static Contact getContactById(Context context, long contactId) {
		Contact contact = null;
		Cursor cursor = null;
		Uri uri = CONTACT_URI.buildUpon().appendPath(String.valueOf(contactId)).build();
		try {
			cursor = context.getContentResolver().query(uri, null, null, null, null, null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				contact = cursorToContact(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contact;
	}

	/**
	 * Walks rows from first to last; a null or empty cursor yields an empty list, never null.
	 */
	public static List<Contact> getAllContacts(Context context) {
		List<Contact> contacts = new ArrayList<Contact>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(CONTACT_URI, null, null, null, null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				while (!cursor.isAfterLast()) {
					Contact contact = cursorToContact(cursor);
					if (contact != null) {
						contacts.add(contact);
					}
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contacts;
	}

	/**
	 * Skips empty or null names, so the list can be shorter than the number of rows.
	 */
	public static List<String> getAllNames(Context context) {
		List<String> names = new ArrayList<String>();
		Cursor cursor = null;
		try {
			String[] projection = { "NAME" };
			cursor = context.getContentResolver().query(CONTACT_URI, projection, null, null, null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				while (!cursor.isAfterLast()) {
					String name = cursor.getString(cursor.getColumnIndex("NAME"));
					if (!TextUtils.isEmpty(name)) {
						names.add(name);
					}
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return names;
	}

	/**
	 * Deletes any existing file first so the export replaces old contents, and creates missing
	 * parent folders; returns false when writing or closing fails.
	 */
	public static boolean exportToCsv(Context context) {
		boolean fileExported;
		File addressbookFile = new File(AppConstants.ADDRESS_BOOK_FILE);
		if (addressbookFile.exists()) {
			addressbookFile.delete();
		}
		File addressbookPath = addressbookFile.getParentFile();
		addressbookPath.mkdirs();
		final String DEFAULT_DELIMITER = ";";
		char delimiter = DEFAULT_DELIMITER.charAt(0);
		CSVFormat csvFormat = CSVFormat.DEFAULT.withDelimiter(delimiter);
		FileWriter fileWriter = null;
		CSVPrinter printer = null;
		try {
			fileWriter = new FileWriter(addressbookFile);
			printer = new CSVPrinter(fileWriter, csvFormat);
			List<Contact> contacts = ContactDbUtil.getAllContacts(context);
			for (Contact contact : contacts) {
				List<String> record = new ArrayList<>();
				record.add(contact.getName());
				record.add(contact.getEmail());
				// An empty phone is left out of the record, so a contact with name N, email E and
				// no phone prints as N;E, with two fields instead of three.
				if (!TextUtils.isEmpty(contact.getPhone())) {
					record.add(contact.getPhone());
				}
				printer.printRecord(record);
			}
			fileExported = true;
		} catch (IOException e) {
			Logger.errorWithStackTrace(TAG, e.getMessage(), e);
			fileExported = false;
		} finally {
			// A failure while flushing or closing returns false even if every record was written.
			try {
				if (fileWriter != null) {
					fileWriter.flush();
					fileWriter.close();
				}
				if (printer != null) {
					printer.close();
				}
			} catch (IOException e) {
				Logger.errorWithStackTrace(TAG, e.getMessage(), e);
				return false;
			}
		}
		return fileExported;
	}

}
