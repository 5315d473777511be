/*
 * How often interest is paid.
 */
package com.garnenex.commons.model;

public enum InterestFrequency {
  NONE, ANNUAL, SEMIANNUAL, QUARTERLY, MONTHLY, ATMATURITY
}
