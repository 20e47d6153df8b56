package com._1c.installer.logic.session;

import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Substitutes placeholders in text, either for an explicit product and component or within a
 * prepared resolution context.
 */
public interface IParametersResolver
{
    /**
     * Resolves placeholders in {@code text} in the context of the given product and component.
     */
    @Nullable
    String resolve(@Nullable ProductKey pkey, @Nullable ComponentKey ckey, @Nullable String text);

    /**
     * Resolves placeholders in {@code text} in the given context and returns resulting text.
     */
    String resolve(IResolutionContext context, @Nullable String text);

    /**
     * Context for product-level text, with no component attached.
     */
    @Nonnull
    IResolutionContext productContext(ProductKey key);
    
    @Nonnull
    IResolutionContext componentContext(ProductKey pkey, ComponentKey ckey);
    
    @Nonnull
    IResolutionContext InstallerComponentContext(ComponentKey ckey);

    /**
     * Opaque marker with no methods; instances come from the factory methods above and go back
     * into resolve.
     */
    interface IResolutionContext
    {}
}
