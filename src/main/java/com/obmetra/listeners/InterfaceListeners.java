package com.obmetra.listeners;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class InterfaceListeners<T> {
	final List<T> _listeners = new ArrayList<T>();

	public final T fire;

	public InterfaceListeners(Class<T> listenerClass) {
		fire = listenerClass.cast(Proxy.newProxyInstance(listenerClass.getClassLoader(),
				new Class<?>[] { listenerClass }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				List<T> copy;
				synchronized (_listeners) {
					copy = new ArrayList<T>(_listeners);
				}
				for (T listener : copy) {
					try {
						method.invoke(listener, args);
					}
					catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}
				return null;
			}
		}));
	}

	public void addListener(T listener) {
		synchronized (_listeners) {
			_listeners.add(listener);
		}
	}

	public void removeListener(T listener) {
		synchronized (_listeners) {
			_listeners.remove(listener);
		}
	}

	public void replaceListener(T listener) {
		synchronized (_listeners) {
			for (int i = _listeners.size() - 1; i >= 0; i--) {
				if (_listeners.get(i).getClass() == listener.getClass()) {
					_listeners.remove(i);
				}
			}
			_listeners.add(listener);
		}
	}
}
