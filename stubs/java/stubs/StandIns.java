/*
 * Stand-ins (not part of the app), for a manual run beside the app: starts the SOCKS stand-in, the database download
 * server stand-in (DownloadStandIn, reached by the app's host name) and the SFTP upload stand-in (SftpStandIn, reached
 * on port 22), then prints the JVM settings the app's JVM needs, and serves until stopped (Ctrl-C).
 * Argument: the work folder (default target/stand-ins); the download data is read from stubs/download.
 */
package stubs;

import java.nio.file.Path;

public class StandIns {

    public static void main(String[] args) throws Exception {
        Path work = Path.of(args.length > 0 ? args[0] : "target/stand-ins").toAbsolutePath();
        DownloadStandIn download = new DownloadStandIn(Path.of("stubs", "download"), work);
        SftpStandIn sftp = new SftpStandIn(work.resolve("sftp").resolve("root"), "uploads/identifications");
        SocksStandIn socks = new SocksStandIn();
        socks.routeHost(DownloadStandIn.HOST, download.port());
        socks.routePort(22, sftp.port());
        System.out.println("Download server: https://" + DownloadStandIn.HOST + " -> 127.0.0.1:" + download.port()
                + ", files in " + download.files);
        System.out.println("SFTP server: port 22 -> 127.0.0.1:" + sftp.port() + ", files in " + sftp.root);
        System.out.println("JVM settings for the app:");
        System.out.println("  -DsocksProxyHost=127.0.0.1 -DsocksProxyPort=" + socks.port()
                + " -Djavax.net.ssl.trustStore=" + download.trustStore + " -Djavax.net.ssl.trustStorePassword=changeit");
        Thread.currentThread().join();
    }
}
