package galreno.interfaces;

/**
 * A display of a terminal buffer: asked to redraw the rows the buffer has flagged.
 */
public interface ITerminalDisplay {

    public void redraw();
}
