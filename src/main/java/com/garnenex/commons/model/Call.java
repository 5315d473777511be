/*
 * One entry of a call schedule: the date from which the issue can be called and the price.
 */
package com.garnenex.commons.model;

import java.io.Serializable;
import java.time.LocalDate;

public class Call implements Serializable {
  private static final long serialVersionUID = 1L;

  private LocalDate callDate;
  private Double callPrice;

  public Call(LocalDate callDate, Double callPrice) {
    this.callDate = callDate;
    this.callPrice = callPrice;
  }

  @Override
  public String toString() {
    return "Call{callDate=" + callDate + ", callPrice=" + callPrice + '}';
  }
}
