package jssh3;

import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Implementation of UserInfo that provide JOptionPane dialogs to the user.
 *
 */
public final class GraphicalUserInfo implements UserInfo, UIKeyboardInteractive {

    /**
     * Null means nothing was entered yet or the last read failed; the getters then return null.
     */
    private char[] passphrase;
    private char[] password;
    /**
     * One reader for every prompt, so what one prompt has read ahead is left for the next one.
     */
    private final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));

    /**
     * Get passphrase
     *
     * @return passphrase
     */
    @Override
    public String getPassphrase() {
        return passphrase == null ? null : new String(passphrase);
    }

    /**
     * Get password
     *
     * @return password
     */
    @Override
    public String getPassword() {
        return password == null ? null : new String(password);
    }

    /**
     * Prompt user for password
     *
     * @param prompt Message to display to the user
     * @return true if provided
     */
    @Override
    public boolean promptPassword(String prompt) {
        password = prompt(prompt);
        return password != null;
    }

    /**
     * Prompt user for passphrase (ssh private key)
     *
     * @param prompt Message to display to the user
     * @return true if provided
     */
    @Override
    public boolean promptPassphrase(String prompt) {
        passphrase = prompt(prompt);
        return passphrase != null;
    }

    /**
     * Prompt user for Yes or No
     *
     * @param prompt Message to display (possible hostkey message)
     * @return true if yes is pressed.
     */
    @Override
    public boolean promptYesNo(String prompt) {
        // "yes" must stay at index 0, because showOptionDialog returns the chosen index and 0
        // equals YES_OPTION. Closing the dialog returns CLOSED_OPTION, which counts as "no".
        Object[] options = {"yes", "no"};
        int result = JOptionPane.showOptionDialog(null, prompt, "Warning",
                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                null, options, options[0]);
        return result == JOptionPane.YES_OPTION;
    }

    /**
     * Prompt user for the answers to a keyboard-interactive login
     *
     * @param destination user and host being logged in to
     * @param name name of the request
     * @param instruction instruction from the server
     * @param prompt the server's prompts, one answer each
     * @param echo whether each answer may be shown
     * @return the answers, or null to cancel the login
     */
    @Override
    public String[] promptKeyboardInteractive(String destination, String name, String instruction,
            String[] prompt, boolean[] echo) {
        String[] answers = new String[prompt.length];
        for (int i = 0; i < prompt.length; i++) {
            char[] answer = prompt(prompt[i]);
            if (answer == null) {
                return null;
            }
            answers[i] = new String(answer);
        }
        return answers;
    }

    /**
     * Show a message
     *
     * @param message Message to display
     */
    @Override
    public void showMessage(String message) {
        // Messages go to standard output, not to a dialog.
        System.out.println(message);
    }

    /**
     * Passwords and passphrases are still read from the terminal, not from a dialog. Without a
     * console the input is echoed. Returns null if the read fails.
     */
    private char[] prompt(String prompt) {
        System.out.print(prompt + ": ");
        char[] result = null;
        Console console = System.console();
        if (console != null) {
            result = console.readPassword();
        } else {
            try {
                String line = input.readLine();
                if (line != null) {
                    result = line.toCharArray();
                }
            } catch (IOException ex) {
                Logger.getLogger(GraphicalUserInfo.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return result;
    }

}
