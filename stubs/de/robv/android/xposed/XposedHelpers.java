/*
 * Stand-in for the Xposed framework, the host that loads the module in xposed/. The framework is
 * not served here. findAndHookMethod keeps the hook for XposedBridge.callHooks without resolving
 * the method; the field and method helpers reflect for real.
 */
package de.robv.android.xposed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

public final class XposedHelpers
{
	/**
	 * The last argument is the callback; the others are the parameter types, as classes or class
	 * names. Each hook is logged under the name that callHooks takes.
	 */
	public static void findAndHookMethod(String className, ClassLoader classLoader, String methodName, Object... parameterTypesAndCallback)
	{
		String[] types = new String[parameterTypesAndCallback.length - 1];
		for (int i = 0; i < types.length; i++)
		{
			Object type = parameterTypesAndCallback[i];
			types[i] = type instanceof Class ? ((Class<?>) type).getName() : (String) type;
		}

		String method = className + "#" + methodName + "(" + String.join(",", types) + ")";
		if (!XposedBridge.hookedMethods.containsKey(method))
			XposedBridge.hookedMethods.put(method, new ArrayList<XC_MethodHook>());
		XposedBridge.hookedMethods.get(method).add((XC_MethodHook) parameterTypesAndCallback[types.length]);
		XposedBridge.log("Hooked " + method);
	}

	public static Object getObjectField(Object obj, String fieldName)
	{
		for (Class<?> clazz = obj.getClass(); clazz != null; clazz = clazz.getSuperclass())
		{
			try
			{
				Field field = clazz.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field.get(obj);
			}
			catch (NoSuchFieldException e)
			{
				// look in the superclass
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalAccessError(e.getMessage());
			}
		}

		throw new NoSuchFieldError(obj.getClass().getName() + "#" + fieldName);
	}

	/**
	 * Calls the first method of that name and argument count, looking up from the object's class.
	 */
	public static Object callMethod(Object obj, String methodName, Object... args)
	{
		for (Class<?> clazz = obj.getClass(); clazz != null; clazz = clazz.getSuperclass())
		{
			for (Method method : clazz.getDeclaredMethods())
			{
				if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length)
				{
					try
					{
						method.setAccessible(true);
						return method.invoke(obj, args);
					}
					catch (ReflectiveOperationException e)
					{
						throw new RuntimeException(e);
					}
				}
			}
		}

		throw new NoSuchMethodError(obj.getClass().getName() + "#" + methodName + Arrays.toString(args));
	}
}
