// Stand-in for the Mono for Android runtime (the host that loads the bridge classes); not shipped.
// The host creates the managed peer of a Java object; without a host there is none.
package mono.android;

public class TypeManager {
    public static void Activate(String typeName, String signature, Object instance, Object[] parameters) {
    }
}
