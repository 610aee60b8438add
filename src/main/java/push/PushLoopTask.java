/*
 * Drives the push service's connection work, either on a worker thread or through the main
 * handler. In mode 0 it loops while workerActive holds. Each pass re-reads the token, backend URL
 * and enabled flag, then does one of three things: waits while offline, polls the prompts endpoint
 * once, or holds a server-sent-events stream open. The outcome is turned into a PollResult, which
 * picks the next wait and the backoff. Each connection is stored in the service's activeConnection
 * while it is in use. It is cleared only if it is still the stored one, and it is disconnected on
 * every exit path.
 */
package push;

import D1.r5;

import H.e_2;

import android.content.Context;
import android.os.SystemClock;

import h3.g_2;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import p3.h;

import state.Stoppable;

import tr.com.syveza.yaknet_authenticator.YakNetPushService;

/**
 * Runnable for the push service. Mode 0 is the worker loop and mode 1 stops the worker. Any other
 * mode notifies the unauthorized listener and then stops the worker. The loop posts modes 1 and 2 to the
 * main handler.
 */
public final class PushLoopTask implements Runnable {
    public final int mode;
    public final YakNetPushService service;

    public PushLoopTask(YakNetPushService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        YakNetPushService yakNetPushService = this.service;
        switch (this.mode) {
            case 0:
                // Shared singleton; its synchronized methods keep token reads and auth clearing
                // from interleaving with other callers.
                PushPrefs pushPrefs = PushPrefs.INSTANCE;
                // Elapsed-realtime deadline until which each pass polls instead of streaming;
                // starting at 0 makes the first pass try the stream.
                long pollUntil = 0;
                // Backoff in ms for RETRY_ERROR: it doubles after each error, is capped at 20000,
                // and resets to 2000 after any other outcome. Consecutive errors wait 2000, 4000,
                // 8000, 16000, then 20000 each time, since 32000 is capped.
                long retryDelay = 2000;
                while (yakNetPushService.workerActive.get()) {
                    // Cleared at the start of every pass, so the flag only reflects restart
                    // requests made during this pass's connection.
                    yakNetPushService.restartRequested = false;
                    // Token and backend URL are read again on every pass, so a changed login or
                    // URL setting takes effect on the next cycle without restarting the worker.
                    String token = pushPrefs.readToken(yakNetPushService);
                    String baseUrl = "https://developer-console.example";
                    // The default is used when the key is unset, and is also kept when the
                    // processed stored value comes out empty.
                    String storedUrl = yakNetPushService.getApplicationContext().getSharedPreferences("yaknet_push_prefs_v1", Context.MODE_PRIVATE).getString("backend_url", "https://developer-console.example");
                    if (storedUrl != null) {
                        String trimmedUrl = h.g(h.f(storedUrl).toString(), '/');
                        if (trimmedUrl != null && trimmedUrl.length() > 0) {
                            baseUrl = trimmedUrl;
                        }
                    }
                    // With no usable token, or with the service switched off, the loop ends. The
                    // stop is posted to the main handler as mode 1 rather than run on this worker
                    // thread.
                    if (token == null || token.length() == 0 || !PushPrefs.isServiceEnabled(yakNetPushService)) {
                        yakNetPushService.mainHandler.post(new PushLoopTask(yakNetPushService, 1));
                        return;
                    }
                    // Offline passes report the state and wait 15000 ms before checking again;
                    // they leave retryDelay and pollUntil unchanged.
                    if (!yakNetPushService.isNetworkAvailable()) {
                        yakNetPushService.updateState("offline", "İnternet bağlantısı bekleniyor...");
                        yakNetPushService.waitForRetry(15000L);
                    } else {
                        // Default outcome. Every branch below reassigns it, with one exception: a
                        // failure on the stream path while the worker is still active and no
                        // restart is pending leaves it as RETRY_ERROR.
                        PollResult pollResult = PollResult.RETRY_ERROR;
                        // Inside the fallback window opened by FALLBACK_TO_POLL, each pass makes
                        // one short request instead of opening the stream.
                        if (SystemClock.elapsedRealtime() < pollUntil) {
                            String pollUrl = baseUrl + "/api/authenticator/prompts";
                            HttpURLConnection pollConnection = null;
                            try {
                                try {
                                    pollConnection = YakNetPushService.openConnection(6000, pollUrl, token, "application/json");
                                    // Stored before the blocking getResponseCode, so the service
                                    // holds the connection for as long as it is open.
                                    yakNetPushService.activeConnection = pollConnection;
                                    int responseCode = pollConnection.getResponseCode();
                                    // A 401 becomes UNAUTHORIZED, which clears stored auth below;
                                    // any code other than 200 and 401 is a retryable error.
                                    if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                        pollResult = PollResult.UNAUTHORIZED;
                                    } else if (responseCode == HttpURLConnection.HTTP_OK) {
                                        String status = "Arka plan giriş onayı dinleniyor";
                                        yakNetPushService.updateState("connected_poll", status);
                                        InputStream inputStream = pollConnection.getInputStream();
                                        g_2.d(inputStream, "getInputStream(...)");
                                        Charset charset = StandardCharsets.UTF_8;
                                        g_2.d(charset, "UTF_8");
                                        // Reads the whole body as UTF-8 in 8192-char chunks; read
                                        // returns -1 at end of stream, which ends the loop.
                                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, charset), 8192);
                                        String body;
                                        try {
                                            StringWriter stringWriter = new StringWriter();
                                            char[] buffer = new char[8192];
                                            for (int read = bufferedReader.read(buffer); read >= 0; read = bufferedReader.read(buffer)) {
                                                stringWriter.write(buffer, 0, read);
                                            }
                                            body = stringWriter.toString();
                                            g_2.d(body, "toString(...)");
                                        } catch (Throwable readError) {
                                            try {
                                                throw readError;
                                            } catch (Throwable rethrown) {
                                                r5.a(bufferedReader, readError);
                                                throw rethrown;
                                            }
                                        }
                                        // Closed here only on the success path; the failure path
                                        // above hands the reader to r5.a instead.
                                        bufferedReader.close();
                                        // The full body is dispatched as one string. Any 200
                                        // counts as POLL_OK whatever the body holds, unless
                                        // dispatchPrompts throws.
                                        yakNetPushService.dispatchPrompts(body);
                                        pollResult = PollResult.POLL_OK;
                                    } else {
                                        pollResult = PollResult.RETRY_ERROR;
                                    }
                                } catch (Exception ignored) {
                                    // A failure during a stop or with a restart pending ends the
                                    // cycle as CYCLE_OK. Any other failure backs off as
                                    // RETRY_ERROR.
                                    pollResult = yakNetPushService.workerActive.get() && !yakNetPushService.restartRequested ? PollResult.RETRY_ERROR : PollResult.CYCLE_OK;
                                    if (yakNetPushService.activeConnection == pollConnection) {
                                        yakNetPushService.activeConnection = null;
                                    }
                                }
                                // Compared before clearing, so a connection stored by a later
                                // cycle is not wiped; the same check repeats on every exit path.
                                if (yakNetPushService.activeConnection == pollConnection) {
                                    yakNetPushService.activeConnection = null;
                                }
                                // Errors from disconnect are swallowed so cleanup never replaces
                                // the outcome already chosen.
                                if (pollConnection != null) {
                                    try {
                                        pollConnection.disconnect();
                                    } catch (Exception ignored) {
                                    }
                                }
                            } catch (Throwable pollError) {
                                // Reached only for throwables that are not Exceptions. Cleanup
                                // still runs, then the throwable propagates out of run and ends
                                // the loop.
                                if (yakNetPushService.activeConnection == pollConnection) {
                                    yakNetPushService.activeConnection = null;
                                }
                                if (pollConnection != null) {
                                    try {
                                        pollConnection.disconnect();
                                    } catch (Exception ignored) {
                                    }
                                }
                                throw pollError;
                            }
                        } else {
                            String streamUrl = baseUrl + "/api/authenticator/prompts/stream";
                            HttpURLConnection streamConnection = null;
                            try {
                                try {
                                    // Opened with 35000 and the event-stream type, against 6000
                                    // and JSON for a single poll.
                                    streamConnection = YakNetPushService.openConnection(35000, streamUrl, token, "text/event-stream");
                                    yakNetPushService.activeConnection = streamConnection;
                                    int streamResponseCode = streamConnection.getResponseCode();
                                    if (streamResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                        pollResult = PollResult.UNAUTHORIZED;
                                    } else {
                                        // A 404 or 405 means the server offers no stream here, so
                                        // the loop falls back to polling. Other codes besides 200
                                        // and 401 are retried with backoff.
                                        if (streamResponseCode != HttpURLConnection.HTTP_NOT_FOUND && streamResponseCode != HttpURLConnection.HTTP_BAD_METHOD) {
                                            if (streamResponseCode == HttpURLConnection.HTTP_OK) {
                                                String contentType = streamConnection.getContentType();
                                                // A null content type becomes empty, so it fails the
                                                // check below and also leads to FALLBACK_TO_POLL.
                                                String lowerCase = contentType != null ? contentType.toLowerCase(Locale.ROOT) : "";
                                                g_2.d(lowerCase, "toLowerCase(...)");
                                                // The body is read as a stream only when the
                                                // lowercased content type passes h.a against
                                                // "text/event-stream"; otherwise polling takes over
                                                // for a minute.
                                                if (h.a(lowerCase, "text/event-stream")) {
                                                    yakNetPushService.updateState("connected_sse", "Canlı giriş onayı bağlantısı aktif");
                                                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(streamConnection.getInputStream(), StandardCharsets.UTF_8));
                                                    StringBuilder sb = new StringBuilder();
                                                    // The event name defaults to "message" and is reset
                                                    // after each blank line, so a block with no event
                                                    // line is still delivered.
                                                    String eventName = "message";
                                                    // Server-sent events: "event:" names the event, "data:" lines carry its payload, a blank line ends it.
                                                    while (yakNetPushService.workerActive.get() && !yakNetPushService.restartRequested) {
                                                        // readLine blocks until a line arrives. The loop
                                                        // conditions are checked only between lines, so a
                                                        // stop or restart takes effect on the next line, at
                                                        // end of stream, or when the read fails.
                                                        String line = streamReader.readLine();
                                                        if (line == null) {
                                                            break;
                                                        }
                                                        // A blank line ends an event: the collected data is
                                                        // dispatched when the event is named "prompts" or
                                                        // "message", and dropped for any other name. A blank
                                                        // line with no data only resets the name.
                                                        if (line.length() == 0) {
                                                            if (sb.length() > 0) {
                                                                String eventData = sb.toString();
                                                                g_2.d(eventData, "toString(...)");
                                                                String trimmedData = h.f(eventData).toString();
                                                                sb.setLength(0);
                                                                if (g_2.a(eventName, "prompts") || g_2.a(eventName, "message")) {
                                                                    yakNetPushService.dispatchPrompts(trimmedData);
                                                                }
                                                            }
                                                            eventName = "message";
                                                        } else if (!line.startsWith(":")) {
                                                            if (line.startsWith("event:")) {
                                                                // 6 is the length of "event:", so only the text
                                                                // after the field name is kept.
                                                                String eventField = line.substring(6);
                                                                g_2.d(eventField, "substring(...)");
                                                                eventName = h.f(eventField).toString();
                                                            } else if (line.startsWith("data:")) {
                                                                // Several data lines in one event are joined with
                                                                // '\n' before dispatch.
                                                                if (sb.length() > 0) {
                                                                    sb.append('\n');
                                                                }
                                                                // 5 is the length of "data:".
                                                                String dataField = line.substring(5);
                                                                g_2.d(dataField, "substring(...)");
                                                                sb.append(h.f(dataField).toString());
                                                            }
                                                        }
                                                    }
                                                    // End of stream, a stop, or a restart request all
                                                    // end the stream as CYCLE_OK, which reconnects after
                                                    // a short pause with the backoff reset.
                                                    pollResult = PollResult.CYCLE_OK;
                                                } else {
                                                    pollResult = PollResult.FALLBACK_TO_POLL;
                                                }
                                            } else {
                                                pollResult = PollResult.RETRY_ERROR;
                                            }
                                        } else {
                                            pollResult = PollResult.FALLBACK_TO_POLL;
                                        }
                                    }
                                } catch (Exception ignored) {
                                    // A read failure during a stop or with a restart pending is a
                                    // normal end; otherwise pollResult keeps its RETRY_ERROR
                                    // default.
                                    if (!yakNetPushService.workerActive.get() || yakNetPushService.restartRequested) {
                                        pollResult = PollResult.CYCLE_OK;
                                    }
                                    if (yakNetPushService.activeConnection == streamConnection) {
                                        yakNetPushService.activeConnection = null;
                                    }
                                }
                                if (yakNetPushService.activeConnection == streamConnection) {
                                    yakNetPushService.activeConnection = null;
                                }
                                if (streamConnection != null) {
                                    try {
                                        streamConnection.disconnect();
                                    } catch (Exception ignored) {
                                    }
                                }
                            } catch (Throwable streamError) {
                                // Same cleanup as the normal path, for throwables that are not
                                // Exceptions, before they propagate out of run.
                                if (yakNetPushService.activeConnection == streamConnection) {
                                    yakNetPushService.activeConnection = null;
                                }
                                if (streamConnection != null) {
                                    try {
                                        streamConnection.disconnect();
                                    } catch (Exception ignored) {
                                    }
                                }
                                throw streamError;
                            }
                        }
                        if (pollResult != PollResult.CYCLE_OK) {
                            if (pollResult == PollResult.POLL_OK) {
                                // After a successful poll, waits 4000 ms; while the fallback
                                // window is open, this is the polling interval.
                                yakNetPushService.waitForRetry(4000L);
                                retryDelay = 2000;
                            } else if (pollResult == PollResult.FALLBACK_TO_POLL) {
                                // Stream unavailable: poll for a minute before trying the stream again.
                                pollUntil = SystemClock.elapsedRealtime() + 60000L;
                                // No wait here: the next pass polls at once, because
                                // elapsedRealtime is now below pollUntil for 60000 ms.
                                retryDelay = 2000;
                            } else {
                                if (pollResult == PollResult.UNAUTHORIZED) {
                                    // Removes the stored token and related data, so the next pass
                                    // or start finds no token instead of retrying the rejected
                                    // one.
                                    pushPrefs.clearStoredAuth(yakNetPushService);
                                    // Mode 2 notifies the unauthorized listener and stops the
                                    // worker on the main handler; this thread returns without
                                    // waiting for it.
                                    yakNetPushService.mainHandler.post(new PushLoopTask(yakNetPushService, 2));
                                    return;
                                }
                                // Every other PollResult is handled above, so this throw is
                                // reached only for a constant that has no branch here.
                                if (pollResult != PollResult.RETRY_ERROR) {
                                    throw new e_2();
                                }
                                yakNetPushService.updateState("reconnecting", "Bağlantı yeniden kuruluyor...");
                                // Waits the current backoff, then doubles it for the next error.
                                // With retryDelay at 16000 this pass waits 16000, and the next
                                // error waits 20000, since 32000 is capped.
                                yakNetPushService.waitForRetry(retryDelay);
                                retryDelay *= 2;
                                if (retryDelay > 20000) {
                                    retryDelay = 20000;
                                }
                            }
                        } else {
                            // CYCLE_OK reconnects after only 150 ms and resets the backoff, so a
                            // restart after a network change is nearly immediate.
                            yakNetPushService.waitForRetry(150L);
                            retryDelay = 2000;
                        }
                    }
                }
                // Reached when workerActive turns false; no stop task is posted on this path.
                return;
            case 1:
                // Posted by the loop when the token is missing or empty, or the service is
                // disabled.
                yakNetPushService.stopWorker();
                return;
            default:
                // If an unauthorized listener is set, it is notified before the worker stops.
                Stoppable stoppable = YakNetPushService.unauthorizedListener;
                if (stoppable != null) {
                    stoppable.a();
                }
                yakNetPushService.stopWorker();
                return;
        }
    }
}
