// Stand-in for the uni-app/Weex host's callback into JS; the host (or a test) implements it.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
