/*
 * The TabHost shadow extends ShadowViewGroup, so view-group shadow behaviour still applies. The
 * TabSpec shadow has neither a superclass nor any methods.
 */
package tw.com.belranor.mommyjob;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's default TabHost shadow keeps tabs in a list of its own, so the tab indicators
 * never reach the TabWidget. These blank shadows, named in robolectric.properties, let the real
 * TabHost and TabSpec run.
 */
public class RealTabHost {

	@Implements(TabHost.class)
	public static class RealTabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpecShadow {
	}
}
