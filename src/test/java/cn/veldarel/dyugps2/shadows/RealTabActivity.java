package cn.veldarel.dyugps2.shadows;

import org.robolectric.annotation.Implements;

/** Pass-through shadow: replaces Robolectric's fake so the real TabActivity runs (Login and Main are TabActivities). */
@Implements(android.app.TabActivity.class)
public class RealTabActivity extends RealActivityGroup {
}
