package com.belvaren.forms;

import com.obvavik.utils.Logger;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This field allows for a conditional answer based on multiple possible answers
 * in the form data. The format is a CSV with the column headers are the
 * responses field names and the entries identifying whether any answer value is
 * valid for that column. For example:
 * 
 * <pre>| H1_1 | H1_2 | Result          |
 * | a    | c    | SECOND ANSWER   |
 * | b    | *    | FIRST ANSWER    |
 * | * 	| *		| THIRD ANSWER  |
 * | d 	| a || b  | FOURTH ANSWER |</pre>
 * 
 * The rows will be matched in order (case sensitive as they must be exactly
 * matched) with the following rules:
 * 
 * <ul>
 * <li>The first row in the table are column headings and are used to look up
 * responses in the answer set.</li>
 * <li>All entries of a row must match for the row to be true. An entry of "*"
 * matches any value of its column, a boolean expression must be satisfied by the
 * whitespace separated answer, and an entry containing '*' matches when the
 * answer holds that entry without its '*'s as one of its words.</li>
 * <li>The result of the first matching row is returned, or an empty string if
 * no row matches.</li>
 * </ul>
 */
public class MultiPartWildcardField extends FormField
{
	/**
	 * The headers for each of the columns
	 * */
	private ArrayList<String> headers;
	
	/**
	 * The arraylists of data comprising the rows in the multi part field
	 * */
	private ArrayList<ArrayList<String>> rows;
	
	/**
	 * Result text of each row, returned as is and parallel to rows by index.
	 */
	private ArrayList<String> results;
	
	/**
	 * Parsed expressions keyed by the exact trimmed entry text, so format finds them with the same
	 * string.
	 */
	private HashMap<String, BooleanExpression> expressions;
	
	/**
	 * Blank lines are skipped anywhere, and the first non-blank line is the header. Each later
	 * line must hold one more comma-separated entry than there are headers, the last being the
	 * result.
	 */
	public MultiPartWildcardField(String fieldDef) throws FormProcessingException
	{
		super(1);
		if(fieldDef == null)
			throw new FormProcessingException("Null field definition for multi question field.");
		
		int numEntries;
		String row;
		String[] entries;
		headers = new ArrayList<String>();
		rows = new ArrayList<ArrayList<String>>();
		results = new ArrayList<String>();
		expressions = new HashMap<String, BooleanExpression>();
		
		BufferedReader reader = new BufferedReader(new StringReader(fieldDef));
		try
		{
			row = reader.readLine();
			boolean first = true;
			ArrayList<String> data;
			while(row != null)
			{
				if(row.trim().length() > 0)
				{
					entries = row.split(",");		
					if(first)
					{
						// headers...
						numEntries = entries.length;
						for(int i = 0; i < numEntries; i++){
							headers.add(entries[i].trim());
						}
						first = false;
					}
					else
					{
						// String.split drops trailing empty strings, so a row whose result is
						// empty has too few entries and is rejected here.
						if(entries.length != headers.size() + 1)
							throw new FormProcessingException("Multi part field row has wrong number of entries: " + row);
						
						data = new ArrayList<String>();
						for(int i = 0; i < entries.length - 1; i++)
						{
							String entry = entries[i].trim();
							data.add(entry);
							
							// Entries are classified once here with the same test format uses; if
							// the two tests differ, expressions.get returns null.
							if(this.hasLogicOperator(entry))
								expressions.put(entry, new BooleanExpression(entry));
						}
						rows.add(data);
						results.add(entries[entries.length - 1].trim());
					}
				}
				row = reader.readLine();
			}
		}
		catch (IOException e)
		{
			throw new FormProcessingException(e);
		}
	}

	
	/**
	 * Rows are tried top to bottom, and the result text of the first fully matching row is
	 * returned.
	 */
	@Override
	public String format(Map<String, String> answers) throws FormProcessingException
	{
		ArrayList<String> data;
		int matches, numCols;
		String key;
		String[] set_answers;
		
		for(int row = 0; row < rows.size(); row++)
		{				
			data = rows.get(row);
			matches = 0;
			numCols = data.size();
			for(int col = 0; col < numCols; col++)
			{
				// A column whose key is absent from answers can only match through "*"; any other
				// entry ends the row.
				key = headers.get(col);
				// wild card match
				if(data.get(col).equals("*"))
				{
					matches++;
					continue;
				}
				// something needs matching, look for key in answers
				if(this.hasLogicOperator(data.get(col)) && answers.containsKey(key))
				{
					// The answer is split on whitespace, so "a b" is tested as {a, b}. A false
					// expression does not break, but it leaves matches short, so the row fails.
					set_answers = answers.get(key).split("\\s+");
					Logger.debug("FP", "Testing: " + answers.get(key) + " against " + data.get(col));
					if(expressions.get(data.get(col)).matches(set_answers))
					{
						Logger.debug("FP", "Result: true");
						matches++;
					}
					else
					{
						Logger.debug("FP", "Result: false");
					}
				}
				else if(answers.containsKey(key) && data.get(col).equals(answers.get(key)))
				{
					matches++;
				}
				else if(data.get(col).contains("*") && answers.containsKey(key))
				{
					// Reached only for entries without "&&" or "||" that contain '*' but are not
					// equal to the answer. With every '*' removed, the entry must equal one word
					// of the answer: "a*" matches answer "b a".
					List<String> elems = Arrays.asList(answers.get(key).split("\\s+"));
					// A miss does not break, but it leaves matches short, so the row fails.
					if (elems.contains(data.get(col).replace("*","") ) )
						matches++;
				}
				else 
					break;
			}
			// did we get a whole row matched?
			if(matches == data.size())
			{
				return results.get(row);
			}
		}	
		return "";
	}
	
	
	private boolean hasLogicOperator(String str)
	{
		return str.contains("&&") || str.contains("||");
	}
	
	
	/**
	 * Logs each sample result at debug level and checks nothing. By the exact-set rule of matches,
	 * "a || b" gives false for {a, b}.
	 */
	public static void selfTest()
	{
		BooleanExpression exp;
		
		exp = new BooleanExpression("a && b");
		Logger.debug("FP", "Simple AND Test: " + exp.matches(new String[]{"a", "b"}));
		Logger.debug("FP", "Simple AND One Item: " + exp.matches(new String[]{"a"}));
		Logger.debug("FP", "Simple AND Extra Item: " + exp.matches(new String[]{"a", "b", "c"}));
		
		exp = new BooleanExpression("a || b");
		Logger.debug("FP", "Simple OR Test First: " + exp.matches(new String[]{"a"}));
		Logger.debug("FP", "Simple OR Test Second: " + exp.matches(new String[]{"b"}));
		Logger.debug("FP", "Simple OR Test Both: " + exp.matches(new String[]{"a", "b"}));
		Logger.debug("FP", "Simple OR Extra Item: " + exp.matches(new String[]{"a", "c"}));

		
		exp = new BooleanExpression("a && b || a && c");
		Logger.debug("FP", "Complex 1. First AND true: " + exp.matches(new String[]{"a", "b"}));
		Logger.debug("FP", "Complex 1. Second AND true: " + exp.matches(new String[]{"a", "c"}));
		Logger.debug("FP", "Complex 1. Both AND true: " + exp.matches(new String[]{"a", "b", "c"}));
		Logger.debug("FP", "Complex 1. Extra: " + exp.matches(new String[]{"a", "b", "d"}));
		
		exp = new BooleanExpression("a || b || c");
		Logger.debug("FP", "Triple OR Test First: " + exp.matches(new String[]{"a"}));
		Logger.debug("FP", "Tirple OR Test Second: " + exp.matches(new String[]{"b"}));
		Logger.debug("FP", "Triple OR Test Third: " + exp.matches(new String[]{"c"}));
		Logger.debug("FP", "Triple OR Test First Two: " + exp.matches(new String[]{"a", "b"}));
		Logger.debug("FP", "Triple OR Test Second Two: " + exp.matches(new String[]{"c", "b"}));
		Logger.debug("FP", "Triple OR Test All: " + exp.matches(new String[]{"a", "b", "c"}));
		Logger.debug("FP", "Triple OR Extra Item: " + exp.matches(new String[]{"a", "d"}));
		
		exp = new BooleanExpression("a && b && c");
		Logger.debug("FP", "Triple AND Test All: " + exp.matches(new String[]{"a", "b", "c"}));
		Logger.debug("FP", "Triple AND Test First: " + exp.matches(new String[]{"a"}));
		Logger.debug("FP", "Tirple AND Test Second: " + exp.matches(new String[]{"b"}));
		Logger.debug("FP", "Triple AND Test Third: " + exp.matches(new String[]{"c"}));
		Logger.debug("FP", "Triple AND Test First Two: " + exp.matches(new String[]{"a", "b"}));
		Logger.debug("FP", "Triple AND Test Second Two: " + exp.matches(new String[]{"c", "b"}));
		Logger.debug("FP", "Triple AND Extra Item: " + exp.matches(new String[]{"a", "b", "c", "d"}));
		
		exp = new BooleanExpression("a && b && d || a && b && e || a && c && d || a && c && e");
		Logger.debug("FP", "Complex 2. First AND true: " + exp.matches(new String[]{"a", "b", "d"}));
		Logger.debug("FP", "Complex 2. Second AND true: " + exp.matches(new String[]{"a", "b", "e"}));
		Logger.debug("FP", "Complex 2. Third AND true: " + exp.matches(new String[]{"a", "c", "d"}));
		Logger.debug("FP", "Complex 2. Fourth AND true: " + exp.matches(new String[]{"a", "c", "e"}));
		Logger.debug("FP", "Complex 2. First two true: " + exp.matches(new String[]{"a", "b", "c", "e"}));
		Logger.debug("FP", "Complex 2. Extra: " + exp.matches(new String[]{"a", "b", "d", "f"}));
		
		exp = new BooleanExpression("a || b || a && b");
		Logger.debug("FP", "Any of a, b a present: " + exp.matches(new String[]{"a"}));
		Logger.debug("FP", "Any of a, b b present: " + exp.matches(new String[]{"b"}));
		Logger.debug("FP", "Any of a, b a and b present: " + exp.matches(new String[]{"a", "b"}));
		Logger.debug("FP", "Any of a, extra present: " + exp.matches(new String[]{"a", "c"}));
	}
	
	
	public static class BooleanExpression
	{
		/**
		 * Bit of each distinct token in order of first appearance: for "a && b || a && c", a=1,
		 * b=2, c=4.
		 */
		private HashMap<String, Integer> tokenBits;
		private ArrayList<ArrayList<Integer>> clauses;
		
		/**
		 * Parses an expression of "||"-separated clauses of "&&"-joined tokens,
		 * giving each distinct token its own bit.
		 * */
		public BooleanExpression(String expression)
		{
			tokenBits = new HashMap<String, Integer>();
			Logger.debug("FP", "Parsing boolean answer: " + expression);
			
			String[] orClauses = expression.split("\\s*\\|\\|\\s*");
			clauses = new ArrayList<>(orClauses.length);
			int curValue = 0;
			
			for(String or : orClauses)
			{
				String[] andClauses = or.split("\\s*\\&\\&\\s*");
				ArrayList<Integer> clause = new ArrayList<>(andClauses.length);
				
				for(String and : andClauses)
				{
					if(tokenBits.containsKey(and))
						clause.add(tokenBits.get(and));
					else
					{
						Logger.debug("FP", "Value: " + curValue + " String: " + and);
						// Java uses only the low five bits of an int shift count, so the 32nd
						// distinct token gets the sign bit and a 33rd reuses the first token's
						// bit.
						tokenBits.put(and, 1 << curValue);
						clause.add(1 << curValue);
						curValue++;
					}
				}
				
				clauses.add(clause);
			}
		}
		
		/**
		 * True when exactly one clause uses precisely the given tokens; any
		 * unknown token or a second such clause gives false.
		 * */
		public boolean matches(String[] inputs)
		{
			int value = 0;
			for(int i = 0; i < inputs.length; i++)
			{
				String input = inputs[i].trim();
				// A single input word unknown to the expression fails the whole match, so extra
				// answers are never ignored.
				if(!tokenBits.containsKey(input))
					return false;
				value |= tokenBits.get(input);
			}
			
			boolean clauseTrue, trueFound = false;
			clauseLoop:
			for(ArrayList<Integer> clause : clauses)
			{			
				clauseTrue = true;
				int found = 0;
				
				for(Integer i : clause)
				{
					if((i & value) != 0)
						found |= i;
					else
					{
						clauseTrue = false;
						break;
					}
				}
				
				// found equals value only when the clause's tokens are exactly the inputs. For "a
				// && b || a && c", inputs {a, b, c} give 7, while the clauses give 3 and 5.
				if(clauseTrue && found != value)
					clauseTrue = false;
				if(clauseTrue)
				{
					// A second exact clause, as in "a || a", makes the result false.
					if(trueFound)
						return false;
					trueFound = true;
				}
				else
					continue clauseLoop;
			}

			return trueFound;
		}
	}

}
