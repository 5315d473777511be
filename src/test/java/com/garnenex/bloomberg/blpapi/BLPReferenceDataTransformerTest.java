/*
 * Checks how BLPReferenceDataTransformer.transformSecurity turns one reference data record, held
 * as a map from field name to value, into an Issue. Each test builds a record with security and
 * asserts either the mapped Issue fields or the BLPReferenceDataException and its message or
 * cause.
 */
package com.garnenex.bloomberg.blpapi;

import com.garnenex.commons.model.DayCountBasis;
import com.garnenex.commons.model.InterestFrequency;
import com.garnenex.commons.model.Issue;
import com.garnenex.commons.model.Market;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class BLPReferenceDataTransformerTest {

	/**
	 * Starts from a record naming one security key and its ID_ISIN, then adds the arguments as
	 * alternating key and value; a later pair with the same key replaces the base entry. The copy
	 * into a HashMap is needed because Map.of is immutable. An odd argument count fails with
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	private static HashMap<String, Object> security(Object... keysAndValues) {
		HashMap<String, Object> security = new HashMap<>(Map.of("security", "/isin/US0000000001", "ID_ISIN", "US0000000001"));
		for (int i = 0; i < keysAndValues.length; i += 2)
			security.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return security;
	}

	@Test
	void mapsMarketCouponAndDayCountCodes() throws Exception {
		// Values use the Java types the transformer reads: chars for flags, ints for codes. The
		// test expects a lowercase 'y' in IS_CD to still give US_CD, and a zero coupon to give
		// rate 0.0 with no original rate.
		Issue cd = BLPReferenceDataTransformer.transformSecurity(security("MARKET_SECTOR_DES", "Corp", "IS_CD", 'y',
				"ZERO_CPN", 'Y', "CPN_FREQ", 99, "DAY_CNT", 11));
		assertEquals(Market.US_CD, cd.getMarket());
		assertEquals(0.0, cd.getInterestRate());
		assertNull(cd.getOriginalInterestRate());
		assertEquals(InterestFrequency.ATMATURITY, cd.getInterestFrequency());
		assertEquals(DayCountBasis.ACT_360, cd.getDayCountBasis());
		assertEquals(Boolean.FALSE, cd.getEOMAdjust());

		// Govt records are split by SECURITY_TYP: GLOBAL gives US_AGENCY, while an unmatched type
		// leaves the market null instead of failing.
		Issue agency = BLPReferenceDataTransformer.transformSecurity(security("MARKET_SECTOR_DES", "Govt", "SECURITY_TYP", "GLOBAL"));
		assertEquals(Market.US_AGENCY, agency.getMarket());
		Issue unknown = BLPReferenceDataTransformer.transformSecurity(security("MARKET_SECTOR_DES", "Govt", "SECURITY_TYP", "OTHER"));
		assertNull(unknown.getMarket());
	}

	@Test
	void prerefundedIssueMaturesAtRefundingDateAndDropsLaterCalls() throws Exception {
		// The maturity is expected to move to the refunding date, 2027-05-01, with MATURITY kept
		// as the original. The 2026 call falls before it and is kept; the 2028 par call falls
		// after it and is dropped. The default date is expected to be null while DEFAULTED is 'N'.
		Issue issue = BLPReferenceDataTransformer.transformSecurity(security("MARKET_SECTOR_DES", "Muni",
				"MATURITY", LocalDate.of(2038, 11, 1), "MUNI_ADV_RFND_TYP", "PREREFUNDED", "MUNI_ADV_RFND_DT", LocalDate.of(2027, 5, 1),
				"NXT_CALL_DT", LocalDate.of(2026, 5, 1), "NXT_CALL_PX", 101.0, "NXT_PAR_CALL_DT", LocalDate.of(2028, 11, 1),
				"DEFAULT_DATE", LocalDate.of(2020, 1, 1), "DEFAULTED", 'N'));
		assertEquals(LocalDate.of(2027, 5, 1), issue.getMaturityDate());
		assertEquals(LocalDate.of(2038, 11, 1), issue.getOriginalMaturityDate());
		assertEquals(LocalDate.of(2026, 5, 1), issue.getCallDate1());
		assertEquals(101.0, issue.getCallRate1());
		assertNull(issue.getCallDate2());
		assertNull(issue.getCallRate2());
		assertNull(issue.getDefaultDate());
	}

	@Test
	void failsOnSecurityErrorAndOnMistypedField() {
		// A securityError entry is a nested map whose message is quoted in the exception text
		// together with the security key.
		HashMap<String, Object> error = security("securityError", new HashMap<>(Map.of("message", "Unknown or invalid security")));
		assertEquals("Security (/isin/US0000000001) error - (Unknown or invalid security).",
				assertThrows(BLPReferenceDataException.class, () -> BLPReferenceDataTransformer.transformSecurity(error)).getMessage());
		// CPN given as a String instead of a number is expected to surface as the cause
		// ClassCastException, wrapped in BLPReferenceDataException.
		HashMap<String, Object> mistyped = security("CPN", "3.5");
		assertEquals(ClassCastException.class,
				assertThrows(BLPReferenceDataException.class, () -> BLPReferenceDataTransformer.transformSecurity(mistyped)).getCause().getClass());
	}
}
