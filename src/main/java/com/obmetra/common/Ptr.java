package com.obmetra.common;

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
