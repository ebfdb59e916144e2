/*
 * Sends link, unlink and account-info requests to the REST API. Each URL is built from the
 * configured base, and the configured token goes in the Authorization header through the client's
 * shared HttpClient. Status codes become specific exceptions inside thenApply, so callers see them
 * wrapped in a CompletionException. Errors while building a request come back as an already-failed
 * future rather than being thrown.
 */
package dev.selrizo.cmdmc.system.link;

import dev.selrizo.cmdmc.BotClient;
import dev.selrizo.cmdmc.system.link.error.AlreadyLinkedException;
import dev.selrizo.cmdmc.system.link.error.LinkTokenNotFoundException;
import dev.selrizo.cmdmc.system.link.error.NotLinkedException;
import dev.selrizo.cmdmc.system.link.error.UnexpectedLinkException;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.http.ResponseEntity;

public class LinkRequestController {

    private final BotClient botClient;

    public LinkRequestController(BotClient botClient) {
        this.botClient = botClient;
    }

    /**
     * The int token goes in the path as a decimal number, and the uuid goes in the JSON body. For
     * example, token 4821 gives base + "/account/minecraft/link/4821" with body {"uuid":"<uuid>"}.
     */
    public CompletableFuture<Void> sendLinkRequest(int token, UUID uuid) {
        try {
            String body = botClient.getMapper().writeValueAsString(
                    Map.of("uuid", uuid.toString())
            );

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(botClient.getConfiguration().getRequestUrl() + "/account/minecraft/link/" + token))
                    .header("Content-Type", "application/json")
                    .header("Authorization", botClient.getConfiguration().getToken())
                    .PUT(HttpRequest.BodyPublishers.ofString(body))
                    .build();

            // The body is discarded, so the outcome depends only on the status code.
            return botClient.getHttpClient().sendAsync(request, HttpResponse.BodyHandlers.discarding())
                    .thenApply(response -> {
                        // Checked before the >= 400 catch-all; otherwise an unknown token would
                        // surface as UnexpectedLinkException.
                        if (response.statusCode() == 404) {
                            throw new LinkTokenNotFoundException();
                        }
                        // 208 lies in the 2xx range, so without this explicit check it would count
                        // as success.
                        if (response.statusCode() == 208) {
                            throw new AlreadyLinkedException();
                        }
                        if (response.statusCode() >= 400) {
                            throw new UnexpectedLinkException();
                        }
                        // Any remaining status below 400 completes the Void future normally.
                        return null;
                    });
        } catch (Exception e) {
            // Exceptions thrown while serializing the body or building the request end up here.
            // Returning them as a failed future gives callers a single error path.
            CompletableFuture<Void> failed = new CompletableFuture<>();
            failed.completeExceptionally(e);
            return failed;
        }
    }

    /**
     * Uses the same path prefix as sendLinkRequest, but with the uuid in place of the token and no
     * body, e.g. base + "/account/minecraft/link/" + uuid.toString().
     */
    public CompletableFuture<Void> sendUnlink(UUID uuid) {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(botClient.getConfiguration().getRequestUrl() + "/account/minecraft/link/" + uuid))
                    .header("Content-Type", "application/json")
                    .header("Authorization", botClient.getConfiguration().getToken())
                    .DELETE()
                    .build();

            return botClient.getHttpClient().sendAsync(request, HttpResponse.BodyHandlers.discarding())
                    .thenApply(response -> {
                        // For DELETE, a 404 means the uuid has no link, not an unknown token.
                        if (response.statusCode() == 404) {
                            throw new NotLinkedException();
                        }
                        if (response.statusCode() >= 400) {
                            throw new UnexpectedLinkException();
                        }
                        return null;
                    });
        } catch (Exception e) {
            CompletableFuture<Void> failed = new CompletableFuture<>();
            failed.completeExceptionally(e);
            return failed;
        }
    }

    /**
     * The parsed user is wrapped in a Spring ResponseEntity with status 200, whatever 2xx code the
     * server actually returned.
     */
    public CompletableFuture<ResponseEntity<LinkInfoUser>> getUser(UUID uuid) {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(botClient.getConfiguration().getRequestUrl() + "/account/minecraft/info/" + uuid))
                    .header("Content-Type", "application/json")
                    .header("Authorization", botClient.getConfiguration().getToken())
                    .GET()
                    .build();

            return botClient.getHttpClient().sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenApply(response -> {
                        if (response.statusCode() == 404) {
                            throw new NotLinkedException();
                        }
                        if (response.statusCode() >= 400) {
                            throw new UnexpectedLinkException();
                        }
                        try {
                            // readValue throws a checked exception, which the lambda can't
                            // declare, so it is rethrown unchecked and fails the future.
                            LinkInfoUser user = botClient.getMapper().readValue(response.body(), LinkInfoUser.class);
                            return ResponseEntity.ok(user);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
        } catch (Exception e) {
            CompletableFuture<ResponseEntity<LinkInfoUser>> failed = new CompletableFuture<>();
            failed.completeExceptionally(e);
            return failed;
        }
    }
}
