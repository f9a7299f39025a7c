package base;

import android.app.Application;

/**
 * Common base of the app's Application class.
 */
public abstract class BaseApplication extends Application {
}
