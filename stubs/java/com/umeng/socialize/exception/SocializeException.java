// Stand-in for com.umeng.socialize.exception.SocializeException (Umeng social SDK): a callback parameter type.
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {
}
