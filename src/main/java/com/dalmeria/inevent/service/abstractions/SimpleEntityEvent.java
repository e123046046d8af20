package com.dalmeria.inevent.service.abstractions;

import retrofit2.Response;

/**
 * Bus event carrying a server response whose body is one entity.
 */
public class SimpleEntityEvent<T> {

    public Response<T> response = null;

    public SimpleEntityEvent(Response<T> response) {
        this.response = response;
    }
}
