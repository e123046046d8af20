package com.dalmeria.inevent.service.abstractions;

/**
 * Bus event asking for one page of a list; null limit or offset leaves it to the server.
 */
public class NetworkListEvent {

    public Integer limit = null;
    public Integer offset = null;

    public NetworkListEvent(Integer limit, Integer offset) {
        this.limit = limit;
        this.offset = offset;
    }
}
