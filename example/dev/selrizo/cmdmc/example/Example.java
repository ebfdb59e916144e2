/*
 * Runs the library once from the command line. It builds a BotClient with the given token and
 * prints the payload of four events as JSON whenever they fire. It then enables the client, links
 * the player, reads the linked user, signs the player up, announces the player's join over the
 * websocket and starts a search, printing each reply before disabling. The one-second sleeps give
 * the websocket time to connect first and the pushes time to arrive last.
 */
package dev.selrizo.cmdmc.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import dev.selrizo.cmdmc.BotClient;
import dev.selrizo.cmdmc.config.BotClientConfiguration;
import dev.selrizo.cmdmc.system.events.manager.Event;
import dev.selrizo.cmdmc.system.websocket.msg.EventMessage;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * A caller's part, against the back end at the default addresses.
 * Arguments: token, link token, player name, player uuid.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String name = args[2];
        UUID uuid = UUID.fromString(args[3]);
        // Without this, Jackson throws on a payload with no readable properties instead of
        // printing {}.
        ObjectMapper json = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        BotClient client = BotClient.create(BotClientConfiguration.config().setToken(args[0]));
        for (Event<?> event : List.of(Event.SEARCH_SUCCESS, Event.SEARCH_RESPONSE, Event.WS_RECONNECT, Event.SEARCH_STATS)) {
            client.getEventManager().addListener(event, data -> System.out.println(
                    "Event " + data.getClass().getSimpleName() + ": " + json.valueToTree(data)));
        }
        client.enable();
        Thread.sleep(1000);

        print("Link", client.getLink().sendLinkRequest(Integer.parseInt(args[1]), uuid));
        print("Linked user", client.getLink().getUser(uuid).thenApply(response -> response.getBody()));
        print("Sign-up", client.getPing().signupSearch(uuid));
        client.getWebsocketClient().send(EventMessage.playerJoin(name, uuid, 1, "lobby", "lobby-1"));
        print("Search", client.getPing().triggerPing(name, uuid, true));
        Thread.sleep(1000);
        client.disable();
    }

    private static void print(String what, CompletableFuture<?> future) {
        try {
            System.out.println(what + ": " + future.join());
        } catch (Exception e) {
            // join wraps a failure in a CompletionException, so its cause holds the library's own
            // exception.
            System.out.println(what + " failed: " + e.getCause().getMessage());
        }
    }
}
