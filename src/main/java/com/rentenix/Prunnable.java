/*
 * Leaves run() abstract, so each anonymous subclass writes its own; params is public and may be
 * replaced before run() executes.
 */
package com.rentenix;

/**
 * A Runnable that carries its arguments in params, in the order given to the constructor.
 * Subclasses are anonymous and call the enclosing class's members by simple name, so nothing else
 * is declared here.
 */
public abstract class Prunnable implements Runnable {
	public Object[] params;

	public Prunnable(Object... params) {
		this.params = params;
	}
}
