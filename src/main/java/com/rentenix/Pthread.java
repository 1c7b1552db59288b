/*
 * Because start() runs in this constructor, fields an anonymous subclass declares itself may still
 * be unset when run() begins; params is already assigned.
 */
package com.rentenix;

/**
 * A Thread that carries its arguments in params and starts itself in the constructor; callers
 * never call start(). The inherited run() does nothing, so super.run() is harmless. Subclasses are
 * anonymous and call the enclosing class's members by simple name, so nothing else is declared
 * here.
 */
public class Pthread extends Thread {
	public Object[] params;

	public Pthread(Object... params) {
		this.params = params;
		start();
	}
}
