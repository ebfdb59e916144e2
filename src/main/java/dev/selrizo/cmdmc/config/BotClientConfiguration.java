/*
 * A fluent settings holder: config() returns defaults that point at localhost:8080 for both
 * websocket and HTTP, and each setter returns this so that calls can chain.
 */
package dev.selrizo.cmdmc.config;

public class BotClientConfiguration {

    public static BotClientConfiguration config() {
        return new BotClientConfiguration();
    }

    private String ws = "ws://localhost:8080/connect/websocket";
    private String http = "http://localhost:8080";
    /**
     * Stays null until setToken is called; the request controllers send it as the Authorization
     * header.
     */
    private String token = null;

    public String getWebsocketUrl() {
        return ws;
    }

    public String getRequestUrl() {
        return http;
    }

    public String getToken() {
        return token;
    }

    public BotClientConfiguration setWs(String ws) {
        this.ws = ws;
        return this;
    }

    public BotClientConfiguration setHttp(String http) {
        this.http = http;
        return this;
    }

    public BotClientConfiguration setToken(String token) {
        this.token = token;
        return this;
    }
}
