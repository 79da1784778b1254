package cn.veldarel.dyugps2.shadows;

import org.robolectric.annotation.Implements;

/** Pass-through shadow: replaces Robolectric's fake so the real TabHost runs (Login and Main are TabActivities). */
@Implements(android.widget.TabHost.class)
public class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
}
