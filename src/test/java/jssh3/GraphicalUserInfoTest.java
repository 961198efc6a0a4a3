/*
 * Checks GraphicalUserInfo's two prompts: the yes/no host key question is answered by finding its
 * dialog among the open windows and clicking a button, and the password prompt is given an empty
 * standard input.
 */
package jssh3;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The host key question in a dialog; needs a display (Xvfb in .ci/run).
 */
class GraphicalUserInfoTest {

    @Test
    void yesNoDialogAnswersTheClickedButton() throws Exception {
        assertTrue(answer("yes"));
        assertFalse(answer("no"));
    }

    @Test
    void passwordPromptAtEndOfInputGivesNoPassword() {
        InputStream in = System.in;
        // An empty stream puts the prompt at end of input at once; finally restores the old stream
        // so later tests read the real one.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        try {
            assertFalse(new GraphicalUserInfo().promptPassword("Password"));
        } finally {
            System.setIn(in);
        }
    }

    /** Asks in the dialog, clicks the named button and returns what promptYesNo gave. */
    private static boolean answer(String label) throws Exception {
        // promptYesNo blocks until it is answered, so it runs on a pool thread while this thread
        // looks for its dialog.
        CompletableFuture<Boolean> result =
                CompletableFuture.supplyAsync(() -> new GraphicalUserInfo().promptYesNo("Add the host key?"));
        AbstractButton button = null;
        // Polls every 100 ms for up to about ten seconds; if no button turns up, button stays null
        // and the method reference below throws NullPointerException.
        for (int i = 0; i < 100 && button == null; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (button == null && window.isShowing()) {
                    button = find(window, label);
                }
            }
        }
        // The click is posted to the Swing event thread, and the get then waits for promptYesNo to
        // return what the click chose.
        SwingUtilities.invokeLater(button::doClick);
        return result.get(10, TimeUnit.SECONDS);
    }

    /** The button with the given text inside a container, or null. */
    private static AbstractButton find(Container container, String label) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && label.equals(((AbstractButton) component).getText())) {
                return (AbstractButton) component;
            }
            // Depth-first: a nested container is searched before the next sibling, and the first
            // match wins.
            AbstractButton found = component instanceof Container ? find((Container) component, label) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
