package app.device;

/** Marker interface held by a connection. */
public interface ReadErrorListener
{
}
