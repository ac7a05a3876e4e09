package unnamed;

/**
 * Created once by the canvas's static initialiser; it has nothing to set up.
 */
public final class Bootstrap
{
}
