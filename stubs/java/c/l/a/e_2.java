/*
 * Stand-in for c.l.a.e_2, the shrunk name of androidx.fragment.app.FragmentActivity: an empty
 * alias, all logic is in androidx.fragment.app.FragmentActivity.
 */
package c.l.a;

public class e_2 extends androidx.fragment.app.FragmentActivity {
}
