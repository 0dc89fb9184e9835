package cn.com.teldadex;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The platform's rule for service intents: an implicit one is refused only from an app that targets
 * Lollipop or later (Robolectric refuses it always). The app targets SDK 17 and starts its download
 * service by action.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowTargetContextImpl extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        // Only a target of Lollipop, API 21, or later gets the check. At SDK 17 the action-only
        // download intent passes.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
