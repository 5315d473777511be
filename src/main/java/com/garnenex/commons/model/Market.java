/*
 * Markets that a security is classified into.
 */
package com.garnenex.commons.model;

public enum Market {
  US_MUNICIPAL, US_CD, US_CORPORATE, US_AGENCY, US_TREASURY, US_MBSCMO
}
