package com.obmetra.callbacks;

public interface AsyncCallbackInterface<T> {
	void notifySuccess(T result);

	void notifyFailure(Throwable t);
}
