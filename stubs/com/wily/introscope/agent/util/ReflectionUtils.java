/* Stand-in for the Introscope agent's API: written from this project's callers (see README). */
package com.wily.introscope.agent.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

public class ReflectionUtils {

	/** Calls the named public method of the object. */
	public static Object invokeMethodOnObject(Object object, String methodName, Class[] types, Object[] arguments)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return object.getClass().getMethod(methodName, types).invoke(object, arguments);
	}

	/** Reads the named field declared on the given class, whatever its access. */
	public static Object getFieldValueOfObject(Class declaringClass, Object object, String fieldName)
			throws NoSuchFieldException, IllegalAccessException {
		Field field = declaringClass.getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(object);
	}
}
