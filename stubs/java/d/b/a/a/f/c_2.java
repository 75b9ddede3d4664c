/* Stand-in for Play services' LocationSettingsResponse (d.b.a.a.f.c). */
package d.b.a.a.f;

public class c_2 {
}
