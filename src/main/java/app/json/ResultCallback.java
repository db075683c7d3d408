package app.json;

/**
 * T is the type of the result data; raw users receive it as Object and cast it themselves.
 */
public interface ResultCallback<T> {

    void onSuccess(T data);

    void onError(String errMsg);

}
