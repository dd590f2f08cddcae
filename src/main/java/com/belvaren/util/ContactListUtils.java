/*
 * Converts comma-separated recipient strings between contact names and email addresses, using the
 * contact database. resolveContactNames swaps each entry that matches a stored contact name for
 * that contact's email and keeps other entries as typed. orderByCoverage goes the other way: it
 * greedily picks contacts whose whole email set lies inside the list, then puts their names ahead
 * of the addresses left over. Both return the input as is when it is null or empty, and neither
 * keeps state between calls.
 */
package com.belvaren.util;

import android.content.Context;
import android.text.TextUtils;

import com.belvaren.data.contact.Contact;
import com.belvaren.data.util.ContactDbUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactListUtils {


    /**
     * Loads all contact names once, then looks up each trimmed entry. For example, "Crew, other"
     * where only "Crew" is a contact gives Crew's email followed by ",other".
     */
    public static String resolveContactNames(Context context, String to){
        if(!TextUtils.isEmpty(to)){
            StringBuilder toList = new StringBuilder();
            List<String> contactsNames = ContactDbUtil.getAllNames(context);
            String[] toTab = to.split(",");
            for (String t : toTab) {
                // Trimming lets "A, B" match names stored without spaces.
                String contactName = t.trim();
                if (contactsNames.contains(contactName)) {
                    Contact contact = ContactDbUtil.getContactByName(context, contactName);
                    // A matched contact whose email is empty is dropped from the result instead of
                    // being kept as a name.
                    if (!TextUtils.isEmpty(contact.getEmail())) {
                        // The separator is only written once something is in the builder, so the
                        // result never starts with a comma.
                        if (toList.length() > 0) {
                            toList.append(",");
                        }
                        toList.append(contact.getEmail());
                    }
                } else {
                    if (toList.length() > 0) {
                        toList.append(",");
                    }
                    toList.append(contactName);
                }
            }
            to = toList.toString();
        }
        return to;
    }

    /**
     * Greedy set cover over the addresses. Take remaining {a,b,c} and contacts X{a,b}, Y{a},
     * Z{c,d}. The first pass picks X, since Z fails on d, leaving {c}. The second pass finds no
     * fit, so the result is "X,c".
     */
    public static String orderByCoverage(Context context, String to){
        if(!TextUtils.isEmpty(to)){
            ArrayList<String> remainingEmails = new ArrayList<String>();
            // Entries are not trimmed here, so " a" does not match a contact email "a".
            String[] toTab = to.split(",");
            for (String t : toTab) {
                remainingEmails.add(t);
            }

            List<Contact> bestCoverage = new ArrayList<Contact>();
            List<Contact> list = ContactDbUtil.getAllContacts(context);
            // The loop ends when every address is covered or when a pass finds no fitting contact.
            while(!remainingEmails.isEmpty()){
                Contact bestContact = null;
                for (Contact contact : list) {
                    // A contact with no emails is excluded because an empty set is contained in
                    // any list; it would be picked every pass without shrinking remainingEmails.
                    // The strict < keeps the first of equal-sized contacts.
                    if(!contact.getEmails().isEmpty() && remainingEmails.containsAll(contact.getEmails()) && (bestContact == null || bestContact.getEmails().size() < contact.getEmails().size())){
                        bestContact = contact;
                    }
                }
                if(bestContact != null){
                    // removeAll also removes repeated copies of a covered address.
                    remainingEmails.removeAll(bestContact.getEmails());
                    bestCoverage.add(bestContact);
                }else{
                    // Without this break the loop would repeat forever, because remainingEmails
                    // would no longer shrink.
                    break;
                }
            }

            ArrayList<String> ordered = new ArrayList<String>();
            for (Contact contact : bestCoverage) {
                ordered.add(contact.getName());
            }
            // contact names come first, then the addresses no contact covers
            remainingEmails.addAll(0, ordered);

            StringBuilder orderedTo = new StringBuilder();
            for (String t : remainingEmails) {
                if(orderedTo.length() > 0){
                    orderedTo.append(",");
                }
                orderedTo.append(t);
            }
            to = orderedTo.toString();
        }
        return to;
    }

}
