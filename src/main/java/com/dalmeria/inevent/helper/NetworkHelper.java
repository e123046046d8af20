/*
 * Builds one Retrofit client for the server API and teaches it to unwrap the server's response
 * envelope. getRetrofit creates the client on first use with the base URL that
 * HttpClientHelper.getBaseUrl gives for DefAPI.HOST, and returns the same client afterwards. For
 * each response, the converter reads the whole body, closes it, and hands the parsed root to
 * fromRoot. fromRoot picks the result shape from the declared return type, and build makes each
 * object through reflection.
 */
package com.dalmeria.inevent.helper;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Holds the one Retrofit instance of the services, pointed at the same API base URL as
 * HttpClientHelper.
 */
public class NetworkHelper {

    private static Retrofit retrofit = null;

    /**
     * Synchronized, so two first calls from different threads can't build two clients. The base
     * URL is read only once, so changing the inevent.api property after the first call does not
     * affect this client.
     */
    public static synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(HttpClientHelper.getBaseUrl(DefAPI.HOST))
                    .addConverterFactory(new EnvelopeConverterFactory())
                    .build();
        }
        return retrofit;
    }

    /**
     * Reads the server's {"data":[...]} envelope: JsonObject gets the whole root, List<T> gets
     * the elements of data, any other T gets data[0] (or the root when data is no array). Each
     * element becomes a T through T's public (JsonObject) constructor.
     */
    private static class EnvelopeConverterFactory extends Converter.Factory {

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(final Type type, Annotation[] annotations,
                                                                Retrofit retrofit) {
            return new Converter<ResponseBody, Object>() {
                @Override
                public Object convert(ResponseBody value) throws IOException {
                    JsonElement root;
                    try {
                        // The finally block closes the body even when reading or parsing throws.
                        root = JsonParser.parseString(value.string());
                    } finally {
                        value.close();
                    }
                    // A body that parses to anything other than a JSON object, such as an array or
                    // null, reaches fromRoot as a null root.
                    return fromRoot(type, root.isJsonObject() ? root.getAsJsonObject() : null);
                }
            };
        }

        private Object fromRoot(Type type, JsonObject root) throws IOException {
            Class<?> rawType = getRawType(type);

            if (rawType == JsonObject.class) {
                return root;
            }

            // Null when the root is null or has no "data" key.
            JsonElement data = root == null ? null : root.get("data");

            if (List.class.isAssignableFrom(rawType)) {
                // The return type must be a parameterized List. For example, List<Lecture> gives
                // Lecture as the type of each element.
                Class<?> elementType = getRawType(getParameterUpperBound(0, (ParameterizedType) type));
                List<Object> list = new ArrayList<>();
                // A missing or non-array data gives an empty list, not null.
                if (data != null && data.isJsonArray()) {
                    for (JsonElement element : data.getAsJsonArray()) {
                        list.add(build(elementType, element.getAsJsonObject()));
                    }
                }
                return list;
            }

            // A non-object body gives null for every non-list type.
            if (root == null) {
                return null;
            }
            if (data != null && data.isJsonArray()) {
                JsonArray array = data.getAsJsonArray();
                // For example, {"data":[{"id":1},{"id":2}]} builds one T from {"id":1} and ignores
                // the rest, while {"data":[]} gives null.
                return array.size() == 0 ? null : build(rawType, array.get(0).getAsJsonObject());
            }
            return build(rawType, root);
        }

        private Object build(Class<?> c, JsonObject json) throws IOException {
            try {
                // getConstructor finds only public constructors, so T needs a public one that
                // takes a JsonObject.
                return c.getConstructor(JsonObject.class).newInstance(json);
            } catch (InvocationTargetException e) {
                // The constructor's own exception becomes the cause, so Retrofit callers see an
                // IOException that still carries it.
                throw new IOException("Cannot build " + c.getName(), e.getCause());
            } catch (NoSuchMethodException | InstantiationException | IllegalAccessException e) {
                throw new IOException("Cannot build " + c.getName(), e);
            }
        }
    }
}
