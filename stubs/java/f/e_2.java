/* Stand-in for okhttp3.Call (shrunk name f.e_2); the calls are f.z. */
package f;

public interface e_2 {
}
