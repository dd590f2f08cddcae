/*
 * Encodes a longitude, given either as separate degree, minute, second and hemisphere answers or
 * as one "H D° M' S'" answer, into a bit string. The constructor fixes which form applies through
 * mSize. format reads the matching answers and falls back to zero for any value that fails to
 * parse. It then combines them into decimal degrees, shifts western values by 180, scales by 10000
 * with rounding, and hands the integer to FormProcessor.encodeBits with mBits.
 */
package com.belvaren.forms;

import java.util.Map;

import com.obvavik.utils.Logger;

public class BinaryLonMultiField extends FormField
{
	private static final String TAG = BinaryLonMultiField.class.getName();
	
	private String mLonDegressQuestion;
	private String mLonMinutesQuestion;
	private String mLonFraction2Question;
	private String mLonHemQuestion;
	private int mBits;
	/**
	 * Either 5 or 2, set by the constructor; selects which question fields format reads.
	 */
	private int mSize;
	private String mQuestion;
	
	
	public BinaryLonMultiField(String fieldDefinition) throws FormProcessingException
	{
		super(18);
		String[] lonParts = fieldDefinition.trim().split(",");
		// Five parts name the degrees, minutes, seconds and hemisphere questions followed by the
		// bit count; two parts name one combined question and the bit count.
		if (lonParts.length == 5)
		{
			
			mLonDegressQuestion = lonParts[0].trim();
			mLonMinutesQuestion = lonParts[1].trim();
			mLonFraction2Question = lonParts[2].trim();
			mLonHemQuestion = lonParts[3].trim();
			mSize = 5;
			Logger.debug(TAG, "BinaryLonMultiField mLonDegressQuestion " + mLonDegressQuestion);
			Logger.debug(TAG, "BinaryLonMultiField mLonMinutesQuestion " + mLonMinutesQuestion);
			Logger.debug(TAG, "BinaryLonMultiField mLonSecondsQuestion " + mLonFraction2Question);
			Logger.debug(TAG, "BinaryLonMultiField mLonHemQuestion " + mLonHemQuestion);
			try
			{
				mBits = Integer.parseInt(lonParts[4].trim());
				Logger.debug(TAG, "BinaryLonMultiField mBits " + mBits);
			}
			catch (NumberFormatException e)
			{
				throw new FormProcessingException(e);
			}
		} 
		else if(lonParts.length == 2)
		{
			mSize = 2;
			mQuestion = lonParts[0].trim();
			try
			{
				mBits = Integer.parseInt(lonParts[1].trim());
				Logger.debug(TAG, "BinaryLonMultiField mBits " + mBits);
			}
			catch (NumberFormatException e)
			{
				throw new FormProcessingException(e);
			}
		}
		else
		{
			throw new FormProcessingException("BinaryLonMultiField field requires five or two parts in definition: " + fieldDefinition);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.belvaren.forms.FormField#format(java.util.Map)
	 */
	@Override
	public String format(Map<String, String> answers) throws FormProcessingException
	{
		String result = "";
		int lonDegrees = 0;
		int lonMinutes = 0;
		int lonFraction2 = 0;
		// These defaults survive unparsable or missing answers: the values stay 0 and the
		// hemisphere stays east.
		int hemisphere = +1;// this is for the east and for the west --> -1
		if(mSize == 5)
		{
			if (answers.containsKey(mLonDegressQuestion))
			{
				try
				{ 
					lonDegrees = Integer.valueOf(answers.get(mLonDegressQuestion).trim());
	
				}
				catch (NumberFormatException e)
				{
					Logger.errorWithStackTrace(TAG, "Bad answer for lon degrees: " + 
							answers.get(mLonDegressQuestion).trim(), e);
				}
			}
			if (answers.containsKey(mLonMinutesQuestion))
			{
				try
				{ 
					lonMinutes = Integer.valueOf(answers.get(mLonMinutesQuestion).trim());
				}
				catch (NumberFormatException e)
				{
					Logger.errorWithStackTrace(TAG, "Bad answer for lon minutes: " + 
							answers.get(mLonMinutesQuestion).trim(), e);
				}
			}
			if (answers.containsKey(mLonFraction2Question))
			{
				try
				{
					lonFraction2 = Integer.valueOf(answers.get(mLonFraction2Question).trim());
				}
				catch (NumberFormatException e)
				{
					Logger.errorWithStackTrace(TAG, "Bad answer for lon seconds: " + 
							answers.get(mLonFraction2Question).trim(), e);
				}
			}
			if (answers.containsKey(mLonHemQuestion))
			{
				try
				{ 
					// Any negative integer here is treated as west by the check further down.
					hemisphere = Integer.valueOf(answers.get(mLonHemQuestion).trim());
	
				}
				catch (NumberFormatException e)
				{
					Logger.errorWithStackTrace(TAG, "Bad answer for lon hemisphere: " + 
							answers.get(mLonHemQuestion).trim(), e);
				}
			}
		}
		else if(mSize == 2)
		{
			if (answers.containsKey(mQuestion))
			{
				try
				{ 
					String lonDegrees2 = answers.get(mQuestion).trim();
					// Expects a single-space-separated answer such as "W 73° 30' 15'". Fewer
					// than four tokens are logged as a bad answer.
					String[] lonParts2 = lonDegrees2.split(" ");

					// Only an exact "W" gives west; "E" and anything else give east.
					if(lonParts2[0].equals("E"))
					{
						hemisphere= +1;	
					}else if(lonParts2[0].equals("W"))
					{
						hemisphere= -1;	

					}else
					{
						hemisphere= +1;	

					}

					// Degree and minute/second marks are stripped before parsing; if a later token
					// fails, earlier ones keep their parsed values and the rest stay 0.
					lonDegrees = Integer.valueOf(lonParts2[1].replace("°", ""));
					lonMinutes = Integer.valueOf(lonParts2[2].replace("'",""));
					lonFraction2 = Integer.valueOf(lonParts2[3].replace("'",""));
					Logger.debug(TAG, "lATITUDE : " + lonDegrees2);
				}
				catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
				{
					Logger.errorWithStackTrace(TAG, "Bad answer for lon: " + 
							answers.get(mQuestion).trim(), e);
				}
			}else
			{
				// Unlike the five-part form, which encodes zeros when questions are absent, a
				// missing combined answer yields an empty string.
				return result;// no answer for this question
			}

		}
		Logger.debug(TAG, "Deg : " + lonDegrees);
		Logger.debug(TAG, "Min : " + lonMinutes);
		Logger.debug(TAG, "Sec : " + lonFraction2);
		Logger.debug(TAG, "Hem : " + hemisphere);
		
		// Example: "W 73° 30' 15'" gives 73 + 30/60 + 15/3600 = 73.5041667, plus 180 for west =
		// 253.5041667; times 10000 plus 0.5, truncated, gives 2535042.
		double lon = (lonFraction2)/(3600.0) + (lonDegrees + (lonMinutes)/(60.0));
		
		if(hemisphere<0)
		{
			lon =  180 + lon;
		}
		
		String resultString = String.valueOf((int)(lon*10000+0.5));
		result = FormProcessor.encodeBits(Integer.valueOf(resultString), mBits);
		
		Logger.debug(TAG, "BinaryLonMultiField return answer is " + result);

		return result;
	}

}
