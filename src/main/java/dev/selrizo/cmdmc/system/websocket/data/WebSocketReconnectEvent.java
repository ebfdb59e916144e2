/*
 * Empty marker object fired each time a websocket connection is established.
 */
package dev.selrizo.cmdmc.system.websocket.data;

public class WebSocketReconnectEvent {
}
