/*
 * Stand-in for the back-end server that the library talks to, which can't be had here; it is not
 * that server. It serves the REST routes and the websocket that the library calls, from its own
 * state in memory, and two plain routes for the Discord side (a link token, a search's answer).
 * Settings: server.port (8080 by default) and stub.token (the Authorization the library must send).
 */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.selrizo.cmdmc.api.ping.PingResponseType;
import dev.selrizo.cmdmc.api.server.websocket.rec.AuthorisationMessageData;
import dev.selrizo.cmdmc.api.server.websocket.rec.BasicMessageData;
import dev.selrizo.cmdmc.api.server.websocket.rec.EventMessageData;
import dev.selrizo.cmdmc.system.websocket.msg.EventMessage;

import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.*;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@SpringBootApplication
@EnableWebSocket
@RestController
public class BackendStub extends TextWebSocketHandler implements WebSocketConfigurer {

    public record DiscordUser(long id, String name) {
    }

    public record Stats(long available, long registered) {
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<Integer, DiscordUser> linkTokens = new ConcurrentHashMap<>();
    private final Map<UUID, DiscordUser> links = new ConcurrentHashMap<>();
    private final Set<UUID> signedUp = ConcurrentHashMap.newKeySet();
    private final Set<UUID> online = ConcurrentHashMap.newKeySet();
    private final Map<UUID, JsonNode> services = new ConcurrentHashMap<>();
    private final Map<Long, UUID> searches = new ConcurrentHashMap<>();
    private final AtomicLong searchIds = new AtomicLong();
    private final Set<WebSocketSession> authorised = ConcurrentHashMap.newKeySet();
    private Stats lastStats = new Stats(0, 0);

    @Value("${stub.token}")
    private String token;

    public static void main(String[] args) {
        SpringApplication.run(BackendStub.class, args);
    }

    /** Every route under /account and /search wants the stub's token as Authorization. */
    @Bean
    public Filter authorisation() {
        return (request, response, chain) -> {
            String path = ((HttpServletRequest) request).getRequestURI();
            boolean guarded = path.startsWith("/account/") || path.startsWith("/search/");
            if (guarded && !token.equals(((HttpServletRequest) request).getHeader("Authorization"))) {
                ((HttpServletResponse) response).setStatus(401);
                return;
            }
            chain.doFilter(request, response);
        };
    }

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        registry.addHandler(this, "/connect/websocket");
    }

    @PutMapping("/account/minecraft/link/{linkToken}")
    public ResponseEntity<Void> link(@PathVariable int linkToken, @RequestBody JsonNode body) {
        UUID uuid = uuid(body);
        if (!linkTokens.containsKey(linkToken)) {
            return ResponseEntity.notFound().build();
        }
        if (links.containsKey(uuid)) {
            return ResponseEntity.status(HttpStatus.ALREADY_REPORTED).build();
        }
        links.put(uuid, linkTokens.remove(linkToken));
        return ResponseEntity.ok().build();
    }

    @DeleteMapping("/account/minecraft/link/{uuid}")
    public ResponseEntity<Void> unlink(@PathVariable UUID uuid) {
        if (links.remove(uuid) == null) {
            return ResponseEntity.notFound().build();
        }
        signedUp.remove(uuid);
        statsChanged();
        return ResponseEntity.ok().build();
    }

    @GetMapping("/account/minecraft/info/{uuid}")
    public ResponseEntity<DiscordUser> info(@PathVariable UUID uuid) {
        DiscordUser user = links.get(uuid);
        return user == null ? ResponseEntity.notFound().build() : ResponseEntity.ok(user);
    }

    @PostMapping("/search/signup")
    public ResponseEntity<Void> signup(@RequestBody JsonNode body) {
        UUID uuid = uuid(body);
        if (!links.containsKey(uuid)) {
            return ResponseEntity.notFound().build();
        }
        if (!signedUp.add(uuid)) {
            return ResponseEntity.status(HttpStatus.ALREADY_REPORTED).build();
        }
        statsChanged();
        return ResponseEntity.ok().build();
    }

    @PostMapping("/search/trigger")
    public ResponseEntity<Map<String, Long>> trigger(@RequestBody JsonNode body) {
        JsonNode player = body.path("player");
        UUID uuid = uuid(player);
        if (!links.containsKey(uuid)) {
            return ResponseEntity.notFound().build();
        }
        long id = searchIds.incrementAndGet();
        searches.put(id, uuid);
        System.out.println("Search " + id + " by " + player.path("name").asText()
                + " (test: " + body.path("test").asBoolean() + ")");
        push("SEARCH_SUCCESS", Map.of("id", id, "uuid", uuid));
        return ResponseEntity.ok(Map.of("id", id));
    }

    @GetMapping("/search/stats")
    public Stats stats() {
        long available = signedUp.stream().filter(uuid -> !online.contains(uuid)).count();
        return new Stats(available, signedUp.size());
    }

    /** Discord side: a user asks for a link token, which links the next player who sends it. */
    @PostMapping("/discord/link-token")
    public int linkToken(@RequestParam long id, @RequestParam String name) {
        int linkToken;
        do {
            linkToken = ThreadLocalRandom.current().nextInt(100000, 1000000);
        } while (linkTokens.putIfAbsent(linkToken, new DiscordUser(id, name)) != null);
        return linkToken;
    }

    /** Discord side: a linked user answers a search with JOINING or NO_TIME. */
    @PostMapping("/discord/search/{id}")
    public ResponseEntity<Void> answer(@PathVariable long id, @RequestParam long user, @RequestParam PingResponseType type) {
        UUID searcher = searches.get(id);
        DiscordUser answering = links.values().stream().filter(u -> u.id() == user).findFirst().orElse(null);
        if (searcher == null || answering == null) {
            return ResponseEntity.notFound().build();
        }
        push("SEARCH_RESPONSE", Map.of("id", id, "uuid", searcher, "name", answering.name(), "type", type));
        return ResponseEntity.ok().build();
    }

    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
        BasicMessageData data = mapper.readValue(message.getPayload(), BasicMessageData.class);
        if (!authorised.contains(session)) {
            if (data instanceof AuthorisationMessageData auth && token.equals(auth.token())) {
                authorised.add(session);
            } else {
                session.close(CloseStatus.POLICY_VIOLATION);
            }
            return;
        }
        if (!(data instanceof EventMessageData event)) {
            return;
        }
        JsonNode d = mapper.valueToTree(event.d());
        System.out.println("Event " + event.e() + ": " + d);
        switch (event.e()) {
            case "PLAYER_JOIN" -> join(d.path("player"));
            case "PLAYER_QUIT" -> online.remove(uuid(d.path("player")));
            case "SERVICE_CHANGE" -> services.put(uuid(d), d.path("service"));
            case "SERVER_RELOAD" -> {
                online.clear();
                d.path("players").forEach(this::join);
            }
            default -> {
            }
        }
        statsChanged();
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        authorised.remove(session);
    }

    public int authorisedSessions() {
        return authorised.size();
    }

    public JsonNode service(UUID uuid) {
        return services.get(uuid);
    }

    private void join(JsonNode player) {
        online.add(uuid(player));
        services.put(uuid(player), player.path("service"));
    }

    private static UUID uuid(JsonNode node) {
        return UUID.fromString(node.path("uuid").asText());
    }

    private synchronized void statsChanged() {
        Stats stats = stats();
        if (!stats.equals(lastStats)) {
            lastStats = stats;
            push("SEARCH_STATS", stats);
        }
    }

    /** Sends the event to every authorised session, one message at a time. */
    private synchronized void push(String event, Object d) {
        for (WebSocketSession session : authorised) {
            try {
                session.sendMessage(new TextMessage(mapper.writeValueAsString(new EventMessage(1, event, d))));
            } catch (IOException e) {
                System.out.println("Failed to push " + event + ": " + e.getMessage());
            }
        }
    }
}
