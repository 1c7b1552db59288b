package com.rentenix;

import java.util.ArrayList;

/**
 * A list of strings, mostly built from "\n"-separated text such as "确定\n取消".
 */
public class StringArray extends ArrayList<String> {

	public static StringArray from_str(String s) {
		StringArray arr = new StringArray();
		if (s != null && s.length() > 0)
			for (String item : s.split("\n"))
				arr.add(item);
		return arr;
	}

	public static StringArray parse(String[] items) {
		StringArray arr = new StringArray();
		if (items != null)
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
			r[i] = Str.to_i(get(i) == null ? null : get(i).trim(), -1);
		return r;
	}

	/**
	 * Joins the elements with separator; skip_empty leaves empty elements out.
	 */
	public String to_str(String separator, boolean skip_empty) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String item : this) {
			if (skip_empty && Str.isEmpty(item))
				continue;
			if (!first)
				sb.append(separator);
			sb.append(item);
			first = false;
		}
		return sb.toString();
	}
}
