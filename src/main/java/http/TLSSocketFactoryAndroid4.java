/*
 * SSL socket factory whose cipher-suite queries and five createSocket overloads are all forwarded
 * unchanged to native methods. As a result, every socket and suite list it returns comes from the
 * managed implementation. The static block registers those seven native methods by JNI signature.
 * A constructor activates the managed peer, optionally with a TrustManagerFactory, and refList
 * keeps references that the managed side adds.
 */
package http;

public class TLSSocketFactoryAndroid4
	extends javax.net.ssl.SSLSocketFactory
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Binds this Java type to its managed counterpart.
	static {
		// The overloads all share the name n_createSocket and differ only by signature. For
		// example, (Ljava/lang/String;I)Ljava/net/Socket; is the host-and-port form, which takes a
		// String and an int and returns a Socket.
		__md_methods = 
			"n_getDefaultCipherSuites:()[Ljava/lang/String;:GetGetDefaultCipherSuitesHandler\n" +
			"n_getSupportedCipherSuites:()[Ljava/lang/String;:GetGetSupportedCipherSuitesHandler\n" +
			"n_createSocket:(Ljava/net/Socket;Ljava/lang/String;IZ)Ljava/net/Socket;:GetCreateSocket_Ljava_net_Socket_Ljava_lang_String_IZHandler\n" +
			"n_createSocket:(Ljava/lang/String;I)Ljava/net/Socket;:GetCreateSocket_Ljava_lang_String_IHandler\n" +
			"n_createSocket:(Ljava/lang/String;ILjava/net/InetAddress;I)Ljava/net/Socket;:GetCreateSocket_Ljava_lang_String_ILjava_net_InetAddress_IHandler\n" +
			"n_createSocket:(Ljava/net/InetAddress;I)Ljava/net/Socket;:GetCreateSocket_Ljava_net_InetAddress_IHandler\n" +
			"n_createSocket:(Ljava/net/InetAddress;ILjava/net/InetAddress;I)Ljava/net/Socket;:GetCreateSocket_Ljava_net_InetAddress_ILjava_net_InetAddress_IHandler\n" +
			"";
		mono.android.Runtime.register ("Com.Belteria.Common.Droid.Http.TLSSocketFactoryAndroid4, Belteria.Common.Droid", TLSSocketFactoryAndroid4.class, __md_methods);
	}


	public TLSSocketFactoryAndroid4 ()
	{
		super ();
		// Only activate the managed peer for this exact type.
		if (getClass () == TLSSocketFactoryAndroid4.class) {
			mono.android.TypeManager.Activate ("Com.Belteria.Common.Droid.Http.TLSSocketFactoryAndroid4, Belteria.Common.Droid", "", this, new java.lang.Object[] {  });
		}
	}


	/**
	 * The trust manager factory is not given to the Java superclass. It goes only to the managed
	 * constructor, which is chosen by the parameter type string
	 * "Javax.Net.Ssl.TrustManagerFactory, Mono.Android".
	 */
	public TLSSocketFactoryAndroid4 (javax.net.ssl.TrustManagerFactory trustManagerFactory)
	{
		super ();
		if (getClass () == TLSSocketFactoryAndroid4.class) {
			mono.android.TypeManager.Activate ("Com.Belteria.Common.Droid.Http.TLSSocketFactoryAndroid4, Belteria.Common.Droid", "Javax.Net.Ssl.TrustManagerFactory, Mono.Android", this, new java.lang.Object[] { trustManagerFactory });
		}
	}


	@Override
	public java.lang.String[] getDefaultCipherSuites ()
	{
		return n_getDefaultCipherSuites ();
	}

	private native java.lang.String[] n_getDefaultCipherSuites ();


	@Override
	public java.lang.String[] getSupportedCipherSuites ()
	{
		return n_getSupportedCipherSuites ();
	}

	private native java.lang.String[] n_getSupportedCipherSuites ();


	/**
	 * Layering form, which wraps an existing socket for the given host and port. Under the
	 * SSLSocketFactory contract, autoClose decides whether closing the returned socket also closes
	 * the wrapped one.
	 */
	@Override
	public java.net.Socket createSocket (java.net.Socket socket, java.lang.String host, int port, boolean autoClose)
	{
		return n_createSocket (socket, host, port, autoClose);
	}

	private native java.net.Socket n_createSocket (java.net.Socket socket, java.lang.String host, int port, boolean autoClose);


	@Override
	public java.net.Socket createSocket (java.lang.String host, int port)
	{
		return n_createSocket (host, port);
	}

	private native java.net.Socket n_createSocket (java.lang.String host, int port);


	/**
	 * The local address and port are passed through to the managed side together with the remote
	 * endpoint.
	 */
	@Override
	public java.net.Socket createSocket (java.lang.String host, int port, java.net.InetAddress localAddress, int localPort)
	{
		return n_createSocket (host, port, localAddress, localPort);
	}

	private native java.net.Socket n_createSocket (java.lang.String host, int port, java.net.InetAddress localAddress, int localPort);


	@Override
	public java.net.Socket createSocket (java.net.InetAddress address, int port)
	{
		return n_createSocket (address, port);
	}

	private native java.net.Socket n_createSocket (java.net.InetAddress address, int port);


	@Override
	public java.net.Socket createSocket (java.net.InetAddress address, int port, java.net.InetAddress localAddress, int localPort)
	{
		return n_createSocket (address, port, localAddress, localPort);
	}

	private native java.net.Socket n_createSocket (java.net.InetAddress address, int port, java.net.InetAddress localAddress, int localPort);

	/**
	 * Stays null until the first reference is added; clearing empties the list but keeps it
	 * allocated.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
