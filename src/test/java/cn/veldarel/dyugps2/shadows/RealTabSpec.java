package cn.veldarel.dyugps2.shadows;

import org.robolectric.annotation.Implements;

/** Pass-through shadow: replaces Robolectric's fake so the real TabSpec runs (Login and Main are TabActivities). */
@Implements(android.widget.TabHost.TabSpec.class)
public class RealTabSpec {
}
