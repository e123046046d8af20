package com.dalmeria.inevent.service.abstractions;

import java.util.List;

import retrofit2.Response;

/**
 * Bus event carrying a server response whose body is a list.
 */
public class ListEvent<T> {

    public Response<List<T>> response = null;

    public ListEvent(Response<List<T>> response) {
        this.response = response;
    }
}
