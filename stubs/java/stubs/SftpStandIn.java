/*
 * Stand-in (not part of the app): an SFTP server for the app's uploads, Apache MINA SSHD on 127.0.0.1. It accepts any
 * user and password (it cannot know the app's, which stay hidden) and stores what is put under its root folder.
 */
package stubs;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

public class SftpStandIn implements AutoCloseable {

    private final SshServer server;
    public final Path root;

    /** Starts the server on a free port; the remote folders the app puts into are made under root. */
    public SftpStandIn(Path root, String... folders) throws IOException {
        this.root = root;
        for (String folder : folders) Files.createDirectories(root.resolve(folder));
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.resolveSibling("sftp-host-key.ser")));
        server.setPasswordAuthenticator((user, password, session) -> true);
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
    }

    public int port() {
        return server.getPort();
    }

    @Override
    public void close() throws IOException {
        server.stop(true);
    }
}
