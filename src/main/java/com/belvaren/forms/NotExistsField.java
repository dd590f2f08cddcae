package com.belvaren.forms;

import java.util.ArrayList;
import java.util.Map;

/**
 * This field gives its result only when none of the listed questions has
 * been answered, and an empty string otherwise.
 * 
 * format: <column name>,...,<result>
 * 
 * example: H5_1,H5_2,H5_3,a
 * 
 * At least one column must be specified before the result.
 */
public class NotExistsField extends FormField
{
	private String defaultValue;
	private ArrayList<String> conditions;
	
	public NotExistsField(String fieldDef) throws FormProcessingException
	{
		super(8);
		
		// parse the key and result
		String[] entries;
		conditions = new ArrayList<String>();
		
		// Blank entries are dropped, so "H5_1,,a" is one question with result a. The last
		// non-blank entry is always the result.
		entries = fieldDef.split(",");
		for(String e : entries)
		{
			e = e.trim();
			if(e.length() > 0)
				this.conditions.add(e);
		}
		if(conditions.size() < 2)
			throw new FormProcessingException("not_exists field must have one question and a value: " + fieldDef);
		defaultValue = this.conditions.remove(this.conditions.size()-1);
	}

	@Override
	public String format(Map<String, String> answers) throws FormProcessingException
	{
		// Any listed key that is present, even with an empty answer, gives "". For H5_1,H5_2,a
		// with only H5_3 answered, the result is a.
		String result = this.defaultValue;
		for(String key : conditions)
		{
			if(answers.containsKey(key))
			{
				result = "";
				break;
			}
		}
		return result;
	}

}
