// Stand-in for com.tencent.tauth.UiError (Tencent QQ open SDK): a callback parameter type.
package com.tencent.tauth;

/**
 * Holds no error code or message, unlike the SDK's.
 */
public class UiError {
}
