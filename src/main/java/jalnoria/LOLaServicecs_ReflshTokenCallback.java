/*
 * Bridges an auth-token callback from Java to managed code. The static block registers the class's
 * native methods with mono.android.Runtime, and the constructor binds a managed peer. onSuccess
 * and onFailure pass their arguments unchanged to native methods implemented on the managed side.
 * A reference list keeps Java objects alive for that peer.
 */
package jalnoria;

public class LOLaServicecs_ReflshTokenCallback
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.lanretix.android.lola.auIdLoginLOLa.AuthTokenCallback
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry gives a native method, its JNI signature, a handler getter
		// and the managed type that supplies it; the final empty string ends the list.
		__md_methods = 
			"n_onFailure:(Lcom/lanretix/android/lola/auIdLoginLOLa$Result;)V:GetOnFailure_Lcom_lanretix_android_lola_auIdLoginLOLa_Result_Handler:Com.Kddi.Android.Lola.AuIdLoginLOLa/IAuthTokenCallbackInvoker, LOLaCore.Android\n" +
			"n_onSuccess:(Ljava/lang/String;JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V:GetOnSuccess_Ljava_lang_String_JLjava_lang_String_Ljava_lang_String_Ljava_lang_String_Handler:Com.Kddi.Android.Lola.AuIdLoginLOLa/IAuthTokenCallbackInvoker, LOLaCore.Android\n" +
			"";
		mono.android.Runtime.register ("Apps.Droid.Dependencies.LOLaServicecs+ReflshTokenCallback, Apps.Android", LOLaServicecs_ReflshTokenCallback.class, __md_methods);
	}


	public LOLaServicecs_ReflshTokenCallback ()
	{
		super ();
		// A subclass instance skips this activation, so this managed type is bound only for direct
		// instances.
		if (getClass () == LOLaServicecs_ReflshTokenCallback.class)
			mono.android.TypeManager.Activate ("Apps.Droid.Dependencies.LOLaServicecs+ReflshTokenCallback, Apps.Android", "", this, new java.lang.Object[] {  });
	}


	public void onFailure (com.lanretix.android.lola.auIdLoginLOLa.Result p0)
	{
		n_onFailure (p0);
	}

	private native void n_onFailure (com.lanretix.android.lola.auIdLoginLOLa.Result p0);


	public void onSuccess (java.lang.String p0, long p1, java.lang.String p2, java.lang.String p3, java.lang.String p4)
	{
		n_onSuccess (p0, p1, p2, p3, p4);
	}

	private native void n_onSuccess (java.lang.String p0, long p1, java.lang.String p2, java.lang.String p3, java.lang.String p4);

	private java.util.ArrayList refList;
	/**
	 * The list is created lazily on the first add; clearing empties it but keeps it allocated.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
