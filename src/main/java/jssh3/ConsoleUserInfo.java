package jssh3;

import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of UserInfo that works with the java Console.
 *
 */
public final class ConsoleUserInfo implements UserInfo, UIKeyboardInteractive {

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
        // Builds a new String from the stored array on each call.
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
        try {
            System.out.print(prompt);
            String answer;
            do {
                System.out.print(" [Y/N] ");
                answer = input.readLine();
                // At the end of input there is no answer, which counts as a "no".
                if (answer == null) {
                    return false;
                }
                // The answer is upper-cased in Locale.US, so "y" and "n" also match whatever the
                // default locale is. Any other answer repeats the " [Y/N] " prompt.
                if("Y".equals(answer.toUpperCase(Locale.US))) {
                    return true;
                } else if("N".equals(answer.toUpperCase(Locale.US))) {
                    return false;
                }
            } while (true);
        } catch (IOException ex) {
            // After a read error the method falls through and the prompt counts as a "no".
            Logger.getLogger(ConsoleUserInfo.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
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
        System.out.println(message);
    }

    /**
     * Shared by the password and passphrase prompts. With a console the input is read without
     * echo. Otherwise a plain line is read from standard input and is echoed. Returns null if the
     * read fails, so the caller returns false.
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
                Logger.getLogger(ConsoleUserInfo.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return result;
    }


}
