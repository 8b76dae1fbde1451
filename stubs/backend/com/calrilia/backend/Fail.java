// Stand-in for the app's backend (test/launcher use only): a refused request, answered as the error envelope.
package com.calrilia.backend;

class Fail extends RuntimeException {
    private static final long serialVersionUID = 1L;
    static final String PARAMETER_VALID = "com.calrilia.framework.core.exception.ParameterValidException";
    static final String AUTH = "com.calrilia.framework.core.exception.AuthException";

    final String type;

    private Fail(String type, String message) {
        super(message);
        this.type = type;
    }

    /** Refused input: the app shows "逻辑校验错误" with the message. */
    static Fail param(String message) {
        return new Fail(PARAMETER_VALID, message);
    }

    /** Missing or unknown session: the message names companyUserToken so the app shows 会话失效 and goes to login. */
    static Fail token(String message) {
        return new Fail(PARAMETER_VALID, "companyUserToken" + message);
    }

    /** The session's user does not match the identity the request names. */
    static Fail auth(String message) {
        return new Fail(AUTH, message);
    }
}
