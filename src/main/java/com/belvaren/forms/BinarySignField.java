/*
 * Encodes the sign of one numeric answer as a single bit: "1" when the answer starts with a minus
 * sign, "0" otherwise, and an empty string when the question is absent or blank.
 */
package com.belvaren.forms;

import com.obvavik.utils.Logger;

import java.util.Map;

public class BinarySignField extends FormField
{
	private static final String TAG = BinarySignField.class.getName();

	private String mQuestion;

	public BinarySignField(String fieldDefinition) throws FormProcessingException
	{
		super(16);

		// The whole definition, untrimmed, is the question name.
		mQuestion = fieldDefinition;
	}

	@Override
	public String format(Map<String, String> answers) throws FormProcessingException
	{
		String result = "";

		if (answers.containsKey(mQuestion))
		{
			String answer = answers.get(mQuestion);

			if (answer.trim().length() > 0)
			{
				Logger.debug(TAG, "BinarySignField"+ answer);
				if(answer.startsWith("-"))
				{
					Logger.debug(TAG, "negative "+ answer);

					result = "1";
				}
				else
				{
					Logger.debug(TAG, "positive "+ answer);

					result = "0";
				}
			}
		}
		return result;
	}

}
