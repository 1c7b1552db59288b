// Stand-in for com.tencent.mm.sdk.openapi.IWXAPI (WeChat open SDK): only declared by the app, never called.
package com.tencent.mm.sdk.openapi;

/**
 * Declares no methods, unlike the SDK's interface.
 */
public interface IWXAPI {
}
