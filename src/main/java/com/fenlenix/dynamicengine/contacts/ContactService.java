/*
 * Reads every row of the contacts data table in one query and builds one JSON object per contact,
 * keyed by lookup key. Each row's MIME type decides which reader interprets its generic data
 * columns: the name fills nameData, while phones, emails and postal addresses are appended to the
 * phoneData, emailData and addressData arrays. Those arrays are created on first use. init must
 * run before getInstance, and getContacts times the query and returns the array, or null when the
 * query yields no cursor.
 */
package com.fenlenix.dynamicengine.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.google.common.base.Preconditions;
import app.util.Stopwatch;
import com.fenlenix.dynamicengine.utils.AppLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactService {

	private Context context;
	
	/**
	 * The single shared instance, created by init and returned by getInstance.
	 */
	private static ContactService instance;

	public static ContactService getInstance() {
		// Calling getInstance before init throws IllegalStateException from checkState.
		Preconditions.checkState(instance != null, "DEContactService needs to be initialized first.");
		return instance;
	}
	
	/**
	 * Only the first call creates the instance; the contexts passed to later calls are ignored.
	 */
	public static void init(Context context) {
		if (instance == null) {
			instance = new ContactService(context);
		}
	}

	public ContactService(Context context) {
		this.context = context;
	}

	/**
	 * Method that adds a new JSON object containing information about a particular address type and content
	 * to the addressData array in a contact
	 */
	private void readAddress(Cursor cursor, JSONArray addressData) {
		Preconditions.checkNotNull(cursor, "cursor");
		Preconditions.checkNotNull(addressData, "contactData");
		
		// These constants name shared generic data columns; the values mean street, city and so on
		// only because the caller checked that the row's MIME type is a postal address.
		String address = cursor.getString(cursor.getColumnIndex(StructuredPostal.STREET));
		String addressCity = cursor.getString(cursor.getColumnIndex(StructuredPostal.CITY));
		String addressRegion = cursor.getString(cursor.getColumnIndex(StructuredPostal.REGION));
		String addressPostCode = cursor.getString(cursor.getColumnIndex(StructuredPostal.POSTCODE));
		String addressCountry = cursor.getString(cursor.getColumnIndex(StructuredPostal.COUNTRY));
		int type = cursor.getInt(cursor.getColumnIndex(StructuredPostal.TYPE));
		String label = cursor.getString(cursor.getColumnIndex(StructuredPostal.LABEL));
		String addressType = addressTypeName(type, label);
		
		try {
			JSONObject addressContent = new JSONObject();
			// Produces entries such as
			// {"addressType":"HOME","address":{"street":...,"city":...,"state":...,"zip":...,"country":...}}.
			addressContent.put("addressType", addressType);
			
			JSONObject addressInfo = new JSONObject();
			addressInfo.put("street", address);
			addressInfo.put("city", addressCity);
			addressInfo.put("state", addressRegion);
			addressInfo.put("zip", addressPostCode);
			addressInfo.put("country", addressCountry);
			
			addressContent.put("address", addressInfo);
			addressData.put(addressContent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private String addressTypeName(int type, String customLabel) {
		// Any type code not listed here, a custom type included, maps to "OTHER".
		switch (type) {
		case StructuredPostal.TYPE_HOME:
			return "HOME";
		case StructuredPostal.TYPE_OTHER:
			return "OTHER";
		case StructuredPostal.TYPE_WORK:
			return "WORK";
		default:
			// default type
			return "OTHER";
		}
	}

	/**
	 * Method that adds a new JSON object containing information about a particular phone type and number
	 * to the phoneData array in a contact
	 */
	private void readPhone(Cursor cursor, JSONArray phoneData) {
		Preconditions.checkNotNull(cursor, "cursor");
		Preconditions.checkNotNull(phoneData, "contactData");
		
		// Valid only for rows whose MIME type is a phone; the same columns hold other data in
		// other row kinds.
		String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
		int type = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
		String label = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
		String phoneType = phoneTypeName(type, label);
		
		try {
			JSONObject phone = new JSONObject();
			// putOpt skips null values, so a row without a number yields an entry with no
			// phoneNumber key.
			phone.putOpt("phoneNumber", number);
			phone.putOpt("phoneType", phoneType);
			phoneData.put(phone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private String phoneTypeName(int type, String customLabel) {
		switch (type) {
		case Phone.TYPE_HOME:
			return "HOME";
		case Phone.TYPE_MOBILE:
			return "MOBILE";
		case Phone.TYPE_MAIN:
			return "MAIN";
		case Phone.TYPE_WORK:
			return "WORK";
		case Phone.TYPE_OTHER:
			return "OTHER";
		default:
			// default type
			return "OTHER";
		}
	}

	/**
	 * getJSONArray throws when the key is absent, and the catch then creates and attaches an empty
	 * array. The first phone row of a contact therefore creates phoneData, and later rows append
	 * to it.
	 */
	private JSONArray getOrCreateArray(JSONObject contact, String section) {
		Preconditions.checkNotNull(contact, "contactData");
		Preconditions.checkNotNull(section, "dataKey");
		
		JSONArray array;
		try {
			array = contact.getJSONArray(section);
		} catch (JSONException e1) {
			array = new JSONArray();
			try {
				contact.put(section, array);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return array;
	}

	/**
	 * Keying by lookup key merges all data rows of one contact into one object; a null lookup key
	 * fails checkNotNull with a NullPointerException.
	 */
	private JSONObject getOrCreateContact(String lookup, Map<String, JSONObject> allContacts) {
		Preconditions.checkNotNull(lookup, "lookupKey");
		Preconditions.checkNotNull(allContacts, "allContacts");
		
		JSONObject existingContact = allContacts.get(lookup);
		if (existingContact == null) {
			existingContact = new JSONObject();
			allContacts.put(lookup, existingContact);
		}
		return existingContact;
	}

	/**
	 * Method that adds a new JSON object containing information about a particular name data type and content
	 * to the name section in a contact
	 */
	private void readName(Cursor cursor, JSONObject contactData) {
		Preconditions.checkNotNull(cursor, "cursor");
		Preconditions.checkNotNull(contactData, "contactData");
		
		String displayName = cursor.getString(cursor.getColumnIndex(StructuredName.DISPLAY_NAME));
		String givenName = cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME));
		String middleName = cursor.getString(cursor.getColumnIndex(StructuredName.MIDDLE_NAME));
		String familyName = cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME));

		try {
			JSONObject nameData = new JSONObject();
			nameData.putOpt("displayName", displayName);
			nameData.putOpt("givenName", givenName);
			nameData.putOpt("middleName", middleName);
			nameData.putOpt("familyName", familyName);
			// This replaces any earlier nameData, so when a contact has several name rows the last
			// one read wins.
			contactData.put("nameData", nameData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method that adds a new JSON object containing information about a particular email type and address
	 * to the emailData array in a contact
	 */
	private void readEmail(Cursor cursor, JSONArray emailData) {
		Preconditions.checkNotNull(cursor, "cursor");
		Preconditions.checkNotNull(emailData, "contactData");
		
		String address = cursor.getString(cursor.getColumnIndex(Email.ADDRESS));
		int type = cursor.getInt(cursor.getColumnIndex(Email.TYPE));
		String label = cursor.getString(cursor.getColumnIndex(Email.LABEL));
		String emailType = emailTypeName(type, label);

		try {
			JSONObject mail = new JSONObject();
			mail.putOpt("emailAddress", address);
			mail.putOpt("emailType", emailType);
			emailData.put(mail);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private String emailTypeName(int type, String customLabel) {
		switch (type) {
		case Email.TYPE_HOME:
			return "HOME";
		case Email.TYPE_MOBILE:
			return "MOBILE";
		case Email.TYPE_OTHER:
			return "OTHER";
		case Email.TYPE_WORK:
			return "WORK";
		default:
			// default type
			return "OTHER";
		}
	}

	private JSONArray queryContacts() {
		Map<String, JSONObject> allContacts = new HashMap<>();

		// Several of these constants name the same generic column (for example the TYPE and LABEL
		// constants of phone, email and postal data), so the set keeps each column only once in
		// the projection.
		Set<String> fields = new HashSet<>();
		fields.add(ContactsContract.Data.LOOKUP_KEY);
		fields.add(ContactsContract.Data.MIMETYPE);
		// Custom Name fields
		fields.add(StructuredName.DISPLAY_NAME);
		fields.add(StructuredName.GIVEN_NAME);
		fields.add(StructuredName.MIDDLE_NAME);
		fields.add(StructuredName.FAMILY_NAME);
		// Custom PHone Numberfields
		fields.add(Phone.NUMBER);
		fields.add(Phone.TYPE);
		fields.add(Phone.LABEL);
		// Custom E-Mail fields
		fields.add(Email.ADDRESS);
		fields.add(Email.TYPE);
		fields.add(Email.LABEL);
		// Custom Postal fields
		fields.add(StructuredPostal.FORMATTED_ADDRESS);
		fields.add(StructuredPostal.TYPE);
		fields.add(StructuredPostal.LABEL);
		fields.add(StructuredPostal.STREET);
		fields.add(StructuredPostal.CITY);
		fields.add(StructuredPostal.REGION);
		fields.add(StructuredPostal.POSTCODE);
		fields.add(StructuredPostal.COUNTRY);

		Uri contentUri = ContactsContract.Data.CONTENT_URI;
		// No selection, arguments or order are given, so the query returns every data row of every
		// contact, one row per data item.
		Cursor cursor = context.getContentResolver().query(contentUri, fields.toArray(new String[fields.size()]),
				null, null, null);

		if (cursor == null) {
			// A null cursor makes queryContacts return null, which getContacts passes on to its
			// caller.
			return null;
		}

		// contatti come da restituire nel json
		while (cursor.moveToNext()) {
			String type = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
			String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));

			// The MIME type decides how the shared columns of this row are read; rows of any other
			// kind are skipped without creating a contact.
			if (type.equals(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
				JSONObject contact = getOrCreateContact(lookupKey, allContacts);
				readName(cursor, contact);

			} else if (type.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
				JSONObject contact = getOrCreateContact(lookupKey, allContacts);
				JSONArray phoneArray = getOrCreateArray(contact, "phoneData");
				readPhone(cursor, phoneArray);

			} else if (type.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
				JSONObject contact = getOrCreateContact(lookupKey, allContacts);
				JSONArray emailArray = getOrCreateArray(contact, "emailData");
				readEmail(cursor, emailArray);

			} else if (type.equals(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
				JSONObject contact = getOrCreateContact(lookupKey, allContacts);
				JSONArray addressArray = getOrCreateArray(contact, "addressData");
				readAddress(cursor, addressArray);

			} else {
				// skip regions, organizations, columns we don't care
			}

		}
		cursor.close();

		// HashMap gives no defined order, so the order of contacts in the result is arbitrary; a
		// contact with phone, email or address rows but no name row still appears, just without
		// nameData.
		return new JSONArray(allContacts.values());
	}

	/**
	 * Returns all contacts stored on the device as a JSON array, or null if the contacts could not be queried.
	 */
	public JSONArray getContacts() {

		// The stopwatch measures only the query and the JSON building, and its duration is logged
		// at debug level.
		Stopwatch watch = Stopwatch.createStarted();
		JSONArray contactsData = queryContacts();
		watch.stop();
		
		AppLogger.debug("All query duration: " + watch.getMillis());
		
		return contactsData;
	}
}
