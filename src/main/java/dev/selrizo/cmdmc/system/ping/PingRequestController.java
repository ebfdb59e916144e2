/*
 * Posts search-trigger and search-signup requests, following the same pattern as the link
 * controller: base URL plus path, token as Authorization, and status codes mapped to exceptions in
 * thenApply. Request-building errors are returned as failed futures. triggerPing parses a Ping
 * from the response, while signupSearch checks only the status.
 */
package dev.selrizo.cmdmc.system.ping;

import com.fasterxml.jackson.core.JsonProcessingException;

import dev.selrizo.cmdmc.BotClient;
import dev.selrizo.cmdmc.system.link.error.NotLinkedException;
import dev.selrizo.cmdmc.system.ping.error.AlreadySignedUpException;
import dev.selrizo.cmdmc.system.ping.error.UnexpectedPingException;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class PingRequestController {

    private final BotClient botClient;

    public PingRequestController(BotClient botClient) {
        this.botClient = botClient;
    }

    public CompletableFuture<Ping> triggerPing(String name, UUID uuid, boolean test) {
        try {
            // The body has the shape {"player":{"name":...,"uuid":...},"test":...}. Map.of rejects
            // null values, so a null name throws here and the catch below turns it into a failed
            // future.
            String body = botClient.getMapper().writeValueAsString(
                    Map.of(
                            "player", Map.of("name", name, "uuid", uuid.toString()),
                            "test", test
                    )
            );

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(botClient.getConfiguration().getRequestUrl() + "/search/trigger"))
                    .header("Content-Type", "application/json")
                    .header("Authorization", botClient.getConfiguration().getToken())
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();

            return botClient.getHttpClient()
                    .sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenApply(response -> {
                        // The 404 reuses NotLinkedException from the link package, so callers can
                        // handle an unlinked player the same way for link and ping calls.
                        if (response.statusCode() == 404) {
                            throw new NotLinkedException();
                        }
                        // Every other 4xx or 5xx status becomes the generic
                        // UnexpectedPingException; 3xx and the other 2xx codes go on to parsing.
                        if (response.statusCode() >= 400) {
                            throw new UnexpectedPingException();
                        }
                        try {
                            // A body that doesn't match Ping fails the future with the
                            // JsonProcessingException wrapped in a RuntimeException.
                            return botClient.getMapper().readValue(response.body(), Ping.class);
                        } catch (JsonProcessingException e) {
                            throw new RuntimeException(e);
                        }
                    });
        } catch (Exception e) {
            CompletableFuture<Ping> failed = new CompletableFuture<>();
            failed.completeExceptionally(e);
            return failed;
        }
    }

    /**
     * Sends the uuid as {"uuid":"<uuid>"} and discards the response body; the future completes
     * empty on success.
     */
    public CompletableFuture<Void> signupSearch(UUID uuid) {
        try {
            String body = botClient.getMapper().writeValueAsString(Map.of("uuid", uuid.toString()));

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(botClient.getConfiguration().getRequestUrl() + "/search/signup"))
                    .header("Content-Type", "application/json")
                    .header("Authorization", botClient.getConfiguration().getToken())
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();

            return botClient.getHttpClient().sendAsync(request, HttpResponse.BodyHandlers.discarding())
                    .thenApply(response -> {
                        if (response.statusCode() == 404) {
                            throw new NotLinkedException();
                        }
                        // A 208 means the uuid is already signed up; it has to be checked
                        // explicitly because 208 would otherwise pass as success.
                        if (response.statusCode() == 208) {
                            throw new AlreadySignedUpException();
                        }
                        if (response.statusCode() >= 400) {
                            throw new UnexpectedPingException();
                        }
                        return null;
                    });
        } catch (Exception e) {
            CompletableFuture<Void> failed = new CompletableFuture<>();
            failed.completeExceptionally(e);
            return failed;
        }
    }
}
