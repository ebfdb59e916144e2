/*
 * An unchecked exception that LinkRequestController throws when the link endpoint answers 208.
 */
package dev.selrizo.cmdmc.system.link.error;

public class AlreadyLinkedException extends RuntimeException {

    public AlreadyLinkedException() {
        super("The uuid is already linked to a Discord account");
    }
}
