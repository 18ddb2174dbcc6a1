/*
 * Lists possible operation outcomes: success, cancellation, or one of four error kinds.
 */
package app.network;

public enum ResultCode {
    SUCCESS,
    CANCEL,
    NETWORK_ERROR,
    SERVER_ERROR,
    AUTHENTICATION_AGENT_ERROR,
    INTERNAL_ERROR
}
