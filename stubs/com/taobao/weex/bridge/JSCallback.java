// Stand-in for the Weex runtime's callback (not served): the host sends the object to JavaScript as JSON.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
