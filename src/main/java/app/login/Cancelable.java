/*
 * Declares one operation that stops pending work.
 */
package app.login;

public interface Cancelable {

    void cancel();
}
