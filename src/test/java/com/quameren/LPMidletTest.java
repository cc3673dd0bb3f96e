/*
 * Runs LPMidlet end to end in MicroEmulator and drives it as a user would, through Phone. Before
 * each test a new local HTTP server is started on a free loopback port, and the phone uses it as
 * its proxy, so the MIDlet's requests for absolute URLs reach a fresh BeaconServer handler, whose
 * set of signed-up numbers starts empty. Each test checks what the user would see and what the
 * MIDlet sent: screen texts, choice entries, the request count and the URLs handed to the browser.
 */
package com.quameren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;

import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import stubs.BeaconServer;

/** The MIDlet's jobs, against the sign-up server stand-in reached as the phone's proxy. */
public class LPMidletTest {
    private HttpServer server;
    /**
     * Server threads increment this and the test thread reads it, hence volatile.
     */
    private volatile int requests;
    private Phone phone;

    @Before
    public void startServer() throws IOException {
        final BeaconServer beacon = new BeaconServer();
        // Port 0 lets the system pick a free port; tests read it back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Counts each request before passing it to the handler, so a test can check how many
        // server calls a step made.
        server.createContext("/phone/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                requests++;
                beacon.handle(exchange);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void start() throws InterruptedException {
        // Phone matches screens by prefix, so "Beacon SignUp" is enough to recognise the sign-up
        // form once the splash has gone.
        phone = new Phone(server.getAddress().getPort());
        phone.waitFor("com.quameren.LPSplashScreen");
        phone.waitFor("Beacon SignUp");
    }

    /** Opens the list under this heading of the sign-up form. */
    private void open(String heading, String list) throws InterruptedException {
        // The list sits in the item just below its heading label, and selecting that item opens
        // the list.
        phone.select(phone.itemAfter(heading));
        phone.waitFor(list);
    }

    /** Opens the list under this heading and picks the entry. */
    private void pick(String heading, String list, String entry) throws InterruptedException {
        open(heading, list);
        // choose only marks the entry; OK confirms it and brings the form back.
        phone.choose(entry);
        phone.press("OK");
        phone.waitFor("Beacon SignUp");
    }

    @Test
    public void startWithoutServerAlerts() throws Exception {
        // Binds a free port and closes it at once, so the proxy port has nothing listening and the
        // country download at start fails.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        phone = new Phone(socket.getLocalPort());
        phone.waitFor("com.quameren.LPSplashScreen");
        phone.waitFor("INFO: Failed to download a list of supported countries.");
    }

    @Test
    public void startShowsServerCountries() throws Exception {
        start();
        open("Country Code*", "Country Codes");
        assertEquals("United States, United Kingdom, India", phone.choices());

        // The splash's animation ended with it.
        Thread.sleep(500);
        // After 500 ms, no live thread may still have a frame in LPSplashScreen.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                assertFalse(frame.toString(), frame.getClassName().equals(LPSplashScreen.class.getName()));
            }
        }
    }

    @Test
    public void chooseCountryLoadsItsCarriers() throws Exception {
        start();
        pick("Country Code*", "Country Codes", "United Kingdom");
        phone.item("United Kingdom +44");
        // Taken before the carrier list is opened, so it counts only the start and the country
        // choice.
        assertEquals(2, requests);
        open("Carrier*", "Carriers");
        assertEquals("O2, Vodafone, Other", phone.choices());

        // With the server gone, Back leaves the carrier list, and choosing India then fails to
        // fetch its carriers and shows an alert.
        server.stop(0);
        phone.press("Back");
        phone.waitFor("Beacon SignUp");
        open("Country Code*", "Country Codes");
        phone.choose("India");
        phone.press("OK");
        phone.waitFor("INFO: Failed to find supported carriers.");
        phone.press("OK");
        phone.waitFor("Beacon SignUp");
    }

    @Test
    public void chooseCarrier() throws Exception {
        start();
        // With no country chosen yet, selecting the carrier item shows an alert instead of a list.
        phone.select(phone.itemAfter("Carrier*"));
        phone.waitFor("INFO: Please choose a country.");
        phone.press("OK");
        phone.waitFor("Beacon SignUp");

        pick("Country Code*", "Country Codes", "United States");
        open("Carrier*", "Carriers");
        assertEquals("AT&T, T-Mobile, Other", phone.choices());
        phone.choose("AT&T");
        phone.press("OK");
        phone.waitFor("Beacon SignUp");
        phone.item("AT&T");

        // Another country needs its own carrier.
        pick("Country Code*", "Country Codes", "India");
        // A new country resets the carrier to the placeholder, so SignUp with a number reports the
        // missing carrier.
        assertEquals("[ Choose One ]", ((StringItem) phone.itemAfter("Carrier*")).getText());
        phone.type("Phone Number*", "987654321");
        phone.press("SignUp");
        phone.waitFor("INFO: Please choose a carrier.");
    }

    @Test
    public void signUpLaunchesDownload() throws Exception {
        start();
        pick("Country Code*", "Country Codes", "India");
        pick("Carrier*", "Carriers", "Jio");
        phone.type("Phone Number*", "987654321");
        // browserRequests is static and shared by every test, so it is cleared to count only this
        // sign-up's requests.
        Phone.browserRequests.removeAllElements();
        phone.press("SignUp");
        phone.waitFor("Welcome to Beacon!");
        phone.press("Download");
        // Polls up to ten seconds, 200 times 50 ms, for two browser requests.
        for (int i = 0; i < 200 && Phone.browserRequests.size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, Phone.browserRequests.size());
        // The server builds this URL from the Host header of the sign-up request.
        assertTrue(((String) Phone.browserRequests.elementAt(0)).startsWith("http://app.beacon.example/phone/download?cookie="));
        assertEquals(Phone.browserRequests.elementAt(0), Phone.browserRequests.elementAt(1));
        // A second and a half later the MIDlet is expected to have ended itself.
        Thread.sleep(1500);
        assertTrue(phone.destroyed());
    }

    @Test
    public void signUpErrors() throws Exception {
        start();
        pick("Country Code*", "Country Codes", "United States");
        pick("Carrier*", "Carriers", "T-Mobile");
        phone.press("SignUp");
        phone.waitFor("INFO: Please enter a phone number.");
        // Still two: the missing number is caught before any sign-up request is sent.
        assertEquals(2, requests);
        phone.press("OK");
        phone.waitFor("Beacon SignUp");

        // Signs the number up directly first. The server keys numbers by dialling code and number,
        // so the MIDlet's sign-up with the same US number is refused as a duplicate.
        InputStream in = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/phone/signup?country=us&n=555123456&p=1234&c=tmobile").openStream();
        in.close();
        phone.type("Phone Number*", "555123456");
        phone.press("SignUp");
        phone.waitFor("INFO: This phone number is already signed up.");
        phone.press("OK");
        phone.waitFor("Beacon SignUp");
    }

    @Test
    public void cancelEndsMidlet() throws Exception {
        start();
        phone.press("Cancel");
        assertTrue(phone.destroyed());
    }

    @Test
    public void pauseAndResumeKeepScreen() throws Exception {
        start();
        open("Country Code*", "Country Codes");
        // Pauses and resumes as the emulator would; after 1.5 s the country list must still be the
        // current screen.
        phone.access().pauseApp();
        phone.access().startApp();
        Thread.sleep(1500);
        assertEquals("Country Codes", phone.screen());
    }

    @Test
    public void waitDialogRunsTasksOnceShownAndReportsFailures() throws Exception {
        start();
        pick("Country Code*", "Country Codes", "India");
        final StringBuffer log = new StringBuffer();
        for (int i = 0; i < 3; i++) {
            final int kind = i;
            // Queued while the form is current: the dialog is not shown, so the worker waits.
            phone.midlet.waitDialog.addFgTask(new WaitDialog.Task(0) {
                public void run(WaitDialog dialog) throws Exception {
                    // Kind 0 succeeds, kind 1 fails through its error message and kind 2 fails by
                    // throwing.
                    if (kind == 1) {
                        setErrMsg("refused");
                    } else if (kind == 2) {
                        throw new IOException();
                    }
                }

                public void onSuccess(WaitDialog dialog) {
                    log.append(kind).append(" ok, ");
                }

                public void onFailure(WaitDialog dialog) {
                    log.append(kind).append(" failed, ");
                }
            });
        }
        Thread.sleep(500);
        // After 500 ms the log must still be empty, which proves the tasks did not run before the
        // dialog was shown.
        assertEquals("", log.toString());
        // Showing the dialog calls showNotify, which starts or wakes the worker; the tasks then
        // run in order.
        phone.midlet.display.setCurrent(phone.midlet.waitDialog);
        // "2 " appears only after the last task reports.
        for (int i = 0; i < 100 && log.indexOf("2 ") < 0; i++) {
            Thread.sleep(50);
        }
        assertEquals("0 ok, 1 failed, 2 failed, ", log.toString());
    }
}
