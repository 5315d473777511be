/*
 * How much of a security's description a source supplies.
 */
package com.garnenex.commons.model;

public enum DetailLevel {
  FULL
}
