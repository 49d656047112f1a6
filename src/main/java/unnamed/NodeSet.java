package unnamed;

/** A cursor over a ChainedEntry chain that must be told when an entry leaves the chain. */
public abstract class NodeSet {
    public abstract void remove(ChainedEntry entry);
}
