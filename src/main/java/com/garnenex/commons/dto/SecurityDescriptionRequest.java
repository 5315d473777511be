/*
 * The payload of a DescriptionRequest message: the ISINs whose descriptions are asked for.
 */
package com.garnenex.commons.dto;

import java.util.Arrays;

public class SecurityDescriptionRequest
    {
    private String[] isins;

    public
    String[] getIsins() {
        return isins;
    }

    @Override
    public
    String toString() {
        return "SecurityDescriptionRequest{isins=" + Arrays.toString(isins) + '}';
    }
}
