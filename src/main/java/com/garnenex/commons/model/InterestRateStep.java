/*
 * One step of an interest rate schedule: the rate that applies from a start date, up to an end
 * date that may be null.
 */
package com.garnenex.commons.model;

import java.io.Serializable;
import java.time.LocalDate;

public class InterestRateStep implements Serializable {
  private static final long serialVersionUID = 1L;

  private LocalDate startDate;
  private LocalDate endDate;
  private Double interestRate;

  public InterestRateStep(LocalDate startDate, LocalDate endDate, Double interestRate) {
    this.startDate = startDate;
    this.endDate = endDate;
    this.interestRate = interestRate;
  }

  @Override
  public String toString() {
    return "InterestRateStep{startDate=" + startDate + ", endDate=" + endDate + ", interestRate=" + interestRate + '}';
  }
}
