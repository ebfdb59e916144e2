package dev.selrizo.cmdmc.system;

/**
 * Represents a status of the bot
 */
public enum BotStatus {
    /**
     * When the bot client has connected to the websocket and sent its authorisation
     */
    ONLINE,
    /**
     * When the bot client has failed to connect or disconnected
     */
    OFFLINE,
    /**
     * When the bots status is unknown
     */
    UNKNOWN
}
