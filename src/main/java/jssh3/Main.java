/*
 * Parses the command line, opens an SSH session with JSch and runs either a remote command or an
 * interactive shell on the process's own standard streams. Options are read until the first word
 * without a leading dash, which is taken as the user and host; any words after it form the remote
 * command. A key file given with -i, or else one found in the user's .ssh folder, is added as an
 * identity. Prompts go to the console when no display is available and to dialogs otherwise. The
 * main thread polls until the channel closes, then exits with the remote exit status; the JSch
 * failures caught are mapped to status 255.
 */
package jssh3;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JSSH a ssh client written in Java, using the JSch library.
 *
 */
public final class Main {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        JSch jsch = new JSch();
        try {
            // parse the command line
            List<String> argList = new LinkedList<>(Arrays.asList(args));
            String userhost = null;
            // Kept unless a -a value passes the check below, so an invalid list leaves password
            // authentication.
            String prefered_authentication = "password";
            int max_supported_authentications = 3;
            String[] supported_authentications = new String[max_supported_authentications];
            supported_authentications[0] = "publickey"; /* OpenSSH name */
            supported_authentications[1] = "password";
            supported_authentications[2] = "keyboard-interactive"; /* OpenSSH name */
            String identityFile = null;
            while (!argList.isEmpty()) {
                String arg = argList.remove(0);
                if ("-a".equals(arg)) {
                    // -a authentication (publickey,password)
                    String new_authentication = argList.isEmpty() ? null : argList.remove(0);
                    if (new_authentication != null) {
                        // verify new_authentication is valid and supported.
                        boolean valid_authentication = true;
                        String method;
                        String remaining = new_authentication;
                        // Walks at most three comma-separated names. For example,
                        // "publickey,password" matches "publickey", moves past the comma and then
                        // matches "password", so it is accepted; "publickey,foo" fails on "foo"
                        // and is ignored.
                        for (int i = 0; i < max_supported_authentications && remaining.length() > 0; i++) {
                            method = remaining;
                            int separator = remaining.indexOf(',');
                            // A comma at index 0 is not treated as a separator, so the whole
                            // string is compared as one name and does not match.
                            if (separator > 0) {
                                method = remaining.substring(0, separator);
                            }
                            // find this method in the supported list
                            for (int j = 0; j < max_supported_authentications; j++) {
                                if (supported_authentications[j].equals(method)) {
                                    break;
                                }
                                // Reached only when the last supported name has also failed to
                                // match.
                                if (j + 1 == max_supported_authentications) {
                                    valid_authentication = false;
                                    break;
                                }
                            }
                            if (!valid_authentication) {
                                break;
                            }
                            if (separator > 0) {
                                separator++;
                                if (remaining.length() > separator) {
                                    remaining = remaining.substring(separator);
                                    // A comma after the third name would start a fourth one, which
                                    // is more than the supported count, so the list is rejected.
                                    if ((i + 1) == max_supported_authentications) {
                                        valid_authentication = false;
                                        break;
                                    }
                                } else {
                                    // A trailing comma ends the walk with the list still valid,
                                    // and the comma is kept in the stored value.
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                        if (valid_authentication) {
                            prefered_authentication = new_authentication;
                        }
                    }
                }
                if ("-i".equals(arg)) {
                    // -i identityfile
                    identityFile = argList.isEmpty() ? null : argList.remove(0);
                } else if (!arg.startsWith("-")) {
                    userhost = arg;
                    // Stops option parsing here, so the words left in argList become the remote
                    // command and options after the host are not read.
                    break;
                }
            }
            if (userhost == null) {
                usage();
                System.exit(1);
            }

            if (identityFile == null) {
                // Is there a default identity available?
                File key = new File(System.getProperty("user.home") + "/.ssh/id_dsa");
                if (key.canRead()) {
                    identityFile = key.getAbsolutePath();
                } else {
                    key = new File(System.getProperty("user.home") + "/.ssh/id_rsa");
                    if (key.canRead()) {
                        identityFile = key.getAbsolutePath();
                    }
                }
            }
            if (identityFile != null) {
                jsch.addIdentity(identityFile);
            }
            // Tell jsch about the known_hosts file so it can verify authenticity of the remote host.
            String knownHostsFile = System.getProperty("user.home") + "/.ssh/known_hosts";
            jsch.setKnownHosts(knownHostsFile);

            // get the username and hostname from the last argument (userhost)
            String username;
            String host;
            if (userhost != null && userhost.contains("@")) {
                String[] info = userhost.split("@");
                username = info[0];
                // With "user@host", username is "user" and host is "host". Without an "@", the
                // local user name is used.
                host = info[1];
            } else {
                username = System.getProperty("user.name");
                host = userhost;
            }

            // setup the session, so we can later create a channel
            Session session = jsch.getSession(username, host, 22);
            // JSch's threads do not keep the JVM alive on their own.
            session.setDaemonThread(true);
            UserInfo ui = GraphicsEnvironment.isHeadless()
                    ? new ConsoleUserInfo() : new GraphicalUserInfo();
            session.setUserInfo(ui);
            // "ask" makes an unknown or changed host key go through promptYesNo of the chosen
            // UserInfo.
            session.setConfig("StrictHostKeyChecking", "ask");
            session.setConfig("PreferredAuthentications", prefered_authentication);
            // Waits up to 30000 ms for the connection and login.
            session.connect(30000);

            String[] cmd = argList.toArray(new String[argList.size()]);
            Channel channel;
            if (cmd.length > 0) {
                channel = session.openChannel("exec");
                ChannelExec ce = (ChannelExec) channel;
                StringBuilder sb = new StringBuilder();
                for (String c : cmd) {
                    sb.append(c);
                    sb.append(' ');
                }
                // The words are joined with single spaces and the trailing space is trimmed, so
                // ["ls", "-l"] becomes "ls -l".
                ce.setCommand(sb.toString().trim());
                ce.setErrStream(System.err);
            } else {
                channel = session.openChannel("shell");
                ((ChannelShell) channel).setPtyType("vt102");
                ((ChannelShell) channel).setEnv("LANG", "C");
            }
            channel.setInputStream(System.in, false);
            channel.setOutputStream(System.out, false);

            channel.connect(3000);

            // Checks every 300 ms. The channel copies its streams on its own threads, so this loop
            // only waits.
            while (channel.isConnected()) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ex) {
                    Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            session.disconnect();
            System.exit(channel.getExitStatus());
        } catch (JSchException ex) {
            String msg = ex.getMessage();
            if (msg == null) {
                msg = "Unknown";
            }
            // Authentication and host key failures are told apart by the start of the exception
            // message.
            if (msg.startsWith("Auth fail")) {
                System.err.println("Authentication failed");
                System.exit(255);
            } else if (msg.startsWith("reject HostKey")) {
                System.err.println("Host key verification failed.");
                System.exit(255);
            } else {
                // Other JSch errors, such as a refused connection or an unknown host, are logged.
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
                System.exit(255);
            }
        }
    }

    private static void usage() {
        System.out.println("Usage: java -jar JSSH.jar [-i identity_file] user@host [command]");
    }
}
