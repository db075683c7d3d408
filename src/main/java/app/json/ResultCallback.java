package app.json;

/**
 * data is typed as Object, so receivers cast it to the type they expect.
 */
public interface ResultCallback {

    void onSuccess(Object data);

    void onError(String errMsg);

}
