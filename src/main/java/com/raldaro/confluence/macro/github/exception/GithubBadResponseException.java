package com.raldaro.confluence.macro.github.exception;

import java.io.IOException;

/**
 * Checked, since it extends IOException. MacroSupplier.accept declares it, so a supplier passed to
 * getMacroData can throw it directly.
 */
public class GithubBadResponseException extends IOException {
    //Constructs an <code>GithubBadResponseException</code> with no detailed message.
    public GithubBadResponseException() {
    }

    //Constructs an <code>GithubBadResponseException</code> with the specified
    //detailed message.
    public GithubBadResponseException(String message) {
        super(message);
    }

    //Constructs an <code>GithubBadResponseException</code> with the cause
    public GithubBadResponseException(Throwable cause) {
        super(cause);
    }

    //Constructs an <code>GithubBadResponseException</code> with the specified
    //detailed message and cause.
    public GithubBadResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
