/*
 * Sends text requests to KQQMIDlet.serverUrl over HTTP POST, one at a time, on a worker thread
 * started by the constructor, and hands each reply to the TextCallback queued with it. Each
 * request method builds a key=value string with the next SEQ. It then either calls enqueue
 * directly or goes through sendThrottled, which spaces requests about ten ticks apart using
 * counters that tick() advances. requests and listeners are parallel queues guarded by this
 * object's monitor; run posts their head outside the lock and removes it only afterwards.
 * pendingValues pairs the SEQ of each DelFromList request with its target so the reply can be
 * matched.
 */
package unnamed;

import com.nokia.mid.appl.kqq.KQQMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ConnectionManager implements Runnable {
    private volatile boolean stopRequested = false;
    /**
     * requests and listeners hold a request string and its callback at the same index; both change
     * only under this object's monitor.
     */
    private Vector requests = new Vector();
    private Vector listeners = new Vector();
    /**
     * Alternating SEQ string and target entries, added by deleteFromList and removed by
     * takePendingTarget.
     */
    private Vector pendingValues = new Vector();
    private final int retryLimit = 6;
    private String uin;
    private int seq;
    /**
     * delayTicks counts down to the release of delayed requests, one per ten ticks; busyTicks
     * counts down the window in which a throttled send gets delayed.
     */
    private int delayTicks = 0;
    private int busyTicks = 0;
    /**
     * Alternating request string and callback entries waiting for flushDelayed.
     */
    private Vector delayedMessages = new Vector();
    private boolean loggingOut = false;
    private int tickCount = 0;
    /**
     * Ticks since the last successful reply; post resets it.
     */
    private int idleTicks = 0;
    Thread worker = null;
    private final int idleLimit = 600;
    private boolean active = false;

    public ConnectionManager() {
        this.seq = timeSeed();
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * Returns and removes the target queued under SEQ value, or null when none matches. For
     * example, after deleteFromList("123") is sent with SEQ 42, a reply with SEQ 42 returns "123",
     * and a later call with 42 returns null.
     */
    public String takePendingTarget(String value) {
        String result = null;

        for (int i = 0; i < pendingValues.size(); i += 2) {
            if (value.equals((String)pendingValues.elementAt(i))) {
                result = (String)pendingValues.elementAt(i + 1);
                pendingValues.removeElementAt(i + 1);
                pendingValues.removeElementAt(i);
                break;
            }
        }

        return result;
    }

    public void activate() {
        this.active = true;
    }

    public void deactivate() {
        this.active = false;
        delayedMessages.removeAllElements();
    }

    public void tick() {
        // Does nothing until activate is called; the throttle delays and the idle timeout are all
        // measured in calls to this method.
        if (!active) {
            return;
        }

        tickCount++;
        // Releases one delayed request each time delayTicks falls to a multiple of ten. For
        // example, two delayed requests give delayTicks 20: the first goes out when it reaches 10
        // on the tenth tick, the second when it reaches 0 on the twentieth.
        if (delayTicks != 0 && --delayTicks % 10 == 0) {
            flushDelayed();
        }

        if (busyTicks != 0) {
            busyTicks--;
        }

        idleTicks++;
        // After more than idleLimit ticks without a successful reply, the retry dialog is shown
        // and counting restarts.
        if (idleTicks > idleLimit) {
            idleTicks = 0;
            KQQMIDlet.INSTANCE.showRetryDialog(true);
        }
    }

    private void sendThrottled(String params, TextCallback callback) {
        // Sends at once if no throttled send happened in the current window, else parks the
        // request and adds ten ticks of delay; every call widens the window by ten ticks. For
        // example, two calls in one tick: the first is enqueued, the second waits about ten ticks,
        // and busyTicks reaches 20.
        if (busyTicks != 0) {
            delayedMessages.addElement(params);
            delayedMessages.addElement(callback);
            delayTicks += 10;
        } else {
            enqueue(params, callback);
        }

        busyTicks += 10;
    }

    private void flushDelayed() {
        // Nothing to release once every delayed pair has gone out or deactivate cleared them.
        if (delayedMessages.size() < 2) {
            return;
        }

        enqueue((String)delayedMessages.elementAt(0), (TextCallback)delayedMessages.elementAt(1));
        delayedMessages.removeElementAt(1);
        delayedMessages.removeElementAt(0);
    }

    public String getUin() {
        return this.uin;
    }

    private int timeSeed() {
        // The unsigned shift clears the sign bit, so the remainder is always 0 to 255; this seeds
        // the SEQ counter.
        return ((int)(new Date()).getTime() >>> 1) % 256;
    }

    public void login(String username, String password, TextCallback callback) {
        this.uin = username;
        String key = PasswordEncoder.encode(password);
        // Login goes through the throttle, and the password is sent only in the form returned by
        // PasswordEncoder.encode.
        String params = "VER=1.0&CMD=Login&SEQ=" + (this.seq++) + "&UIN=" + this.uin + "&PS=" + key + "&M5=1" + "&LG=" + KQQMIDlet.strings.localeIndex + "&LC=CLIENT_KEY_PLACEHOLDER";
        sendThrottled(params, callback);
    }

    public synchronized void fetchMessages(TextCallback callback) {
        String params = null;

        // Skips the request when any queued or in-flight request has a callback with the same
        // toString, so one callback never has two requests outstanding; in-flight ones count
        // because run removes the head only after post returns.
        for (int i = 0; i < listeners.size(); i++) {
            if (((TextCallback)listeners.elementAt(i)).toString().equals(callback.toString())) {
                return;
            }
        }

        params = "VER=1.0&CMD=GetMsgEx&SEQ=" + (this.seq++) + "&UIN=" + this.uin;
        enqueue(params, callback);
    }

    public void sendMessage(String target, String text, TextCallback callback) {
        String params = "VER=1.0&CMD=CLTMSG&SEQ=" + (this.seq++) + "&UIN=" + this.uin + "&UN=" + target + "&MG=" + text;
        enqueue(params, callback);
    }

    public void fetchList(TextCallback callback) {
        String params = "VER=1.0&CMD=List&SEQ=" + (this.seq++) + "&UIN=" + this.uin + "&TN=160&UN=0";
        enqueue(params, callback);
    }

    public void queryStatus(TextCallback callback) {
        String params = "VER=1.0&CMD=Query_Stat&SEQ=" + (this.seq++) + "&UIN=" + this.uin + "&TN=50&UN=0";
        enqueue(params, callback);
    }

    public void getInfo(String target, TextCallback callback) {
        String params = "VER=1.0&CMD=GetInfo&SEQ=" + (this.seq++) + "&UIN=" + this.uin + "&LV=2" + "&UN=" + target;
        sendThrottled(params, callback);
    }

    public void addToList(String target, TextCallback callback) {
        String params = "VER=1.0&CMD=AddToList&SEQ=" + (this.seq++) + "&UIN=" + this.uin + "&UN=" + target;
        sendThrottled(params, callback);
    }

    public void ackAddToList(String target, String code, String note, TextCallback callback) {
        String params = "VER=1.0&CMD=Ack_AddToList&SEQ=" + (this.seq++) + "&UIN=" + this.uin + "&UN=" + target + "&CD=" + code + "&RS=" + note;

        // Code "2" is throttled like other add requests; any other code is queued at once.
        if (code.equals("2")) {
            sendThrottled(params, callback);
        } else {
            enqueue(params, callback);
        }
    }

    public void deleteFromList(String target, TextCallback callback) {
        String params = null;
        // The SEQ is stored before the increment below, so it equals the value sent in this
        // request.
        pendingValues.addElement(Integer.toString(this.seq));
        pendingValues.addElement(target);
        params = "VER=1.0&CMD=DelFromList&SEQ=" + (this.seq++) + "&UIN=" + this.uin + "&UN=" + target;
        enqueue(params, callback);
    }

    public void fingerQuery(String age, String gender, String regionCode, TextCallback callback) {
        String params = "VER=1.0&CMD=Finger&SEQ=" + (this.seq++) + "&UIN=" + this.uin + "&AG=" + age + "&SX=" + gender + "&PV=" + regionCode;
        enqueue(params, callback);
    }

    public void changeStatus(String status, TextCallback callback) {
        String params = "VER=1.0&CMD=Change_Stat&SEQ=" + (this.seq++) + "&UIN=" + this.uin + "&ST=" + status;
        enqueue(params, callback);
    }

    public void logout(TextCallback callback) {
        // With requests still queued, the app quits without sending Logout.
        if (this.requests.size() > 0) {
            KQQMIDlet.INSTANCE.quitApp();
            return;
        }

        // Once this is set, post() quits the app right after sending the next request, so the
        // Logout response is never read.
        this.loggingOut = true;
        KQQMIDlet.poller.handleTimeout();
        String params = "VER=1.0&CMD=Logout&SEQ=" + (this.seq++) + "&UIN=" + this.uin;
        enqueue(params, callback);
    }

    public synchronized void enqueue(String params, TextCallback callback) {
        // The counter wraps to 1 once it has reached 65535; a request built with 65534 leaves it
        // at 65535, so the next request uses 1.
        if (this.seq == 65535) {
            this.seq = 1;
        }

        this.requests.addElement(params);
        this.listeners.addElement(callback);
        wakeWorker();
    }

    public void wakeWorker() {
        // enqueue holds the monitor that notify needs; this wakes the single worker waiting in
        // run.
        this.notify();
    }

    public void run() {
        String params = null;
        TextCallback callback = null;

        while (true) {
            if (stopRequested) {
                break;
            }

            synchronized (this) {
                // The head is only read here, so callers can keep enqueuing while post blocks on
                // the network.
                if (this.requests.size() != 0) {
                    params = (String)this.requests.elementAt(0);
                    callback = (TextCallback)this.listeners.elementAt(0);
                } else {
                    try {
                        // stop() may have run since the check above; its notify came too soon.
                        if (!stopRequested) {
                            this.wait();
                        }
                    } catch (InterruptedException e) {
                        System.out.println("error in httpposter-run");
                    }

                    if (stopRequested) {
                        break;
                    }
                    continue;
                }
            }

            // post runs without the lock, and the entry is removed only afterwards, so
            // fetchMessages still sees it until its reply has been delivered.
            post(params, callback);
            synchronized (this) {
                this.requests.removeElementAt(0);
                this.listeners.removeElementAt(0);
            }
        }
    }

    private boolean post(String params, final TextCallback callback) {
        HttpConnection http = null;
        DataInputStream dis = null;
        DataOutputStream dos = null;
        String output = null;
        String errorText = null;
        boolean failed = false;

        try {
            // build the POST request
            http = (HttpConnection)Connector.open(KQQMIDlet.serverUrl, Connector.READ_WRITE, true);
            http.setRequestMethod("POST");
            // Content-Length is the byte count of the UTF-8 form, not the character count of
            // params.
            byte[] payload = SettingsStore.toUtf8(params);
            http.setRequestProperty("Content-Length", "" + payload.length);
            dos = http.openDataOutputStream();
            dos.write(payload);
            dos.flush();
            // Opening the input sends the request; the connection may hold it until then.
            dis = http.openDataInputStream();

            if (this.loggingOut) {
                KQQMIDlet.INSTANCE.quitApp();
                return true;
            }

            // read the response body as raw bytes
            int len = (int)http.getLength();
            byte[] buffer;

            // getLength returns -1 when the server gives no length; the body is then read byte by
            // byte to the end of the stream.
            if (len != -1) {
                buffer = new byte[len];
                dis.readFully(buffer);
            } else {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int ch;

                while ((ch = dis.read()) != -1) {
                    bos.write(ch);
                }

                buffer = bos.toByteArray();
                bos.close();
            }

            // prefix the body with its length so readUTF can decode it
            int bodyLen = buffer.length;
            byte[] full = new byte[bodyLen + 2];
            // Big-endian two-byte length, as readUTF expects; for example, a 300-byte body gets
            // the prefix 0x01, 0x2C.
            full[0] = (byte)(bodyLen >> 8);
            full[1] = (byte)(bodyLen);

            for (int i = 0; i < bodyLen; i++) {
                full[i + 2] = buffer[i];
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(full);
            DataInputStream reader = new DataInputStream(bais);
            // Malformed bytes make readUTF throw UTFDataFormatException, an IOException that the
            // catch below turns into an onStatus failure.
            output = reader.readUTF();
            reader.close();
            bais.close();

            if (output == null) {
                failed = true;
                errorText = "http respone null";
            }
        } catch (ConnectionNotFoundException e) {
            errorText = "http connect ConnectionNotFoundException:" + e.getMessage();
            failed = true;
        } catch (IOException e) {
            errorText = "http connect IOException:" + e.getMessage();
            failed = true;
        } catch (Exception e) {
            errorText = "http connect Exception:" + e.getMessage();
            failed = true;
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                }
            }
            if (http != null) {
                try {
                    http.close();
                } catch (IOException e) {
                }
            }
        }

        // A failure reaches the callback through onStatus with the error text; both callbacks run
        // on the worker thread.
        if (failed) {
            callback.onStatus(errorText);
            return false;
        }

        // Only a successful reply resets the idle counter that tick checks.
        this.idleTicks = 0;
        callback.onMessage(output);
        return true;
    }

    public void stop() {
        // The flag is set before notifying, so a worker woken here sees it; a post already in
        // progress still finishes first.
        this.stopRequested = true;
        synchronized (this) {
            this.notify();
        }
    }
}
