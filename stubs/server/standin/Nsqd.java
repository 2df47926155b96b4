/*
 * Stand-in for nsqd, the NSQ message daemon that pushes notices to the app. It speaks the subset
 * of the NSQ TCP protocol (V2) the app and a producer use: SUB, RDY, FIN, NOP, CLS, PUB, with
 * heartbeats and OK / error / message frames. Each message published to a topic goes to one
 * subscriber of each of the topic's channels; a topic keeps its messages until a channel exists.
 * Start it from a test (port 0 for a free one) or by hand: Nsqd [port].
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Nsqd {

    private static final int FRAME_RESPONSE = 0, FRAME_ERROR = 1, FRAME_MESSAGE = 2;

    private final ServerSocket serverSocket;
    private final Map<String, Map<String, Channel>> topics = new HashMap<>();
    private final Map<String, List<byte[]>> waiting = new HashMap<>();
    private final List<Client> clients = new ArrayList<>();
    private final Timer heartbeat = new Timer("nsqd-heartbeat", true);
    private long nextId;

    public Nsqd(int port, long heartbeatMillis) throws IOException {
        // Listens on the loopback address only, unlike nsqd, which by default listens on all
        // interfaces.
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    new Client(serverSocket.accept()).start();
                }
            } catch (IOException closed) {
                // stopped
            }
        }, "nsqd-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        heartbeat.schedule(new TimerTask() {
            @Override
            public void run() {
                // Heartbeats go out, but a missing NOP reply is never checked here; nsqd closes a
                // client that leaves two heartbeats unanswered.
                for (Client c : snapshot()) {
                    c.frame(FRAME_RESPONSE, "_heartbeat_".getBytes(StandardCharsets.UTF_8));
                }
            }
        }, heartbeatMillis, heartbeatMillis);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        heartbeat.cancel();
        serverSocket.close();
        for (Client c : snapshot()) {
            c.socket.close();
        }
    }

    /** Publishes a message to a topic, as a producer's PUB does. */
    public synchronized void publish(String topic, byte[] body) {
        Map<String, Channel> channels = topics.get(topic);
        if (channels == null || channels.isEmpty()) {
            waiting.computeIfAbsent(topic, t -> new ArrayList<>()).add(body);
            return;
        }
        for (Channel channel : channels.values()) {
            channel.queue.add(body);
            deliver(channel);
        }
    }

    private synchronized List<Client> snapshot() {
        return new ArrayList<>(clients);
    }

    private synchronized Channel subscribe(Client client, String topic, String name) {
        Map<String, Channel> channels = topics.computeIfAbsent(topic, t -> new LinkedHashMap<>());
        Channel channel = channels.computeIfAbsent(name, n -> new Channel());
        List<byte[]> held = waiting.remove(topic);
        if (held != null) {
            channel.queue.addAll(held);
        }
        channel.clients.add(client);
        return channel;
    }

    /** Sends queued messages to subscribers that are ready, in turn. */
    private synchronized void deliver(Channel channel) {
        while (!channel.queue.isEmpty()) {
            Client target = null;
            for (int i = 0; i < channel.clients.size() && target == null; i++) {
                Client c = channel.clients.get((channel.next + i) % channel.clients.size());
                if (!c.closing && c.inFlight.size() < c.ready) {
                    target = c;
                    channel.next = (channel.next + i + 1) % channel.clients.size();
                }
            }
            if (target == null) {
                return;
            }
            byte[] body = channel.queue.poll();
            String id = String.format("%016x", nextId++);
            // A message stays in flight until FIN or disconnect; nsqd also requeues it after the
            // message timeout.
            target.inFlight.put(id, body);
            ByteBuffer data = ByteBuffer.allocate(26 + body.length);
            // The attempts field is always 1, even for a message requeued after a disconnect; nsqd
            // counts each delivery.
            data.putLong(System.currentTimeMillis() * 1000000L).putShort((short) 1)
                    .put(id.getBytes(StandardCharsets.US_ASCII)).put(body);
            target.frame(FRAME_MESSAGE, data.array());
        }
    }

    private synchronized void finish(Client client, String id) {
        if (client.inFlight.remove(id) == null) {
            client.frame(FRAME_ERROR, ("E_FIN_FAILED " + id).getBytes(StandardCharsets.UTF_8));
        }
        deliver(client.channel);
    }

    private synchronized void drop(Client client) {
        clients.remove(client);
        if (client.channel != null) {
            client.channel.clients.remove(client);
            // messages not finished go back to the channel
            for (byte[] body : client.inFlight.values()) {
                client.channel.queue.addFirst(body);
            }
            client.inFlight.clear();
            deliver(client.channel);
        }
    }

    private static class Channel {
        final Deque<byte[]> queue = new ArrayDeque<>();
        final List<Client> clients = new ArrayList<>();
        int next;
    }

    private class Client extends Thread {
        final Socket socket;
        final DataOutputStream out;
        final Map<String, byte[]> inFlight = new LinkedHashMap<>();
        Channel channel;
        int ready;
        volatile boolean closing;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
            setDaemon(true);
            synchronized (Nsqd.this) {
                clients.add(this);
            }
        }

        void frame(int type, byte[] data) {
            synchronized (out) {
                try {
                    out.writeInt(data.length + 4);
                    out.writeInt(type);
                    out.write(data);
                    out.flush();
                } catch (IOException e) {
                    closing = true;
                }
            }
        }

        void ok(String text) {
            frame(FRAME_RESPONSE, text.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                byte[] magic = new byte[4];
                in.readFully(magic);
                if (!"  V2".equals(new String(magic, StandardCharsets.US_ASCII))) {
                    frame(FRAME_ERROR, "E_BAD_PROTOCOL".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String line;
                while ((line = readLine(in)) != null) {
                    String[] cmd = line.split(" ");
                    switch (cmd[0]) {
                        case "SUB":
                            if (cmd.length != 3 || channel != null) {
                                frame(FRAME_ERROR, "E_INVALID cannot SUB".getBytes(StandardCharsets.UTF_8));
                                return;
                            }
                            channel = subscribe(this, cmd[1], cmd[2]);
                            ok("OK");
                            break;
                        case "RDY":
                            synchronized (Nsqd.this) {
                                // The count is not range-checked here, unlike nsqd, which answers
                                // E_INVALID for a count below 0 or above its maximum.
                                ready = Integer.parseInt(cmd[1]);
                                if (channel != null) {
                                    deliver(channel);
                                }
                            }
                            break;
                        case "FIN":
                            finish(this, cmd[1]);
                            break;
                        case "NOP":
                            break;
                        case "CLS":
                            closing = true;
                            ok("CLOSE_WAIT");
                            break;
                        case "PUB":
                            // Topic name and body size go unchecked here; nsqd rejects invalid
                            // topic names and empty or oversized bodies.
                            byte[] body = new byte[in.readInt()];
                            in.readFully(body);
                            publish(cmd[1], body);
                            ok("OK");
                            break;
                        // REQ, TOUCH, IDENTIFY, MPUB and other commands nsqd supports end the
                        // connection here with E_INVALID.
                        default:
                            frame(FRAME_ERROR, ("E_INVALID " + cmd[0]).getBytes(StandardCharsets.UTF_8));
                            return;
                    }
                }
            } catch (IOException | RuntimeException e) {
                // connection gone
            } finally {
                drop(this);
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                return null;
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8.name());
    }

    public static void main(String[] args) throws Exception {
        Nsqd nsqd = new Nsqd(args.length > 0 ? Integer.parseInt(args[0]) : 4150, 30000);
        System.out.println("stand-in nsqd on 127.0.0.1:" + nsqd.getPort());
        Thread.currentThread().join();
    }
}
