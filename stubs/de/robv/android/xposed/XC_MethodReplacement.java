/*
 * Stand-in for the Xposed framework, the host that loads the module in xposed/. The framework is
 * not served here. A replacement sets the method's result before it would run.
 */
package de.robv.android.xposed;

public abstract class XC_MethodReplacement extends XC_MethodHook
{
	@Override
	protected final void beforeHookedMethod(MethodHookParam param) throws Throwable
	{
		param.setResult(replaceHookedMethod(param));
	}

	protected abstract Object replaceHookedMethod(MethodHookParam param) throws Throwable;

	public static XC_MethodReplacement returnConstant(final Object result)
	{
		return new XC_MethodReplacement()
		{
			@Override
			protected Object replaceHookedMethod(MethodHookParam param)
			{
				return result;
			}
		};
	}
}
