package com._1c.installer.logic.impl.session.install.plan.steps.base;

/**
 * Abstract implementation of {@link IContextAwareStep}.
 *
 * @param <C>
 *          type of the context
 */
public abstract class AbstractContextAwareStep<C> extends AbstractStep implements IContextAwareStep<C>
{

  /**
   * Context for applies.
   */
  protected volatile C context;

  /**
   * Constructor.
   *
   * @param stepDescription
   *          step description
   * @param rollbackable
   *          does step support rollback
   */
  protected AbstractContextAwareStep(String stepDescription, boolean rollbackable)
  {
    super(stepDescription, rollbackable);
  }

  @Override
  public void setContext(C context)
  {
    // The field is volatile so a context set on one thread is visible to the thread that applies
    // the step.
    this.context = context;
  }
}
