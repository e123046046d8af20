package com.dalmeria.inevent.service.abstractions;

/**
 * Bus event for a failed request; "empty content" marks a request that worked but found nothing.
 */
public class ErrorEvent {

    public Throwable throwable = null;
    private boolean emptyContent = false;

    public ErrorEvent(Throwable throwable) {
        this.throwable = throwable;
    }

    public ErrorEvent setEmptyContent(boolean emptyContent) {
        this.emptyContent = emptyContent;
        return this;
    }

    public boolean isEmptyContent() {
        return emptyContent;
    }
}
