/*
 * Holds the recipients, sender, subject and body of an email and copies them into and out of an
 * Android Bundle under fixed string keys. saveToBundle and restoreFromBundle read and write the
 * same keys. Fields skipped on save, such as an empty cc list or a blank sender, come back as an
 * empty list or null. The to and cc lists are never null once constructed. The list constructor
 * and list setters keep the caller's list itself rather than a copy.
 */
package com.belvaren.cm.command.message;

import android.os.Bundle;

import java.util.ArrayList;

public class EmailMessage {
	private ArrayList<String> to;
	private ArrayList<String> cc;
	private String from;
	private String subject;
	private String body;
	
	public EmailMessage() {
		to = new ArrayList<String>();
		cc = new ArrayList<String>();
	}
	
	/**
	 * Constructs data from given bundle
	 * @param inData The content to recover
	 */
	public EmailMessage(Bundle inData) {
		to = new ArrayList<String>();
		cc = new ArrayList<String>();
		// The lists are created first because restoreFromBundle clears them and appends to them;
		// with a null bundle the message simply stays empty.
		restoreFromBundle(inData);
	}
	
	/**
	 * Pass null for "to" and "cc" to indicate no such element
	 */
	public EmailMessage(ArrayList<String> to, ArrayList<String> cc, String from, String subject, String body) {
		if (to == null) {
			this.to = new ArrayList<String>();
		} else {
			// The given list is kept as is, so later changes made through the caller's reference
			// show up in this message.
			this.to = to;
		}
		if (cc == null) {
			this.cc = new ArrayList<String>();
		} else {
			this.cc = cc;
		}
		this.from = from;
		this.subject = subject;
		this.body = body;
	}
	
	public void addTo(String email) {
		to.add(email);
	}
	
	/**
	 * Replaces the current to array. null for clearing.
	 */
	public void setTo(ArrayList<String> inTo) {
		if (inTo == null) {
			// Clears in place the list currently held, so a list earlier handed in by a caller is
			// emptied as well.
			to.clear();
		} else {
			to = inTo;
		}
	}
	
	/**
	 * Parse comma delimited email addresses to its internal to
	 */
	public void setTo(String inTo) {
		to.clear();
		if (inTo != null && inTo.trim().length()>0) {
			// Tokens are not trimmed, so "a@x, b@y" yields "a@x" and " b@y", and "a,,b" yields an
			// empty middle entry.
			final String[] tokens = inTo.split(",");
			for (final String token:tokens) {
				to.add(token);
			}
		}
	}
	
	public ArrayList<String> getTo() {
		return to;
	}
	
	public void addCc(String email) {
		cc.add(email);
	}
	
	/**
	 * Replaces the current cc array. null for clearing.
	 */
	public void setCc(ArrayList<String> inCc) {
		if (inCc == null) {
			cc.clear();
		} else {
			cc = inCc;
		}
	}
	
	/**
	 * Parse comma delimited email addresses to its internal cc
	 */
	public void setCc(String inCc) {
		cc.clear();
		if (inCc != null && inCc.trim().length()>0) {
			final String[] tokens = inCc.split(",");
			for (final String token:tokens) {
				cc.add(token);
			}
		}
	}
	
	public ArrayList<String> getCc() {
		return cc;
	}
	
	public void setFrom(String inFrom) {
		from = inFrom;
	}
	
	public String getFrom() {
		return from;
	}
	
	public void setSubject(String inSubject) {
		subject = inSubject;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public void setBody(String inBody) {
		body = inBody;
	}
	
	public String getBody() {
		return body;
	}
	
	public void saveToBundle(Bundle outData) {
		if (outData != null) {
			// The to array is always written, even when empty, while the fields below are left out
			// when empty or null.
			outData.putStringArray("key_email_to", to.toArray(new String[to.size()]));
			if (cc != null && cc.size()>0) {
				outData.putStringArray("key_email_cc", cc.toArray(new String[cc.size()]));
			}
			// A blank sender such as "  " is not saved, so after a round trip it restores as null.
			if (from != null && from.trim().length()>0) {
				outData.putString("key_email_from", from);
			}
			if (subject != null) {
				outData.putString("key_email_subject", subject);
			}
			if (body != null) {
				outData.putString("key_email_body", body);
			}
		}
	}
	
	public void restoreFromBundle(Bundle inData) {
		if (inData != null) {
			final String[] tos;
			final String[] ccs;
			tos = inData.getStringArray("key_email_to");
			to.clear();
			if (tos!=null && tos.length>0) {
				for (final String t:tos) {
					to.add(t);
				}
			}
			ccs = inData.getStringArray("key_email_cc");
			cc.clear();
			if (ccs!=null && ccs.length>0) {
				for (final String c:ccs) {
					cc.add(c);
				}
			}
			// getString returns null for a missing key, so absent fields overwrite any previous
			// values with null.
			from = inData.getString("key_email_from");
			subject = inData.getString("key_email_subject");
			body = inData.getString("key_email_body");
		}
	}
}
