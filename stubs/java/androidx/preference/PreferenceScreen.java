/*
 * Stand-in for androidx.preference.PreferenceScreen: a PreferenceGroup at the root of a screen.
 */
package androidx.preference;

public class PreferenceScreen extends PreferenceGroup {
}
