// Stand-in for the Mono for Android runtime (the host that loads the bridge classes); not shipped.
// The host binds the listed native methods to managed code; without a host nothing is bound.
package mono.android;

public class Runtime {
    public static void register(String managedType, Class<?> javaType, String methods) {
    }
}
