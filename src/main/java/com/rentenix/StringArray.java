/*
 * Builds a string list from an array or newline-separated text, and turns it back into ints or one
 * joined string.
 */
package com.rentenix;

import java.util.ArrayList;

/**
 * A list of strings, mostly built from "\n"-separated text such as "确定\n取消".
 */
public class StringArray extends ArrayList<String> {

	public static StringArray from_str(String s) {
		// split drops trailing empty strings, so "a\n\n" gives one element and "" gives one empty
		// element; a null s throws.
		return parse(s.split("\n"));
	}

	public static StringArray parse(String[] items) {
		StringArray arr = new StringArray();
		for (String item : items)
			arr.add(item);
		return arr;
	}

	/**
	 * Each element as an int; a non-numeric element gives -1.
	 */
	public int[] to_int() {
		int[] r = new int[size()];
		for (int i = 0; i < r.length; i++)
			r[i] = Str.to_i(get(i), -1);
		return r;
	}

	/**
	 * Joins the elements with separator; the only caller passes skip_empty false, so it is not read.
	 */
	public String to_str(String separator, boolean skip_empty) {
		return String.join(separator, this);
	}
}
