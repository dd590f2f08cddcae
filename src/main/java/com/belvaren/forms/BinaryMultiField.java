/*
 * Maps a combination of answers to a binary code through a lookup table written in the field
 * definition. The constructor reads a header of question names and a bit count, then rows of
 * expected answers, each ending in a value. It keeps rows, values and valueFunctions aligned by
 * index and caches a BooleanAnswerMatcher for cells using && or ||. format returns the code of the
 * first row whose cells all match, taken from the numeric value in bitCount bits or from a nested
 * binary_ field, and an empty string if no row matches.
 */
package com.belvaren.forms;

import android.text.TextUtils;

import com.obvavik.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class for binary multi questions 
 */

public class BinaryMultiField extends FormField {

	private ArrayList<String> questionNames;

	private ArrayList<ArrayList<String>> rows;

	/**
	 * Row values from Long.decode; -1 marks a row whose value is a binary_ function held at the
	 * same index in valueFunctions, which is empty otherwise.
	 */
	private ArrayList<Long> values;

	private ArrayList<String> valueFunctions;

	private int bitCount;

	/**
	 * Keyed by the lowercased cell text, so identical boolean cells share one matcher.
	 */
	private HashMap<String, BooleanAnswerMatcher> booleanAnswers;

	public BinaryMultiField(String fieldDefinition) throws FormProcessingException {
		super(13);

		if (fieldDefinition == null) {
			throw new FormProcessingException("Null field definition for multi question field.");
		}

		// instance variables
		questionNames = new ArrayList<String>();
		rows = new ArrayList<ArrayList<String>>();
		values = new ArrayList<Long>();
		valueFunctions = new ArrayList<String>();
		booleanAnswers = new HashMap<String, BooleanAnswerMatcher>();

		// a string reader for parsing field def
		BufferedReader definitionReader = new BufferedReader(new StringReader(fieldDefinition));

		// read field definition line by line
		try {

			String currentLine = definitionReader.readLine();
			// The first non-blank line is the header, e.g. "Q1,Q2,4": every part but the last is a
			// question name, and the last is the bit count.
			boolean processingQuestionNames = true;

			while (currentLine != null) {

				if (currentLine.trim().length() > 0) {

					String[] lineParts = currentLine.split(",");

					if (processingQuestionNames) {
						if (lineParts.length < 2) {
							throw new FormProcessingException("Must specify at least one question and bit count for binary_multi: " + currentLine);
						}

						for (int i = 0; i < lineParts.length - 1; i++) {
							questionNames.add(lineParts[i].trim());
						}

						try {
							bitCount = Integer.valueOf(lineParts[lineParts.length - 1].trim());
							processingQuestionNames = false;
						} catch (NumberFormatException e) {
							throw new FormProcessingException("Bit count not an integer value in binary multi:" + currentLine);
						}

					} else {

						// Each row needs one cell per question plus the value, e.g. "yes,*,0x3"
						// for the header above.
						if (lineParts.length != questionNames.size() + 1) {
							throw new FormProcessingException("Multi part field row has wrong number of entries: " + currentLine);
						}

						ArrayList<String> row = new ArrayList<String>();
						for (int i = 0; i < lineParts.length - 1; i++) {
							String possibleAnswers = lineParts[i].trim().toLowerCase();
							row.add(possibleAnswers);
							if (hasBooleanOperator(possibleAnswers)) {
								booleanAnswers.put(possibleAnswers, new BooleanAnswerMatcher(possibleAnswers));
							}
						}
						rows.add(row);

						String valueString = lineParts[lineParts.length - 1].trim();

						try {
							// Long.decode accepts decimal, hex with 0x or #, and octal with a
							// leading 0, so "010" is 8.
							values.add(Long.decode(valueString));
							valueFunctions.add("");
						} catch (NumberFormatException e) {
							// Otherwise the value must look like "binary_type:definition", which
							// is evaluated against each answer set in format.
							if (valueString.startsWith("binary_") && valueString.contains(":")) {
								values.add(-1L);
								valueFunctions.add(valueString);
							} else {
								throw new FormProcessingException(
										"Value in binary multi row must be a hex, octal, decimal integer or a binary function (ex:binary_code:Q01,5): "
												+ currentLine);
							}
						}
					}
				}
				currentLine = definitionReader.readLine();
			}

		} catch (IOException e) {
			throw new FormProcessingException(e);
		}
	}

	@Override
	public String format(Map<String, String> answers) throws FormProcessingException {

		String result = "";

		// Rows are tried in order and the first fully matching row wins, so a broader row placed
		// earlier hides later ones.
		for (int row = 0; row < rows.size(); row++) {

			ArrayList<String> currentRow = rows.get(row);
			int cellMatches = 0;

			for (int question = 0; question < currentRow.size(); question++) {

				String expectedAnswer = currentRow.get(question).trim();
				String questionName = questionNames.get(question);

				// A lone "*" matches even when the question has no answer.
				if (expectedAnswer.equals("*")) {
					cellMatches++;
				}

				// if answer expected by this cell is a boolean answer then process it
				else if (hasBooleanOperator(expectedAnswer) && answers.containsKey(questionName)) {
					// answer is boolean, split answers into words
					String receivedAnswers = answers.get(questionName);
					String[] tokens = receivedAnswers.split("\\s+");
					Logger.debug("FP", "Testing: " + answers.get(questionName) + " against " + expectedAnswer);
					if (booleanAnswers.get(expectedAnswer).matches(tokens)) {
						Logger.debug("FP", "Result: true");
						cellMatches++;
					} else {
						Logger.debug("FP", "Result: false");
					}

				} else if (answers.containsKey(questionName) && expectedAnswer.equals(answers.get(questionName).toLowerCase())) {
					cellMatches++;
				}

				// wildcard cell: matches when the word appears among the answer words
				else if (answers.containsKey(questionName) && expectedAnswer.contains("*")) {
					// A cell such as "fever*" has its asterisks removed and is matched as a whole
					// space-delimited word, so " fever " is found in " cough fever " but not in "
					// feverish ".
					String tempAnswer = answers.get(questionName).toLowerCase();
					tempAnswer = " " + tempAnswer + " ";
					String tempExpectedAnswer = expectedAnswer.replace("*", "");
					tempExpectedAnswer = " " + tempExpectedAnswer + " ";
					if (tempAnswer.contains(tempExpectedAnswer)) {
						cellMatches++;
					}
				}

				else {
					// The first non-matching cell stops the row, leaving cellMatches below the row
					// size.
					break;
				}
			}

			if (cellMatches == currentRow.size()) {
				if (!TextUtils.isEmpty(valueFunctions.get(row))) {
					return evaluateValue(valueFunctions.get(row), answers);
				} else {
					return FormProcessor.encodeBits(values.get(row), bitCount);
				}
			}

		}

		return result;
	}

	private boolean hasBooleanOperator(String cellContent) {
		if (cellContent.contains("&&") || cellContent.contains("||")) {
			return true;
		}

		return false;

	}

	private String evaluateValue(String valueString, Map<String, String> answers) throws FormProcessingException {

		String value = "";

		if (valueString != null && valueString.length() != 0) {

			// assume removing trailing and leading whitespace was done
			if (valueString.startsWith("binary_") && valueString.contains(":")) {
				// Text before the first colon is the field type and the rest its definition, with
				// semicolons turned into commas because commas already separate row cells:
				// "binary_code:Q01;5" gives "binary_code" and "Q01,5".
				FormField field = createField(valueString.substring(0, valueString.indexOf(":")), valueString.substring(valueString.indexOf(":") + 1)
						.replace(";", ","), 2, null);
				if (field != null) {
					value = field.format(answers);
				}
			} else {
				try {
					value = FormProcessor.encodeBits(Long.decode(valueString), bitCount);
				} catch (NumberFormatException e) {
					// ignore
				}
			}
		}
		return value;
	}

	private static class BooleanAnswerMatcher {

		private ArrayList<ArrayList<Integer>> orGroups;

		/**
		 * Each distinct word gets its own bit, in order of first appearance.
		 */
		private HashMap<String, Integer> bitIndexes = new HashMap<String, Integer>();

		public BooleanAnswerMatcher(String answer) {

			Logger.debug("FP", "Parsing boolean answer: " + answer);
			String[] orConditions = answer.split("\\s*\\|\\|\\s*");
			orGroups = new ArrayList<ArrayList<Integer>>(orConditions.length);
			// For "a && b || c", a gets 1, b gets 2, c gets 4 and orGroups becomes [[1,2],[4]]; a
			// word repeated in another group reuses its bit.
			int bitValue = 0;
			// loop through "or" components and map all the words to bit indexes
			for (String orCondition : orConditions) {
				String[] andWords = orCondition.split("\\s*\\&\\&\\s*");
				ArrayList<Integer> indexes = new ArrayList<Integer>(andWords.length);

				for (String andWord : andWords) {
					if (bitIndexes.containsKey(andWord)) {
						indexes.add(bitIndexes.get(andWord));
					} else {
						Logger.debug("FP", "Value: " + bitValue + " String: " + andWord);
						bitIndexes.put(andWord, 1 << bitValue);
						indexes.add(1 << bitValue);
						bitValue++;
					}
				}
				orGroups.add(indexes);
			}
		}

		public boolean matches(String[] answerTokens) {

			// map answer words to indexes
			int answerBits = 0;
			// Any answer word not named in the condition fails the match at once; the rest are
			// ORed into answerBits, so ["b","a"] gives 3.
			for (int i = 0; i < answerTokens.length; i++) {
				String answer = answerTokens[i].trim().toLowerCase();
				if (bitIndexes.containsKey(answer)) {
					answerBits |= bitIndexes.get(answer);
				} else {
					// answer word does not appear in the condition
					return false;
				}
			}

			// is there a single group that fully matches answerTokens?
			boolean matchingGroupFound = false;
			// A group matches only if it contains every answer word and no other word, so with
			// [[1,2],[4]], answer bits 3 match the first group and answer bits 1 match none.
			for (ArrayList<Integer> ands : orGroups) {

				int matchedTokens = 0;
				boolean groupMatches = true;
				for (Integer andGroup : ands) {

					// check if the bit of this and-word is not in the answer
					if ((andGroup & answerBits) == 0) {
						groupMatches = false;
						break;
					}

					// add to match bits
					matchedTokens |= andGroup;
				}

				// make sure matched tokens equal the full answer token set
				if (groupMatches && matchedTokens != answerBits) {
					groupMatches = false;
				}

				if (groupMatches) {
					// Exactly one matching group is required; a second match makes the result
					// false.
					if (matchingGroupFound) {
						return false;
					} else {
						matchingGroupFound = true;
					}
				}
			}
			return matchingGroupFound;
		}
	}
}
