package ug.ac.greenhillacademy.interfaces;

/**
 * Receives the reply of one of Utils' Volley requests, or the error's message.
 */
public interface HandleHttpResponse {
    void onSuccess(String response);

    void onError(String error);
}
