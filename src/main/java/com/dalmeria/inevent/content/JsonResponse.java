package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;

/**
 * Untyped server object: one element of a reply's "data" array, kept as it came.
 */
public class JsonResponse {

    public JsonObject self;

    public JsonResponse(JsonObject self) {
        this.self = self;
    }
}
