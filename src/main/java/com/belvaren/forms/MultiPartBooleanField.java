package com.belvaren.forms;

import com.obvavik.utils.Logger;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This field allows for a conditional answer based on multiple possible answers
 * in the form data. The format is like that of the {@link
 * MultiPartWildcardField}, except that entries may also be boolean logic
 * statements:
 * 
 * <pre>| H1_1 | H1_2 | Result          |
 * | a    | c    | SECOND ANSWER   |
 * | b    | *    | FIRST ANSWER    |
 * | a&&b || c&&d | * | THIRD ANSWER  |</pre>
 * 
 * The rows will be matched in order (case sensitive as they must be exactly
 * matched) with the following rules:
 * 
 * <ul>
 * <li>The first row in the table are column headings and are used to look up
 * responses in the answer set.</li>
 * <li>An entry matches if it is "*", if it is a boolean expression satisfied by
 * the whitespace separated answer, or if it equals the answer.</li>
 * <li>For the first row whose entries all match, the result column names the
 * answer that is returned, or an empty string if there is no such answer.</li>
 * </ul>
 */
public class MultiPartBooleanField extends FormField
{
	/**
	 * Column keys from the first non-blank line; entry i of every row is tested against the answer
	 * stored under headers[i].
	 */
	private ArrayList<String> headers;
	/**
	 * Trimmed entries of each data row without the result column, kept parallel to results by
	 * index.
	 */
	private ArrayList<ArrayList<String>> rows;
	/**
	 * Result column of each row. It is a key into the answers map, not the text that is returned.
	 */
	private ArrayList<String> results;
	/**
	 * Parsed expressions keyed by the exact trimmed entry text, so format finds them with the same
	 * string. Identical entries share one parse.
	 */
	private HashMap<String, BooleanExpression> expressions;
	
	
	/**
	 * Blank lines are skipped anywhere, and the first non-blank line is the header. Each later
	 * line must hold one more comma-separated entry than there are headers, the last being the
	 * result.
	 */
	public MultiPartBooleanField(String fieldDef) throws FormProcessingException
	{
		super(9);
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
	 * Rows are tried top to bottom and the first fully matching row decides. If its result key is
	 * unanswered, "" is returned without trying later rows.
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
					// The answer is split on whitespace, so "a b" is tested as the token set {a,
					// b}. A false expression does not break, but it leaves matches short, so the
					// row still fails.
					set_answers = answers.get(key).trim().split("\\s+");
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
				else
					break;
			}
			// did we get a whole row matched?
			if(matches == data.size())
			{
				// The row's result names another answer, and that answer's text is returned.
				if(answers.containsKey(results.get(row)))
					return answers.get(results.get(row));
				return "";
			}
		}
		
		return "";
	}
	
	
	/**
	 * Any entry containing "&&" or "||" is treated as an expression, never as a literal answer.
	 */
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
	
	
	private static class BooleanExpression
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
				// Only whitespace around the operators is removed, so "a b && c" keeps the token
				// "a b", which a whitespace-split answer can never supply.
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
			// Set of input tokens as bits; repeated inputs add nothing.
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
				// && b || a && c", inputs {a, b, c} give 7, while the clauses give 3 and 5, so
				// neither holds.
				if(clauseTrue && found != value)
					clauseTrue = false;
				if(clauseTrue)
				{
					// A second exact clause, as in "a || a" or "a && b || b && a", makes the
					// result false.
					if(trueFound)
						return false;
					trueFound = true;
				}
				else
					continue clauseLoop;
			}

			// An empty input array leaves value 0, so no clause can hold and the result is false.
			return trueFound;
		}
	}
}
