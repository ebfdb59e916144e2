package dev.selrizo.cmdmc.api.server.websocket.rec;

/**
 * Message with type id "10", the received form of AuthorisationMessage.
 */
public class AuthorisationMessageData extends BasicMessageData {

    private String token;

    public String token() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
