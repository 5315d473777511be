/*
 * Day-count conventions, named by constant, for interest accrual.
 */
package com.garnenex.commons.model;

public enum DayCountBasis {
  _30_360, _30E_360, ACT_ACT, ACT_360, ACT_365, ACT_NL_365, ACT_365_JP
}
