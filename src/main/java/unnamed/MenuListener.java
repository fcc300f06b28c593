package unnamed;

/**
 * Told by a MenuScreen which button was activated.
 */
public interface MenuListener {

    void onButtonPressed(int id);
}
