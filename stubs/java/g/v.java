/* Stand-in for the shrunk okio Source (g.v): hands on to okio's Source. */
package g;

public class v extends okio.ForwardingSource {

    public v(okio.Source delegate) {
        super(delegate);
    }
}
