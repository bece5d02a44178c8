/*
 * STAND-IN, not the real service: the SDK's upload "landing zone",
 * POST {core.lz.01}/Services/StoreMessage/. It reads the header of each message as ReportEncoder
 * writes it ("00E6", 8-hex session id, compression and encryption flags, "A3", 4-hex TLV length, the
 * TLV fields, a 16-hex CRC64, then the Base64 body), stores every well-formed message as it came (TLV
 * and body as sent: the TLV is XOR'd and an encrypted body stays encrypted, neither is decoded here)
 * and answers in the JSON that ServerResponseParser reads: {"status":200,"length":<bytes stored>}
 * plus the remote tasks and the config id it was given to hand out. A malformed message is answered
 * with status 400 and the reason; while it is told to refuse, every message is answered with status
 * 503 and that reason, unstored.
 */
package com.ixvoza.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class LandingZone {

    public static final String PATH = "/Services/StoreMessage/";

    private static final Pattern HEX = Pattern.compile("[0-9A-Fa-f]*");
    private static final Map<StandInServer, LandingZone> ZONES = new ConcurrentHashMap<>();

    /** One stored message: its header fields and the rest as it came. */
    public static final class Message {
        public final String raw;
        public final int sessionId;
        public final boolean compressed;
        /** '0' plain, '1' static key, '2' random AES key wrapped with RSA. */
        public final char encryption;
        public final int tlvLength;
        public final String tlv;
        public final String crc;
        public final String body;

        Message(String raw) {
            if (raw.length() < 36 || !raw.startsWith("00E6")) {
                throw new IllegalArgumentException("not a 00E6 message: "
                        + raw.substring(0, Math.min(raw.length(), 20)));
            }
            this.raw = raw;
            sessionId = (int) Long.parseLong(hex(raw, 4, 12, "session id"), 16);
            compressed = flag(raw.charAt(12), "01", "compression") == '1';
            encryption = flag(raw.charAt(13), "012", "encryption");
            if (!raw.startsWith("A3", 14)) {
                throw new IllegalArgumentException("no A3 after the flags");
            }
            tlvLength = Integer.parseInt(hex(raw, 16, 20, "length"), 16);
            int tlvEnd = 20 + 2 * tlvLength;
            if (raw.length() < tlvEnd + 16) {
                throw new IllegalArgumentException("shorter than its length " + tlvLength);
            }
            tlv = hex(raw, 20, tlvEnd, "TLV");
            crc = hex(raw, tlvEnd, tlvEnd + 16, "CRC");
            body = raw.substring(tlvEnd + 16);
            // A body that is not Base64 is refused (IllegalArgumentException).
            Base64.getDecoder().decode(body);
        }

        /** The message text; only a message that is not encrypted has one readable here. */
        public String text() throws IOException {
            if (encryption != '0') {
                throw new IllegalStateException("the body is encrypted");
            }
            byte[] data = Base64.getDecoder().decode(body);
            if (compressed) {
                try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
                    data = in.readAllBytes();
                }
            }
            return new String(data, StandardCharsets.UTF_8);
        }

        private static String hex(String raw, int from, int to, String field) {
            String value = raw.substring(from, to);
            if (!HEX.matcher(value).matches()) {
                throw new IllegalArgumentException(field + " is not hex: " + value);
            }
            return value;
        }

        private static char flag(char value, String allowed, String field) {
            if (allowed.indexOf(value) < 0) {
                throw new IllegalArgumentException("unknown " + field + " flag " + value);
            }
            return value;
        }
    }

    private final List<Message> messages = new ArrayList<>();
    /** Remote task id to its max_age_seconds, handed out with every answer until taken back. */
    private final Map<Long, Long> tasks = new ConcurrentHashMap<>();
    private volatile long configId;
    private volatile String refusal;

    private LandingZone() {
    }

    /** Called by StandInServer's constructor: adds the landing zone's route. */
    static void register(StandInServer server) {
        LandingZone zone = new LandingZone();
        ZONES.put(server, zone);
        server.route("POST", PATH, zone::store);
    }

    /** The landing zone of the server. */
    public static LandingZone of(StandInServer server) {
        return ZONES.get(server);
    }

    /** The messages stored so far, oldest first. */
    public synchronized List<Message> messages() {
        return new ArrayList<>(messages);
    }

    public void handOutTask(long id, long maxAgeSeconds) {
        tasks.put(id, maxAgeSeconds);
    }

    public void takeBackTask(long id) {
        tasks.remove(id);
    }

    /** The config id every answer carries; 0 for none. */
    public void handOutConfigId(long id) {
        configId = id;
    }

    /** Answers every message with status 503 and the reason, storing none, until accept(). */
    public void refuse(String reason) {
        refusal = reason;
    }

    public void accept() {
        refusal = null;
    }

    private void store(HttpExchange exchange) throws IOException {
        byte[] data = exchange.getRequestBody().readAllBytes();
        JsonObject answer = new JsonObject();
        String reason = refusal;
        if (reason != null) {
            answer.addProperty("status", 503);
            answer.addProperty("length", 0);
            answer.addProperty("error", reason);
        } else {
            Message message;
            try {
                message = new Message(new String(data, StandardCharsets.ISO_8859_1));
            } catch (RuntimeException e) {
                answer.addProperty("status", 400);
                answer.addProperty("length", 0);
                answer.addProperty("error", e.getMessage());
                StandInServer.send(exchange, 200, answer.toString());
                return;
            }
            synchronized (this) {
                messages.add(message);
            }
            answer.addProperty("status", 200);
            answer.addProperty("length", data.length);
            if (!tasks.isEmpty()) {
                JsonArray handedOut = new JsonArray();
                for (Map.Entry<Long, Long> task : tasks.entrySet()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", task.getKey());
                    item.addProperty("max_age_seconds", task.getValue());
                    handedOut.add(item);
                }
                answer.add("tasks", handedOut);
            }
            if (configId > 0) {
                answer.addProperty("configId", configId);
            }
        }
        StandInServer.send(exchange, 200, answer.toString());
    }
}
