package com.belvaren.forms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Map;

/**
 * This field translates a numeric answer into a result based on ranges.
 * 
 * <pre>key name, \n lbound, ubound, palatte result</pre>
 * 
 * If one of the <code>ubound</code> or <code>lbound</code> entry is "*", then
 * only that bound is considered, "*" for both ignores the compare. If the
 * answer is missing or does not parse into a number, only entries whose bounds
 * are both "*" pass.
 * 
 * Entries will be evaluated in the order they are defined in in the table, the
 * first entry that resolves to true will be the result; "NONE" is returned if
 * no entry does.
 */
public class RangeField extends FormField
{
	private ArrayList<Double> lowerBounds;
	private ArrayList<Double> upperBounds;
	private ArrayList<String> values;
	private String fieldKey;
	
	public RangeField(String fieldDef) throws FormProcessingException
	{
		super(2);
		if(fieldDef == null)
			throw new FormProcessingException("Null field definition in range field.");
		
		// parse the arguments
		lowerBounds = new ArrayList<Double>();
		upperBounds = new ArrayList<Double>();
		values = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new StringReader(fieldDef));
		
		try
		{
			// The first non-blank trimmed line is the answer key; every later non-blank line is
			// one range row.
			String line = reader.readLine();
			String[] entries;
			boolean first = true;
			while(line != null)
			{
				String trimmed = line.trim();
				if(trimmed.length() > 0)
				{
					if(first)
					{
						fieldKey = trimmed;
						first = false;
					}
					else
					{
						// String.split drops trailing empty strings, so a row with an empty result
						// has two entries and is rejected.
						entries = trimmed.split(",");
						if(entries.length != 3)
							throw new FormProcessingException("Row in range field has wrong number of arguments! " + line);
						
						// parse the entry
						Double lValue = null;
						if(!entries[0].trim().equals("*"))
						{
							try
							{
								// Double.parseDouble ignores surrounding whitespace, so " 5" is
								// accepted. A null bound stands for "*".
								lValue = Double.parseDouble(entries[0]);
							}
							catch (NumberFormatException e)
							{
								throw new FormProcessingException(e);
							}
						}
						lowerBounds.add(lValue);
						
						Double uValue = null;
						if(!entries[1].trim().equals("*"))
						{
							try
							{
								uValue = Double.parseDouble(entries[1]);
							}
							catch (NumberFormatException e)
							{
								throw new FormProcessingException(e);
							}
						}
						upperBounds.add(uValue);
						
						values.add(entries[2].trim());
					}
				}
				line = reader.readLine();
			}
		}
		catch (IOException e)
		{
			throw new FormProcessingException(e);
		}
	}

	@Override
	public String format(Map<String, String> answers) throws FormProcessingException
	{
		for(int i = 0; i < lowerBounds.size(); i++)
		{
			Double min = lowerBounds.get(i);
			Double max = upperBounds.get(i);
			Double value = null;
			
			// try parsing the value, if it fails only unbounded sides pass.
			if(answers.containsKey(fieldKey))
			{
				// "NaN" parses, but it compares false, so like an unparseable answer it passes
				// only rows with both bounds "*".
				try{value = Double.parseDouble(answers.get(fieldKey));}
				catch(NumberFormatException e){
					value = null;
				}
			}

			boolean candidate = true;
			// Both bounds are inclusive: row 0,10,low matches answers 0 and 10 but not 10.5. A row
			// whose lower bound is above its upper bound never matches a number.
			candidate &= (min == null) ||
					(value != null && value.doubleValue() >= min.doubleValue());
			candidate &= (max == null) ||
					(value != null && value.doubleValue() <= max.doubleValue());
			
			if(candidate)
				return values.get(i);
		}
		
		return "NONE";
	}
	

}
