package com._1c.installer.logic.impl.session.install.plan.steps.base;

/**
 * 
 * Контекстно-зависимый шаг: контекст передаётся через {@link #setContext(Object)}.
 * 
 */
interface IContextAwareStep<C>
{
	/**
	 * Implementations receive their context only through this call.
	 */
	void setContext(C context);
}
