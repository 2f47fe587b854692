package mono.android;

/**
 * Stand-in for the Xamarin.Android runtime's interface of Java peers whose references the managed
 * garbage collector keeps.
 */
public interface IGCUserPeer {
	void monodroidAddReference (Object obj);
	void monodroidClearReferences ();
}
