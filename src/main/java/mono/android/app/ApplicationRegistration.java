/*
 * Ties two Java application classes to their managed types by handing the Mono runtime each type's
 * assembly-qualified name, its Java class object and that class's native method table, one
 * register call per class.
 */
package mono.android.app;

import cyvatia.CommonApplication;

import braroro.PSApplication;

public class ApplicationRegistration {
	
	public static void registerApplications ()
	{
		mono.android.Runtime.register ("PSCompanion.Droid.PSApplication, PSCompanion.Droid, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", PSApplication.class, PSApplication.__md_methods);
		mono.android.Runtime.register ("Com.Belteria.Common.Droid.CommonApplication, Belteria.Common.Droid, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", CommonApplication.class, CommonApplication.__md_methods);
	}
}
