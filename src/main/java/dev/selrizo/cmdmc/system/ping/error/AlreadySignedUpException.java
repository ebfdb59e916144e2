/*
 * Unchecked exception with a fixed message for a repeated search sign-up.
 */
package dev.selrizo.cmdmc.system.ping.error;

public class AlreadySignedUpException extends RuntimeException {

    public AlreadySignedUpException() {
        super("The user is already signed up for the search");
    }

}
