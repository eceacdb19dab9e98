// Stand-in for the chat server that the MIDlet talks to; the real one can't be had. It keeps its
// accounts, buddy lists, states and message queues in memory, loaded from accounts.txt beside this
// file, and computes every reply from them. Requests and replies are form-encoded text as
// ConnectionManager writes them and the onMessage methods read them.
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatServer implements HttpHandler {
    /** Texts are kept as the client's urlEncode writes them, and sent on as they are. */
    static class Account {
        String number;
        String password;
        String nick;
        String face;
        int age;
        String sex;
        int region;
        String auth;
        List<String> buddies = new ArrayList<String>();
        int status = 0;
        // Queued messages and notices, each {sender, kind, text}.
        List<String[]> queue = new ArrayList<String[]>();
    }

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private String[] regions = new String[0];
    private HttpServer server;

    /**
     * Reads the data file: a line "regions=name,..." (by region code), then one line per account:
     * number password nickname face age sex region auth buddies ("-" for none).
     */
    public ChatServer(String dataFile) throws Exception {
        for (String line : Files.readAllLines(Paths.get(dataFile), java.nio.charset.StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("regions=")) {
                regions = line.substring(8).split(",");
                continue;
            }
            String[] f = line.split("\\s+");
            Account a = new Account();
            a.number = f[0];
            a.password = f[1];
            a.nick = f[2];
            a.face = f[3];
            a.age = Integer.parseInt(f[4]);
            a.sex = f[5];
            a.region = Integer.parseInt(f[6]);
            a.auth = f[7];
            if (!f[8].equals("-")) {
                for (String buddy : f[8].split(",")) {
                    a.buddies.add(buddy);
                }
            }
            accounts.put(a.number, a);
        }
    }

    /** Listens on 127.0.0.1 at this port (0 picks a free one) and returns the port. */
    public int start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) {
        try {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
            byte[] reply = answer(new String(body.toByteArray(), "UTF-8")).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    /** Computes the reply to one request body. */
    public synchronized String answer(String request) {
        Map<String, String> p = new HashMap<String, String>();
        for (String pair : request.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String cmd = p.get("CMD");
        String head = "CMD=" + cmd + "&RES=";
        String seq = "&SEQ=" + p.get("SEQ");
        Account me = accounts.get(p.get("UIN"));
        Account target = accounts.get(p.get("UN"));
        if (me == null) {
            return head + "5" + seq;
        }

        if (cmd.equals("Login")) {
            if (!md5(me.password).equals(p.get("PS"))) {
                return head + "0" + seq + "&RS=1&RA=Wrong password.";
            }
            me.status = 10;
            return head + "0" + seq + "&RS=0";
        }
        if (cmd.equals("List")) {
            return head + "0" + seq + "&SN=" + me.buddies.size() + "&UN=" + String.join(",", me.buddies);
        }
        if (cmd.equals("Query_Stat")) {
            List<Account> online = new ArrayList<Account>();
            for (String buddy : me.buddies) {
                Account a = accounts.get(buddy);
                if (a != null && (a.status == 10 || a.status == 30)) {
                    online.add(a);
                }
            }
            return head + "0" + seq + "&SN=" + online.size() + "&UN=" + join(online, "UN") + "&FC=" + join(online, "FC")
                    + "&ST=" + join(online, "ST") + "&NK=" + join(online, "NK");
        }
        if (cmd.equals("Finger")) {
            List<Account> found = new ArrayList<Account>();
            for (Account a : accounts.values()) {
                if (a != me && a.sex.equals(p.get("SX")) && String.valueOf(a.region).equals(p.get("PV"))
                        && String.valueOf(ageRange(a.age)).equals(p.get("AG"))) {
                    found.add(a);
                }
            }
            return head + "0" + seq + "&SN=" + found.size() + "&UN=" + join(found, "UN") + "&NK=" + join(found, "NK")
                    + "&AG=" + join(found, "AG") + "&SX=" + join(found, "SX") + "&PV=" + join(found, "PV");
        }
        if (cmd.equals("GetMsgEx")) {
            StringBuilder senders = new StringBuilder(), kinds = new StringBuilder(), texts = new StringBuilder();
            for (String[] m : me.queue) {
                String comma = senders.length() == 0 ? "" : ",";
                senders.append(comma).append(m[0]);
                kinds.append(comma).append(m[1]);
                texts.append(comma).append(m[2]);
            }
            int count = me.queue.size();
            me.queue.clear();
            return head + "0" + seq + "&SN=" + count + "&UN=" + senders + "&MT=" + kinds + "&MG=" + texts;
        }
        if (cmd.equals("Change_Stat")) {
            me.status = Integer.parseInt(p.get("ST"));
            return head + "0" + seq;
        }
        if (cmd.equals("Logout")) {
            me.status = 0;
            return head + "0" + seq;
        }
        if (cmd.equals("DelFromList")) {
            me.buddies.remove(p.get("UN"));
            return head + "0" + seq;
        }
        if (target == null) {
            return head + "1" + seq;
        }
        if (cmd.equals("GetInfo")) {
            return head + "0" + seq + "&UN=" + target.number + "&NK=" + target.nick + "&FC=" + target.face
                    + "&SX=" + target.sex + "&AG=" + target.age + "&PV=" + value(target, "PV");
        }
        if (cmd.equals("CLTMSG")) {
            target.queue.add(new String[] {me.number, "0", p.get("MG")});
            return head + "0" + seq;
        }
        if (cmd.equals("AddToList")) {
            if (target.auth.equals("0")) {
                addBuddy(me, target);
                target.queue.add(new String[] {me.number, "1", ""});
            }
            return head + "0" + seq + "&UN=" + target.number + "&CD=" + target.auth;
        }
        if (cmd.equals("Ack_AddToList")) {
            String note = p.get("RS") == null ? "" : p.get("RS");
            if (p.get("CD").equals("2")) {
                target.queue.add(new String[] {me.number, "2", note});
            } else if (p.get("CD").equals("1")) {
                addBuddy(target, me);
                target.queue.add(new String[] {me.number, "4", note});
            } else {
                target.queue.add(new String[] {me.number, "3", note});
            }
            return head + "0" + seq;
        }
        return head + "1" + seq;
    }

    private void addBuddy(Account owner, Account buddy) {
        if (!owner.buddies.contains(buddy.number)) {
            owner.buddies.add(buddy.number);
        }
    }

    /** The search's age lists: < 16, 16 - 22, 22 - 30, 30 - 40, > 40. */
    private static int ageRange(int age) {
        return age < 16 ? 0 : age <= 22 ? 1 : age <= 30 ? 2 : age <= 40 ? 3 : 4;
    }

    private String join(List<Account> list, String field) {
        StringBuilder out = new StringBuilder();
        for (Account a : list) {
            out.append(out.length() == 0 ? "" : ",").append(value(a, field));
        }
        return out.toString();
    }

    private String value(Account a, String field) {
        if (field.equals("UN")) {
            return a.number;
        } else if (field.equals("NK")) {
            return a.nick;
        } else if (field.equals("FC")) {
            return a.face;
        } else if (field.equals("ST")) {
            return String.valueOf(a.status);
        } else if (field.equals("AG")) {
            return String.valueOf(a.age);
        } else if (field.equals("SX")) {
            return a.sex;
        }
        return regions[a.region];
    }

    static String md5(String text) {
        StringBuilder hex = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return hex.toString();
    }

    /** Starts on port 8000 (or the first argument) with stubs/chatserver/accounts.txt (or the second). */
    public static void main(String[] args) throws Exception {
        ChatServer chat = new ChatServer(args.length > 1 ? args[1] : "stubs/chatserver/accounts.txt");
        System.out.println("chat server stand-in on 127.0.0.1:" + chat.start(args.length > 0 ? Integer.parseInt(args[0]) : 8000));
    }
}
