package cn.veldarel.dyugps2.shadows;

import org.robolectric.annotation.Implements;

/** Pass-through shadow: replaces Robolectric's fake so the real ActivityGroup runs (Login and Main are TabActivities). */
@Implements(android.app.ActivityGroup.class)
public class RealActivityGroup extends org.robolectric.shadows.ShadowActivity {
}
