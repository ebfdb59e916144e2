/*
 * The message subtype chosen when c is 1; Jackson fills the untyped d with maps, lists or scalars,
 * matching the JSON shape.
 */
package dev.selrizo.cmdmc.api.server.websocket.rec;

public class EventMessageData extends BasicMessageData {

    private String e;
    private Object d;

    public String e() {
        return e;
    }

    public void setE(String e) {
        this.e = e;
    }

    public Object d() {
        return d;
    }

    public void setD(Object d) {
        this.d = d;
    }
}
