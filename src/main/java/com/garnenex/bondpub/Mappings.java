/*
 * Translates raw bond attribute text into compact codes through six static lookup tables that are
 * filled once when the class loads. Agency rating fields go through getIntegerMappedValue and come
 * back as a number on a shared scale. Refunding, purpose and tax status fields go through
 * getStringMappedValue and come back as one-letter strings. Each public method checks its
 * arguments, then a switch on SourceField picks a private helper; the rating helpers strip a known
 * trailing suffix before looking up. A value that is in no table yields null rather than an
 * exception, so callers must handle null.
 */
package com.garnenex.bondpub;

import java.util.HashMap;

/** Mappings allows access to the known mappings. */
public class Mappings {
	public enum SourceField {
		PREREFUNDED_TYPE,
		PURPOSE_TYPE_CODE,
		RATING_FITCH,
		RATING_MOODYS,
		RATING_SP,
		TAX_STATUS_CODE;
	}
	
	/**
	 * All six tables are written only in the static initializer and only read afterwards. Keys
	 * match exactly, with no trimming or case folding, which is why spelling variants such as
	 * "Aaa" and "AAA" each need their own entry.
	 */
	private static final HashMap<String,Integer> fitchCodes;
	private static final HashMap<String,String> issueTypes;
	private static final HashMap<String,Integer> moodysCodes;
	private static final HashMap<String,String> refundingTypes;
	private static final HashMap<String,Integer> spCodes;
	private static final HashMap<String,String> taxStatuses;
	
	static {
		// The better the rating, the smaller the number: "AAA" gives 0 and "D" gives 24. Several
		// keys share a number, for example "F1" and "A" both give 5, and "WD" and "NR" both give
		// 26.
		fitchCodes = new HashMap<>();
		fitchCodes.put("AAA", 0);
		fitchCodes.put("F1+", 0);
		
		fitchCodes.put("AA+", 1);
		
		fitchCodes.put("AA", 2);
		
		fitchCodes.put("AA-", 3);
		
		fitchCodes.put("A+", 4);
		
		fitchCodes.put("A", 5);
		fitchCodes.put("F1", 5);
		
		fitchCodes.put("A-", 6);
		fitchCodes.put("F2", 6);
		
		fitchCodes.put("BBB+", 7);
		
		fitchCodes.put("BBB", 8);
		
		fitchCodes.put("BBB-", 9);
		fitchCodes.put("F3", 9);
		
		fitchCodes.put("BB+", 10);
		
		fitchCodes.put("BB", 11);
		
		fitchCodes.put("BB-", 12);
		
		fitchCodes.put("B+", 13);
		
		fitchCodes.put("B", 14);
		
		fitchCodes.put("B-", 15);
		
		fitchCodes.put("CCC+", 16);
		
		fitchCodes.put("CCC", 17);
		
		fitchCodes.put("CCC-", 18);
		
		fitchCodes.put("CC", 19);
		fitchCodes.put("CC+", 19);
		fitchCodes.put("CC-", 19);
		
		fitchCodes.put("C", 20);
		fitchCodes.put("C+", 20);
		fitchCodes.put("C-", 20);
		
		fitchCodes.put("RD", 23);
		
		fitchCodes.put("D", 24);
		
		fitchCodes.put("WD", 26);
		fitchCodes.put("NR", 26);
		
		// Distinct purpose texts can collapse to the same letter; for example, both limited
		// general obligation forms give "L".
		issueTypes = new HashMap<>();
		issueTypes.put("CERTIFICATE OF OBLIGATION", "O");
		issueTypes.put("CERTIFICATE PARTICIPATION", "O");
		issueTypes.put("G.O. LTD NOTES", "L");
		issueTypes.put("G.O. UNLTD NOTES", "G");
		issueTypes.put("GENERAL OBLIGATION LTD", "L");
		issueTypes.put("GENERAL OBLIGATION UNLTD", "G");
		issueTypes.put("NOTES", "O");
		issueTypes.put("REVENUE BONDS", "R");
		issueTypes.put("REVENUE NOTES", "R");
		issueTypes.put("SPECIAL ASSESSMENT", "A");
		issueTypes.put("SPECIAL OBLIGATION BONDS", "O");
		issueTypes.put("SPECIAL TAX", "O");
		issueTypes.put("TAX ALLOCATION", "T");
		issueTypes.put("TAX EXEMPT CP", "O");
		issueTypes.put("TAX-EXEMPT PREFERREDS", "O");
		issueTypes.put("WARRANT", "O");
		
		// Because lookup is exact, keys appear in both mixed and upper case and some carry a
		// trailing "*". A grade with no digit lands on the middle notch, so "Aa" gives 2, as "Baa"
		// gives 8.
		moodysCodes = new HashMap<>();
		moodysCodes.put("Aaa", 0);
		moodysCodes.put("AAA", 0);
		moodysCodes.put("Aaa*", 0);
		moodysCodes.put("AAA*", 0);
		moodysCodes.put("P-1", 0);
		moodysCodes.put("MIG1", 0);
		moodysCodes.put("VMIG1", 0);
		
		moodysCodes.put("Aa1", 1);
		moodysCodes.put("AA1", 1);
		
		moodysCodes.put("Aa2", 2);
		moodysCodes.put("AA2", 2);
		moodysCodes.put("Aa", 2);
		moodysCodes.put("AA", 2);
		
		moodysCodes.put("Aa3", 3);
		moodysCodes.put("AA3", 3);
		
		moodysCodes.put("A1", 4);
		
		moodysCodes.put("A", 5);
		moodysCodes.put("A2", 5);
		
		moodysCodes.put("A3", 6);
		moodysCodes.put("P-2", 6);
		moodysCodes.put("MIG2", 6);
		moodysCodes.put("VMIG2", 6);
		
		moodysCodes.put("Baa1", 7);
		moodysCodes.put("BAA1", 7);
		
		moodysCodes.put("Baa2", 8);
		moodysCodes.put("BAA2", 8);
		moodysCodes.put("MIG3", 8);
		moodysCodes.put("VMIG3", 8);
		moodysCodes.put("Baa", 8);
		moodysCodes.put("BAA", 8);
		moodysCodes.put("P-3", 8);
		
		moodysCodes.put("Baa3", 9);
		moodysCodes.put("BAA3", 9);
		
		moodysCodes.put("BA1", 10);
		moodysCodes.put("Ba1", 10);
		moodysCodes.put("SG", 10);
		
		moodysCodes.put("Ba2", 11);
		moodysCodes.put("BA2", 11);
		moodysCodes.put("BA", 11);
		moodysCodes.put("Ba", 11);
		
		moodysCodes.put("Ba3", 12);
		moodysCodes.put("BA3", 12);
		
		moodysCodes.put("B1", 13);
		
		moodysCodes.put("B", 14);
		moodysCodes.put("B2", 14);
		
		moodysCodes.put("B3", 15);
		
		moodysCodes.put("Caa1", 16);
		moodysCodes.put("CAA1", 16);
		
		moodysCodes.put("Caa2", 17);
		moodysCodes.put("CAA2", 17);
		moodysCodes.put("Caa", 17);
		moodysCodes.put("CAA", 17);
		
		moodysCodes.put("Caa3", 18);
		moodysCodes.put("CAA3", 18);
		
		moodysCodes.put("Ca", 19);
		moodysCodes.put("CA", 19);
		
		moodysCodes.put("C", 20);
		
		moodysCodes.put("WR", 26);
		moodysCodes.put("NR", 26);
		moodysCodes.put("NAV", 26);
		moodysCodes.put("TWR", 26);
		
		// Descriptions must match the incoming text exactly, including punctuation such as "!" and
		// the trailing ".", to yield a letter.
		refundingTypes = new HashMap<>();
		refundingTypes.put("CURRENTLY REFUNDED", "P");
		refundingTypes.put("ECON DEFEASED TO CALL DATE", "W");
		refundingTypes.put("ECON DEFEASED TO MAT", "W");
		refundingTypes.put("ESCROWED TO MATURITY", "E");
		refundingTypes.put("PART REFUNDED VAR DATES/PRICES", "Y");
		refundingTypes.put("PARTIAL ECON DEFEASED TO CALL", "W");
		refundingTypes.put("PARTIAL ECON DEFEASED TO MAT", "W");
		refundingTypes.put("PARTIALLY ESC TO MAT", "E");
		refundingTypes.put("PREREFUNDED", "P");
		refundingTypes.put("PARTIALLY PREREFUNDED", "Y");
		refundingTypes.put("PRERFD BAL ETM", "O");
		refundingTypes.put("PRERFD VAR CALL DATES! BAL ETM", "O");
		refundingTypes.put("REFUNDED TO VAR DATES/PRICES", "P");
		refundingTypes.put("REFUNDED. NEW CUSIPS ASSIGNED.", "P");
		refundingTypes.put("REFUNDING PENDING", "O");
		refundingTypes.put("SUBJECT TO CROSSOVER REFUNDING", "X");
		refundingTypes.put("UNREFUNDED PORTION", "O");
		
		// Uses the same numeric scale as the Fitch and Moody's tables, so "A" gives 5 in all three
		// and values from different agencies line up.
		spCodes = new HashMap<>();
		spCodes.put("AAA", 0);
		spCodes.put("AAAL", 0);
		spCodes.put("AAA*", 0);
		spCodes.put("A-1+", 0);
		spCodes.put("SP-1", 0);

		spCodes.put("AA+", 1);

		spCodes.put("AA", 2);

		spCodes.put("AA-", 3);

		spCodes.put("A+", 4);
		spCodes.put("A-1", 4);
		spCodes.put("SP-2", 4);

		spCodes.put("A", 5);

		spCodes.put("A-", 6);
		spCodes.put("A-2", 6);

		spCodes.put("BBB+", 7);

		spCodes.put("BBB", 8);

		spCodes.put("BBB-", 9);
		spCodes.put("A-3", 9);
		spCodes.put("SP-3", 9);

		spCodes.put("BB+", 10);

		spCodes.put("BB", 11);

		spCodes.put("BB-", 12);

		spCodes.put("B+", 13);

		spCodes.put("B", 14);

		spCodes.put("B-", 15);

		spCodes.put("CCC+", 16);

		spCodes.put("CCC", 17);

		spCodes.put("CCC-", 18);

		spCodes.put("CC", 19);

		spCodes.put("C", 20);

		spCodes.put("SD", 24);
		spCodes.put("D", 24);

		spCodes.put("NR", 26);

		// Several one-letter inputs share a result; for example, "K", "C" and "O" all give "E".
		taxStatuses = new HashMap<>();
		taxStatuses.put("G", "O");
		taxStatuses.put("H", "A");
		taxStatuses.put("K", "E");
		taxStatuses.put("C", "E");
		taxStatuses.put("A", "A");
		taxStatuses.put("O", "E");
		taxStatuses.put("M", "E");
		taxStatuses.put("B", "O");
		taxStatuses.put("I", "E");
		taxStatuses.put("J", "E");
		taxStatuses.put("N", "E");
		taxStatuses.put("D", "E");
		taxStatuses.put("Y", "T");
		taxStatuses.put("Q", "T");
		taxStatuses.put("E", "T");
		taxStatuses.put("F", "T");
		taxStatuses.put("P", "T");
		taxStatuses.put("L", "E");
	}
	
	// 'mappingSource' is currently not used.
	public static Integer getIntegerMappedValue(String mappingSource, SourceField sourceField, String sourceValue) {
		if (sourceField == null)
			throw new IllegalArgumentException("'sourceField' argument is null");
		if (sourceValue == null)
			throw new IllegalArgumentException("'sourceValue' argument is null");
		
		// Only the three rating fields are handled here. A text field such as TAX_STATUS_CODE
		// reaches default and throws, while an unknown rating returns null.
		switch (sourceField) {
			case RATING_FITCH:
				return getFitchCode(sourceValue);
			case RATING_MOODYS:
				return getMoodysCode(sourceValue);
			case RATING_SP:
				return getSPCode(sourceValue);
			default:
				throw new IllegalArgumentException(
					String.format("Invalid 'sourceField' argument value (%s)", sourceField)
				);
		}
	}

	// 'mappingSource' is currently not used.
	public static String getStringMappedValue(String mappingSource, SourceField sourceField, String sourceValue) {
		if (sourceField == null)
			throw new IllegalArgumentException("'sourceField' argument is null");
		if (sourceValue == null)
			throw new IllegalArgumentException("'sourceValue' argument is null");
		
		// Accepts only the three text-coded fields: rating fields throw, and an unmatched value
		// returns null.
		switch (sourceField) {
			case PREREFUNDED_TYPE:
				return getRefundingType(sourceValue);
			case PURPOSE_TYPE_CODE:
				return getIssueType(sourceValue);
			case TAX_STATUS_CODE:
				return getTaxStatusCode(sourceValue);
			default:
				throw new IllegalArgumentException(
					String.format("Invalid 'sourceField' argument value (%s)", sourceField)
				);
		}
	}
	
	private static Integer getFitchCode(String rating) {
		if (rating == null)
			throw new IllegalArgumentException("'rating' argument is null");
		else {
			// baseRating starts as the raw rating, so input without a listed suffix is looked up
			// unchanged.
			String baseRating = rating;
			final String[] suffixes = {"/WD", "u"};
	
			// At most one suffix is stripped, because the loop stops at the first match. "AA/WD"
			// becomes "AA" and gives 2, and "Au" becomes "A" and gives 5. Since endsWith already
			// matched, lastIndexOf returns the length minus the suffix length.
			for (String suffix : suffixes) {
				if (rating.endsWith(suffix)) {
					int truncateIndex = rating.lastIndexOf(suffix);
					baseRating = rating.substring(0, truncateIndex);
				
					break;
				}
			}
		
			return fitchCodes.get(baseRating);
		}
	}
	
	/**
	 * Returns null for any purpose text not listed, including case or spacing variants.
	 */
	private static String getIssueType(String purposeTypeCode) {
		if (purposeTypeCode == null)
			throw new IllegalArgumentException("'purposeTypeCode' argument is null");
		else
			return issueTypes.get(purposeTypeCode);
	}
	
	private static Integer getMoodysCode(String rating) {
		if (rating == null)
			throw new IllegalArgumentException("'rating' argument is null");
		else {
			String baseRating = rating;
			// "Baa1 *-" becomes "Baa1" and gives 7. A value ending "/WR *-" only loses " *-", and
			// the remaining "Baa1/WR" finds no entry, so the result is null.
			final String[] suffixes = {"/WR", " *-"};
	
			for (String suffix : suffixes) {
				if (rating.endsWith(suffix)) {
					int truncateIndex = rating.lastIndexOf(suffix);
					baseRating = rating.substring(0, truncateIndex);
				
					break;
				}
			}
		
			return moodysCodes.get(baseRating);
		}
	}
	
	private static String getRefundingType(String preRefundedType) {
		if (preRefundedType == null)
			throw new IllegalArgumentException("'preRefundedType' argument is null");
		else
			return refundingTypes.get(preRefundedType);
	}
	
	private static Integer getSPCode(String rating) {
		if (rating == null)
			throw new IllegalArgumentException("'rating' argument is null");
		else {
			String baseRating = rating;
			// Only " *-" is stripped for this agency, so "AA- *-" gives 3, while "AA-/WR" keeps
			// its ending and returns null.
			final String[] suffixes = {" *-"};
	
			for (String suffix : suffixes) {
				if (rating.endsWith(suffix)) {
					int truncateIndex = rating.lastIndexOf(suffix);
					baseRating = rating.substring(0, truncateIndex);
				
					break;
				}
			}
		
			return spCodes.get(baseRating);
		}
	}
	
	private static String getTaxStatusCode(String taxStatusCode) {
		if (taxStatusCode == null)
			throw new IllegalArgumentException("'taxStatusCode' argument is null");
		else
			return taxStatuses.get(taxStatusCode);
	}
}
