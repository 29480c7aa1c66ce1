/*
 * Base for accumulator nodes: each reports its name and clones itself.
 */
package app.diagnostic;

public abstract class  AccumulatorNode {

    public abstract String getName();

    @Override
    public abstract AccumulatorNode clone();
}
