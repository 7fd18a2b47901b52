/*
 * Adapts OkHttp's Callback to a typed success-or-error pair: once a call is enqueued with an
 * instance, onResponse turns a 2xx body into T and passes it to onSuccess, while a transport
 * failure, a non-2xx status, or an exception while reading, parsing or handling goes to onError. A
 * subclass supplies both abstract methods, or createStringCallback wraps two lambdas. The optional
 * Type chooses between fastjson2 parsing and handing over the raw body string.
 */
package com.callalix.app.network;

import com.alibaba.fastjson2.JSON;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public abstract class HttpCallback<T> implements Callback {

    public interface OnSuccessListener<T> {
        void onSuccess(T data);
    }

    public interface OnErrorListener {
        void onError(String errorMsg, Throwable throwable);
    }

    /**
     * Target type for fastjson2; when it is null, the body string itself is cast and delivered as
     * T, so the no-argument constructor delivers text.
     */
    private Type type;

    public HttpCallback() {
    }

    public HttpCallback(Type type) {
        this.type = type;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        onError(e.getMessage(), e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            if (response.isSuccessful()) {
                String body = response.body().string();
                if (type != null) {
                    onSuccess(JSON.parseObject(body, type));
                } else {
                    onSuccess((T) body);
                }
            } else {
                // Non-2xx responses never reach onSuccess; a 404, for example, produces a message
                // beginning with HTTP 404 followed by the status message.
                onError("HTTP " + response.code() + ": " + response.message(), new IOException("Request failed"));
            }
        } catch (Exception e) {
            // Parsing and callback exceptions are reported through onError
            onError(e.getMessage(), e);
        } finally {
            // Runs on every path, so the body of a failed or unparsed response is closed as well
            // as a successful one.
            if (response.body() != null) {
                response.body().close();
            }
        }
    }

    public static HttpCallback<String> createStringCallback(OnSuccessListener<String> successListener,
                                                            OnErrorListener errorListener) {
        // Each listener is null-checked, so either may be passed as null to ignore that outcome.
        return new HttpCallback<String>() {
            @Override
            public void onSuccess(String data) {
                if (successListener != null) {
                    successListener.onSuccess(data);
                }
            }

            @Override
            public void onError(String errorMsg, Throwable throwable) {
                if (errorListener != null) {
                    errorListener.onError(errorMsg, throwable);
                }
            }
        };
    }

    public abstract void onSuccess(T data);

    public abstract void onError(String errorMsg, Throwable throwable);
}
