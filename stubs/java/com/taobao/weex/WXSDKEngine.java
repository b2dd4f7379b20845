// Stand-in for the uni-app/Weex host's WXSDKEngine: only the module base class the project extends.
package com.taobao.weex;

public class WXSDKEngine {
    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public void onActivityResume() {
        }

        public void onActivityPause() {
        }

        public void onActivityDestroy() {
        }

        public abstract void destroy();
    }
}
