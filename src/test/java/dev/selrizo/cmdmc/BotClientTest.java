/*
 * Integration tests that start the BackendStub Spring application once on a free port and point
 * fresh BotClient instances at it over HTTP and the websocket. Each test builds its client through
 * client(), which stores it in a field so the after-each hook can disable it and wait for the
 * stub's authorised sessions to drop to zero. Links, sign-ups and online players live in the one
 * shared stub for the whole class, so each test links its own random uuid under a distinct Discord
 * id. Helpers poll a condition for up to 15 seconds and check that a future fails with a given
 * cause.
 */
package dev.selrizo.cmdmc;

import static org.junit.jupiter.api.Assertions.*;

import backend.BackendStub;
import dev.selrizo.cmdmc.api.ping.PingResponseType;
import dev.selrizo.cmdmc.api.player.StoragePlayer;
import dev.selrizo.cmdmc.config.BotClientConfiguration;
import dev.selrizo.cmdmc.system.BotStatus;
import dev.selrizo.cmdmc.system.events.manager.Event;
import dev.selrizo.cmdmc.system.events.manager.EventManager;
import dev.selrizo.cmdmc.system.link.LinkInfoUser;
import dev.selrizo.cmdmc.system.link.error.AlreadyLinkedException;
import dev.selrizo.cmdmc.system.link.error.LinkTokenNotFoundException;
import dev.selrizo.cmdmc.system.link.error.NotLinkedException;
import dev.selrizo.cmdmc.system.link.error.UnexpectedLinkException;
import dev.selrizo.cmdmc.system.ping.Ping;
import dev.selrizo.cmdmc.system.ping.error.AlreadySignedUpException;
import dev.selrizo.cmdmc.system.ping.error.UnexpectedPingException;
import dev.selrizo.cmdmc.system.stats.SearchStats;
import dev.selrizo.cmdmc.system.websocket.WebsocketHandler;
import dev.selrizo.cmdmc.system.websocket.data.SearchResponseEvent;
import dev.selrizo.cmdmc.system.websocket.data.SearchSuccessEvent;
import dev.selrizo.cmdmc.system.websocket.msg.EventMessage;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.socket.TextMessage;

class BotClientTest {

    /**
     * Passed to the stub as stub.token; the stub compares it with the REST Authorization header
     * and the websocket's authorisation message.
     */
    private static final String TOKEN = "test-token";
    private static ConfigurableApplicationContext context;
    private static BackendStub stub;
    /**
     * Port 0 lets the server pick a free port, so the real one is read back after startup.
     */
    private static int port;
    private BotClient client;

    private static ConfigurableApplicationContext start(int port) {
        // Each call starts its own application context, so a second server can be started and
        // closed without touching the shared one.
        return new SpringApplicationBuilder(BackendStub.class)
                .run("--server.port=" + port, "--stub.token=" + TOKEN, "--logging.level.root=warn");
    }

    @BeforeAll
    static void startStub() {
        context = start(0);
        stub = context.getBean(BackendStub.class);
        port = ((WebServerApplicationContext) context).getWebServer().getPort();
    }

    @AfterAll
    static void stopStub() {
        context.close();
    }

    @AfterEach
    void disableClient() {
        // Skips disabling when no client was built or its websocket client is already null, as it
        // is after disable().
        if (client != null && client.getWebsocketClient() != null) {
            client.disable();
        }
        // Waiting for zero keeps a still-closing session from this test out of the next test's
        // wait for exactly one.
        await(() -> stub.authorisedSessions() == 0);
    }

    /**
     * Builds the client without enabling it; REST calls work without the websocket. Each call
     * replaces the field, so only the last client built is torn down.
     */
    private BotClient client(String token, int port) {
        client = BotClient.create(BotClientConfiguration.config()
                .setToken(token)
                .setHttp("http://localhost:" + port)
                .setWs("ws://localhost:" + port + "/connect/websocket"));
        return client;
    }

    /** Enables the client and waits until the stand-in has taken its authorisation. */
    private BotClient online() {
        client(TOKEN, port).enable();
        await(() -> stub.authorisedSessions() == 1);
        return client;
    }

    /**
     * Gets a fresh token from the stub's Discord side and links a random uuid to it; the client
     * must already exist but need not be enabled.
     */
    private UUID linked(long discordId, String discordName) throws Exception {
        UUID uuid = UUID.randomUUID();
        client.getLink().sendLinkRequest(stub.linkToken(discordId, discordName), uuid).get(5, TimeUnit.SECONDS);
        return uuid;
    }

    private static void await(BooleanSupplier condition) {
        // Polled every 50 ms, so about 300 checks before giving up.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            // Fails the test with "timed out" instead of looping forever.
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void fails(Class<? extends Throwable> expected, CompletableFuture<?> future) {
        // get wraps the future's failure in an ExecutionException, so the expected type is checked
        // against its cause; a timeout throws TimeoutException and fails here too.
        ExecutionException e = assertThrows(ExecutionException.class, () -> future.get(5, TimeUnit.SECONDS));
        assertInstanceOf(expected, e.getCause());
    }

    @Test
    void enableAuthorisesGoesOnlineAndCachesRestStats() throws Exception {
        client(TOKEN, port);
        // The sign-up changes the stub's stats, which the client must then fetch over REST on
        // enable.
        client.getPing().signupSearch(linked(1, "alice")).get(5, TimeUnit.SECONDS);
        CompletableFuture<Object> reconnected = new CompletableFuture<>();
        // Registered before enable() so the event from the first connect is not missed.
        client.getEventManager().addListener(Event.WS_RECONNECT, reconnected::complete);

        client.enable();

        // WS_RECONNECT also fires on the first connect, not only after a drop.
        reconnected.get(5, TimeUnit.SECONDS);
        assertEquals(BotStatus.ONLINE, client.getBotStatus());
        await(() -> stub.authorisedSessions() == 1);
        BackendStub.Stats stats = stub.stats();
        // The cached stats arrive asynchronously, so this polls until they equal the stub's
        // snapshot.
        await(() -> client.getSearchStats().getStats().equals(new SearchStats(stats.available(), stats.registered())));
    }

    @Test
    void reconnectsWhenTheServerComesBack() throws Exception {
        // A separate server, so closing it leaves the shared one up for other tests.
        ConfigurableApplicationContext own = start(0);
        int ownPort = ((WebServerApplicationContext) own).getWebServer().getPort();
        client(TOKEN, ownPort).enable();
        await(() -> client.getBotStatus() == BotStatus.ONLINE);

        own.close();
        await(() -> client.getBotStatus() == BotStatus.OFFLINE);
        // Restarted on the same port, so the client's configured address is reachable again.
        own = start(ownPort);
        try {
            await(() -> client.getBotStatus() == BotStatus.ONLINE);
        } finally {
            // Runs even if the await fails, so neither the reconnecting client nor the second
            // server outlives the test.
            client.disable();
            own.close();
        }
    }

    @Test
    void disableClosesAndDoesNotReconnect() throws Exception {
        online().disable();

        assertNull(client.getWebsocketClient());
        await(() -> stub.authorisedSessions() == 0);
        // Any reconnect attempt during this wait would show up as a new authorised session.
        Thread.sleep(6_000);
        assertEquals(0, stub.authorisedSessions());

        // A disabled client can be enabled again and authorises a new session.
        client.enable();
        await(() -> stub.authorisedSessions() == 1);
    }

    @Test
    void searchPushesReachTheirListeners() throws Exception {
        online();
        UUID uuid = linked(2, "bob");
        CompletableFuture<SearchSuccessEvent> success = new CompletableFuture<>();
        CompletableFuture<SearchResponseEvent> response = new CompletableFuture<>();
        client.getEventManager().addListener(Event.SEARCH_SUCCESS, success::complete);
        client.getEventManager().addListener(Event.SEARCH_RESPONSE, response::complete);

        // The stub pushes SEARCH_SUCCESS before it answers this call, hence the listeners are
        // added first.
        Ping ping = client.getPing().triggerPing("Steve", uuid, false).get(5, TimeUnit.SECONDS);
        assertEquals(ping.id(), success.get(5, TimeUnit.SECONDS).getId());
        assertEquals(uuid, success.get().getUuid());

        // Calls the stub bean directly; Discord user 2 is the one linked as bob above, so both the
        // search and the user are found and the push carries that name.
        assertEquals(200, stub.answer(ping.id(), 2, PingResponseType.NO_TIME).getStatusCode().value());
        SearchResponseEvent answer = response.get(5, TimeUnit.SECONDS);
        assertEquals(ping.id(), answer.getId());
        assertEquals(uuid, answer.getUuid());
        assertEquals("bob", answer.getName());
        assertEquals(PingResponseType.NO_TIME, answer.getType());
    }

    @Test
    void statsPushIsCachedBeforeListenersRun() throws Exception {
        online();
        UUID uuid = linked(3, "carol");
        // Read before the sign-up, so the pushed count must be exactly one higher.
        long registered = stub.stats().registered();
        CompletableFuture<List<SearchStats>> seen = new CompletableFuture<>();
        // Captures the pushed values and the client's cached stats at the moment the listener
        // runs; their equality shows the cache is updated before listeners fire.
        client.getEventManager().addListener(Event.SEARCH_STATS, event -> seen.complete(List.of(
                new SearchStats(event.getAvailable(), event.getRegistered()), client.getSearchStats().getStats())));

        client.getPing().signupSearch(uuid).get(5, TimeUnit.SECONDS);

        List<SearchStats> pushedAndCached = seen.get(5, TimeUnit.SECONDS);
        assertEquals(registered + 1, pushedAndCached.get(0).registered());
        assertEquals(pushedAndCached.get(0), pushedAndCached.get(1));

        // Feeds the handler directly with a null session, so the cache must change synchronously;
        // the extra "added" field must not stop parsing.
        new WebsocketHandler(client).handleMessage(null,
                new TextMessage("{\"c\":1,\"e\":\"SEARCH_STATS\",\"d\":{\"available\":7,\"registered\":9,\"added\":1}}"));
        assertEquals(new SearchStats(7, 9), client.getSearchStats().getStats());
    }

    @Test
    void playerEventsReachTheServer() throws Exception {
        online();
        UUID uuid = linked(4, "dave");
        // Only signed-up players who are not online count as available, so the join below lowers
        // that count by one.
        client.getPing().signupSearch(uuid).get(5, TimeUnit.SECONDS);
        long available = stub.stats().available();

        // send drops what comes before the client has stored its session, so the first is repeated
        await(() -> {
            // Resent on each poll until available drops; the stub keeps online players in a set,
            // so repeated joins change nothing.
            client.getWebsocketClient().send(EventMessage.playerJoin("Steve", uuid, 1, "lobby", "lobby-1"));
            return stub.stats().available() == available - 1;
        });
        client.getWebsocketClient().send(EventMessage.serviceChange(uuid, "game", "bedwars-2"));
        // service() gives null until the first change arrives, hence the check before path().
        await(() -> stub.service(uuid) != null && "bedwars-2".equals(stub.service(uuid).path("name").asText()));
        // The quit puts the player back among the available ones.
        client.getWebsocketClient().send(EventMessage.playerQuit("Steve", uuid, 0));
        await(() -> stub.stats().available() == available);

        StoragePlayer player = new StoragePlayer();
        player.setName("Steve");
        player.setUuid(uuid);
        // A reload replaces the stub's whole online set with the listed players, so available
        // drops by one again.
        client.getWebsocketClient().send(EventMessage.serverReload(List.of(player)));
        await(() -> stub.stats().available() == available - 1);
    }

    @Test
    void linkThenLinkedUsersInfo() throws Exception {
        client(TOKEN, port);
        UUID uuid = linked(5, "erin");

        LinkInfoUser user = client.getLink().getUser(uuid).get(5, TimeUnit.SECONDS).getBody();

        assertEquals(new LinkInfoUser(5, "erin"), user);
    }

    @Test
    void unlinkRemovesTheLink() throws Exception {
        client(TOKEN, port);
        UUID uuid = linked(6, "frank");

        client.getLink().sendUnlink(uuid).get(5, TimeUnit.SECONDS);

        // After the unlink the stub answers not found, which the library turns into
        // NotLinkedException.
        fails(NotLinkedException.class, client.getLink().getUser(uuid));
    }

    @Test
    void eventManagerKeepsListenerFailuresFromTheCaller() {
        // A standalone manager, so the check needs no client or server.
        EventManager manager = new EventManager();
        manager.addListener(Event.SEARCH_SUCCESS, event -> {
            throw new IllegalStateException("listener failed");
        });

        // The listener's exception must not propagate out of fire.
        assertDoesNotThrow(() -> manager.fire(Event.SEARCH_SUCCESS, new SearchSuccessEvent()));
    }

    @Test
    void errorStatusesBecomeTheLibrarysExceptions() throws Exception {
        client(TOKEN, port);
        UUID unknown = UUID.randomUUID();
        // The stub draws link tokens from 100000 to 999999, so token 0 is never valid and yields
        // not found.
        fails(LinkTokenNotFoundException.class, client.getLink().sendLinkRequest(0, unknown));
        fails(NotLinkedException.class, client.getLink().sendUnlink(unknown));
        fails(NotLinkedException.class, client.getLink().getUser(unknown));
        fails(NotLinkedException.class, client.getPing().triggerPing("Steve", unknown, true));
        // An unknown uuid has no link, so each call gets not found from the stub.
        fails(NotLinkedException.class, client.getPing().signupSearch(unknown));

        UUID uuid = linked(7, "gina");
        // The token is valid but the uuid is already linked, so the stub answers 208 Already
        // Reported.
        fails(AlreadyLinkedException.class, client.getLink().sendLinkRequest(stub.linkToken(8, "hank"), uuid));
        client.getPing().signupSearch(uuid).get(5, TimeUnit.SECONDS);
        // A second sign-up of the same uuid also gets 208.
        fails(AlreadySignedUpException.class, client.getPing().signupSearch(uuid));

        // The stub's filter answers 401 to /account and /search routes for this token, which the
        // library reports only as its generic link and ping exceptions.
        client(TOKEN + "-wrong", port);
        fails(UnexpectedLinkException.class, client.getLink().sendLinkRequest(stub.linkToken(9, "ivan"), unknown));
        fails(UnexpectedPingException.class, client.getPing().triggerPing("Steve", uuid, true));
    }

    @Test
    void wrongTokenOnTheWebsocketIsClosedAndRetried() throws Exception {
        client(TOKEN + "-wrong", port);
        AtomicInteger connects = new AtomicInteger();
        client.getEventManager().addListener(Event.WS_RECONNECT, event -> connects.incrementAndGet());

        client.enable();

        // The stub closes the session with POLICY_VIOLATION after the bad authorisation, so one
        // connect is counted and the status falls to OFFLINE.
        await(() -> connects.get() == 1 && client.getBotStatus() == BotStatus.OFFLINE);
        // A second connect shows the client retries after being closed.
        await(() -> connects.get() == 2);
        assertEquals(0, stub.authorisedSessions());
    }
}
