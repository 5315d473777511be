/*
 * Holds one issue record as a mutable, serializable bean: identifiers, interest terms, dates,
 * rating codes with their source text, call and refunding details, yes/no flags and a few pool
 * figures. Every instance field starts null and is read and written only through plain getters and
 * setters, with no validation and no cross-field checks. Related fields, such as callDate1 beside
 * callSchedule or interestRate beside originalInterestRate, agree only if callers keep them so.
 * Identity rests on issueId alone: equals and hashCode read nothing else, while toString prints
 * every instance field in declaration order.
 */
package com.garnenex.commons.model;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.List;

/**
 * Every field uses a wrapper or reference type, so null can mean "not known" apart from zero or
 * false. A caller that unboxes a Boolean, Double or Integer getter into a primitive gets a
 * NullPointerException whenever that field was never set.
 */
public class Issue implements Serializable {

    /**
     * Java serialization compares this value when reading a stream. A byte stream written with
     * another serialVersionUID is rejected with InvalidClassException, so change it only when old
     * serialized forms should stop loading.
     */
    private static final long serialVersionUID = 2L;

    /**
     * This is the sole input to equals and hashCode. Changing it while the object sits in a
     * HashSet or is a HashMap key strands the entry under its old hash bucket.
     */
    private Long issueId;
    /**
     * Held as a plain value with no link to issueId; nothing here checks that the pair is unique
     * or consistent.
     */
    private Long firmId;
    private String source;
    private DetailLevel detailLevel;

    /**
     * The two identifier strings are stored as given, with no format or check-digit test and no
     * derivation of one from the other.
     */
    private String cusip;
    private String isin;
    private Market market;
    private String securityType;
    private String issueDescription;

    /**
     * The current rate, the original rate and the step list are three independent fields. Setting
     * one never updates the others.
     */
    private InterestFrequency interestFrequency;
    private Double interestRate;
    private Double originalInterestRate;
    /**
     * The list reference is kept as passed; see the setter for what that means for sharing.
     */
    private List<InterestRateStep> interestRateSchedule;
    private DayCountBasis dayCountBasis;

    /**
     * The current and original maturity dates are separate fields with no ordering rule enforced
     * between them or against issueDate.
     */
    private LocalDate maturityDate;
    private LocalDate originalMaturityDate;
    private LocalDate issueDate;
    private LocalDate firstInterestDate;

    /**
     * Each Integer ...RatingCode field sits beside a String src... field. The class never converts
     * one into the other, so a caller that sets a code and its source text must keep them in step
     * itself.
     */
    private Integer ltMoodysRatingCode;
    private String srcMoodysRating;
    private Integer underlyingMoodysRatingCode;
    private String srcUnderlyingMoodysRating;
    private Integer ltSpRatingCode;
    private String srcSpRating;
    private Integer underlyingSpRatingCode;
    private String srcUnderlyingSpRating;
    private Integer ltFitchRatingCode;
    private String srcFitchRating;
    private Integer underlyingFitchRatingCode;
    private String srcUnderlyingFitchRating;

    /**
     * The two numbered call date and rate pairs live beside callSchedule, and nothing ties them
     * together. A reader may find the pairs set and the list null, or the reverse.
     */
    private LocalDate callDate1;
    private Double callRate1;
    private LocalDate callDate2;
    private Double callRate2;
    /**
     * A null list and an empty list are distinct states here. toString shows them as null and []
     * respectively.
     */
    private List<Call> callSchedule;

    /**
     * The String fields with a src prefix hold a second, separate text beside taxStatus,
     * refundingType and issueType; no mapping between them exists in this class.
     */
    private String state;
    private String taxStatus;
    private String srcTaxStatus;
    private String refundingType;
    private String srcRefundingType;
    private Double refundingPrice;
    private LocalDate refundingDate;
    /**
     * This is a three-state Boolean like the other flags: null, true or false.
     */
    private Boolean callsDefeased;

    private String insurance;
    private String projectName;
    private String locType;
    private LocalDate locExpireDate;
    private Boolean bankQualified;
    private String issueType;
    private String srcIssueType;

    /**
     * The put price and next put date are unrelated in code to the putable flag below. Each is set
     * on its own.
     */
    private Double optPutPrice;
    private LocalDate nextOptPutDate;
    private LocalDate defaultDate;
    private Boolean defaulted;
    private Boolean distressed;
    private Boolean calledInFull;

    private LocalDate firstSettlementDate;
    private LocalDate saleDate;
    private LocalDate deliveryDate;
    private LocalDate intAccDate;
    /**
     * The field name begins with two capitals. Bean introspection through java.beans.Introspector
     * therefore names the property EOMAdjust rather than eOMAdjust, and the getter and setter
     * follow that spelling.
     */
    private Boolean EOMAdjust;

    /**
     * These flags use the get prefix rather than is. java.beans recognises is-getters only for
     * primitive boolean, so get keeps them visible as bean properties.
     */
    private Boolean convertible;
    private Boolean mtn;
    private Boolean rule144a;
    private Boolean putable;
    private Boolean sinkingFund;
    private Boolean makeWhole;
    private Boolean callable;
    /**
     * An Integer count of days that may be null. No range check is made, so zero or negative
     * values are stored as given.
     */
    private Integer callNoticeDays;

    /**
     * These Double figures carry no unit or range checks. NaN or infinite values are accepted and
     * later print as NaN or Infinity in toString.
     */
    private Double factor;
    private Double mortgageAccrualRate;
    private LocalDate mortgageAccrualRateStartDate;
    private LocalDate mortgageAccrualRateEndDate;
    private Double wal;
    private Double wac;

    private String issuerDescription;
    /**
     * The last update time is printed by toString but is left out of equals and hashCode.
     */
    private OffsetDateTime updateTime;

    public Long getIssueId() {
        return issueId;
    }

    /**
     * The setter reassigns the identity key. See the field note on hashed collections before
     * calling it on a stored instance.
     */
    public void setIssueId(Long issueId) {
        this.issueId = issueId;
    }

    public Long getFirmId() {
        return firmId;
    }

    public void setFirmId(Long firmId) {
        this.firmId = firmId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public DetailLevel getDetailLevel() {
        return detailLevel;
    }

    public void setDetailLevel(DetailLevel detailLevel) {
        this.detailLevel = detailLevel;
    }

    public String getCusip() {
        return cusip;
    }

    public void setCusip(String cusip) {
        this.cusip = cusip;
    }

    public String getIsin() {
        return isin;
    }

    public void setIsin(String isin) {
        this.isin = isin;
    }

    public Market getMarket() {
        return market;
    }

    public void setMarket(Market market) {
        this.market = market;
    }

    public String getSecurityType() {
        return securityType;
    }

    public void setSecurityType(String securityType) {
        this.securityType = securityType;
    }

    public InterestFrequency getInterestFrequency() {
        return interestFrequency;
    }

    public void setInterestFrequency(InterestFrequency interestFrequency) {
        this.interestFrequency = interestFrequency;
    }

    public Double getInterestRate() {
        return interestRate;
    }

    public void setInterestRate(Double interestRate) {
        this.interestRate = interestRate;
    }

    public Double getOriginalInterestRate() {
        return originalInterestRate;
    }

    public void setOriginalInterestRate(Double originalInterestRate) {
        this.originalInterestRate = originalInterestRate;
    }

    /**
     * The getter returns the stored list itself, so changes made through it alter this object's
     * state.
     */
    public List<InterestRateStep> getInterestRateSchedule() {
        return interestRateSchedule;
    }

    /**
     * The caller's list is stored by reference, not copied. Later edits to that list by the caller
     * show through this object, and for serialization to succeed the list and each
     * InterestRateStep element must themselves be serializable.
     */
    public void setInterestRateSchedule(
            List<InterestRateStep> interestRateSchedule) {
        this.interestRateSchedule = interestRateSchedule;
    }

    public DayCountBasis getDayCountBasis() {
        return dayCountBasis;
    }

    public void setDayCountBasis(DayCountBasis dayCountBasis) {
        this.dayCountBasis = dayCountBasis;
    }

    public LocalDate getMaturityDate() {
        return maturityDate;
    }

    public void setMaturityDate(LocalDate maturityDate) {
        this.maturityDate = maturityDate;
    }

    public LocalDate getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(LocalDate issueDate) {
        this.issueDate = issueDate;
    }

    public LocalDate getFirstInterestDate() {
        return firstInterestDate;
    }

    public void setFirstInterestDate(LocalDate firstInterestDate) {
        this.firstInterestDate = firstInterestDate;
    }

    public String getIssueDescription() {
        return issueDescription;
    }

    public void setIssueDescription(String issueDescription) {
        this.issueDescription = issueDescription;
    }

    public Integer getLtMoodysRatingCode() {
        return ltMoodysRatingCode;
    }

    public void setLtMoodysRatingCode(Integer ltMoodysRatingCode) {
        this.ltMoodysRatingCode = ltMoodysRatingCode;
    }

    public String getSrcMoodysRating() {
        return srcMoodysRating;
    }

    public void setSrcMoodysRating(String srcMoodysRating) {
        this.srcMoodysRating = srcMoodysRating;
    }

    public Integer getUnderlyingMoodysRatingCode() {
        return underlyingMoodysRatingCode;
    }

    public void setUnderlyingMoodysRatingCode(Integer underlyingMoodysRatingCode) {
        this.underlyingMoodysRatingCode = underlyingMoodysRatingCode;
    }

    public String getSrcUnderlyingMoodysRating() {
        return srcUnderlyingMoodysRating;
    }

    public void setSrcUnderlyingMoodysRating(String srcUnderlyingMoodysRating) {
        this.srcUnderlyingMoodysRating = srcUnderlyingMoodysRating;
    }

    public Integer getLtSpRatingCode() {
        return ltSpRatingCode;
    }

    public void setLtSpRatingCode(Integer ltSpRatingCode) {
        this.ltSpRatingCode = ltSpRatingCode;
    }

    public String getSrcSpRating() {
        return srcSpRating;
    }

    public void setSrcSpRating(String srcSpRating) {
        this.srcSpRating = srcSpRating;
    }

    public Integer getUnderlyingSpRatingCode() {
        return underlyingSpRatingCode;
    }

    public void setUnderlyingSpRatingCode(Integer underlyingSpRatingCode) {
        this.underlyingSpRatingCode = underlyingSpRatingCode;
    }

    public String getSrcUnderlyingSpRating() {
        return srcUnderlyingSpRating;
    }

    public void setSrcUnderlyingSpRating(String srcUnderlyingSpRating) {
        this.srcUnderlyingSpRating = srcUnderlyingSpRating;
    }

    public Integer getLtFitchRatingCode() {
        return ltFitchRatingCode;
    }

    public void setLtFitchRatingCode(Integer ltFitchRatingCode) {
        this.ltFitchRatingCode = ltFitchRatingCode;
    }

    public String getSrcFitchRating() {
        return srcFitchRating;
    }

    public void setSrcFitchRating(String srcFitchRating) {
        this.srcFitchRating = srcFitchRating;
    }

    public Integer getUnderlyingFitchRatingCode() {
        return underlyingFitchRatingCode;
    }

    public void setUnderlyingFitchRatingCode(Integer underlyingFitchRatingCode) {
        this.underlyingFitchRatingCode = underlyingFitchRatingCode;
    }

    public String getSrcUnderlyingFitchRating() {
        return srcUnderlyingFitchRating;
    }

    public void setSrcUnderlyingFitchRating(String srcUnderlyingFitchRating) {
        this.srcUnderlyingFitchRating = srcUnderlyingFitchRating;
    }

    public OffsetDateTime getUpdateTime() {
        return updateTime;
    }

    /**
     * Setting the update time never changes equality or the hash code, so an instance may be
     * re-stamped while it sits in a hashed collection.
     */
    public void setUpdateTime(OffsetDateTime updateTime) {
        this.updateTime = updateTime;
    }

    public LocalDate getCallDate1() {
        return callDate1;
    }

    public void setCallDate1(LocalDate callDate1) {
        this.callDate1 = callDate1;
    }

    public Double getCallRate1() {
        return callRate1;
    }

    public void setCallRate1(Double callRate1) {
        this.callRate1 = callRate1;
    }

    public LocalDate getCallDate2() {
        return callDate2;
    }

    public void setCallDate2(LocalDate callDate2) {
        this.callDate2 = callDate2;
    }

    public Double getCallRate2() {
        return callRate2;
    }

    public void setCallRate2(Double callRate2) {
        this.callRate2 = callRate2;
    }

    /**
     * Like the rate schedule, this returns the stored list itself rather than a copy.
     */
    public List<Call> getCallSchedule() {
        return callSchedule;
    }

    /**
     * The list reference is kept as given. Serialization needs the list and every Call element in
     * it to be serializable.
     */
    public void setCallSchedule(List<Call> callSchedule) {
        this.callSchedule = callSchedule;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTaxStatus() {
        return taxStatus;
    }

    public void setTaxStatus(String taxStatus) {
        this.taxStatus = taxStatus;
    }

    public String getSrcTaxStatus() {
        return srcTaxStatus;
    }

    public void setSrcTaxStatus(String srcTaxStatus) {
        this.srcTaxStatus = srcTaxStatus;
    }

    public String getIssuerDescription() {
        return issuerDescription;
    }

    public void setIssuerDescription(String issuerDescription) {
        this.issuerDescription = issuerDescription;
    }

    public LocalDate getOriginalMaturityDate() {
        return originalMaturityDate;
    }

    public void setOriginalMaturityDate(LocalDate originalMaturityDate) {
        this.originalMaturityDate = originalMaturityDate;
    }

    public String getRefundingType() {
        return refundingType;
    }

    public void setRefundingType(String refundingType) {
        this.refundingType = refundingType;
    }

    public String getSrcRefundingType() {
        return srcRefundingType;
    }

    public void setSrcRefundingType(String srcRefundingType) {
        this.srcRefundingType = srcRefundingType;
    }

    public Double getRefundingPrice() {
        return refundingPrice;
    }

    public void setRefundingPrice(Double refundingPrice) {
        this.refundingPrice = refundingPrice;
    }

    public LocalDate getRefundingDate() {
        return refundingDate;
    }

    public void setRefundingDate(LocalDate refundingDate) {
        this.refundingDate = refundingDate;
    }

    public Boolean getCallsDefeased() {
        return callsDefeased;
    }

    public void setCallsDefeased(Boolean callsDefeased) {
        this.callsDefeased = callsDefeased;
    }

    public String getInsurance() {
        return insurance;
    }

    public void setInsurance(String insurance) {
        this.insurance = insurance;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getLocType() {
        return locType;
    }

    public void setLocType(String locType) {
        this.locType = locType;
    }

    public LocalDate getLocExpireDate() {
        return locExpireDate;
    }

    public void setLocExpireDate(LocalDate locExpireDate) {
        this.locExpireDate = locExpireDate;
    }

    public Boolean getBankQualified() {
        return bankQualified;
    }

    public void setBankQualified(Boolean bankQualified) {
        this.bankQualified = bankQualified;
    }

    public String getIssueType() {
        return issueType;
    }

    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }

    public String getSrcIssueType() {
        return srcIssueType;
    }

    public void setSrcIssueType(String srcIssueType) {
        this.srcIssueType = srcIssueType;
    }

    public Double getOptPutPrice() {
        return optPutPrice;
    }

    public void setOptPutPrice(Double optPutPrice) {
        this.optPutPrice = optPutPrice;
    }

    public LocalDate getNextOptPutDate() {
        return nextOptPutDate;
    }

    public void setNextOptPutDate(LocalDate nextOptPutDate) {
        this.nextOptPutDate = nextOptPutDate;
    }

    public LocalDate getDefaultDate() {
        return defaultDate;
    }

    public void setDefaultDate(LocalDate defaultDate) {
        this.defaultDate = defaultDate;
    }

    public Boolean getDefaulted() {
        return defaulted;
    }

    public void setDefaulted(Boolean defaulted) {
        this.defaulted = defaulted;
    }

    public Boolean getDistressed() {
        return distressed;
    }

    public void setDistressed(Boolean distressed) {
        this.distressed = distressed;
    }

    public Boolean getCalledInFull() {
        return calledInFull;
    }

    public void setCalledInFull(Boolean calledInFull) {
        this.calledInFull = calledInFull;
    }

    public LocalDate getFirstSettlementDate() {
        return firstSettlementDate;
    }

    public void setFirstSettlementDate(LocalDate firstSettlementDate) {
        this.firstSettlementDate = firstSettlementDate;
    }

    public LocalDate getSaleDate() {
        return saleDate;
    }

    public void setSaleDate(LocalDate saleDate) {
        this.saleDate = saleDate;
    }

    public LocalDate getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(LocalDate deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public LocalDate getIntAccDate() {
        return intAccDate;
    }

    public void setIntAccDate(LocalDate intAccDate) {
        this.intAccDate = intAccDate;
    }

    public Boolean getEOMAdjust() {
        return EOMAdjust;
    }

    /**
     * This stores into the capitalised field; the parameter shadows it, hence the this-qualified
     * assignment.
     */
    public void setEOMAdjust(Boolean EOMAdjust) {
        this.EOMAdjust = EOMAdjust;
    }

    public Boolean getConvertible() {
        return convertible;
    }

    public void setConvertible(Boolean convertible) {
        this.convertible = convertible;
    }

    public Boolean getMtn() {
        return mtn;
    }

    public void setMtn(Boolean mtn) {
        this.mtn = mtn;
    }

    public Boolean getRule144a() {
        return rule144a;
    }

    public void setRule144a(Boolean rule144a) {
        this.rule144a = rule144a;
    }

    public Boolean getPutable() {
        return putable;
    }

    public void setPutable(Boolean putable) {
        this.putable = putable;
    }

    public Boolean getSinkingFund() {
        return sinkingFund;
    }

    public void setSinkingFund(Boolean sinkingFund) {
        this.sinkingFund = sinkingFund;
    }

    public Boolean getMakeWhole() {
        return makeWhole;
    }

    public void setMakeWhole(Boolean makeWhole) {
        this.makeWhole = makeWhole;
    }

    public Boolean getCallable() {
        return callable;
    }

    public void setCallable(Boolean callable) {
        this.callable = callable;
    }

    public Integer getCallNoticeDays() {
        return callNoticeDays;
    }

    public void setCallNoticeDays(Integer callNoticeDays) {
        this.callNoticeDays = callNoticeDays;
    }

    public Double getFactor() {
        return factor;
    }

    public void setFactor(Double factor) {
        this.factor = factor;
    }

    public Double getMortgageAccrualRate() {
        return mortgageAccrualRate;
    }

    public void setMortgageAccrualRate(Double mortgageAccrualRate) {
        this.mortgageAccrualRate = mortgageAccrualRate;
    }

    public LocalDate getMortgageAccrualRateStartDate() {
        return mortgageAccrualRateStartDate;
    }

    public void setMortgageAccrualRateStartDate(LocalDate mortgageAccrualRateStartDate) {
        this.mortgageAccrualRateStartDate = mortgageAccrualRateStartDate;
    }

    public LocalDate getMortgageAccrualRateEndDate() {
        return mortgageAccrualRateEndDate;
    }

    public void setMortgageAccrualRateEndDate(LocalDate mortgageAccrualRateEndDate) {
        this.mortgageAccrualRateEndDate = mortgageAccrualRateEndDate;
    }

    public Double getWal() {
        return wal;
    }

    public void setWal(Double wal) {
        this.wal = wal;
    }

    public Double getWac() {
        return wac;
    }

    public void setWac(Double wac) {
        this.wac = wac;
    }

    /**
     * The hash comes only from issueId, which matches equals: objects equal by id always hash
     * alike. For example, issueId 42 hashes to 42 through Long.hashCode, which computes (int)(v ^
     * (v >>> 32)). For 5000000000, v >>> 32 is 1, and the XOR truncated to int gives 705032705.
     */
    @Override
    public int hashCode() {
        // The accumulator starts at 0, so an instance with a null issueId hashes to 0.
        int hash = 0;
        hash += (issueId != null ? issueId.hashCode() : 0);
        return hash;
    }

    /**
     * Equality is by issueId alone, not only ignoring updateTime. Two records with the same id but
     * different CUSIPs, rates or dates compare equal.
     */
    @Override
    public boolean equals(Object object) {
        // ignore updateTime
        if (!(object instanceof Issue)) {
            // This also covers a null argument, since instanceof is false for null, so
            // equals(null) returns false as the Object contract needs.
            return false;
        }
        // The instanceof test accepts subclasses, so a subclass instance with the same issueId
        // equals this one.
        Issue other = (Issue) object;
        // This rejects the pair when exactly one id is null or when both are set and differ.
        // Long.equals compares values, so two distinct Long objects holding 7 count as equal.
        if ((this.issueId == null && other.issueId != null) || (this.issueId != null && !this.issueId.equals(other.issueId))) {
            return false;
        }
        // This is reached when both ids match or both are null. Any two Issue objects with a null
        // issueId are therefore equal to each other, and both hash to 0.
        return true;
    }

    @Override
    public String toString() {
        // A single StringBuilder collects every instance field in declaration order, from issueId
        // through updateTime, so the output can be read against the field list.
        final StringBuilder sb = new StringBuilder("Issue{");
        // Numeric, date, enum and Boolean values are appended unquoted. A null appends the four
        // letters null, for example issueId=null.
        sb.append("issueId=").append(issueId);
        sb.append(", firmId=").append(firmId);
        // String fields are wrapped in single quotes, so a null string prints as source='null'
        // while a set one prints as source='ABC'. An empty string shows as ''.
        sb.append(", source='").append(source).append('\'');
        sb.append(", detailLevel=").append(detailLevel);
        sb.append(", cusip='").append(cusip).append('\'');
        sb.append(", isin='").append(isin).append('\'');
        sb.append(", market=").append(market);
        sb.append(", securityType='").append(securityType).append('\'');
        sb.append(", issueDescription='").append(issueDescription).append('\'');
        sb.append(", interestFrequency=").append(interestFrequency);
        sb.append(", interestRate=").append(interestRate);
        sb.append(", originalInterestRate=").append(originalInterestRate);
        // The list is rendered through its own toString, which for standard lists prints each
        // element's toString in brackets. The output grows with the list's length.
        sb.append(", interestRateSchedule=").append(interestRateSchedule);
        sb.append(", dayCountBasis=").append(dayCountBasis);
        sb.append(", maturityDate=").append(maturityDate);
        sb.append(", originalMaturityDate=").append(originalMaturityDate);
        sb.append(", issueDate=").append(issueDate);
        sb.append(", firstInterestDate=").append(firstInterestDate);
        sb.append(", ltMoodysRatingCode=").append(ltMoodysRatingCode);
        sb.append(", srcMoodysRating='").append(srcMoodysRating).append('\'');
        sb.append(", underlyingMoodysRatingCode=").append(underlyingMoodysRatingCode);
        sb.append(", srcUnderlyingMoodysRating='").append(srcUnderlyingMoodysRating).append('\'');
        sb.append(", ltSpRatingCode=").append(ltSpRatingCode);
        sb.append(", srcSpRating='").append(srcSpRating).append('\'');
        sb.append(", underlyingSpRatingCode=").append(underlyingSpRatingCode);
        sb.append(", srcUnderlyingSpRating='").append(srcUnderlyingSpRating).append('\'');
        sb.append(", ltFitchRatingCode=").append(ltFitchRatingCode);
        sb.append(", srcFitchRating='").append(srcFitchRating).append('\'');
        sb.append(", underlyingFitchRatingCode=").append(underlyingFitchRatingCode);
        sb.append(", srcUnderlyingFitchRating='").append(srcUnderlyingFitchRating).append('\'');
        sb.append(", callDate1=").append(callDate1);
        sb.append(", callRate1=").append(callRate1);
        sb.append(", callDate2=").append(callDate2);
        sb.append(", callRate2=").append(callRate2);
        // The call schedule prints inline the same way. A long schedule makes this one string
        // long, which matters when the result goes to logs.
        sb.append(", callSchedule=").append(callSchedule);
        sb.append(", state='").append(state).append('\'');
        sb.append(", taxStatus='").append(taxStatus).append('\'');
        sb.append(", srcTaxStatus='").append(srcTaxStatus).append('\'');
        sb.append(", refundingType='").append(refundingType).append('\'');
        sb.append(", srcRefundingType='").append(srcRefundingType).append('\'');
        sb.append(", refundingPrice=").append(refundingPrice);
        sb.append(", refundingDate=").append(refundingDate);
        sb.append(", callsDefeased=").append(callsDefeased);
        sb.append(", insurance='").append(insurance).append('\'');
        sb.append(", projectName='").append(projectName).append('\'');
        sb.append(", locType='").append(locType).append('\'');
        sb.append(", locExpireDate=").append(locExpireDate);
        sb.append(", bankQualified=").append(bankQualified);
        sb.append(", issueType='").append(issueType).append('\'');
        sb.append(", srcIssueType='").append(srcIssueType).append('\'');
        sb.append(", optPutPrice=").append(optPutPrice);
        sb.append(", nextOptPutDate=").append(nextOptPutDate);
        sb.append(", defaultDate=").append(defaultDate);
        sb.append(", defaulted=").append(defaulted);
        sb.append(", distressed=").append(distressed);
        sb.append(", calledInFull=").append(calledInFull);
        sb.append(", firstSettlementDate=").append(firstSettlementDate);
        sb.append(", saleDate=").append(saleDate);
        sb.append(", deliveryDate=").append(deliveryDate);
        sb.append(", intAccDate=").append(intAccDate);
        // The label keeps the field's capitalised spelling, EOMAdjust, matching the accessor
        // names.
        sb.append(", EOMAdjust=").append(EOMAdjust);
        sb.append(", convertible=").append(convertible);
        sb.append(", mtn=").append(mtn);
        sb.append(", rule144a=").append(rule144a);
        sb.append(", putable=").append(putable);
        sb.append(", sinkingFund=").append(sinkingFund);
        sb.append(", makeWhole=").append(makeWhole);
        sb.append(", callable=").append(callable);
        sb.append(", callNoticeDays=").append(callNoticeDays);
        sb.append(", factor=").append(factor);
        sb.append(", mortgageAccrualRate=").append(mortgageAccrualRate);
        sb.append(", mortgageAccrualRateStartDate=").append(mortgageAccrualRateStartDate);
        sb.append(", mortgageAccrualRateEndDate=").append(mortgageAccrualRateEndDate);
        sb.append(", wal=").append(wal);
        sb.append(", wac=").append(wac);
        sb.append(", issuerDescription='").append(issuerDescription).append('\'');
        // The timestamp is appended through OffsetDateTime.toString, which gives ISO-8601 text
        // with its offset, or null when unset.
        sb.append(", updateTime=").append(updateTime);
        // The closing brace pairs with the "Issue{" prefix, so the output reads as one braced
        // block of comma-separated name=value pairs.
        sb.append('}');
        // A new String is built on every call, and nothing is cached between calls.
        return sb.toString();
    }

}
