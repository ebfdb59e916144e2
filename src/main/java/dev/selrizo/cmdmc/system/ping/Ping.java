/*
 * The trigger response body; Jackson maps its id property to the record's long component.
 */
package dev.selrizo.cmdmc.system.ping;

public record Ping(long id) {
}
