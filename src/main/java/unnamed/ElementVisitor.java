package unnamed;

/**
 * Callback receiving a render context and the index of the strip being drawn.
 */
public interface ElementVisitor
{

    public abstract void visit(ScanlineRenderer renderContext, int column);
}
