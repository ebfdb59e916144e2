/*
 * A two-valued enum of ping response kinds, with no behaviour attached.
 */
package dev.selrizo.cmdmc.api.ping;

public enum PingResponseType {
    JOINING,
    NO_TIME
}
