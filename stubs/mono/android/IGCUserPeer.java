// Stand-in for the Mono for Android runtime (the host that loads the bridge classes); not shipped.
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
