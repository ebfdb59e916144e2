/*
 * Unchecked exception with a fixed message for a failed ping, carrying no cause.
 */
package dev.selrizo.cmdmc.system.ping.error;

public class UnexpectedPingException extends RuntimeException {
    public UnexpectedPingException() {
        super("An unexpected exception occurred while pinging");
    }
}
