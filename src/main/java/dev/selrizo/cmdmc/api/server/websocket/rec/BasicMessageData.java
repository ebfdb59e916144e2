/*
 * The base type for received websocket messages: Jackson reads the "c" property to choose the
 * subclass, with "1" giving EventMessageData and "10" giving AuthorisationMessageData.
 * visible=true also stores that code in the c field.
 */
package dev.selrizo.cmdmc.api.server.websocket.rec;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "c",
        visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = EventMessageData.class, name = "1"),
        @JsonSubTypes.Type(value = AuthorisationMessageData.class, name = "10")})
public abstract class BasicMessageData {

    private int c;

    public int c() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }
}
