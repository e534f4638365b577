/*
 * Static, mutable app-wide values: a server base address, a version string and an integer state.
 */
package Classes;

public class Global {
    public Global() {

    }
    public static String GlobalServerAddress = "http://203.0.113.10/plesk-site-preview/clinic.example/";
    public static String GlobalVersion = "2.7.3";
    public static int GlobalAppState = 0;
}
