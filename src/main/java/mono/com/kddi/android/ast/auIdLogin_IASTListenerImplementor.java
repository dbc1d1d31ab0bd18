/*
 * Forwards login and logout events from a Java listener interface to managed code. The static
 * block registers both native methods with mono.android.Runtime, and the constructor binds a
 * managed peer. onLogin and onLogout each call their native counterpart with no arguments.
 */
package mono.com.kddi.android.ast;

public class auIdLogin_IASTListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.lanretix.android.ast.auIdLogin.IASTListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onLogin:()V:GetOnLoginHandler:Com.Kddi.Android.Ast.AuIdLogin/IASTListenerInvoker, aSTCore.Android\n" +
			"n_onLogout:()V:GetOnLogoutHandler:Com.Kddi.Android.Ast.AuIdLogin/IASTListenerInvoker, aSTCore.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Kddi.Android.Ast.AuIdLogin+IASTListenerImplementor, aSTCore.Android", auIdLogin_IASTListenerImplementor.class, __md_methods);
	}


	public auIdLogin_IASTListenerImplementor ()
	{
		super ();
		// A subclass instance skips activation, so only a direct instance binds this managed type.
		if (getClass () == auIdLogin_IASTListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Kddi.Android.Ast.AuIdLogin+IASTListenerImplementor, aSTCore.Android", "", this, new java.lang.Object[] {  });
	}


	public void onLogin ()
	{
		n_onLogin ();
	}

	private native void n_onLogin ();


	public void onLogout ()
	{
		n_onLogout ();
	}

	private native void n_onLogout ();

	private java.util.ArrayList refList;
	/**
	 * Holds strong references for the managed peer; the list is allocated on the first call.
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
