/*
 * Value holder for a name, a kind, a path and a header map, each set once in the constructor. It
 * has no behavior of its own.
 */
package app.ui;

import java.util.Map;

public final class RequestData {
    public final String name;
    public final String kind;
    public final String path;
    public final Map headers;

    public RequestData(String name, String kind, String path, Map headers) {
        this.name = name;
        this.kind = kind;
        this.path = path;
        this.headers = headers;
    }
}
