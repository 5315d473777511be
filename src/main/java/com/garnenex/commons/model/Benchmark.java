/*
 * Holds the ask and bid price, yield and update time of one benchmark keyed by its CUSIP. Every
 * quote field starts null and is set one by one through setters. Identity in equals and hashCode
 * rests on the CUSIP alone, so instances with different quotes still count as equal.
 * areYieldsEqual compares only the two yields, ignoring prices and times.
 */
package com.garnenex.commons.model;

import java.time.Instant;
import java.util.Objects;

/**
 * Ask and bid prices and yields of a benchmark identified by its CUSIP
 */
public class Benchmark {
  /**
   * Required at construction. Equality and hashing depend only on this field.
   */
  private String cusip;
  private Double askPrice;
  private Double askYield;
  private Instant askUpdateDateTime;
  private Double bidPrice;
  private Double bidYield;
  private Instant bidUpdateDateTime;

  public Benchmark(final String cusip) {
    if (cusip == null) {
      throw new IllegalArgumentException("Argument 'cusip' is null");
    } else {
      this.cusip = cusip;
    }
  }

  public String getCusip() {
    return cusip;
  }

  public void setCusip(String cusip) {
    this.cusip = cusip;
  }

  public Double getAskPrice() {
    return askPrice;
  }

  public void setAskPrice(Double askPrice) {
    this.askPrice = askPrice;
  }

  public Double getAskYield() {
    return askYield;
  }

  public void setAskYield(Double askYield) {
    this.askYield = askYield;
  }

  public Instant getAskUpdateDateTime() {
    return askUpdateDateTime;
  }

  public void setAskUpdateDateTime(Instant askUpdateDateTime) {
    this.askUpdateDateTime = askUpdateDateTime;
  }

  public Double getBidPrice() {
    return bidPrice;
  }

  public void setBidPrice(Double bidPrice) {
    this.bidPrice = bidPrice;
  }

  public Double getBidYield() {
    return bidYield;
  }

  public void setBidYield(Double bidYield) {
    this.bidYield = bidYield;
  }

  public Instant getBidUpdateDateTime() {
    return bidUpdateDateTime;
  }

  public void setBidUpdateDateTime(Instant bidUpdateDateTime) {
    this.bidUpdateDateTime = bidUpdateDateTime;
  }

  /**
   * otherBenchmark must be non-null, since its fields are read directly. A side counts as matching
   * when both values are null or both are numerically equal via Double.compareTo.
   */
  public boolean areYieldsEqual(final Benchmark otherBenchmark) {
    if ((askYield == null && otherBenchmark.askYield == null) && (bidYield == null && otherBenchmark.bidYield == null)) {
      return true;
    } else if (askYield == null && otherBenchmark.askYield == null) {
      // Both asks are null, so only the bids decide. For example, bids 4.6 and 4.6 give true,
      // while bids null and 4.6 give false.
      return bidYield != null && otherBenchmark.bidYield != null && bidYield.compareTo(otherBenchmark.bidYield) == 0;
    } else if (bidYield == null && otherBenchmark.bidYield == null) {
      return askYield != null && otherBenchmark.askYield != null && askYield.compareTo(otherBenchmark.askYield) == 0;
    } else {
      // A side where only one value is null fails here. For example, asks 4.5/4.5 with bids
      // null/4.6 give false.
      return (askYield != null && otherBenchmark.askYield != null && askYield.compareTo(otherBenchmark.askYield) == 0) &&
        (bidYield != null && otherBenchmark.bidYield != null && bidYield.compareTo(otherBenchmark.bidYield) == 0);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Benchmark benchmark = (Benchmark) o;
    // Quote fields are ignored, so a map or set keeps one entry per CUSIP.
    return Objects.equals(cusip, benchmark.cusip);
  }

  @Override
  public int hashCode() {

    return Objects.hash(cusip);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("Benchmark{");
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
