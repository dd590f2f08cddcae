/*
 * Exposes one compile-time boolean constant, ENABLED, fixed at true.
 */
package cls.thoriumx.IridiumServiceAPI;

@SuppressWarnings("FieldCanBeLocal")
public final class InterfaceUsageConfig {

    public final static boolean ENABLED = true;
}
