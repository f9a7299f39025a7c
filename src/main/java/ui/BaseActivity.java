package ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the app's AppCompat screens.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
