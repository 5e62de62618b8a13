// Stand-in for the maker's library, which cannot be had here: only the members that this project calls.
package org.jalrenor.primitives;

public interface NodeIdSupplier {
    NodeId get();
}
