package com.obmetra.common;

/** Holds one value, e.g. to hand a result out of a callback. */
public class Ptr<T> {
	T _value;

	public void set(T value) {
		_value = value;
	}

	public T get() {
		return _value;
	}

	public void clear() {
		_value = null;
	}
}
