/*
 * Encodes a single longitude answer as a fixed-width binary string. format reads the answer for
 * the configured question and turns a decimal or space-separated degree form into a number. It
 * then shifts negative values into the 0–360 range, scales by 10000, rounds, and truncates or
 * zero-pads the bit string to the configured width.
 */
package com.belvaren.forms;

import java.util.Map;

import com.obvavik.utils.Logger;
import org.apache.commons.lang3.StringUtils;

public class BinaryLonField extends FormField
{

	private static final String TAG = BinaryLonField.class.getSimpleName();

	// longitude question name
	private String mQuestion;

	// number of bits for this field
	private int mBits;
	
	private double mLongitude;

	public BinaryLonField(String fieldDefinition) throws FormProcessingException {
		super(12);
		
		// The definition is "questionName,bitCount"; any other number of comma parts is rejected.
		String[] lonParts = fieldDefinition.trim().split(",");

		if (lonParts.length != 2) {
			throw new FormProcessingException("BinaryLonField field requires three parts in definition: " + fieldDefinition);
		}

		mQuestion = lonParts[0].trim();
		Logger.debug(TAG, "BinaryLonField mQuestion " + mQuestion);
		try {
			mBits = Integer.parseInt(lonParts[1].trim());
		} catch (NumberFormatException e) {
			throw new FormProcessingException(e);
		}


	}

	@Override
	public String format(Map<String, String> answers) throws FormProcessingException {

		String result = "";
		if (answers.containsKey(mQuestion)) {
			// Reset on every call where the question is present, so mLongitude only reflects the
			// latest formatted answer.
			mLongitude = 0;
			double lon = 0;
			String answer = answers.get(mQuestion);
			Logger.debug(TAG, "BinaryLonField answer is " + answer);

			if (answer.trim().length() > 0) {

				String delimiter = " ";
				// The number of spaces in the trimmed answer picks the parser; a count with no
				// case of its own, such as one space, encodes as zero.
				int count = StringUtils.countMatches(answer.trim(), delimiter);

				switch (count) {

				//23.3453234
				case 0:
					
					try {
						lon = Double.valueOf(answer);
					} catch (NumberFormatException e) {
						throw new FormProcessingException(e);
					}
					break;
					
					//40 15.389673
				case 2:	
				
					lon = parseDegreesMinutes(answer.trim());
					break;
					
					// 40 15 23.4356
				case 3:

					lon = parseDegreesMinutesSeconds(answer.trim());
					break;
					
				default:
					lon = 0;
				}
				
				// longitude calculation for negative values
				if(lon <0){
					// Negative values are wrapped by adding 360, e.g. -73.5 becomes 286.5, which
					// scaled by 10000 and rounded is 2865000.
					mLongitude = lon + 360;
				}else
				{
					mLongitude = lon;
				}
				String lonString = String.valueOf(mLongitude*10000);
				Double temp = Double.valueOf(lonString);
				int value = (int)Math.round(temp);

				Logger.debug(TAG, "BinaryLonField temp"+value);
				result = Long.toBinaryString(value);
				Logger.debug(TAG, "BinaryLonField temp value"+result + ":size is" + result.length());
				// Long.toBinaryString has no leading zeros, so the string is cut to its low mBits
				// bits or left-padded with zeros; with mBits 24, the 22-digit string for 2865000
				// gains two leading zeros.
				if(mBits < result.length())
				{
					// keep only the rightmost mBits bits
					Logger.debug(TAG, "BinaryLonField "+ mBits + "::" + result.length());
					
					StringBuilder sb=new StringBuilder(result);
					String tempFinal = sb.reverse().substring(0, mBits);
					sb = new StringBuilder(tempFinal);
					result=sb.reverse().toString();
					
				}else if(mBits > result.length())
				{
					// pad with leading zeros up to mBits bits
					Logger.debug(TAG, "BinaryLonField "+ mBits + "::" + result.length());

					StringBuilder sb=new StringBuilder(result);
					String tempFinal = sb.reverse().toString();
					int padCount = mBits - tempFinal.length();
					for(int i=0; i<padCount; i++)
						tempFinal= (new StringBuilder(tempFinal)).append("0").toString();

					sb = new StringBuilder(tempFinal);
					result=sb.reverse().toString();
				}
				
				Logger.debug(TAG, "BinaryLonField return answer is " + result);
			}
		}
		return result;
	}
}
