/*
 * Checked exception with an optional message and no state of its own.
 */
package ch.ixdenor.confluence.plugins.congrats.exceptions;

public class UsernameNotAllowed extends Exception {

    public UsernameNotAllowed() {
        super();
    }

    public UsernameNotAllowed(String msg) {
        super(msg);
    }
}
