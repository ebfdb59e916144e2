/*
 * Keeps the latest search counts and refreshes them in two ways: by direct assignment through
 * setStats, or by an asynchronous authorised GET to the configured request URL plus
 * "/search/stats". getRestStats maps the fetched JSON body to SearchStats, caches it through
 * setStats and hands it to the caller through the returned future. getStats only reads the cache
 * and never fetches.
 */
package dev.selrizo.cmdmc.system.stats;

import dev.selrizo.cmdmc.BotClient;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

/**
 * Stores the data in an internal storage class for internal usage.
 */
public class SearchStatsController {

    private final BotClient botClient;
    /**
     * Starts at zero counts so getStats has a value before the first fetch or pushed update
     * arrives.
     */
    private SearchStats stats = new SearchStats(0, 0);

    public SearchStatsController(BotClient botClient) {
        this.botClient = botClient;
    }

    public void setStats(SearchStats stats) {
        this.stats = stats;
    }

    public SearchStats getStats() {
        return stats;
    }

    public CompletableFuture<SearchStats> getRestStats() {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(botClient.getConfiguration().getRequestUrl() + "/search/stats"))
                    .header("Content-Type", "application/json")
                    .header("Authorization", botClient.getConfiguration().getToken())
                    .GET()
                    .build();

            // Parsing and caching run when the response arrives; a mapping failure is wrapped so
            // the returned future completes exceptionally and the cached stats are left unchanged.
            return botClient.getHttpClient().sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenApply(response -> {
                        try {
                            SearchStats searchStats = botClient.getMapper()
                                    .readValue(response.body(), SearchStats.class);
                            setStats(searchStats);
                            return searchStats;
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
        } catch (Exception e) {
            // Errors raised while building the request, such as a malformed URI, come back as a
            // failed future instead of being thrown, so callers handle both kinds of failure the
            // same way.
            CompletableFuture<SearchStats> future = new CompletableFuture<>();
            future.completeExceptionally(e);
            return future;
        }
    }

}
