/*
 * Robolectric tests for Downloader, which fetches one URL into a directory and reports through
 * IOnCallBackListener. One test asks the sample site for a file it does not have and expects no
 * callback and no file. The other runs a raw socket server on a background thread that stalls the
 * first request and cuts the second answer short. It then checks that the third, complete answer
 * is saved and reported once.
 */
package net.privavel.kfccoupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import couponsite.CouponSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The download rules the coupon sheet rests on: a missing file and timed-out reads. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private final List<String> mCallBacks = new ArrayList<String>();

    private Downloader downloader(Path dir, String url) {
        // The directory is given with a trailing slash; the file is saved under the URL's last
        // path segment plus ".jpg".
        Downloader downloader = new Downloader(dir + "/", url);
        // Both callbacks append to one list, errors with a prefix, so their order and count can be
        // checked together.
        downloader.setOnCallBackListener(new IOnCallBackListener() {
            public void OnCallBack(String url) {
                mCallBacks.add(url);
            }
            public void OnError(String msg, String url) {
                mCallBacks.add("error " + msg);
            }
        });
        return downloader;
    }

    @Test
    public void missingFileReportsNothingAndSavesNothing() throws Exception {
        Host.serve(CouponSite.SAMPLE);
        Path dir = Files.createTempDirectory("images");

        downloader(dir, "https://storage.googleapis.com/kfcoosfs/missing.jpg").startDownloadFile();

        assertEquals(0, mCallBacks.size());
        assertFalse(Files.exists(dir.resolve("missing.jpg.jpg")));
    }

    @Test
    public void timedOutResponseAndReadAreRetriedAndReportedOnce() throws Exception {
        // Port 0 picks a free port; the backlog of 5 holds the retried connections while earlier
        // sockets stay open.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        List<Socket> stalled = new ArrayList<Socket>();
        Thread site = new Thread(() -> {
            try {
                for (String body : new String[] {null, "ab", "abcdef"}) {
                    Socket socket = server.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads and discards the request headers up to the blank line before
                    // answering.
                    while (!in.readLine().isEmpty()) { }
                    stalled.add(socket);
                    // The first request gets no answer and the second answer stops after two of
                    // its six bytes, each until the read times out.
                    if (body == null)
                        continue;
                    OutputStream out = socket.getOutputStream();
                    // The header says Content-Length 6, so the two-byte body leaves the client
                    // waiting for the remaining bytes.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: 6\r\n\r\n" + body).getBytes("UTF-8"));
                    out.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        site.start();
        Path dir = Files.createTempDirectory("images");
        String url = "http://coupon-raw.example:" + server.getLocalPort() + "/kfc/main/imgs/slow.jpg";

        downloader(dir, url).startDownloadFile();

        // The only callback is the URL itself, sent once after the third attempt, with no error
        // reported.
        assertEquals(List.of(url), mCallBacks);
        assertEquals("abcdef", new String(Files.readAllBytes(dir.resolve("slow.jpg.jpg")), "UTF-8"));
        for (Socket socket : stalled)
            socket.close();
        server.close();
    }
}
