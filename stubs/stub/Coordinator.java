/*
 * Stand-in for the transaction coordinator, the maker's server, which can't be had here. A plain
 * HTTP server that speaks what the library's calls and parsers expect, nothing more: XA
 * transactions (begin, enlist, status, two-phase commit and rollback through the participants'
 * /microtx callbacks, with LLR/LRC branches committed last-resource style, registersync) and TCC
 * transactions (confirm, cancel, state). It keeps its state in memory. See README, "Stand-ins".
 *
 * Start: mvn -q exec:java -Dexec.mainClass=stub.Coordinator  (setting COORDINATOR_PORT, default 9000)
 */
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Serves an in-memory coordinator over HTTP on localhost. A POST to the bare /xa-transaction path
 * begins a transaction. Under /xa-transaction/{gtrid}, POST enlists, GET reports status, PUT
 * commits and DELETE rolls back, and POST to registersync records the request's Link header; each
 * change is made while holding that transaction's lock. Commit sends prepare to the XA branches'
 * /microtx callbacks, then commit with the gtrid as commit record to the LLR/LRC branches, then
 * commit to the XA branches that did not answer XA_RDONLY; a failed prepare or LLR/LRC commit
 * rolls back instead. /tcc-transaction confirms (PUT) or cancels (DELETE) each participant URI in
 * the body and keeps the resulting state for GET.
 */
public class Coordinator {
    static final ObjectMapper json = new ObjectMapper();
    static final String TMM_ID = "tmm1";

    /** A participant's branch: where its callbacks go, its rmid and bqual, and its kind. */
    static class Branch {
        String callbackUrl;
        String rmid;
        String bqual;
        boolean nonXa;
        boolean prepared;
        String instanceName;
    }

    public static class XaTransaction {
        final String gtrid;
        public volatile String status = "Created";
        final Map<String, Branch> branches = new LinkedHashMap<>();
        public final List<String> syncLinks = new ArrayList<>();

        XaTransaction(String gtrid) {
            this.gtrid = gtrid;
        }
    }

    final Map<String, XaTransaction> transactions = new ConcurrentHashMap<>();
    final Map<String, ObjectNode> tccTransactions = new ConcurrentHashMap<>();
    final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    final String base;
    private final HttpServer server;

    public Coordinator(int port) throws IOException {
        base = "http://localhost:" + port;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/xa-transaction", this::xa);
        server.createContext("/tcc-transaction", this::tcc);
    }

    public Coordinator start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getenv().getOrDefault("COORDINATOR_PORT", "9000"));
        new Coordinator(port).start();
        System.out.println("Coordinator stand-in on http://localhost:" + port);
    }

    /** The transaction as the library's callers read it, found by gtrid. */
    public int transactionCount() {
        return transactions.size();
    }

    public XaTransaction transaction(String gtrid) {
        return transactions.get(gtrid);
    }

    private void xa(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.length == 2 && method.equals("POST")) {
                begin(exchange, body);
                return;
            }
            XaTransaction txn = path.length >= 3 ? transactions.get(path[2]) : null;
            if (txn == null) {
                reply(exchange, 404, "{\"error\":\"transaction not found\"}");
            } else if (path.length == 4 && path[3].equals("registersync") && method.equals("POST")) {
                synchronized (txn) {
                    txn.syncLinks.add(exchange.getRequestHeaders().getFirst("Link"));
                }
                reply(exchange, 200, "{}");
            } else if (path.length != 3) {
                reply(exchange, 404, "");
            } else if (method.equals("POST")) {
                synchronized (txn) {
                    enlist(exchange, txn, json.readTree(body));
                }
            } else if (method.equals("GET")) {
                reply(exchange, 200, json.createObjectNode().put("txid", txn.gtrid).put("status", txn.status).toString());
            } else if (method.equals("PUT")) {
                synchronized (txn) {
                    commit(exchange, txn);
                }
            } else if (method.equals("DELETE")) {
                synchronized (txn) {
                    rollback(txn, txn.branches.values());
                }
                reply(exchange, 200, json.createObjectNode().put("txid", txn.gtrid).put("status", txn.status).toString());
            } else {
                reply(exchange, 405, "");
            }
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e));
        }
    }

    /** Creates the transaction; a promoted one enlists the resource managers it names at once. */
    private void begin(HttpExchange exchange, String body) throws IOException {
        JsonNode enlistInfo = json.readTree(body);
        String gtrid = enlistInfo.path("gtrid").asText(UUID.randomUUID().toString());
        XaTransaction txn = new XaTransaction(gtrid);
        transactions.put(gtrid, txn);
        if (enlistInfo.path("resourceManagers").size() > 0) {
            synchronized (txn) {
                enlist(exchange, txn, enlistInfo);
            }
        } else {
            reply(exchange, 201, enlisted(txn, List.of()).toString());
        }
    }

    /**
     * 201 and a new bqual the first time an rmid enlists in the transaction, 200 and the same
     * bqual when it enlists again.
     */
    private void enlist(HttpExchange exchange, XaTransaction txn, JsonNode request) throws IOException {
        if (!txn.status.equals("Created")) {
            reply(exchange, 409, "{\"error\":\"transaction is " + txn.status + "\"}");
            return;
        }
        boolean created = false;
        List<Branch> branches = new ArrayList<>();
        for (JsonNode rm : request.path("resourceManagers")) {
            String rmid = rm.path("resourceManagerId").asText();
            Branch branch = txn.branches.get(rmid);
            if (branch == null) {
                branch = new Branch();
                branch.rmid = rmid;
                branch.bqual = TMM_ID + "-" + (txn.branches.size() + 1);
                branch.callbackUrl = request.path("callbackUrl").asText();
                branch.nonXa = rm.path("llrSupport").asBoolean() || rm.path("lrcSupport").asBoolean();
                branch.instanceName = rm.path("instanceName").asText(null);
                txn.branches.put(rmid, branch);
                created = true;
            }
            branches.add(branch);
        }
        reply(exchange, created ? 201 : 200, enlisted(txn, branches).toString());
    }

    private ObjectNode enlisted(XaTransaction txn, List<Branch> branches) {
        ObjectNode reply = json.createObjectNode();
        reply.put("internal", base + "/xa-transaction/" + txn.gtrid);
        reply.put("external", base + "/xa-transaction/" + txn.gtrid);
        ArrayNode list = reply.putArray("branches");
        for (Branch branch : branches) {
            list.addObject().put("resourceManagerId", branch.rmid).put("bqual", branch.bqual);
        }
        return reply;
    }

    /**
     * Prepares the XA branches; then commits the LLR/LRC branch (with the commit record), then the
     * XA branches. A failure before that point rolls every branch back.
     */
    private void commit(HttpExchange exchange, XaTransaction txn) throws IOException {
        if (!txn.status.equals("Created")) {
            reply(exchange, 409, json.createObjectNode().put("txid", txn.gtrid).put("status", "TX_PROTOCOL_ERROR").toString());
            return;
        }
        txn.status = "Preparing";
        List<Branch> xaBranches = new ArrayList<>();
        List<Branch> nonXaBranches = new ArrayList<>();
        for (Branch branch : txn.branches.values()) {
            (branch.nonXa ? nonXaBranches : xaBranches).add(branch);
        }
        for (Branch branch : xaBranches) {
            HttpResponse<String> prepared = callback(txn, branch, "prepare", "PUT", null);
            if (prepared.statusCode() != 200) {
                rollback(txn, txn.branches.values());
                reply(exchange, 409, outcome(txn, "TX_ROLLBACK", branch, prepared).toString());
                return;
            }
            branch.prepared = !json.readTree(prepared.body()).path("status").asText().equals("XA_RDONLY");
        }
        txn.status = "Prepared";
        for (Branch branch : nonXaBranches) {
            HttpResponse<String> committed = callback(txn, branch, "commit", "PUT", txn.gtrid);
            if (committed.statusCode() != 200) {
                rollback(txn, xaBranches);
                reply(exchange, 409, outcome(txn, "TX_ROLLBACK", branch, committed).toString());
                return;
            }
        }
        txn.status = "Committing";
        Branch failed = null;
        HttpResponse<String> failure = null;
        for (Branch branch : xaBranches) {
            if (branch.prepared) {
                HttpResponse<String> committed = callback(txn, branch, "commit", "PUT", null);
                if (committed.statusCode() != 200) {
                    failed = branch;
                    failure = committed;
                }
            }
        }
        txn.status = failed == null ? "Committed" : "HeuristicallyCompleted";
        reply(exchange, failed == null ? 200 : 409, outcome(txn, failed == null ? "TX_COMMITTED" : "TX_MIXED", failed, failure).toString());
    }

    private void rollback(XaTransaction txn, Iterable<Branch> branches) {
        txn.status = "Rollingback";
        for (Branch branch : branches) {
            try {
                callback(txn, branch, "rollback", "PUT", null);
            } catch (IOException e) {
                // the branch stays for the participant's own recovery
            }
        }
        txn.status = "Rolledback";
    }

    private ObjectNode outcome(XaTransaction txn, String status, Branch branch, HttpResponse<String> response) {
        ObjectNode reply = json.createObjectNode().put("txid", txn.gtrid).put("status", status);
        if (branch != null) {
            reply.putArray("branches").addObject().put("branchId", branch.bqual).put("url", branch.callbackUrl)
                    .put("status", response.body()).put("returnCode", String.valueOf(response.statusCode()));
        }
        return reply;
    }

    private HttpResponse<String> callback(XaTransaction txn, Branch branch, String operation, String method, String commitRecord) throws IOException {
        ObjectNode body = json.createObjectNode();
        ObjectNode entry = body.putArray("branches").addObject().put("resourceManagerId", branch.rmid).put("bqual", branch.bqual);
        if (commitRecord != null) {
            entry.put("commitRecord", commitRecord);
        }
        return send(branch.callbackUrl + "/microtx/" + txn.gtrid + "/" + operation, method, body.toString());
    }

    HttpResponse<String> send(String url, String method, String body) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json");
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        try {
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /**
     * PUT confirms and DELETE cancels every participant of the request at its URI; GET answers the
     * state. 409 with the participants when they end in mixed states, 404 for a transaction never seen.
     */
    private void tcc(HttpExchange exchange) throws IOException {
        try {
            String id = exchange.getRequestURI().getPath().substring("/tcc-transaction/".length());
            String method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (method.equals("GET")) {
                ObjectNode state = tccTransactions.get(id);
                reply(exchange, state == null ? 404 : 200, state == null ? "" : state.toString());
                return;
            }
            boolean confirm = method.equals("PUT");
            ObjectNode state = json.createObjectNode();
            ArrayNode participants = state.putArray("participants");
            int done = 0;
            for (JsonNode participant : json.readTree(body).path("participants")) {
                String uri = participant.path("uri").asText();
                int status = send(uri, method, confirm ? null : "{}").statusCode();
                boolean ok = status >= 200 && status < 300;
                done += ok ? 1 : 0;
                participants.addObject().put("uri", uri).put("timeLimit", participant.path("timeLimit").asLong())
                        .put("status", ok ? (confirm ? "Confirmed" : "Cancelled") : (confirm ? "FailedToConfirm" : "FailedToCancel"));
            }
            boolean mixed = done != participants.size();
            state.put("status", mixed ? "Heuristic" : confirm ? "Confirmed" : "Cancelled");
            tccTransactions.put(id, state);
            reply(exchange, mixed ? 409 : 200, state.toString());
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e));
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
