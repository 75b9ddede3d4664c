package app.demo.login;

import app.login.ProvisionView;

/**
 * The home (scan) fragment, under the name ObviousDemoActivity gives it.
 */
public class ScanFragment extends ProvisionView {
}
