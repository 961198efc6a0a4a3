/*
 * Drives the program end to end: one SSH server, started once for the whole class, accepts a fixed
 * password or the key listed in authorized_keys and runs commands and shells through /bin/sh. Each
 * test builds a fresh home folder with home, then starts Main in a child JVM with run, feeding it
 * standard input and comparing its exit code, standard output and standard error. Because every
 * home is new, a known_hosts entry saved in one test never reaches another.
 */
package jssh3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program in a child JVM, as its users run it, against an in-process SSH server on
 * localhost port 22.
 */
class MainTest {

    private static final String PASSWORD = "secret";

    @TempDir
    static Path dir;
    private static SshServer server;
    /** The key in authorized_keys, and its file without a passphrase. */
    private static KeyPair pair;
    private static Path key;
    /** The server's host key as known_hosts holds it, after the host name. */
    private static String hostKey;

    /** What one run of the program gave. */
    private record Result(int code, String out, String err) {
    }

    @BeforeAll
    static void startServer() throws Exception {
        // The passphrase-free private key goes to dir/key for -i, and the public half goes to
        // authorized_keys, which the server checks keys against.
        pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        key = dir.resolve("key");
        pair.writePrivateKey(key.toString());
        pair.writePublicKey(dir.resolve("authorized_keys").toString(), "test");
        server = SshServer.setUpDefaultServer();
        server.setHost("localhost");
        server.setPort(22);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("host_key")));
        // Any user name is accepted as long as the password matches PASSWORD.
        server.setPasswordAuthenticator((user, password, session) -> PASSWORD.equals(password));
        server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(dir.resolve("authorized_keys")));
        // A command such as "echo hello world" is run through /bin/sh -c, so the shell does the
        // argument splitting and expansion.
        server.setCommandFactory((channel, command) ->
                new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
        server.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh"));
        server.start();
        // The first key from the provider, in known_hosts form, is what home writes after
        // "localhost ".
        hostKey = PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
    }

    /** A new home folder whose .ssh/known_hosts holds localhost's key, or is empty. */
    private static Path home(boolean knowsHost) throws Exception {
        // Each call makes a new temporary folder under dir, so every run can get a home of its
        // own.
        Path ssh = Files.createDirectories(Files.createTempDirectory(dir, "home").resolve(".ssh"));
        Files.writeString(ssh.resolve("known_hosts"), knowsHost ? "localhost " + hostKey + "\n" : "");
        return ssh.getParent();
    }

    /** Runs jssh3.Main with no display, the given home, standard input and arguments. */
    private static Result run(Path home, String input, String... args) throws Exception {
        // The child uses this JVM's java binary and class path, and user.home points it at the
        // given home, where it reads .ssh.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "jssh3.Main"));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command)
                .redirectOutput(home.resolve("out").toFile()).redirectError(home.resolve("err").toFile());
        // With DISPLAY removed, the program has no display, so its prompts run on the console.
        builder.environment().remove("DISPLAY");
        Process process = builder.start();
        // Closing the stream after writing lets the child see end of input, which is how the tests
        // answer a prompt with nothing.
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes());
        }
        // A child that hangs fails the test after 60 seconds instead of blocking the run.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the program did not end");
        // Result is a record, so comparing two Results compares the code and both texts together.
        return new Result(process.exitValue(), Files.readString(home.resolve("out")), Files.readString(home.resolve("err")));
    }

    @Test
    void withoutUserHostPrintsUsage() throws Exception {
        Result result = run(home(true), "", "-i", key.toString());
        assertEquals(1, result.code());
        assertTrue(result.out().startsWith("Usage: java -jar JSSH.jar"), result.out());
    }

    @Test
    void runsCommandAndExitsWithItsStatus() throws Exception {
        Path home = home(true);
        Result result = run(home, "", "-a", "publickey", "-i", key.toString(), "user@localhost", "echo", "hello", "world");
        assertEquals(new Result(0, "hello world\n", ""), result);
        // The remote exit status becomes the program's exit code, and a host that cannot be
        // resolved gives 255.
        assertEquals(3, run(home, "", "-a", "publickey", "-i", key.toString(), "user@localhost", "exit", "3").code());
        assertEquals(255, run(home, "", "user@nosuchhost.invalid", "echo", "hello").code());
    }

    @Test
    void shellRunsStandardInputUntilItEnds() throws Exception {
        // The remote shell expands $((40+2)), so "shell-42" in the output shows the script ran
        // remotely rather than being echoed back.
        Result result = run(home(true), "echo shell-$((40+2))\nexit 0\n", "-a", "publickey", "-i", key.toString(), "user@localhost");
        assertEquals(0, result.code(), result.err());
        assertTrue(result.out().contains("shell-42"), result.out());
    }

    @Test
    void passwordLoginReadsPasswordFromStandardInput() throws Exception {
        Result result = run(home(true), PASSWORD + "\n", "user@localhost", "echo", "ok");
        // The prompt is printed to standard output right before the command's output; with no
        // input, the login is cancelled and the run ends with 255.
        assertEquals(new Result(0, "Password for user@localhost: ok\n", ""), result);
        result = run(home(true), "", "user@localhost", "echo", "ok");
        assertEquals(255, result.code());
        assertTrue(result.err().contains("Auth cancel"), result.err());
    }

    @Test
    void keyboardInteractiveLoginAnswersOnConsole() throws Exception {
        Result result = run(home(true), PASSWORD + "\n", "-a", "keyboard-interactive", "user@localhost", "echo", "ok");
        assertEquals(0, result.code(), result.err());
        assertTrue(result.out().endsWith("ok\n"), result.out());
    }

    @Test
    void defaultIdentityAsksForItsPassphrase() throws Exception {
        Path home = home(true);
        // The same key, encrypted with "phrase", is placed where it is found without -i; the regex
        // lets the prompt's path be anything ending in id_rsa.
        pair.writePrivateKey(home.resolve(".ssh/id_rsa").toString(), "phrase".getBytes());
        Result result = run(home, "phrase\n", "-a", "publickey", "user@localhost", "echo", "ok");
        assertEquals(0, result.code(), result.err());
        assertTrue(result.out().matches("(?s)Passphrase for .*id_rsa: ok\n"), result.out());
    }

    @Test
    void authenticationListIsUsedOnlyWhenValid() throws Exception {
        Path home = home(true);
        // A valid list that begins with publickey logs in with the key and asks for no password.
        Result result = run(home, "", "-a", "publickey,password", "-i", key.toString(), "user@localhost", "echo", "ok");
        assertEquals(new Result(0, "ok\n", ""), result);
        // A list with an unknown name or with repeats is not used, and these runs then ask for the
        // password, as the expected output shows.
        for (String methods : new String[] {"publickey,bogus", "publickey,password,publickey,password"}) {
            result = run(home, PASSWORD + "\n", "-a", methods, "-i", key.toString(), "user@localhost", "echo", "ok");
            assertEquals(new Result(0, "Password for user@localhost: ok\n", ""), result, methods);
        }
    }

    @Test
    void rejectedKeyFailsAuthentication() throws Exception {
        Path other = dir.resolve("other_key");
        // This key is not in authorized_keys, so the server refuses it.
        KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048).writePrivateKey(other.toString());
        Result result = run(home(true), "", "-a", "publickey", "-i", other.toString(), "user@localhost", "echo", "ok");
        assertEquals(new Result(255, "", "Authentication failed\n"), result);
    }

    @Test
    void unknownHostKeyIsAskedOnConsole() throws Exception {
        Path home = home(false);
        // With an empty known_hosts, answering n refuses the unknown key.
        Result result = run(home, "n\n", "-a", "publickey", "-i", key.toString(), "user@localhost", "echo", "ok");
        assertEquals(255, result.code());
        assertEquals("Host key verification failed.\n", result.err());
        // A second run with no input gives the same refusal, which shows the refused key was not
        // saved.
        assertEquals(result, run(home, "", "-a", "publickey", "-i", key.toString(), "user@localhost", "echo", "ok"));
        result = run(home, "y\n", "-a", "publickey", "-i", key.toString(), "user@localhost", "echo", "ok");
        assertEquals(0, result.code(), result.err());
        // After y the key is accepted, the command runs, and the key is written to known_hosts in
        // the same form home uses.
        assertTrue(result.out().endsWith(" [Y/N] ok\n"), result.out());
        assertTrue(Files.readString(home.resolve(".ssh/known_hosts")).contains("localhost " + hostKey), "known_hosts");
    }
}
