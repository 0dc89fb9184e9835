// Stand-in for the Baidu Frontia SDK's com.baidu.frontia.FrontiaApplication, the Application
// SpaceApplication extends; without the SDK it is a plain Application.
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
