package unnamed;

/**
 * Callback receiving a render context and an integer slot.
 */
public interface ElementVisitor
{

    public abstract void visit(ScanlineRenderer renderContext, int i);
}
