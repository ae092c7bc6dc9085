// A small shunt backend for the app's shunt mode: serves the BbmCoreService stand-in's store over
// TCP on this machine's loopback address, one port per channel, in ShuntBroker's frames
// ("<byte length>\n<json>"). Run: java com.rim.bbm.BbmShuntServer [homeDir] [port] [groupPort].
package com.rim.bbm;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BbmShuntServer {

    public static void main(String[] args) throws IOException, InterruptedException {
        File home = new File(args.length > 0 ? args[0] : "shunt-home");
        int[] ports = start(home, args.length > 1 ? Integer.parseInt(args[1]) : 2206,
                args.length > 2 ? Integer.parseInt(args[2]) : 2207);
        System.out.println("Serving " + home.getAbsolutePath() + " on loopback ports " + ports[0] + " and " + ports[1]);
        Thread.currentThread().join(); // serve until killed
    }

    /**
     * Starts the store in homeDir and listens on the two ports (0 picks a free one).
     *
     * @return the ports listened on: the bbmds one, then the groups one
     */
    public static int[] start(File homeDir, int port, int groupPort) throws IOException {
        final List<List<OutputStream>> clients = new CopyOnWriteArrayList<>();
        for (BbmCoreService.MessageType ignored : BbmCoreService.MessageType.values()) {
            clients.add(new CopyOnWriteArrayList<OutputStream>());
        }
        BbmCoreService core = new BbmCoreService(new BbmCoreService.Callbacks() {
            @Override
            public void serviceReady() {
            }

            @Override
            public void serviceStopped() {
            }

            @Override
            public void msgFromService(BbmCoreService.MessageType type, byte[] utf8Json) {
                byte[] prefix = (utf8Json.length + "\n").getBytes(StandardCharsets.UTF_8);
                for (OutputStream out : clients.get(type.ordinal())) {
                    try {
                        out.write(prefix);
                        out.write(utf8Json);
                        out.flush();
                    } catch (IOException e) {
                        clients.get(type.ordinal()).remove(out);
                    }
                }
            }
        }, homeDir.getAbsolutePath(), BbmPlatformService.getInstance());
        core.startService();
        return new int[] {listen(core, BbmCoreService.MessageType.Bbmds, port, clients.get(0)),
                listen(core, BbmCoreService.MessageType.Bbgroups, groupPort, clients.get(1))};
    }

    private static int listen(final BbmCoreService core, final BbmCoreService.MessageType type, int port,
            final List<OutputStream> clients) throws IOException {
        final ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                try {
                    final Socket s = server.accept();
                    clients.add(s.getOutputStream());
                    daemon(() -> read(core, type, s));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return server.getLocalPort();
    }

    /** Hands each frame the client sends to the store until the client goes away. */
    private static void read(BbmCoreService core, BbmCoreService.MessageType type, Socket s) {
        try (InputStream in = new BufferedInputStream(s.getInputStream())) {
            StringBuilder size = new StringBuilder();
            for (int c = in.read(); c != -1; c = in.read()) {
                if (c != '\n') {
                    size.append((char) c);
                    continue;
                }
                int left = Integer.parseInt(size.toString().trim());
                size.setLength(0);
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; left > 0 && (n = in.read(buf, 0, Math.min(buf.length, left))) > 0; left -= n) {
                    frame.write(buf, 0, n);
                }
                core.msgToService(type, frame.toByteArray());
            }
        } catch (IOException | NumberFormatException e) {
            // the client is gone
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "shunt server");
        t.setDaemon(true);
        t.start();
    }
}
