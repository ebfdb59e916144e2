/*
 * Unchecked exception whose fixed message reports that a link token was not found.
 */
package dev.selrizo.cmdmc.system.link.error;

public class LinkTokenNotFoundException extends RuntimeException {
    public LinkTokenNotFoundException() {
        super("The given link token was not found in our database");
    }
}
