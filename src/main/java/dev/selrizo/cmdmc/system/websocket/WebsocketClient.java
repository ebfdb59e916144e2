/*
 * Owns the websocket session to the configured URL. connect opens it asynchronously with one
 * shared handler, and a failed attempt calls scheduleReconnect, which runs connect again five
 * seconds later on the scheduler. The handler's close callback also calls scheduleReconnect, so
 * connect and scheduleReconnect form a retry loop until disconnect clears the flag and stops the
 * scheduler. send serializes objects to JSON text frames and drops them while no session exists.
 */
package dev.selrizo.cmdmc.system.websocket;

import dev.selrizo.cmdmc.BotClient;
import dev.selrizo.cmdmc.system.BotStatus;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;

public class WebsocketClient {

    private final StandardWebSocketClient webSocketClient;
    private final BotClient botClient;
    private final WebsocketHandler handler;
    /**
     * A single thread runs every delayed reconnect attempt one after another, until disconnect
     * shuts it down.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Checked by scheduleReconnect; this class never sets it back to true, so after disconnect
     * later drops are not retried.
     */
    private boolean reconnect = true;
    private WebSocketSession session;

    public WebsocketClient(BotClient botClient) {
        this.botClient = botClient;
        this.handler = new WebsocketHandler(botClient);
        this.webSocketClient = new StandardWebSocketClient();
    }

    public void connect() {
        System.out.println("Connecting to websocket...");
        // The handler, not this callback, sends authorisation and sets ONLINE; this callback only
        // records the session or handles the failure.
        webSocketClient.execute(handler, botClient.getConfiguration().getWebsocketUrl())
                .whenComplete((session, throwable) -> {
                    if (throwable != null) {
                        System.out.println("Websocket connection error! Reconnecting in 5 seconds...");
                        scheduleReconnect();
                        botClient.setBotStatus(BotStatus.OFFLINE);
                    } else {
                        this.session = session;
                        System.out.println("Websocket session now available!");
                    }
                });
    }

    public void scheduleReconnect() {
        if (!reconnect) {
            return;
        }
        scheduler.schedule(this::connect, 5, TimeUnit.SECONDS);
    }

    public void disconnect() {
        // Cleared before closing, so a reconnect requested by the close callback is ignored; a
        // reconnect already waiting is cancelled with the scheduler's thread.
        reconnect = false;
        scheduler.shutdownNow();

        if (this.session == null) {
            return;
        }

        try {
            this.session.close(CloseStatus.GOING_AWAY);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void send(Object object) {
        if (this.session == null) {
            // Objects sent before the first connection succeeds are discarded, not queued.
            return;
        }

        try {
            this.session.sendMessage(new TextMessage(botClient.getMapper().writeValueAsString(object)));
        } catch (Exception e) {
            // Serialization and send errors are logged and swallowed, so callers never see a
            // failure.
            System.out.println("Failed to deliver to websocket: " + object);
        }
    }

}
