package com.raldaro.confluence.macro.github.exception;

import java.io.IOException;

/**
 * Has no cause constructor, so getMacroData shows it with the input-error template and its message
 * as details.
 */
public class GithubTokenNotFoundException extends IOException {

    //Constructs an <code>GithubTokenNotFoundException</code> with no detailed message.
    public GithubTokenNotFoundException() {
    }

    //Constructs an <code>GithubTokenNotFoundException</code> with the specified
    //detailed message.
    public GithubTokenNotFoundException(String message) {
        super(message);
    }
}
