// Plain stand-in for the game's server, not the server: the deposit endpoints the billing code
// calls and the daily present, in process on 127.0.0.1 (com.sun.net.httpserver).
//   POST /deposit/prepare {"item_id"}                  -> {"item_id", "payload": fresh random}
//   POST /deposit/post {"purchase_data", "signature"}  -> {"status", "item_id", "order_id"}
//        status 200 deposited (once, for a payload issued here; a repeat post of a purchase
//        deposited here, by its purchaseToken, is answered as before without a second deposit),
//        410 purchase already cancelled (purchaseState 1), 403 refused (payload never issued,
//        or used by another purchase)
//   GET  /present/daily                                -> {"date": "yyyy-MM-dd", "present"}
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {
    private static final String[] PRESENTS = {"crystal_10", "stamina_potion", "gacha_ticket", "crystal_30"};
    private static HttpServer server;
    /** Payloads issued by /deposit/prepare and not yet used. */
    private static final Set<String> payloads = Collections.synchronizedSet(new HashSet<String>());
    /** The answer to each deposited purchase, by its purchase token. */
    private static final Map<String, String> deposited = new ConcurrentHashMap<String, String>();

    /** Starts the server once; a later call, or a port already served, does nothing. */
    public static synchronized void start(int port) {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            System.out.println("gameserver: port " + port + " already served");
            return;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/deposit/prepare", new Handler() {
            @Override
            JSONObject answer(JSONObject req) throws Exception {
                String item = req.getString("item_id");
                String payload = UUID.randomUUID().toString();
                payloads.add(payload);
                return new JSONObject().put("item_id", item).put("payload", payload);
            }
        });
        server.createContext("/deposit/post", new Handler() {
            @Override
            JSONObject answer(JSONObject req) throws Exception {
                JSONObject purchase = new JSONObject(req.getString("purchase_data"));
                String token = purchase.optString("purchaseToken");
                int status;
                if (purchase.optInt("purchaseState") == 1) {
                    status = 410;
                } else if (payloads.remove(purchase.optString("developerPayload"))) {
                    status = 200;
                } else if (deposited.containsKey(token)) {
                    return new JSONObject(deposited.get(token));
                } else {
                    status = 403;
                }
                JSONObject answer = new JSONObject().put("status", status)
                        .put("item_id", purchase.optString("productId"))
                        .put("order_id", purchase.optString("orderId"));
                if (status == 200 && !token.isEmpty()) deposited.put(token, answer.toString());
                return answer;
            }
        });
        server.createContext("/present/daily", new Handler() {
            @Override
            JSONObject answer(JSONObject req) throws Exception {
                Calendar today = Calendar.getInstance();
                return new JSONObject()
                        .put("date", new SimpleDateFormat("yyyy-MM-dd").format(today.getTime()))
                        .put("present", PRESENTS[today.get(Calendar.DAY_OF_YEAR) % PRESENTS.length]);
            }
        });
        server.start();
        System.out.println("gameserver: http://127.0.0.1:" + port);
    }

    private abstract static class Handler implements HttpHandler {
        abstract JSONObject answer(JSONObject request) throws Exception;

        @Override
        public void handle(HttpExchange ex) throws IOException {
            int code = 200;
            String body;
            try {
                JSONObject req = new JSONObject();
                if ("POST".equals(ex.getRequestMethod())) {
                    req = new JSONObject(read(ex.getRequestBody()));
                }
                body = answer(req).toString();
            } catch (Exception e) {
                code = 400;
                body = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
            }
            byte[] bytes = body.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(code, bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        }

        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            return buf.toString("UTF-8");
        }
    }
}
