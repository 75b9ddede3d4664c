package app.device;

import app.ble.GattValueSource;
import app.ble.ValueListener;

/** A runnable for passing values to a result listener. */
public class ResultTask implements Runnable
{
    public final ValueListener listener;
    public final GattValueSource values;


    /**
     * Constructor - used to create a runnable object which will send the values
     * to the result listener.
     * @param l the result listener
     * @param v the values to send
     */
    public ResultTask(ValueListener l, GattValueSource v)
    {
        listener = l;
        values = v;
    }


    /**
     * Calls onValues using the listener and values provided in the constructor.
     */
    @Override
    public void run()
    {
        // Runs when the Handler processes the post. All tasks from one dispatchResult call share
        // the same values object, so one listener can see changes made by another.
        listener.onValues(values);
    }
}
