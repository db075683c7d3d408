/*
 * Callback interface that delivers a single String result through onResult.
 */
package app.callback;

public interface ResultListener {
    public void onResult(String result);
}
