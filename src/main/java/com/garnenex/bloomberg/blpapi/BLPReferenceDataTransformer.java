/*
 * Turns one Bloomberg reference-data record, a map from field mnemonic to an already-typed value,
 * into a fully detailed Issue. A record that carries a securityError is rejected at once with the
 * query and the error message. Otherwise the single static method classifies the market, then
 * copies identifiers, dates, coupon, frequency, day count, step-up schedule, ratings, calls,
 * municipal, flag and mortgage fields in turn. Coded values are translated through Mappings
 * lookups keyed by the "BLP" source, and codes with no mapping are logged as warnings and left
 * unset rather than failing. Any other failure is wrapped in BLPReferenceDataException naming the
 * ISIN.
 */
package com.garnenex.bloomberg.blpapi;

import com.garnenex.bondpub.Mappings;
import com.garnenex.commons.model.Call;
import com.garnenex.commons.model.DayCountBasis;
import com.garnenex.commons.model.DetailLevel;
import com.garnenex.commons.model.InterestFrequency;
import com.garnenex.commons.model.InterestRateStep;
import com.garnenex.commons.model.Issue;
import com.garnenex.commons.model.Market;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Transforms Bloomberg Reference Data into Issue instances.
 */
public class BLPReferenceDataTransformer {

  /**
   * The logger name comes from Class.toString(), so it carries the "class " prefix before the
   * qualified name, and logging configuration has to use that exact string.
   */
  private static final Logger logger = Logger.getLogger(BLPReferenceDataTransformer.class.toString());

  /**
   * Serves twice: as the source stamped on each Issue and as the source key for every Mappings
   * lookup below.
   */
  public static final String descriptionSource = "BLP";

  /**
   * Keys are Bloomberg field mnemonics and values must already be of the Java type cast here
   * (String, Character, Integer, Double, LocalDate or HashMap[]); a value of another type raises
   * ClassCastException, which the catch below wraps. A missing key reads as null and leaves the
   * matching Issue field unset or false.
   */
  public static Issue transformSecurity(HashMap<String, Object> security)
    throws BLPReferenceDataException {

    String mappingSource = BLPReferenceDataTransformer.descriptionSource;

    // Report securities that BLP could not return.
    if (security.containsKey("securityError")) {
      // The error entry is itself a map, and only its "message" value is used in the exception
      // text.
      HashMap<String, Object> error = (HashMap) security
          .get("securityError");
      String securityQuery = (String) security
          .get("security");

      // Thrown outside the try block, so it reaches the caller as is rather than being wrapped a
      // second time.
      throw new BLPReferenceDataException(String.format("Security (%s) error - (%s).",
          securityQuery, error.get("message")));

    } else {

      // Pull out the basic expected values.
      String isinId = (String) security.get("ID_ISIN");
      // The ISIN and CUSIP are read before the try so the wrapped failure message can still name
      // the ISIN; either may be null.
      String cusip = (String) security.get("ID_CUSIP");

      try {
        Issue issue = new Issue();
        issue.setSource(BLPReferenceDataTransformer.descriptionSource);
        issue.setDetailLevel(DetailLevel.FULL);
        issue.setIsin(isinId);
        issue.setCusip(cusip);

        String marketName = (String) security.get("MARKET_SECTOR_DES");
        String securityType = (String) security.get("SECURITY_TYP");
        String subSecurityType = (String) security.get("SECURITY_TYP2");
        Market market = null;

        // The sector decides the market, case-insensitively; for example "corp" with IS_CD 'y'
        // gives US_CD, while "Govt" with any SECURITY_TYP not listed leaves the market null.
        if ("Muni".equalsIgnoreCase(marketName)) {
          market = Market.US_MUNICIPAL;
        } else if ("Corp".equalsIgnoreCase(marketName)) {
          Character charFlag = (Character) security.get("IS_CD");
          if (charFlag != null && (charFlag == 'Y' || charFlag == 'y')) {
            market = Market.US_CD;
          } else {
            market = Market.US_CORPORATE;
          }
        } else if ("Govt".equalsIgnoreCase(marketName)) {
          if ("DOMESTIC MTN".equalsIgnoreCase(securityType)
            || "GLOBAL".equalsIgnoreCase(securityType)
            || "US DOMESTIC".equalsIgnoreCase(securityType)) {
            market = Market.US_AGENCY;
          } else if ("US GOVERNMENT".equalsIgnoreCase(securityType)) {
            market = Market.US_TREASURY;
          }
        } else if ("Mtge".equalsIgnoreCase(marketName)) {
          market = Market.US_MBSCMO;
        }

        // An unresolved market is only warned about; the null is still stored and the
        // transformation carries on.
        if (market == null) {
          logger.log(Level.WARNING, String.format(
              "No '%s' determined for 'marketName' (%s) 'securityType' (%s)"
                  + " 'subSecurityType' (%s) - ISIN (%s).",
              Market.class.getSimpleName(), marketName, securityType, subSecurityType, isinId));
        }

        // Set up reference container for numeric working values.
        Double workDouble = null;
        // These two holders are reused by the assign-and-test conditions below so each field is
        // read once and its setter is skipped when the value is absent.
        Integer workInteger = null;

        issue.setMarket(market);
        // The stored security type comes from SECURITY_TYP2; SECURITY_TYP is used only for the
        // market choice above.
        issue.setSecurityType(subSecurityType);
        issue.setIssuerDescription((String) security.get("ISSUER_BULK"));
        issue.setIssueDescription((String) security.get("NAME"));
        issue.setState((String) security.get("STATE_CODE"));
        issue.setIssueDate((LocalDate) security.get("ISSUE_DT"));
        issue.setFirstInterestDate((LocalDate) security
          .get("FIRST_CPN_DT"));
        issue.setMaturityDate((LocalDate) security.get("MATURITY"));
        // MATURITY is kept here as the original maturity because a prerefunded issue has its
        // maturity date replaced by the refunding date further down.
        issue.setOriginalMaturityDate((LocalDate) security
          .get("MATURITY"));

        // Transform and store the interest rate and date and day count basis...
        Character charFlag = (Character) security.get("ZERO_CPN");
        // A present CPN sets both current and original rate; with CPN absent and ZERO_CPN 'Y' or
        // 'y' only the current rate becomes 0.0, and otherwise neither is set.
        if ((workDouble = (Double) security.get("CPN")) != null) {
          issue.setInterestRate(workDouble);
          // Set the original interest rate.
          issue.setOriginalInterestRate(workDouble);
        } else {
          if (charFlag != null && (charFlag == 'Y' || charFlag == 'y')) {
            issue.setInterestRate(0.0);
          }
        }

        String fieldMnemonic = "CPN_FREQ";
        // CPN_FREQ is read as payments per year, with 99 taken as payment at maturity; any other
        // code, such as 3, is logged and the frequency left unset.
        if ((workInteger = (Integer) security.get(fieldMnemonic)) != null) {
          switch (workInteger) {
          case 0:
            issue.setInterestFrequency(InterestFrequency.NONE);
            break;
          case 1:
            issue.setInterestFrequency(InterestFrequency.ANNUAL);
            break;
          case 2:
            issue.setInterestFrequency(InterestFrequency.SEMIANNUAL);
            break;
          case 4:
            issue.setInterestFrequency(InterestFrequency.QUARTERLY);
            break;
          case 12:
            issue.setInterestFrequency(InterestFrequency.MONTHLY);
            break;
          case 99:
            issue.setInterestFrequency(InterestFrequency.ATMATURITY);
            break;
          default:
            logger.log(Level.WARNING,
                String.format("Unsupported '%s' value (%d) - ISIN (%s).", fieldMnemonic,
                    workInteger, isinId));
          }
        }

        fieldMnemonic = "DAY_CNT";
        // Several codes share one basis and differ in the end-of-month flag: for example 2 gives
        // ACT_360 with EOM adjustment on, 11 gives ACT_360 with it off. Unknown codes log the
        // DAY_CNT_DES text to help identify them.
        if ((workInteger = (Integer) security.get(fieldMnemonic)) != null) {
          switch (workInteger) {
          case 1:
            issue.setDayCountBasis(DayCountBasis.ACT_ACT);
            issue.setEOMAdjust(Boolean.TRUE);
            break;
          case 2:
            issue.setDayCountBasis(DayCountBasis.ACT_360);
            issue.setEOMAdjust(Boolean.TRUE);
            break;
          case 3:
            issue.setDayCountBasis(DayCountBasis.ACT_365);
            issue.setEOMAdjust(Boolean.TRUE);
            break;
          case 5:
          case 20:
          case 29:
          case 44:
          case 104:
            issue.setDayCountBasis(DayCountBasis._30_360);
            issue.setEOMAdjust(Boolean.TRUE);
            break;
          case 50:
            issue.setDayCountBasis(DayCountBasis._30E_360);
            issue.setEOMAdjust(Boolean.TRUE);
            break;
          case 11:
            issue.setDayCountBasis(DayCountBasis.ACT_360);
            issue.setEOMAdjust(Boolean.FALSE);
            break;
          case 12:
            issue.setDayCountBasis(DayCountBasis.ACT_365);
            issue.setEOMAdjust(Boolean.FALSE);
            break;
          case 14:
          case 23:
          case 32:
          case 47:
            issue.setDayCountBasis(DayCountBasis._30_360);
            issue.setEOMAdjust(Boolean.FALSE);
            break;
          default:
            String dayCountDescription = (String) security
                .get("DAY_CNT_DES");
            logger.log(Level.WARNING,
                String.format("Unsupported '%s' value (%d) (%s) - ISIN (%s).", fieldMnemonic,
                    workInteger, dayCountDescription, isinId));
          }
        }

        // Each schedule entry is a map; the date falls back from "Coupon Date" to "Rate Effective
        // Date" and the rate from "Coupon Rate" to "Coupon", and an entry lacking either is
        // skipped with a warning.
        HashMap[] couponSchedule = (HashMap[]) security.get("STEPUP_CPN_SCHEDULE");
        if (couponSchedule != null) {
          List<InterestRateStep> interestRateStepList = new LinkedList<>();
          for (HashMap coupon : couponSchedule) {
            LocalDate couponDate = (LocalDate) coupon
              .get("Coupon Date");
            if (couponDate == null) {
              couponDate = (LocalDate) coupon
                .get("Rate Effective Date");
              if (couponDate == null) {
                logger.log(Level.WARNING,
                    String.format("No value for 'couponDate' - ISIN (%s); skipping entry.", isinId));
                continue;
              }
            }

            Double couponRate = (Double) coupon
              .get("Coupon Rate");
            if (couponRate == null) {
              couponRate = (Double) coupon.get("Coupon");
              if (couponRate == null) {
                logger.log(Level.WARNING,
                    String.format("No value for 'couponRate' - ISIN (%s); skipping entry.", isinId));
                continue;
              }
            }

            // Each step is built with only a start date and a rate; its end is left null.
            InterestRateStep interestRateStep = new InterestRateStep(couponDate, null, couponRate);
            interestRateStepList.add(interestRateStep);
          }
          // The schedule is set only when at least one entry survived, so an array whose entries
          // were all skipped leaves the issue without one.
          if (!interestRateStepList.isEmpty()) {
            issue.setInterestRateSchedule(interestRateStepList);
          }
        }

        // For each rating the raw agency string is stored unconditionally, even when null, and the
        // numeric code only when Mappings resolves it. Long-term and underlying ratings of one
        // agency share that agency's mapping table.
        fieldMnemonic = "RTG_MOODY";
        String ratingString = (String) security.get(fieldMnemonic);
        issue.setSrcMoodysRating(ratingString);
        if (ratingString != null) {
          Mappings.SourceField sourceField = Mappings.SourceField.RATING_MOODYS;
          Integer mappedInteger = Mappings
            .getIntegerMappedValue(mappingSource, sourceField, ratingString);
          if (mappedInteger == null) {
            logger.log(Level.WARNING,
                String.format(
                    "No value mapping for 'source' (%s) 'sourceField' (%s) "
                        + "'sourceValue' (%s); 'fieldMnemonic' (%s) - ISIN (%s).",
                    mappingSource, sourceField, ratingString, fieldMnemonic, isinId));
          } else {
            issue.setLtMoodysRatingCode(mappedInteger);
          }
        }
        fieldMnemonic = "RTG_MDY_LT_UNDL";
        ratingString = (String) security.get(fieldMnemonic);
        issue.setSrcUnderlyingMoodysRating(ratingString);
        if (ratingString != null) {
          Mappings.SourceField sourceField = Mappings.SourceField.RATING_MOODYS;
          Integer mappedInteger = Mappings
            .getIntegerMappedValue(mappingSource, sourceField, ratingString);
          if (mappedInteger == null) {
            logger.log(Level.WARNING, String.format(
                "No value mapping for 'source' (%s) 'sourceField' (%s) "
                    + "'sourceValue' (%s); 'fieldMnemonic' (%s) - ISIN (%s).",
                mappingSource, sourceField, ratingString, fieldMnemonic, isinId));
          } else {
            issue.setUnderlyingMoodysRatingCode(mappedInteger);
          }
        }

        fieldMnemonic = "RTG_SP";
        ratingString = (String) security.get(fieldMnemonic);
        issue.setSrcSpRating(ratingString);
        if (ratingString != null) {
          Mappings.SourceField sourceField = Mappings.SourceField.RATING_SP;
          Integer mappedInteger = Mappings
            .getIntegerMappedValue(mappingSource, sourceField, ratingString);
          if (mappedInteger == null) {
            logger.log(Level.WARNING,
                String.format(
                    "No value mapping for 'source' (%s) 'sourceField' (%s) "
                        + "'sourceValue' (%s); 'fieldMnemonic' (%s) - ISIN (%s).",
                    mappingSource, sourceField, ratingString, fieldMnemonic, isinId));
          } else {
            issue.setLtSpRatingCode(mappedInteger);
          }
        }
        fieldMnemonic = "RTG_SP_UNDERLYING";
        ratingString = (String) security.get(fieldMnemonic);
        issue.setSrcUnderlyingSpRating(ratingString);
        if (ratingString != null) {
          Mappings.SourceField sourceField = Mappings.SourceField.RATING_SP;
          Integer mappedInteger = Mappings
            .getIntegerMappedValue(mappingSource, sourceField, ratingString);
          if (mappedInteger == null) {
            logger.log(Level.WARNING, String.format(
                "No value mapping for 'source' (%s) 'sourceField' (%s) "
                    + "'sourceValue' (%s); 'fieldMnemonic' (%s) - ISIN (%s).",
                mappingSource, sourceField, ratingString, fieldMnemonic, isinId));
          } else {
            issue.setUnderlyingSpRatingCode(mappedInteger);
          }
        }

        fieldMnemonic = "RTG_FITCH";
        ratingString = (String) security.get(fieldMnemonic);
        issue.setSrcFitchRating(ratingString);
        if (ratingString != null) {
          Mappings.SourceField sourceField = Mappings.SourceField.RATING_FITCH;
          Integer mappedInteger = Mappings
            .getIntegerMappedValue(mappingSource, sourceField, ratingString);
          if (mappedInteger == null) {
            logger.log(Level.WARNING, String.format(
                "No value mapping for 'source' (%s) 'sourceField' (%s) "
                    + "'sourceValue' (%s); 'fieldMnemonic' (%s) - ISIN (%s).",
                mappingSource, sourceField, ratingString, fieldMnemonic, isinId));
          } else {
            issue.setLtFitchRatingCode(mappedInteger);
          }
        }
        fieldMnemonic = "RTG_FITCH_UNDL";
        ratingString = (String) security.get(fieldMnemonic);
        issue.setSrcUnderlyingFitchRating(ratingString);
        if (ratingString != null) {
          Mappings.SourceField sourceField = Mappings.SourceField.RATING_FITCH;
          Integer mappedInteger = Mappings
            .getIntegerMappedValue(mappingSource, sourceField, ratingString);
          if (mappedInteger == null) {
            logger.log(Level.WARNING, String.format(
                "No value mapping for 'source' (%s) 'sourceField' (%s) "
                    + "'sourceValue' (%s); 'fieldMnemonic' (%s) - ISIN (%s).",
                mappingSource, sourceField, ratingString, fieldMnemonic, isinId));
          } else {
            issue.setUnderlyingFitchRatingCode(mappedInteger);
          }
        }

        // Transform and store call(s).
        LocalDate callDate = (LocalDate) security.get("NXT_CALL_DT");
        // Call 1 holds the next call date and price, each set only when present.
        if (callDate != null) {
          issue.setCallDate1(callDate);
        }
        Double callPrice = (Double) security.get("NXT_CALL_PX");
        if (callPrice != null) {
          issue.setCallRate1(callPrice);
        }
        // Call 2 is the next par call, so its price is fixed at 100.0 whenever the date is
        // present.
        callDate = (LocalDate) security.get("NXT_PAR_CALL_DT");
        if (callDate != null) {
          issue.setCallDate2(callDate);
          issue.setCallRate2(100.0);
        }

        // Schedule entries are not filtered: an entry without "Call Date" or "Call Price" still
        // produces a Call holding null.
        HashMap[] callSchedule = (HashMap[]) security.get("CALL_SCHEDULE");
        if (callSchedule != null) {
          List<Call> callList = new LinkedList<>();
          for (HashMap call : callSchedule) {
            callDate = (LocalDate) call.get("Call Date");
            callPrice = (Double) call.get("Call Price");
            Call callElement = new Call(callDate, callPrice);
            callList.add(callElement);
          }
          if (!callList.isEmpty()) {
            issue.setCallSchedule(callList);
          }
        }

        // The raw tax code is always stored; the translated status is set only when the mapping
        // finds it.
        String taxCodeString = (String) security.get("MUNI_TAX_CODE");
        issue.setSrcTaxStatus(taxCodeString);
        if (taxCodeString != null) {
          Mappings.SourceField sourceField = Mappings.SourceField.TAX_STATUS_CODE;
          String mappedString = Mappings
            .getStringMappedValue(mappingSource, sourceField, taxCodeString);
          if (mappedString == null) {
            logger.log(Level.WARNING, String.format(
                "No value mapping for 'source' (%s) 'sourceField' (%s) "
                    + "'sourceValue' (%s); ISIN (%s).",
                mappingSource, sourceField, taxCodeString, isinId));
          } else {
            issue.setTaxStatus(mappedString);
          }
        }

        // The mapped refunding type set here is what decides the prerefunded handling below.
        String advRfndTypString = (String) security
            .get("MUNI_ADV_RFND_TYP");
        issue.setSrcRefundingType(advRfndTypString);
        if (advRfndTypString != null) {
          Mappings.SourceField sourceField = Mappings.SourceField.PREREFUNDED_TYPE;
          String mappedString = Mappings
            .getStringMappedValue(mappingSource, sourceField, advRfndTypString);
          if (mappedString == null) {
            logger.log(Level.WARNING, String.format(
                "No value mapping for 'source' (%s) 'sourceField' (%s) "
                    + "'sourceValue' (%s); ISIN (%s).",
                mappingSource, sourceField, advRfndTypString, isinId));
          } else {
            issue.setRefundingType(mappedString);
          }
        }
        // Refunding price and date are copied as given, independent of the refunding type.
        issue.setRefundingPrice((Double) security.get("MUNI_ADV_RFND_PX"));
        issue.setRefundingDate((LocalDate) security.get("MUNI_ADV_RFND_DT"));

        // Applies only when the mapped type equals "P", ignoring case, and a refunding date
        // exists. The maturity becomes the refunding date, and each call dated after it is
        // cleared, date and rate together; a call one year past the refunding date is dropped,
        // while one on the same day stays because isBefore is strict. This needs the call dates
        // set above, so it must stay after them.
        if ("P".equalsIgnoreCase(issue.getRefundingType()) && issue.getRefundingDate() != null) {
          // Refunded
          LocalDate refundDate = issue.getRefundingDate();
          issue.setMaturityDate(issue.getRefundingDate());

          if (issue.getCallDate1() != null && refundDate.isBefore(issue.getCallDate1())) {
            issue.setCallDate1(null);
            issue.setCallRate1(null);
          }

          if (issue.getCallDate2() != null && refundDate.isBefore(issue.getCallDate2())) {
            issue.setCallDate2(null);
            issue.setCallRate2(null);
          }
        }

        issue.setInsurance((String) security.get("CREDIT_ENHANCEMENTS"));
        issue.setProjectName((String) security.get("MUNI_ISSUER_DES_2ND_LINE"));
        issue.setLocExpireDate((LocalDate) security.get("MM_LOC_EXPIRE"));

        // For this and the later flags only an uppercase 'Y' counts as true, unlike IS_CD and
        // ZERO_CPN above, which also accept 'y'; a missing flag gives false.
        charFlag = (Character) security.get("MUNI_BANK_QUAL");
        issue.setBankQualified(charFlag != null && charFlag == 'Y');

        // Issue purpose follows the same pattern: raw code always stored, mapped string only when
        // found.
        String issueTypString = (String) security.get("MUNI_ISSUE_TYP");
        issue.setSrcIssueType(issueTypString);
        if (issueTypString != null) {
          Mappings.SourceField sourceField = Mappings.SourceField.PURPOSE_TYPE_CODE;
          String mappedString = Mappings
            .getStringMappedValue(mappingSource, sourceField, issueTypString);
          if (mappedString == null) {
            logger.log(Level.WARNING, String.format(
                "No value mapping for 'source' (%s) 'sourceField' (%s) "
                    + "'sourceValue' (%s); ISIN (%s).",
                mappingSource, sourceField, issueTypString, isinId));
          } else {
            issue.setIssueType(mappedString);
          }
        }

        issue.setOptPutPrice((Double) security.get("NXT_PUT_PX"));
        issue.setNextOptPutDate((LocalDate) security.get("NXT_PUT_DT"));

        // The default date is stored first and then cleared unless the DEFAULTED flag is 'Y', so a
        // non-defaulted issue never keeps a default date.
        issue.setDefaultDate((LocalDate) security.get("DEFAULT_DATE"));
        charFlag = (Character) security.get("DEFAULTED");
        issue.setDefaulted(charFlag != null && charFlag == 'Y');
        if (!issue.getDefaulted()) {
          // If defaulted flag isn't 'Yes' then clean up the default date.
          issue.setDefaultDate(null);
        }

        charFlag = (Character) security.get("DISTRESSED_SECURITY");
        issue.setDistressed(charFlag != null && charFlag == 'Y');
        charFlag = (Character) security.get("COMPLETELY_CALLED");
        issue.setCalledInFull(charFlag != null && charFlag == 'Y');
        issue.setFirstSettlementDate((LocalDate) security.get("FIRST_SETTLE_DT"));
        issue.setSaleDate((LocalDate) security.get("SALE_DT"));
        issue.setDeliveryDate((LocalDate) security.get("FXOPT_DELIVERY_DATE"));
        issue.setIntAccDate((LocalDate) security.get("INT_ACC_DT"));

        charFlag = (Character) security.get("CONVERTIBLE");
        issue.setConvertible(charFlag != null && charFlag == 'Y');
        charFlag = (Character) security.get("MTN_FLAG");
        issue.setMtn(charFlag != null && charFlag == 'Y');
        charFlag = (Character) security.get("144A_FLAG");
        issue.setRule144a(charFlag != null && charFlag == 'Y');
        charFlag = (Character) security.get("PUTABLE");
        issue.setPutable(charFlag != null && charFlag == 'Y');
        charFlag = (Character) security.get("SINKABLE");
        issue.setSinkingFund(charFlag != null && charFlag == 'Y');
        charFlag = (Character) security.get("MAKE_WHOLE_CALL");
        issue.setMakeWhole(charFlag != null && charFlag == 'Y');

        charFlag = (Character) security.get("CALLABLE");
        issue.setCallable(charFlag != null && charFlag == 'Y');

        // Mortgage figures call their setters only when present, so an absent value leaves
        // whatever the Issue holds by default.
        if ((workDouble = (Double) security.get("MTG_FACTOR")) != null) {
          issue.setFactor(workDouble);
        }
        if ((workDouble = (Double) security.get("MTG_ACC_RT")) != null) {
          issue.setMortgageAccrualRate(workDouble);
        }

        // These accrual dates are passed straight through, so an absent date is set to null.
        issue.setMortgageAccrualRateStartDate((LocalDate) security
          .get("MTG_ACC_RT_START_DT"));
        issue.setMortgageAccrualRateEndDate((LocalDate) security
          .get("MTG_ACC_RT_END_DT"));

        if ((workDouble = (Double) security.get("MTG_WAL")) != null) {
          issue.setWal(workDouble);
        }
        if ((workDouble = (Double) security.get("MTG_WAC_CALC")) != null) {
          issue.setWac(workDouble);
        }

        // Stamped with the current time and the system offset at transformation, not a time taken
        // from the record.
        issue.setUpdateTime(OffsetDateTime.now());

        return issue;
      } catch (Throwable t) {
        throw new BLPReferenceDataException(
            String.format("Unable to transform Security - ISIN (%s)", isinId), t);
      }
    }
  }
}
