/*
 * Unchecked exception whose fixed message reports a uuid with no linked Minecraft account.
 */
package dev.selrizo.cmdmc.system.link.error;

public class NotLinkedException extends RuntimeException {
    public NotLinkedException() {
        super("The given uuid is not linked to any Minecraft account");
    }
}
