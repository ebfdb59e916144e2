/*
 * Unchecked exception carrying one fixed, generic message for unexpected failures while linking.
 */
package dev.selrizo.cmdmc.system.link.error;

public class UnexpectedLinkException extends RuntimeException {
    public UnexpectedLinkException() {
        super("An unknown exception occurred while linking");
    }
}
