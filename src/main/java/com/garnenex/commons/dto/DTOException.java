/*
 * Raised when a model object cannot be translated into its transfer object.
 */
package com.garnenex.commons.dto;

public class DTOException extends Exception {
    private static final long serialVersionUID = 1L;

    public DTOException(String message, Throwable cause) {
        super(message, cause);
    }
}
