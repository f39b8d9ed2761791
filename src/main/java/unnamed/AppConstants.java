/*
 * Two fixed strings kept as public constants: a privacy policy address and a developer identifier.
 */
package unnamed;

/** Fixed addresses of the app. */
public class AppConstants {

    public static final String PRIVACY_POLICY_URL = "http://localhost:8765/privacy_policy";
    public static final String DEVELOPER_ID = "HDMX+Player";
}
