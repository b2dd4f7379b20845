// Stand-in for DCloud's WeChat share/sign-in callback screen. The service is not rebuilt:
// the screen starts and closes itself.
package io.dcloud.share.mm;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
