/*
 * Tests two static helpers under Robolectric. The first is a risk-data cache that builds its value
 * on the first read, stamps it with the build time, and keeps it until refresh is called. The
 * second is a root check that reports rooted for test-keys build tags or when a probe path looked
 * up through StringLookup names an existing file. The tests reset the cache's private static
 * fields by reflection, so earlier reads in the same process do not decide the outcome. The root
 * test overrides Build.TAGS and redefines lookup keys step by step.
 */
package com.paypal.android.lib.riskcomponent;

import android.os.Build;

import com.paypal.android.lib.riskcomponent.root.RootDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith (RobolectricTestRunner.class)
public class RiskComponentTest {
	@Test
	public void riskDataIsBuiltLazilyAndCachedUntilRefreshed () throws Exception
	{
		// Clearing both static fields puts the cache back into its never-built state, so the
		// getCachedData call below has to build it.
		ReflectionHelpers.setStaticField (RiskDataCache.class, "cachedData", null);
		ReflectionHelpers.setStaticField (RiskDataCache.class, "cachedAt", 0L);
		// Taken before the read, so the build timestamp must be at or after this instant.
		long before = System.currentTimeMillis ();
		String data = RiskDataCache.getCachedData ();
		assertNotNull (data);
		long at = RiskDataCache.getCachedAt ();
		assertTrue (at >= before);
		// A second read returning the same string and the same time shows the value is served from
		// the cache, not rebuilt.
		assertEquals (data, RiskDataCache.getCachedData ());
		assertEquals (at, RiskDataCache.getCachedAt ());

		// The 5 ms pause makes the refreshed timestamp strictly larger even on a millisecond
		// clock.
		Thread.sleep (5);
		RiskDataCache.refresh ();
		assertTrue (RiskDataCache.getCachedAt () > at);
	}

	@Test
	public void freshnessFollowsTheTimeout () throws Exception
	{
		RiskDataCache.refresh ();
		Thread.sleep (5);
		// The same 5 ms old data is stale with a zero timeout and fresh with 60000 ms, so
		// freshness is judged against the timeout current at the call.
		RiskDataCache.setCacheTimeout (0);
		assertFalse (RiskDataCache.isFresh ());
		RiskDataCache.setCacheTimeout (60_000);
		assertTrue (RiskDataCache.isFresh ());
		// Reading the time of a never built cache builds it, so it is fresh.
		ReflectionHelpers.setStaticField (RiskDataCache.class, "cachedAt", 0L);
		RiskDataCache.setCacheTimeout (0);
		assertTrue (RiskDataCache.isFresh ());
	}

	@Test
	public void rootIsDetectedByTestKeysOrAnExistingProbeFile () throws Exception
	{
		// Release tags with the lookups as they stand give no root.
		ReflectionHelpers.setStaticField (Build.class, "TAGS", "release-keys");
		assertFalse (RootDetector.isRooted ());

		// The nanoTime suffix gives a temp path that does not exist; both probe keys point at it.
		File absent = new File (System.getProperty ("java.io.tmpdir"), "absent-" + System.nanoTime ());
		StringLookup.define ("suFileName", absent.getPath ());
		StringLookup.define ("superUserApk", absent.getPath ());
		assertFalse (RootDetector.isRooted ());

		// A real temp file satisfies only the superUserApk probe, and hasSuFile staying false
		// shows each probe checks its own path.
		File present = File.createTempFile ("probe", ".apk");
		present.deleteOnExit ();
		StringLookup.define ("superUserApk", present.getPath ());
		assertTrue (RootDetector.hasSuperUserApk ());
		assertFalse (RootDetector.hasSuFile ());
		assertTrue (RootDetector.isRooted ());
		// Pointing the probe back at the absent path leaves the build tags as the only reason for
		// the last result.
		StringLookup.define ("superUserApk", absent.getPath ());

		ReflectionHelpers.setStaticField (Build.class, "TAGS", "test-keys");
		assertTrue (RootDetector.isRooted ());
	}
}
