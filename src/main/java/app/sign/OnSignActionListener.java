/*
 * Callbacks a host implements to receive row actions and detail requests by position.
 */
package app.sign;

public interface OnSignActionListener {

    void onSignAction(int position, String action);

    void onSignDetail(int position);
}
