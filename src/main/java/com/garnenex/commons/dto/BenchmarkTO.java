/*
 * Holds one benchmark quote for transfer: a CUSIP plus ask and bid prices, yields and update
 * times, with a toString for logging.
 */
package com.garnenex.commons.dto;

import java.time.OffsetDateTime;

public class BenchmarkTO
    {
    /**
     * The constructor sets this to a non-null value and rejects null with
     * IllegalArgumentException.
     */
    private String                 cusip;
    /**
     * These are boxed Doubles, so an absent price or yield stays null instead of defaulting to
     * 0.0, and toString prints such fields as "null".
     */
    private Double                 askPrice;
    private Double                 askYield;
    /**
     * The update times carry an offset. BenchmarkDTO fills them at UTC and converts them back with
     * toInstant.
     */
    private OffsetDateTime         askUpdateDateTime;
    private Double                 bidPrice;
    private Double                 bidYield;
    private OffsetDateTime         bidUpdateDateTime;

    public
    BenchmarkTO(String cusip) {
        super();
        if (cusip == null) {
            throw new IllegalArgumentException("Argument 'cusip' is null");
        }
        this.cusip = cusip;
    }

    public
    String getCusip() {
        return cusip;
    }

    public
    void setCusip(String cusip) {
        this.cusip = cusip;
    }

    public
    Double getAskPrice() {
        return askPrice;
    }

    public
    void setAskPrice(Double askPrice) {
        this.askPrice = askPrice;
    }

    public
    Double getAskYield() {
        return askYield;
    }

    public
    void setAskYield(Double askYield) {
        this.askYield = askYield;
    }

    public
    OffsetDateTime getAskUpdateDateTime() {
        return askUpdateDateTime;
    }

    public
    void setAskUpdateDateTime(OffsetDateTime askUpdateDateTime) {
        this.askUpdateDateTime = askUpdateDateTime;
    }

    public
    Double getBidPrice() {
        return bidPrice;
    }

    public
    void setBidPrice(Double bidPrice) {
        this.bidPrice = bidPrice;
    }

    public
    Double getBidYield() {
        return bidYield;
    }

    public
    void setBidYield(Double bidYield) {
        this.bidYield = bidYield;
    }

    public
    OffsetDateTime getBidUpdateDateTime() {
        return bidUpdateDateTime;
    }

    public
    void setBidUpdateDateTime(OffsetDateTime bidUpdateDateTime) {
        this.bidUpdateDateTime = bidUpdateDateTime;
    }

    @Override
    public
    String toString() {
        final StringBuilder sb = new StringBuilder("BenchmarkTO{");
        // Only the CUSIP is quoted, for example BenchmarkTO{cusip='X', askPrice=99.5,
        // askYield=null, ...}.
        sb.append("cusip='").append(cusip).append('\'');
        sb.append(", askPrice=").append(askPrice);
        sb.append(", askYield=").append(askYield);
        sb.append(", askUpdateDateTime=").append(askUpdateDateTime);
        sb.append(", bidPrice=").append(bidPrice);
        sb.append(", bidYield=").append(bidYield);
        sb.append(", bidUpdateDateTime=").append(bidUpdateDateTime);
        sb.append('}');
        return sb.toString();
    }
}
