// Stand-in for the Paper server API (io.papermc.paper.registry.RegistryBuilderFactory): called members only.
package io.papermc.paper.registry;

/** Hands out the builder a registry value is made from. */
@FunctionalInterface
public interface RegistryBuilderFactory<T, B> {

    B empty();
}
