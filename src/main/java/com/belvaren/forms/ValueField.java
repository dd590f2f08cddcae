package com.belvaren.forms;

import java.util.Map;

/**
 * This field directly translates a value from one table to another based on a
 * key value.
 * 
 * The field definition is simply the key in the table, this is simply returned
 * if found in the map.
 */
public class ValueField extends FormField
{
	/**
	 * The key that maps to the value in the table.
	 * */
	private String key;
	
	public ValueField(String fieldDef)
	{
		super(0);
		key = fieldDef.trim();
	}
	

	@Override
	public String format(Map<String, String> answers) throws FormProcessingException
	{
		// A null map or a missing key gives "", so an unanswered question yields nothing.
		return (answers != null && answers.containsKey(key) ) ? answers.get(key) : "";
	}

}
