package app.core.common.ui.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common parent of the camera screens.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
