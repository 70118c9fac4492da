/*
 * Exception with a fixed message, raised when a title view is missing.
 */
package io.fruitful.helpmebuy.ui.tooltip.exception;

public class NoTitleViewRuntimeException extends RuntimeException {
    public NoTitleViewRuntimeException() {
        super("No title View found. Are you sure it exists?");
    }
}
