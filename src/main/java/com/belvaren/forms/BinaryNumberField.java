package com.belvaren.forms;

import com.obvavik.utils.Logger;

import java.util.ArrayList;
import java.util.Map;

/**
 * Encodes a numeric answer as mBits bits, optionally after applying operator/operand pairs in
 * sequence.
 */
public class BinaryNumberField extends FormField
{
	private static final String TAG = BinaryNumberField.class.getSimpleName();

	// format flags: decimal digit encoding and octal packet splitting
	private static final String DECIMAL_CODE = "d";
	private static final String OCTAL_CODE = "o";

	// question names
	private String mQuestion;
	ArrayList<String> OPERATORS = new ArrayList<String>();
	ArrayList<String> operands = new ArrayList<String>();

	// number of bits for this field
	private int mBits;

	// if format is decimal {d} the coded result is in string format, each digit stored in as many bits specified in definition field.
	private boolean mDecimal = false;
	private boolean mOctal = false;
	private int mNumOfPackets = 1;
	private String mMaxBinCode = "";

	public BinaryNumberField(String fieldDefinition) throws FormProcessingException
	{
		super(9);

		// The definition is "question,bits[,op,operand]...[,d|o]". An example is "Q1,8,+,5,*,2,o".
		String[] timeParts = fieldDefinition.trim().split(",");

		// Calculate arguments
		if (timeParts.length > 1)
		{
			// A flag is recognised only when the part count is odd and the last part is exactly
			// "d" or "o" with no spaces.
			if(timeParts.length % 2 !=0){
				String lastPart = timeParts[timeParts.length-1];
				mDecimal = lastPart.equals(DECIMAL_CODE);
				mOctal = lastPart.equals(OCTAL_CODE);
			}
			mQuestion = timeParts[0].trim();
			Logger.debug(TAG, "BinaryNumberField mQuestion "+mQuestion);

			Logger.debug(TAG, "BinaryNumberField parts length "+timeParts.length);

			try
			{
				mBits = Integer.parseInt(timeParts[1].trim());
				Logger.debug(TAG, "BinaryNumberField bits  "+mBits);

				for(int i=2; i<timeParts.length; i++)
				{
					if(isFormatFlag(timeParts[i]))
					{
						//Just skip
					}else{
						if(i%2==0)
						{
							Logger.debug(TAG, "BinaryNumberField i % 2  "+timeParts[i]);

							// Operator parts are not trimmed. A part such as " +" matches no
							// operator branch, so that step changes nothing.
							OPERATORS.add(timeParts[i]);
						}
						else
						{
							Logger.debug(TAG, "BinaryNumberField i % 2 NOT  "+timeParts[i]);
							operands.add(timeParts[i]);
						}
					}

				}
			}
			catch (NumberFormatException e)
			{
				throw new FormProcessingException(e);
			}
		}
		else
		{
			throw new FormProcessingException("BinaryNumberField field requires three parts in definition: " + fieldDefinition);
		}

	}

	private boolean isFormatFlag(String formatFlag)
	{
		if(formatFlag != null)
		{
			return formatFlag.equals(DECIMAL_CODE) || formatFlag.equals(OCTAL_CODE);
		}
		return false;		
	}

	public static boolean isInteger(String str) {
		boolean ret = false;
		try {
			Integer.parseInt(str);
			ret = true;
		} catch (NumberFormatException ex) {
			ret = false;
		}
		return ret;
	}

	@Override
	public String format(Map<String, String> answers) throws FormProcessingException
	{
		String result = "";

		if (answers.containsKey(mQuestion))
		{
			String input = answers.get(mQuestion);
			Logger.debug(TAG, "Input is "+input);

			if (input.trim().length() > 0)
			{			
				// A non-numeric answer throws NumberFormatException out of format.
				double value = Double.parseDouble(input);

				for(int i=0; i<OPERATORS.size(); i++)
				{
					//check if operand is an integer

					int b = 0;

					// An operand is either a literal integer or the name of a question whose
					// integer answer is used. Otherwise the step is skipped.
					if(isInteger(operands.get(i)))
					{
						b = Integer.valueOf(operands.get(i));
					}
					else
					{
						if(answers.containsKey(operands.get(i)))
						{
							if(isInteger(answers.get(operands.get(i))))
							{
								b = Integer.valueOf(answers.get(operands.get(i)));
							}else
							{
								// not an integer, operator cannot be applied
								continue;
							}
						}
						else
						{
							// question does not exist
							continue;
						}
					}

					if(OPERATORS.get(i).equals("+"))
					{
						value += b;
					}
					else if(OPERATORS.get(i).equals("-"))
					{
						value -= b;
					}
					else if(OPERATORS.get(i).equals("*"))
					{
						value *= b;
					}
					else if(OPERATORS.get(i).equals("/"))
					{

						// Division or modulo by zero leaves the value unchanged.
						if(b != 0)
						{
							value /= b;
						}
					}
					else if(OPERATORS.get(i).equals("%"))
					{
						if(b != 0)
						{
							value %= b;
						}
					}



				}
				Logger.debug(TAG, "After computation: "+value);
				String result1 = "";
				// The sign is dropped by removing the leading "-". For example, -12.6 becomes 12.6
				// and is encoded as 13.
				if(value<0)
				{
					String tempNegativevalue = String.valueOf(value);
					StringBuilder sb=new StringBuilder(tempNegativevalue);
					result1 = sb.substring(1, tempNegativevalue.length());
				}else
				{
					result1 = String.valueOf(value);
				}
				int temp = (int)Math.round(Double.valueOf(result1));

				// Reset on each call, so getPacketCount reflects the most recent format.
				mNumOfPackets = 1;
				if(mDecimal)
				{
					// in case field needs to be "decimal encoded", each digit is stored in the number of bits specified

					String strTemp = Integer.toString(temp);

					StringBuilder sb = new StringBuilder();

					for(int i=0; i<strTemp.length() ; i++)
					{					
						String binaryDigit = Integer.toBinaryString(Integer.valueOf(strTemp.subSequence(i, i+1)+""));
						sb.append(fitToBits(binaryDigit));
						Logger.debug(TAG, "Digit "+(i+1)+":" + binaryDigit);
					}
					result = sb.toString();
				}
				else
				{
					if(mOctal)
					{
						// Packets are used only when the value exceeds 2^mBits-1. With 3 bits, 20
						// gives 3 packets of 7 and encodes the remainder 6 as "110".
						if(temp > Math.pow(2,mBits)-1)
						{
							temp = splitIntoPackets(temp, mBits);
						}
					}

					result = Integer.toBinaryString(temp);
					result = fitToBits(result);									
				}
				Logger.debug(TAG, "Final output: "+result);
			}
		}
		return result;
	}

	/**
	 * Splits the value into packets of the largest value that fits in the given bits.
	 * @param i value to split
	 * @param bitNum number of bits per packet
	 * @return the value of the last packet
	 */
	private int splitIntoPackets(int i, int bitNum) 
	{
		double tempMaxValue = Math.pow(2,bitNum)-1;

		mMaxBinCode = Integer.toBinaryString((int)Math.round(tempMaxValue));
		mMaxBinCode = fitToBits(mMaxBinCode);
		// mMaxBinCode holds the full packet pattern, for example "111" for 3 bits.
		mNumOfPackets = (int) Math.ceil(i/tempMaxValue);
		double lastBin;

		if((int)(i%tempMaxValue) != 0)
		{
			lastBin= i%tempMaxValue;
		}
		else
		{
			lastBin= tempMaxValue;
		}
		Logger.debug(TAG, "Number divided in "+mNumOfPackets+" packets of "+tempMaxValue + " and "+ lastBin);
		return (int) lastBin;
	}

	/**
	 * Truncates to the rightmost mBits bits or pads with leading zeros up to mBits bits.
	 * @param result binary string
	 * @return binary string of mBits length
	 */
	public String fitToBits(String result)
	{
		if(mBits<result.length())
		{
			// keep only the rightmost mBits bits
			StringBuilder sb=new StringBuilder(result);
			String tempFinal = sb.reverse().substring(0, mBits);
			result = new StringBuffer(tempFinal).reverse().toString();

		}else if(mBits>result.length())
		{
			// pad with leading zeros
			StringBuilder sb=new StringBuilder(result);
			String tempFinal = sb.reverse().toString();
			int padCount = mBits - tempFinal.length();
			for(int i=0; i<padCount; i++)
				tempFinal= new StringBuilder(tempFinal).append("0").toString();

			result = new StringBuffer(tempFinal).reverse().toString();
		}

		return result;
	}

	/**
	 * Returns 0 unless the octal flag was set.
	 */
	public int getPacketCount()
	{
		return mOctal?mNumOfPackets:0;
	}

	public String getMaxBinary()
	{
		return mMaxBinCode;
	}



}
