/*
 * Declares an empty class with no members and no behavior.
 */
package com.gallatro.egou.activity;

public class UserPSign {

}
