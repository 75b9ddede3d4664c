package app.login;

/**
 * The logging side seen by the log screen; every use casts it to Logger.
 */
public interface LogController {
}
